/*
 * Plays practice levels reached through Select level, with Phone driving the canvas's keys, and
 * checks pickups, the clock, levers and gates, checkpoints, death and respawn, the pause menu with
 * its saved options, and the mini-map. Each test starts from Phone.playPractice, so every level
 * has been reached, the game is on Easy and sound is off. Tests also reach into Game and Actor
 * statics directly, moving a medusa or forcing a state, to set up a case quickly, and they call
 * Phone.paint to exercise drawing in states that the headless phone would not otherwise paint.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 4, 5, 6, 7, 10 and 11: play with its pickups, HUD and clock, levers, checkpoints, death,
 * the pause menu and the mini-map, on practice levels reached through Select level.
 */
public class PlayTest {

    @Test
    public void theHeroWalksPicksCoinsKeysAndTheHourglassAgainstTheClock() throws Exception {
        // Index 1, the second level.
        Phone.playPractice(1);
        int time = (Integer)Phone.get("timeLeft");
        // Direction 1 is right in Phone's tables; the hero lands in column 8, and bit 0x40 is then
        // set on cell (8, 13).
        Phone.step(1);
        assertEquals(8, Actor.hero.tileX);
        assertTrue((Game.tiles[8][13] & 0x40) != 0);
        // The clock is already running down after a single step.
        assertTrue((Integer)Phone.get("timeLeft") < time);
        int coins = Game.coinsLeft;
        // Cell (14, 12) holds a coin: walking onto it gives Core.coins 10, lowers coinsLeft by one
        // and leaves floor (0) behind.
        Phone.walkTo(14, 12);
        assertEquals(10, Core.coins);
        assertEquals(coins - 1, Game.coinsLeft);
        assertEquals(0, Game.tiles[14][12] & 0x3F);
        Phone.walkTo(8, 11);
        // The key at (8, 11) sets slot 1 of keysHeld.
        assertTrue(Game.keysHeld[1]);
        Phone.paint();
        Phone.walkTo(8, 3);
        // The hourglass at (8, 3) starts its timer, and while the timer runs the clock stands
        // still for the 300 ms checked below.
        assertTrue(Game.hourglassTimer > 0);
        time = (Integer)Phone.get("timeLeft");
        Thread.sleep(300);
        assertEquals(time, Phone.get("timeLeft"));
    }

    @Test
    public void aLeverShowsItsHintAndSwapsItsGates() throws Exception {
        // Level 3, where (7, 7) is beside a switch on its right; facing it sets hintTimer to 1,
        // which a later paint draws.
        Phone.playPractice(2);
        Phone.walkTo(7, 7);
        Phone.face(1);
        assertEquals(1, Game.hintTimer);
        Phone.paint();
        Phone.press(Phone.FIRE);
        // Pulling the switch enters state 30, the camera show that Phone.pullLever also waits
        // through, and play resumes afterwards.
        Phone.waitFor(() -> Game.state == 30, 3000);
        Phone.waitFor(Phone::playing, 10000);
        // The gate at (6, 4) opens (45) and the one at (12, 6) closes (44), which makes the key at
        // (4, 4) reachable.
        assertEquals(45, Game.tiles[6][4] & 0x3F);
        assertEquals(44, Game.tiles[12][6] & 0x3F);
        assertEquals(2, Actor.linked[0].state);
        Phone.walkTo(4, 4);
        assertTrue(Game.keysHeld[0]);
    }

    @Test
    public void aCheckpointBecomesTheRespawnCell() throws Exception {
        // Level 5 has a checkpoint at (4, 7); stepping onto it moves startTileX and startTileY
        // there.
        Phone.playPractice(4);
        Phone.walkTo(4, 7);
        assertEquals(4, Game.startTileX);
        assertEquals(7, Game.startTileY);
        Phone.waitFor(() -> Game.checkpointAwake, 3000);
    }

