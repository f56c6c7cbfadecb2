/*
 * Drives the host screens with key presses through Phone and reads GameCanvas's private fields by
 * name through Phone.host. Several tests set Core.maxLevel and Core.unlocks first, so that the
 * menus and isOpen show a known set of open levels. The final test calls isOpen directly, checking
 * each unlock bit against level numbers on both sides of a world boundary.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 1, 2, 14, 15 and 16: the start, Play, the high scores, Select level and the unlocks, run
 * through the real MIDlet's keys.
 */
public class HostScreensTest {

    @Test
    public void startShowsTheMainMenuOnAFullScreenCanvas() throws Exception {
        Phone.start();
        // Phone's screen is 176 by 220.
        assertEquals(176, Core.width);
        assertEquals(220, Core.height);
        assertNull(Phone.host("game"));
        assertEquals("Play, Select level, High scores, Exit", Phone.menu());
        Phone.paint();
        // a harmless mistake: back on the main menu leaves it as it is
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.host("screen"));
    }

    @Test
    public void playOffersTheOpenDifficultiesAndLoadsLevelOne() throws Exception {
        Phone.start();
        Phone.press(Phone.FIRE);
        // Only Easy is open here, so it is the only entry. Back returns to the menu, and FIRE
        // twice then picks Play and Easy, which creates the Game.
        assertEquals("Easy", Phone.menu());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.host("screen"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertNotNull(Phone.host("game"));
        Phone.waitFor(() -> (Byte)Phone.get("loadStep") > 10, 5000);
        Phone.paint();
        Phone.waitFor(() -> Game.state == 19, 10000);
        // Play starts level 0 on Easy in mode 0 with the score reset.
        assertEquals(0, Core.level);
        assertEquals(0, Core.difficulty);
        assertEquals(0, Core.gameMode);
        assertEquals(0, Core.score);
        assertNotNull(Actor.hero.sprite);
    }

    @Test
    public void aGameQuitWithANewHighScoreAsksForANameAndSavesTheTable() throws Exception {
        Phone.start();
        Phone.play();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.skipToPlay();
        Phone.press(Phone.RIGHT_SOFT);
        // A table from 5000 down to 1000, in steps of 1000, so 4500 ranks second.
        for( int i = 0; i < 5; i++ ) {
            Core.highScores[i] = new String[] {"AAA", Integer.toString(5000 - 1000 * i)};
        }
        Core.score = 4500;
        Phone.quitFromPauseMenu();
        Phone.waitFor(() -> Phone.host("game") == null, 3000);
        assertEquals(67, Phone.host("screen"));
        // UP turns the first A into B; RIGHT, UP and UP turn the second into C; the third stays A,
        // giving "BCA".
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(68, Phone.host("screen"));
        assertEquals("BCA", Core.highScores[1][0]);
        assertEquals("4500", Core.highScores[1][1]);
        // 2000 has moved down to the last row, and 1000 has dropped out of the table.
        assertEquals("2000", Core.highScores[4][1]);
        // Clearing the table before the reload proves the rows came from the saved store.
        Core.highScores = null;
        Core.loadSettings();
        assertEquals("BCA", Core.highScores[1][0]);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.host("screen"));
    }

    @Test
    public void selectLevelPlaysOpenLevelsAsPracticeAndComesBackThere() throws Exception {
        Phone.start();
        // Opens Easy levels 0 and 1 only, so UP twice stops at index 1. RIGHT finds Normal closed
        // and stays on Easy.
        Core.maxLevel = 1;
        // Select level, then up twice: level 3 is not open yet
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(32, Phone.host("screen"));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(1, Phone.host("selectLevel"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.host("selectDifficulty"));
        Phone.press(Phone.FIRE);
        Phone.skipToPlay();
        assertEquals(1, Core.level);
        // Select level plays in practice mode 1. Once the level is won and the win screen is
        // passed, play returns to Select level, screen 32.
        assertEquals(1, Core.gameMode);
        Phone.winLevel();
        Phone.waitFor(() -> Game.state == 17, 5000);
        Phone.pressUntil(Phone.FIRE, () -> Phone.host("game") == null, 5000);
        assertEquals(32, Phone.host("screen"));
    }

    @Test
    public void winningAWorldOnNormalOpensTheNextWorld() throws Exception {
        Phone.start();
        // Bit 1 opens Normal's first world, and maxLevel 19 opens all of Easy, so Play lists two
        // difficulties. Normal level 5 stays closed until bit 2 is set.
        Core.unlocks = 1;
        Core.maxLevel = 19;
        Phone.press(Phone.FIRE);
        assertEquals("Easy, Normal", Phone.menu());
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(GameCanvas.isOpen(1, 5));
        Phone.practice(1, 9);
        assertEquals(4, Core.level);
        Phone.skipToPlay();
        Phone.collectKeys();
        Phone.leave();
        Phone.waitFor(() -> Game.state == 14, 10000);
        // Winning the last level of Normal's first world adds bit 2. That opens levels 5 to 9 on
        // Normal, while level 10 stays closed.
        assertEquals(3, Core.unlocks);
        assertTrue((Boolean)Phone.get("showWin"));
        assertTrue(GameCanvas.isOpen(1, 9));
        assertFalse(GameCanvas.isOpen(1, 10));
    }

    @Test
    public void openLevelsFollowTheUnlockBits() throws Exception {
        Core.maxLevel = 3;
        Core.unlocks = 0;
        assertTrue(GameCanvas.isOpen(0, 3));
        assertFalse(GameCanvas.isOpen(0, 4));
        assertFalse(GameCanvas.isOpen(1, 0));
        // Bits 1 and 4 open Normal's worlds 0 and 2 but not world 1, so level 14 is open and level
        // 5 is not.
        Core.unlocks = 1 | 4;
        assertTrue(GameCanvas.isOpen(1, 4));
        assertFalse(GameCanvas.isOpen(1, 5));
        assertTrue(GameCanvas.isOpen(1, 14));
        assertFalse(GameCanvas.isOpen(2, 0));
        // Without bit 1, Normal is closed. 0x10 opens Hard, and 0x80 is Hard's bit for world 3, so
        // level 19 is open while level 5 is not.
        Core.unlocks = 0x10 | 0x80;
        assertFalse(GameCanvas.isOpen(1, 0));
        assertTrue(GameCanvas.isOpen(2, 0));
        assertFalse(GameCanvas.isOpen(2, 5));
        assertTrue(GameCanvas.isOpen(2, 19));
    }
}
