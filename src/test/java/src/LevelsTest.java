/*
 * Loads each of the twenty levels at each of the three difficulties into the running Game by
 * calling its private loadMap through reflection, and checks the map, its borders, keys, exit,
 * marker, hero, gates and clock after every load. The loads overwrite Game's and Actor's static
 * state, so a real campaign level is started and left paused first.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * All twenty levels of MAPZ, loaded at every difficulty through Game's own loadMap, hold what
 * the rules of play rely on.
 */
public class LevelsTest {

    @Test
    public void everyLevelLoadsAtEveryDifficultyWithWhatPlayNeeds() throws Exception {
        // Phone.start returns to the main menu, and play opens the first level of a new campaign.
        Phone.start();
        Phone.play();
        // paused, so the live level stays still while others are loaded in its place
        Phone.press(Phone.RIGHT_SOFT);
        // Fire is pressed until Game.state is 1 or 7, and the right soft key then pauses again.
        Phone.skipToPlay();
        Phone.press(Phone.RIGHT_SOFT);
        Game game = (Game)Phone.host("game");
        // loadMap is private, so it is reached through reflection with access forced on.
        Method load = Game.class.getDeclaredMethod("loadMap", int.class);
        load.setAccessible(true);
        // Set once any level is wider than 26 columns; the last assertion needs at least one such
        // level.
        boolean wide = false;
        for( int difficulty = 0; difficulty < 3; difficulty++ ) {
            for( int level = 0; level < 20; level++ ) {
                String where = "level " + (level + 1) + " difficulty " + difficulty;
                Core.difficulty = difficulty;
                Core.level = level;
                // Cleared first, so the next assertion proves this load built the map and did not
                // inherit the last one.
                Game.tiles = null;
                load.invoke(game, level);
                assertNotNull(where, Game.tiles);
                // A map must span at least one screen of 16-pixel cells plus one, and at most 127
                // cells; with a 240-pixel-wide screen the minimum would be 240 / 16 + 1 = 16
                // columns.
                assertTrue(where, Game.mapW >= Core.width / 16 + 1 && Game.mapW <= 127);
                assertTrue(where, Game.mapH >= Core.height / 16 + 1 && Game.mapH <= 127);
                wide |= Game.mapW > 26;
                int keys = 0;
                int exits = 0;
                for( int x = 0; x < Game.mapW; x++ ) {
                    for( int y = 0; y < Game.mapH; y++ ) {
                        // Only the low six bits hold the cell type; the 0x40 bit and any above are
                        // masked off.
                        int cell = Game.tiles[x][y] & 0x3F;
                        boolean border = x == 0 || y == 0 || x == Game.mapW - 1 || y == Game.mapH - 1;
                        // Every border cell must block, which also keeps the x + 1 and y + 1
                        // lookups below inside the array.
                        assertTrue(where, !border || Game.isBlocking(cell, false));
                        // Types 36 to 39 are the four keys that MakeResources writes for the
                        // digits 1 to 4.
                        keys += cell >= 36 && cell <= 39 ? 1 : 0;
                        assertFalse(where, cell == 40 && y == Game.mapH - 1);
                        // Type 11 is the left half of the exit; its right half, 12, must stand
                        // beside it, and both cells beneath must be walkable so that Phone.leave
                        // can reach the exit from below.
                        if( cell == 11 ) {
                            exits++;
                            assertEquals(where, 12, Game.tiles[x + 1][y] & 0x3F);
                            assertFalse(where, Game.isBlocking(Game.tiles[x][y + 1], false));
                            assertFalse(where, Game.isBlocking(Game.tiles[x + 1][y + 1], false));
                        }
                    }
                }
                assertTrue(where, keys > 0);
                // Level 20 (index 19) has no exit cell; every other level has exactly one.
                assertEquals(where, level == 19 ? 0 : 1, exits);
                // The first marker record keeps its x at index 1 and its y at index 2, and its
                // cell must not block under the stricter rule that the true flag selects.
                int marker = Game.tiles[Game.markers[0][1]][Game.markers[0][2]] & 0x3F;
                assertFalse(where, Game.isBlocking(marker, true));
                int heroes = 0;
                for( int i = 0; i < Game.actorCount; i++ ) {
                    heroes += Actor.all[i].type == 0 ? 1 : 0;
                }
                // Exactly one actor of type 0, which MakeResources writes for the @ character.
                assertEquals(where, 1, heroes);
                for( int i = 0; Actor.linked != null && i < Actor.linked.length; i++ ) {
                    // Each linked pair starts with its pos cell as a closed gate (44) and its alt
                    // cell as an open gate (45).
                    assertEquals(where, 44, Game.tiles[Actor.linked[i].posX][Actor.linked[i].posY] & 0x3F);
                    assertEquals(where, 45, Game.tiles[Actor.linked[i].altX][Actor.linked[i].altY] & 0x3F);
                }
                assertTrue(where, (Integer)Phone.get("timeLimit") > 0);
                if( level == 0 ) {
                    // On the first level the start cell is a checkpoint (43), and there is one
                    // trigger for each key.
                    assertEquals(where, 43, Game.tiles[Game.startTileX][Game.startTileY] & 0x3F);
                    int[] triggers = (int[])Phone.get("triggerPositions");
                    assertEquals(where, keys, triggers.length);
                    for( int i = 0; i < triggers.length; i++ ) {
                        // Triggers are packed as y * mapW + x.
                        int cell = Game.tiles[triggers[i] % Game.mapW][triggers[i] / Game.mapW] & 0x3F;
                        assertTrue(where, cell >= 36 && cell <= 39);
                    }
                }
            }
        }
        assertTrue(wide);
    }
}
