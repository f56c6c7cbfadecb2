/*
 * Each test starts level-one practice through Phone's helpers, sends key events straight to the
 * canvas, and then inspects the static state of Game and Actor. Timed sleeps and waits let the
 * real frame loop move the hero between those steps. entersCell is the shared probe: it writes one
 * cell next to the hero and reports whether a short tap to the right carried him into it. One test
 * uses reflection to run the minotaur's private path search and read its private length.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The rules of play on a live level: what blocks the hero, what the pickups do, the key that
 * opens the exit, the minotaur's shortest path and when killAt acts.
 */
public class ActorTest {

    /**
     * Puts a cell type right of the hero and holds right: returns whether the hero went there.
     */
    private static boolean entersCell(int cell) throws Exception {
        int x = Actor.hero.tileX + 1;
        int y = Actor.hero.tileY;
        Game.tiles[x][y] = (byte)cell;
        // shorter than a step, so the hero sets off at most once
        Phone.canvas.keyPressed(Phone.RIGHT);
        // A 150 ms hold then 300 ms after release gives one move time to finish. The direction
        // check holds whether or not the hero moved, since he faces right either way.
        Thread.sleep(150);
        Phone.canvas.keyReleased(Phone.RIGHT);
        Thread.sleep(300);
        assertEquals(1, Actor.hero.direction);
        boolean entered = Actor.hero.tileX == x;
        if( entered ) {
            Phone.step(0);
        }
        return entered;
    }

    @Test
    public void wallsUrnsPillarsClosedGatesStatuesAndSwitchesBlockTheHero() throws Exception {
        Phone.playPractice(1);
        // Each of these seven cell values must stop the hero; 45 and 43 below must let him in.
        int[] blockers = {3, 5, 11, 40, 41, 42, 44};
        for( int i = 0; i < blockers.length; i++ ) {
            assertFalse("cell " + blockers[i], entersCell(blockers[i]));
        }
        assertTrue(entersCell(45));
        assertTrue(entersCell(43));
        // Reuses the spare actor slot at actorCount as a statue in the empty cell to the right.
        // Active types 2 and 6 block the move, and an inactive one does not.
        Actor statue = Actor.all[Game.actorCount];
        statue.type = 2;
        statue.active = true;
        statue.tileX = Actor.hero.tileX + 1;
        statue.tileY = Actor.hero.tileY;
        assertFalse(entersCell(0));
        statue.type = 6;
        assertFalse(entersCell(0));
        statue.active = false;
        assertTrue(entersCell(0));
    }

    @Test
    public void coinsWingsAndShieldsDoTheirWorkAndKeepTheCellsFlags() throws Exception {
        Phone.playPractice(1);
        // A coin cell with the 0x80 flag: the pickup adds 10 coins and leaves the cell as 0xC0, so
        // 0x80 survives. The cast matters because tiles are bytes and 0xC0 is negative as a byte.
        assertTrue(entersCell(32 | 0x80));
        assertEquals(10, Core.coins);
        assertEquals((byte)0xC0, Game.tiles[Actor.hero.tileX + 1][Actor.hero.tileY]);
        assertTrue(entersCell(34));
        assertTrue(Game.wingsTimer > 0);
        assertEquals(Actor.fastSpeed, Actor.speed);
        assertTrue(Actor.all[Game.actorCount].shown);
        // Waits up to 7 s for the wings to run out, then checks that speed is back to base and the
        // later slot is hidden.
        Phone.waitFor(() -> Game.wingsTimer == 0, 7000);
        assertEquals(Actor.baseSpeed, Actor.speed);
        assertFalse(Actor.all[Game.actorCount + 3].shown);
        assertTrue(entersCell(35));
        assertTrue(Actor.invulnerable > 4000);
    }

    @Test
    public void onlyTheLastKeyOpensTheExit() throws Exception {
        Phone.playPractice(1);
        // The first key is held but not all of them, so state stays 1. The second key opens the
        // exit, and state must reach 11 within a second.
        Phone.walkTo(8, 11);
        assertTrue(Game.keysHeld[1]);
        assertFalse(Game.allKeysHeld);
        assertEquals(1, Game.state);
        Phone.walkTo(3, 3);
        assertTrue(Game.allKeysHeld);
        Phone.waitFor(() -> Game.state == 11, 1000);
    }

    @Test
    public void theMinotaursSearchFindsAShortestPathToTheHero() throws Exception {
        Phone.playPractice(1);
        // paused, so nothing moves while the search is checked
        Phone.press(Phone.RIGHT_SOFT);
        Actor boss = Actor.boss;
        boss.tileX = 15;
        boss.tileY = 1;
        boss.placeOnTile();
        Method search = Actor.class.getDeclaredMethod("searchPath");
        search.setAccessible(true);
        // The boss is placed at (15, 1) and searches once. pathLength is static, hence get(null),
        // and must equal Phone's distance table at that tile.
        search.invoke(boss);
        Field length = Actor.class.getDeclaredField("pathLength");
        length.setAccessible(true);
        int steps = (Integer)length.get(null);
        assertEquals(Phone.distances()[15][1], steps);
        assertTrue(Actor.pathReady);
        int x = 15;
        int y = 1;
        // Each step must move exactly one tile sideways or vertically onto an unblocked cell, and
        // the path must end on the hero's tile.
        for( int i = 0; i < steps; i++ ) {
            assertEquals(1, Math.abs(Actor.pathX[i] - x) + Math.abs(Actor.pathY[i] - y));
            x = Actor.pathX[i];
            y = Actor.pathY[i];
            assertFalse(Phone.blocked(x, y));
        }
        assertEquals(Actor.hero.tileX, x);
        assertEquals(Actor.hero.tileY, y);
    }

    @Test
    public void killAtActsOnlyInPlayAndOnlyOnce() throws Exception {
        Phone.playPractice(1);
        Phone.press(Phone.RIGHT_SOFT);
        // While paused, killAt changes nothing: state stays 2 and the hero's state stays 0.
        Actor.killAt(-1, 40, 40);
        assertEquals(2, Game.state);
        assertEquals(0, Actor.hero.state);
        Phone.press(Phone.FIRE);
        // After FIRE resumes play, the first killAt moves the hero to (40, 48) and sets state 9.
        // The second call is ignored, leaving the hero's y at 48.
        Actor.killAt(-1, 40, 48);
        assertEquals(9, Game.state);
        assertEquals(40, Actor.hero.pixelX);
        assertEquals(48, Actor.hero.pixelY);
        Actor.killAt(-1, 80, 80);
        assertEquals(48, Actor.hero.pixelY);
        Phone.waitFor(() -> Game.state == 10, 3000);
    }
}
