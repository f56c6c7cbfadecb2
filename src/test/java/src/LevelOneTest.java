package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3: level 1's intro, its tutorial dialogue with the tour of the keys, and its line when the
 * exit opens, also on a retry.
 */
public class LevelOneTest {

    @Test
    public void theIntroRoarsTalksToursTheKeysAndStartsOnTheCheckpoint() throws Exception {
        Phone.start();
        Phone.play();
        assertEquals(19, Game.state);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Game.state == 20, 3000);
        assertEquals(0, Game.menuMode);
        assertTrue(Actor.boss.active);
        // The boss appears on a tile next to the hero.
        assertEquals(1, Math.abs(Actor.boss.tileX - Actor.hero.tileX) + Math.abs(Actor.boss.tileY - Actor.hero.tileY));
        Phone.waitFor(() -> Game.menuMode == 10, 5000);
        boolean toured = false;
        while( !Phone.playing() ) {
            // Records whether the tour of the keys (menuMode 4) came up while the dialogue is
            // clicked through.
            toured |= Game.state == 20 && Game.menuMode == 4;
            Phone.press(Phone.FIRE);
        }
        assertTrue(toured);
        // Play starts on the checkpoint tile (8, 10).
        assertEquals(8, Game.startTileX);
        assertEquals(10, Game.startTileY);
        assertEquals(Game.startTileX, Actor.hero.tileX);
        assertEquals(Game.startTileY, Actor.hero.tileY);
        assertEquals(99, Phone.get("scriptStep"));
    }

    @Test
    public void aRetrySkipsTheIntroAndStillSaysTheExitLine() throws Exception {
        Phone.start();
        Phone.play();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.skipToPlay();
        // pause menu: Restart level, then Yes
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // State 16 lasts while the level restarts; play then resumes in state 1.
        Phone.waitFor(() -> Game.state == 16, 3000);
        Phone.waitFor(() -> Game.state != 16, 10000);
        assertEquals(1, Game.state);
        assertTrue(Core.retrying);
        // the exit opens with its dialogue, then the chase starts; the line shown was 99
        Phone.collectKeys();
        assertEquals(7, Game.state);
        assertEquals(99, Phone.get("scriptStep"));
    }
}
