/*
 * Sets up Core's screen size, font and saved settings, shows the main menu, then starts a thread
 * that calls the live Game's update with the elapsed milliseconds and repaints about every 40 ms.
 * While game is non-null, painting and key presses go to that Game. While it is null, paint draws
 * a host screen from screen, selection, items and the name and level fields, and hostKey moves
 * between those screens. startGame fills Core's level fields and creates a Game; switchTo, called
 * with 32, 67 or 68, drops it again. isOpen turns Core.maxLevel and Core.unlocks into the
 * difficulties and levels that are offered.
 */
package src;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen host canvas: runs the frame loop for a live Game and, between games, shows the
 * host screens (main menu, difficulty, Select level, name entry, high-score table).
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Height of the soft-key bar at the bottom; Game's view stops above it.
     */
    public static final int barHeight = 15;

    // Host screens; 32, 67 and 68 are the ids Game passes to switchTo.
    private static final int SCREEN_MENU = 0;
    /**
     * The difficulty list reached from Play shares items and selection with the main menu, but
     * holds only the open difficulties.
     */
    private static final int SCREEN_DIFFICULTY = 1;
    private static final int SCREEN_SELECT = 32;
    private static final int SCREEN_NAME = 67;
    private static final int SCREEN_SCORES = 68;

    /**
     * Text ids of the soft-key labels, by the ids Game passes to drawSoftKeys.
     */
    private static final int[] SOFT_KEY_TEXTS = {106, -1, -1, 107, 108, 109, 110, 111};
    // Text ids of the host screens' own labels.
    private static final int TEXT_PLAY = 112;
    private static final int TEXT_SELECT = 113;
    private static final int TEXT_SCORES = 114;
    private static final int TEXT_EXIT = 115;
    private static final int TEXT_EASY = 116;
    private static final int TEXT_DIFFICULTY = 119;
    private static final int TEXT_NEW_SCORE = 120;
    private static final int TEXT_NAME = 121;
    private static final int TEXT_TITLE = 122;

    /**
     * Static so that the static vibrate can reach it; each constructor sets it.
     */
    private static Display display;

    private final Main midlet;
    /**
     * Null between games. run and paint copy it to a local first, so a switchTo on another thread
     * between the null check and the call cannot leave them calling through null.
     */
    private Game game;
    private int screen = SCREEN_MENU;
    private int selection = 0;
    /**
     * Text ids of the entries of the menu on screen.
     */
    private int[] items = new int[4];
    /**
     * Number of valid entries in items: 4 on the main menu, 1 to 3 on the difficulty list.
     */
    private int itemCount;
    private int selectDifficulty;
    /**
     * Level index 0 to 19 within selectDifficulty, shown as selectLevel + 1.
     */
    private int selectLevel;
    /**
     * The three letters being entered, each kept in A to Z; they are not reset between games, so
     * the last name entered comes back. cursor is 0 to 2.
     */
    private char[] name = {'A', 'A', 'A'};
    private int cursor;

    public GameCanvas(Main owner) {
        midlet = owner;
        display = Display.getDisplay(owner);
        setFullScreenMode(true);
        Core.width = Core.canvasWidth = getWidth();
        Core.height = Core.canvasHeight = getHeight();
        // The centres are half the size by shift; for example 176 by 220 gives centerX 88 and
        // centerY 110.
        Core.centerX = Core.textCenterX = Core.width >> 1;
        Core.centerY = Core.height >> 1;
        Core.setFont(0);
        Core.loadSettings();
        showMenu();
        // The thread starts last, so its first frame sees every field already set.
        new Thread(this).start();
    }

    /**
     * About 25 frames a second: dt since the last frame, the live Game's update, then its paint.
     */
    public void run() {
        long last = System.currentTimeMillis();
        while( true ) {
            // dt is the wall time between frame starts, sleep included, so a slow frame hands a
            // larger step to update.
            long now = System.currentTimeMillis();
            Game live = game;
            if( live != null ) {
                live.update((int)(now - last));
            }
            last = now;
            repaint();
            // Blocks until paint has run, so update and paint never overlap and the frame's
            // measured time includes painting.
            serviceRepaints();
            try {
                // Sleeps 40 ms minus the time this frame took, but never less than 5: 12 ms of
                // work sleeps 28, and 60 ms sleeps 5.
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            }  catch( InterruptedException ex ) {}
        }
    }

    protected void paint(Graphics g) {
        // The clip is reset, since drawing from an earlier frame or from drawBar's callers may
        // have left a different one.
        g.setClip(0, 0, Core.width, Core.height);
        Game live = game;
        if( live != null ) {
            live.paint(g);
            return;
        }
        Game.paintBackground(g);
        Core.setFont(0);
        if( screen == SCREEN_SCORES ) {
            Core.drawText(g, Core.getText(TEXT_SCORES), Core.centerX, 14, 1);
            Core.setFont(Core.smallFont);
            for( int i = 0; i < 5; i++ ) {
                // Rows sit on every other text line under the title: with fontHeight 12 they fall
                // at 36, 60, 84, 108 and 132. Names start 24 pixels from the left, and scores end
                // 24 pixels from the right.
                int y = 24 + Core.fontHeight * (2 * i + 1);
                Core.drawText(g, (i + 1) + ". " + Core.highScores[i][0], 24, y, 0);
                Core.drawText(g, Core.highScores[i][1], Core.width - 24, y, 2);
            }
            drawSoftKeys(g, 5, -1);
        }  else  if( screen == SCREEN_NAME ) {
            Core.drawText(g, Core.getText(TEXT_NEW_SCORE), Core.centerX, 14, 1);
            Core.setFont(Core.smallFont);
            // The same sum, score plus coins, that hostKey stores in the table.
            Core.drawText(g, Integer.toString(Core.score + Core.coins), Core.centerX, 24 + Core.fontHeight, 1);
            Core.drawTextBox(g, Core.getText(TEXT_NAME), 16, Core.centerY - 2 * Core.fontHeight, Core.width - 32, 1);
            Core.setFont(0);
            for( int i = 0; i < 3; i++ ) {
                // Letters sit 20 pixels apart around the centre, at centerX - 20, centerX and
                // centerX + 20. The cursor letter gets a 16-pixel-wide bar behind it.
                int x = Core.centerX + (i - 1) * 20;
                if( i == cursor ) {
                    g.setColor(11010060);
                    g.fillRect(x - 8, Core.centerY, 16, Core.fontHeight);
                }
                Core.drawText(g, String.valueOf(name[i]), x, Core.centerY, 1);
            }
            drawSoftKeys(g, 5, -1);
        }  else  if( screen == SCREEN_SELECT ) {
            Core.drawText(g, Core.getText(TEXT_SELECT), Core.centerX, 14, 1);
            Core.setFont(Core.smallFont);
            // The difficulty names are TEXT_EASY plus 0 to 2, the same ids the difficulty list
            // uses.
            Core.drawText(g, "< " + Core.getText(TEXT_EASY + selectDifficulty) + " >", Core.centerX, Core.centerY - 2 * Core.fontHeight, 1);
            g.setColor(11010060);
            g.fillRect(16, Core.centerY, Core.width - 32, Core.fontHeight);
            Core.drawText(g, Core.getText(14) + (selectLevel + 1), Core.centerX, Core.centerY, 1);
            drawSoftKeys(g, 5, 4);
        }  else  {
            Core.drawText(g, Core.getText(screen == SCREEN_MENU ? TEXT_TITLE : TEXT_DIFFICULTY), Core.centerX, 14, 1);
            Core.setFont(Core.smallFont);
            int spacing = Core.fontHeight + 6;
            // Centres the list vertically. With 4 items and fontHeight 12, spacing is 18 and top =
            // 110 - 36 = 74; the highlight bar then sits at 74 + selection * 18.
            int top = Core.centerY - (itemCount * spacing >> 1);
            g.setColor(11010060);
            g.fillRect(16, top + selection * spacing, Core.width - 32, Core.fontHeight);
            for( int i = 0; i < itemCount; i++ ) {
                Core.drawText(g, Core.getText(items[i]), Core.centerX, top + i * spacing, 1);
            }
            // The back label appears only on the difficulty list, matching hostKey, where back
            // does nothing on the main menu.
            drawSoftKeys(g, 5, screen == SCREEN_MENU ? -1 : 4);
        }
    }

    /**
     * Soft keys give Game's select (32) and back (128), the 0 key 48, the rest their game action.
     */
    private int actionOf(int keyCode) {
        if( keyCode == -6 ) {
            return 32;
        }
        if( keyCode == -7 ) {
            return 128;
        }
        if( keyCode == KEY_NUM0 ) {
            return 48;
        }
        // A key with no game action gives 0, which no host screen reacts to.
        return getGameAction(keyCode);
    }

    protected void keyPressed(int keyCode) {
        int action = actionOf(keyCode);
        if( game != null ) {
            Game.onKeyDown(action);
        }  else  {
            hostKey(action);
            // Redraws at once rather than waiting up to a frame for the loop.
            repaint();
        }
    }

    protected void keyReleased(int keyCode) {
        // Host screens act only on presses, so releases matter only during a game.
        if( game != null ) {
            Game.onKeyUp(actionOf(keyCode));
        }
    }

    private void hostKey(int action) {
        // The left soft key confirms just as FIRE does.
        boolean confirm = action == FIRE || action == 32;
        if( screen == SCREEN_SCORES ) {
            if( confirm || action == 128 ) {
                showMenu();
            }
        }  else  if( screen == SCREEN_NAME ) {
            if( action == UP || action == DOWN ) {
                // Cycles through A to Z: UP adds 1, and DOWN adds 25, which is -1 mod 26. So DOWN
                // on 'A' gives 'Z', and UP on 'Z' gives 'A'.
                name[cursor] = (char)('A' + (name[cursor] - 'A' + (action == UP ? 1 : 25)) % 26);
            }  else  if( action == LEFT || action == RIGHT ) {
                // Wraps over the three letters: RIGHT adds 1, and LEFT adds 2, which is -1 mod 3.
                // LEFT from 0 gives 2.
                cursor = (cursor + (action == RIGHT ? 1 : 2)) % 3;
            }  else  if( confirm ) {
                // Ranks the name by score plus coins, then saves the table so that loadSettings
                // brings it back.
                addHighScore(new String(name), Core.score + Core.coins);
                Core.saveSettings(false);
                switchTo(SCREEN_SCORES);
            }
        }  else  if( screen == SCREEN_SELECT ) {
            if( action == LEFT || action == RIGHT ) {
                // Walks past closed difficulties to the next open one within 0 to 2. If none is
                // open, selectDifficulty stays as it was. Level 0 of the new difficulty is the one
                // isOpen has just confirmed.
                for( int d = selectDifficulty + (action == RIGHT ? 1 : -1); d >= 0 && d <= 2; d += action == RIGHT ? 1 : -1 ) {
                    if( isOpen(d, 0) ) {
                        selectDifficulty = d;
                        selectLevel = 0;
                        break;
                    }
                }
            }  else  if( action == UP && selectLevel < 19 && isOpen(selectDifficulty, selectLevel + 1) ) {
                selectLevel++;
            }  else  if( action == DOWN && selectLevel > 0 ) {
                selectLevel--;
            }  else  if( confirm ) {
                // Mode 1 starts the chosen level. Unlike Play, the score is not reset here.
                startGame(selectDifficulty, selectLevel, 1);
            }  else  if( action == 128 ) {
                showMenu();
            }
        }  else  if( action == UP || action == DOWN ) {
            // Wraps around the list: DOWN adds 1, and UP adds itemCount - 1. With 4 items, UP from
            // 0 gives 3; with one item, selection stays 0.
            selection = (selection + (action == DOWN ? 1 : itemCount - 1)) % itemCount;
        }  else  if( action == 128 && screen == SCREEN_DIFFICULTY ) {
            showMenu();
        }  else  if( confirm ) {
            int item = items[selection];
            if( item == TEXT_PLAY ) {
                itemCount = 0;
                // Lists only the difficulties whose first level is open, as ids TEXT_EASY + d, so
                // that item - TEXT_EASY later maps a choice back to its difficulty.
                for( int d = 0; d < 3; d++ ) {
                    if( isOpen(d, 0) ) {
                        items[itemCount++] = TEXT_EASY + d;
                    }
                }
                screen = SCREEN_DIFFICULTY;
                selection = 0;
            }  else  if( item == TEXT_SELECT ) {
                switchTo(SCREEN_SELECT);
            }  else  if( item == TEXT_SCORES ) {
                switchTo(SCREEN_SCORES);
            }  else  if( item == TEXT_EXIT ) {
                midlet.exit();
            }  else  {
                Core.score = 0;
                startGame(item - TEXT_EASY, 0, 0);
            }
        }
    }

    private void showMenu() {
        screen = SCREEN_MENU;
        selection = 0;
        itemCount = 4;
        items[0] = TEXT_PLAY;
        items[1] = TEXT_SELECT;
        items[2] = TEXT_SCORES;
        items[3] = TEXT_EXIT;
    }

    private void startGame(int difficulty, int level, int mode) {
        Core.difficulty = difficulty;
        // Core's fields are set before the Game is built. Assigning game makes the frame loop and
        // the key handlers switch to it on their next pass.
        Core.level = level;
        Core.gameMode = mode;
        // Each start from a host screen counts as a first attempt, not a retry.
        Core.retrying = false;
        game = new Game(this);
    }

    /**
     * Easy opens each level reached; Normal and Hard open with the last level won on the
     * difficulty below, and each further world once the one before is won on that difficulty.
     */
    static boolean isOpen(int difficulty, int level) {
        // Worlds are five levels each, so level 9 is world 1. Easy opens every level up to
        // maxLevel inclusive.
        int world = level / 5;
        if( difficulty == 0 ) {
            return level <= Core.maxLevel;
        }
        int first = difficulty == 1 ? 1 : 0x10;
        int worlds = difficulty == 1 ? 2 : 0x20;
        // Normal needs bit 1, and world w > 0 also needs bit 2 << (w - 1); Hard uses 0x10 and 0x20
        // << (w - 1). "worlds << world - 1" shifts by world - 1, since - binds tighter than <<.
        // Example: with unlocks 1 | 4, Normal level 14 is world 2, needs 4 and is open, while
        // level 5 needs 2 and is closed.
        return (Core.unlocks & first) != 0 && (world == 0 || (Core.unlocks & worlds << world - 1) != 0);
    }

    /**
     * Inserts the entry where it ranks, so the table stays best first and five long.
     */
    private static void addHighScore(String entryName, int entryScore) {
        int row = 5;
        // Starts below the table and moves up past each lower score. Because the test is strict,
        // ties stay under existing entries. With scores 5000 down to 1000, an entry of 4500 stops
        // at row 1.
        while( row > 0 && Integer.parseInt(Core.highScores[row - 1][1]) < entryScore ) {
            row--;
        }
        // Shifts the rows below the insertion point down by one, dropping the fifth. When row is
        // 5, this loop does nothing.
        for( int i = 4; i > row; i-- ) {
            Core.highScores[i] = Core.highScores[i - 1];
        }
        // Row 5 means the entry beat none of the five, so the table is left unchanged.
        if( row < 5 ) {
            Core.highScores[row] = new String[] {entryName, Integer.toString(entryScore)};
        }
    }

    /**
     * Drops the Game that has ended and shows host screen 32, 67 or 68.
     */
    public void switchTo(int hostScreen) {
        // Clearing game first makes the frame loop stop updating it. Select level reopens on
        // Core's current difficulty at level 0; name entry puts the cursor back on the first
        // letter.
        game = null;
        screen = hostScreen;
        if( hostScreen == SCREEN_SELECT ) {
            selectDifficulty = Core.difficulty;
            selectLevel = 0;
        }  else  if( hostScreen == SCREEN_NAME ) {
            cursor = 0;
        }
    }

    public static void drawBar(Graphics g, int color) {
        // Resets the clip so the bar is drawn across the full height of the screen.
        g.setClip(0, 0, Core.width, Core.height);
        g.setColor(color);
        g.fillRect(0, Core.height - barHeight, Core.width, barHeight);
    }

    /**
     * A label in each bottom corner; -1 leaves that corner empty.
     */
    public void drawSoftKeys(Graphics g, int left, int right) {
        Core.setFont(Core.smallFont);
        // Labels sit on the bottom text line, 2 pixels in from each edge.
        int y = Core.height - Core.fontHeight;
        if( left >= 0 ) {
            Core.drawText(g, Core.getText(SOFT_KEY_TEXTS[left]), 2, y, 0);
        }
        if( right >= 0 ) {
            Core.drawText(g, Core.getText(SOFT_KEY_TEXTS[right]), Core.width - 2, y, 2);
        }
    }

    public static void vibrate(int ms) {
        // Vibrates only while the vibration setting is on.
        if( Core.vibrationOn ) {
            display.vibrate(ms);
        }
    }
}