    @Test
    public void aMedusaTouchKillsAndTheBirdBringsTheHeroBackToTheStart() throws Exception {
        Phone.playPractice(3);
        Phone.step(0);
        // The first other actor is moved onto the hero's cell, and placeOnTile lines its pixels up
        // with that cell, so the touch happens on the next update without any chase.
        Actor medusa = Actor.others[0];
        assertEquals(1, medusa.type);
        medusa.tileX = Actor.hero.tileX;
        medusa.tileY = Actor.hero.tileY;
        medusa.placeOnTile();
        Phone.waitFor(() -> Game.state == 9, 2000);
        // States 9 and then 10 follow, and the hero comes back on the start cell in state 0 with
        // more than 2000 of invulnerability.
        Phone.waitFor(() -> Game.state == 10, 5000);
        Phone.paint();
        Phone.waitFor(Phone::playing, 20000);
        assertEquals(Game.startTileX, Actor.hero.tileX);
        assertEquals(Game.startTileY, Actor.hero.tileY);
        assertEquals(0, Actor.hero.state);
        assertTrue(Actor.invulnerable > 2000);
    }

    @Test
    public void thePauseMenuContinuesSavesOptionsHelpsRestartsAndQuits() throws Exception {
        Phone.playPractice(1);
        Phone.press(Phone.RIGHT_SOFT);
        // The right soft key opens the pause menu (state 2), and fire on its first entry returns
        // to state 1.
        assertEquals(2, Game.state);
        Phone.paint();
        Phone.press(Phone.FIRE);
        assertEquals(1, Game.state);
        // Options: sound on, then back to the pause menu
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Options is state 6; fire toggles sound on, then down and fire turn vibration off.
        assertEquals(6, Game.state);
        Phone.press(Phone.FIRE);
        assertTrue(Core.soundOn);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(Core.vibrationOn);
        // The live values are overwritten and then loadSettings is called, which shows both
        // options were saved: the saved ones return.
        Core.soundOn = false;
        Core.vibrationOn = true;
        Core.loadSettings();
        assertTrue(Core.soundOn);
        assertFalse(Core.vibrationOn);
        // Vibration is toggled back on and sound back off, so the test leaves sound off for the
        // ones after it.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertFalse(Core.soundOn);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Game.state);
        // Help scrolls its page
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(4, Game.state);
        Phone.paint();
        // Help (state 4) scrolls its page on its own while open.
        Phone.waitFor(() -> (Integer)Phone.get("menuScroll") > 0, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Game.state);
        // Quit, No, then Restart level, Yes
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(3, Game.state);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, Game.state);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(22, Game.state);
        Phone.press(Phone.FIRE);
        // Confirming the restart (state 22) reloads the level through state 16 with Core.retrying
        // set.
        Phone.waitFor(() -> Game.state == 16, 2000);
        assertTrue(Core.retrying);
        Phone.skipToPlay();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.quitFromPauseMenu();
        // Quitting from a practice level lands on host screen 32.
        assertEquals(32, Phone.host("screen"));
    }

    @Test
    public void theMiniMapScrollsOverAWideLevelAndClosesBackToPlay() throws Exception {
        // Level 20 is the widest; invulnerability keeps the minotaur from ending the test while
        // the map is open.
        Phone.playPractice(19);
        Actor.invulnerable = 600000;
        Phone.press(Phone.LEFT_SOFT);
        // The left soft key opens the mini-map (state 5); holding right for 500 ms must move
        // camOffX, and the left soft key closes it again, back to state 7, which level 20 is
        // played in.
        assertEquals(5, Game.state);
        Phone.paint();
        int scroll = (Integer)Phone.get("camOffX");
        Phone.canvas.keyPressed(Phone.RIGHT);
        Thread.sleep(500);
        Phone.canvas.keyReleased(Phone.RIGHT);
        assertNotEquals(scroll, Phone.get("camOffX"));
        Phone.paint();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(7, Game.state);
    }

    @Test
    public void theMiniMapOpensOnANarrowLevelWithTheHeroFarRight() throws Exception {
        Phone.playPractice(1);
        Phone.walkTo(15, 13);
        // the first paint follows setState at once, before any update has clamped the scroll
        ((Game)Phone.host("game")).setState((byte)5);
        Phone.paint();
        // On a narrow level camOffX is 0 at the very first paint, even with the hero at the far
        // right, and the right soft key closes the map back to state 1.
        assertEquals(0, Phone.get("camOffX"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Game.state);
    }
}
