/*
 * Plays whole levels through to what follows them: the last key bringing the minotaur and the
 * exit, the tally, a failed clock with a retry and then game over, a world's briefing with the
 * next world's intro, and level 20 to the ending. Phone drives the keys; the tests set Core and
 * Game fields directly, such as timeLeft or Core.level, to reach these cases without playing the
 * whole campaign.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 8, 9, 12 and 13: leaving a level through the chase and the tally, running out of time,
 * the world-end briefings with the next world's intro, and level 20 to the ending.
 */
public class ProgressTest {

    @Test
    public void theLastKeyOpensTheExitTheMinotaurChasesAndTheTallyLeadsOn() throws Exception {
        // After the last key of level 2 play is in state 7 and the boss stands on the first
        // marker, which it must leave within 3 s.
        Phone.playPractice(1);
        Phone.collectKeys();
        assertEquals(7, Game.state);
        assertTrue(Actor.boss.active);
        assertEquals(Game.markers[0][1], Actor.boss.tileX);
        Phone.waitFor(() -> Actor.boss.tileX != Game.markers[0][1] || Actor.boss.tileY != Game.markers[0][2], 3000);
        Phone.leave();
        int score = Core.score;
        Phone.waitFor(() -> Game.state == 14, 10000);
        Phone.paint();
        // The tally (state 14) adds to the score while it is shown, and firing through it moves on
        // to Core.level 2.
        Phone.waitFor(() -> Core.score > score, 3000);
        Phone.pressUntil(Phone.FIRE, () -> Game.state != 14, 20000);
        assertEquals(2, Core.level);
        Phone.waitFor(() -> Game.state == 16, 5000);
        Phone.waitFor(() -> Game.state != 16, 10000);
        // The third level then loads through state 16, and it is 15 rows high.
        assertEquals(15, Game.mapH);
    }

    @Test
    public void timeRunningOutOffersARetryThenEndsTheGame() throws Exception {
        Phone.start();
        Phone.play();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.skipToPlay();
        // With 1500 left, time runs out within the 3 s wait, and the tally follows state 9.
        Phone.set("timeLeft", 1500);
        Phone.waitFor(() -> Game.state == 9, 3000);
        Phone.waitFor(() -> Game.state == 14, 10000);
        Phone.paint();
        // The first timeout offers a retry: Core.retrying is set and the level stays at 0.
        Phone.pressUntil(Phone.FIRE, () -> Game.state == 16, 3000);
        assertTrue(Core.retrying);
        assertEquals(0, Core.level);
        Phone.waitFor(() -> Game.state == 1, 10000);
        Phone.set("timeLeft", 500);
        Phone.waitFor(() -> Game.state == 14, 10000);
        // A second timeout leads from the tally to state 23, and fire there ends the game back on
        // host screen 68, the main menu that Phone.start opens.
        Phone.waitFor(() -> Game.state == 23, 12000);
        Phone.paint();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.host("game") == null, 3000);
        assertEquals(68, Phone.host("screen"));
    }

    @Test
    public void aWorldEndShowsItsBriefingAndTheNextWorldOpensWithItsLine() throws Exception {
        // Level 5 closes the first world, so winning it shows a briefing (state 18) with its
        // image.
        Phone.playPractice(4);
        Phone.winLevel();
        Phone.waitFor(() -> Game.state == 18, 5000);
        assertNotNull(Phone.get("briefingImage"));
        Phone.paint();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Game.state == 20 && Game.menuMode == 2, 10000);
        assertEquals(5, Core.level);
        // Level 6 (index 5) opens on its intro in state 20, menu mode 2, at script step 100.
        assertEquals(100, Phone.get("scriptStep"));
        Phone.paint();
        Phone.skipToPlay();
    }

    @Test
    public void levelTwentyGathersTheSwordFightsTheMinotaurAndEnds() throws Exception {
        Phone.start();
        // The second fire, which starts the campaign, is held down while Core.level is changed, so
        // the level that loads is the last one.
        Phone.press(Phone.FIRE);
        Phone.canvas.keyPressed(Phone.FIRE);
        // a campaign already at its last level
        Core.level = 19;
        Phone.canvas.keyReleased(Phone.FIRE);
        Phone.waitFor(() -> Game.state != 16, 10000);
        Phone.skipToPlay();
        // Level 20 opens straight in state 7, and collectKeys there gathers the sword pieces,
        // which sets allKeysHeld while play stays in state 7.
        assertEquals(7, Game.state);
        Actor.invulnerable = 600000;
        Phone.collectKeys();
        assertTrue(Game.allKeysHeld);
        assertEquals(7, Game.state);
        // The fight leads on its own to state 20, menu mode 8, and then to the tally, which marks
        // the game finished and sets unlock bit 0.
        Phone.waitFor(() -> Game.state == 20, 30000);
        Phone.waitFor(() -> Game.menuMode == 8, 10000);
        Phone.paint();
        Phone.waitFor(() -> Game.state == 14, 15000);
        assertTrue(Core.gameFinished);
        assertNotEquals(0, Core.unlocks & 1);
        // Firing through the tally shows the ending (state 18) and sets endingSeen, and a last
        // fire closes the game.
        Phone.pressUntil(Phone.FIRE, () -> Game.state == 18, 20000);
        assertTrue(Core.endingSeen);
        Phone.paint();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.host("game") == null, 3000);
    }
}
