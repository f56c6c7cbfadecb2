package src;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet once in MicroEmulator's headless mode, in this class
 * loader, and plays it through the canvas's keys as a player does.
 */
final class Phone {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * Key codes and cell steps by Actor's directions: left, right, up, down.
     */
    static final int[] KEYS = {LEFT, RIGHT, UP, DOWN};
    /**
     * These are indexed like KEYS and Actor's direction.
     */
    static final int[] DX = {-1, 1, 0, 0};
    static final int[] DY = {0, 0, -1, 1};

    static GameCanvas canvas;
    /**
     * This is the index after the last switch pulled. Being static, it carries over to later tests
     * in the same JVM.
     */
    private static int pulls;

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Starts the phone the first time, then goes back to the main menu with no game live and
     * sound off (the tests' emulator has no audio device).
     */
    static synchronized GameCanvas start() throws Exception {
        // Only the first call starts the emulator; it keeps running for every later test in this
        // JVM.
        if( canvas == null ) {
            // The system class loader makes the MIDlet use the same Game, Core and Actor classes
            // as the tests, so their static fields are shared.
            Thread phone = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "src.Main"}));
            // A daemon thread, so the JVM can exit when the tests end.
            phone.setDaemon(true);
            phone.start();
            // If the canvas does not appear within 30 s, canvas stays null and switchTo throws.
            long end = System.currentTimeMillis() + 30000;
            while( canvas == null && System.currentTimeMillis() < end ) {
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                if( midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas ) {
                    canvas = (GameCanvas)Display.getDisplay(midlet).getCurrent();
                }
                Thread.sleep(20);
            }
        }
        canvas.switchTo(68);
        press(FIRE);
        // Progress and settings are reset after the press, so every test starts from the same
        // state whatever the earlier ones left.
        Core.soundOn = false;
        Core.difficulty = 0;
        Core.maxLevel = 0;
        Core.unlocks = 0;
        Core.score = 0;
        return canvas;
    }

    static void waitFor(Condition condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while( !condition.holds() ) {
            if( System.currentTimeMillis() > end ) {
                throw new AssertionError("timed out; Game.state " + Game.state + ", menuMode " + Game.menuMode + ", subState " + Game.subState);
            }
            Thread.sleep(5);
        }
    }

    /**
     * Holds the key until the live Game's loop has run two updates since the press, so that one
     * of them has seen it even on a slow machine.
     */
    static void press(int keyCode) throws Exception {
        // With no live Game, as on host menus, the loop ends at once and only the sleeps give the
        // canvas time to see the key. The wait is capped at 3 s.
        long first = Game.frameTime;
        canvas.keyPressed(keyCode);
        long end = System.currentTimeMillis() + 3000;
        long seen = first;
        int updates = 0;
        while( host("game") != null && updates < 2 && System.currentTimeMillis() < end ) {
            if( Game.frameTime != seen ) {
                seen = Game.frameTime;
                updates++;
            }
            Thread.sleep(2);
        }
        Thread.sleep(20);
        canvas.keyReleased(keyCode);
        Thread.sleep(40);
    }

    /**
     * Presses the key every 100 ms until the condition holds.
     */
    static void pressUntil(int keyCode, Condition condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while( !condition.holds() ) {
            if( System.currentTimeMillis() > end ) {
                throw new AssertionError("timed out pressing; Game.state " + Game.state + ", menuMode " + Game.menuMode);
            }
            press(keyCode);
        }
    }

    /**
     * A field of Game that has no accessor: a static one, or the live Game's own.
     */
    static Object get(String name) throws Exception {
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        // For a static field the object argument is ignored, so a null live Game still works
        // there.
        return field.get(host("game"));
    }

    /**
     * A field of the canvas: the host screen on show, its menu entries, the live Game.
     */
    static Object host(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    /**
     * The texts of the host menu on show.
     */
    static String menu() throws Exception {
        int[] items = (int[])host("items");
        String shown = "";
        for( int i = 0; i < (Integer)host("itemCount"); i++ ) {
            shown += (i > 0 ? ", " : "") + Core.getText(items[i]);
        }
        return shown;
    }

    /**
     * Paints the screen on show into an off-screen image, as the phone would.
     */
    static void paint() throws Exception {
        canvas.paint(javax.microedition.lcdui.Image.createImage(Core.width, Core.height).getGraphics());
    }

    static void set(String name, Object value) throws Exception {
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(host("game"), value);
    }

    static boolean playing() {
        // State 7 is play after the last key, when the exit is open and the minotaur is out.
        return Game.state == 1 || Game.state == 7;
    }

    /**
     * Main menu, Play, the first open difficulty, then waits for the level to be live.
     */
    static void play() throws Exception {
        press(FIRE);
        press(FIRE);
        // State 16 is the level being prepared.
        waitFor(() -> Game.state != 16, 10000);
    }

    /**
     * Main menu, Select level, difficulty and level, then waits for the level to be live.
     */
    static void practice(int difficulty, int level) throws Exception {
        press(DOWN);
        press(FIRE);
        for( int d = 0; d < difficulty; d++ ) {
            press(RIGHT);
        }
        for( int i = 0; i < level; i++ ) {
            press(UP);
        }
        press(FIRE);
        waitFor(() -> Game.state != 16, 10000);
    }

    /**
     * From a fresh start with every level reached, plays the level on Easy as practice.
     */
    static void playPractice(int level) throws Exception {
        start();
        Core.maxLevel = 19;
        practice(0, level);
        skipToPlay();
    }

    /**
     * On the open pause menu: down to Quit, then Yes.
     */
    static void quitFromPauseMenu() throws Exception {
        // Quit is the fifth pause entry; the second fire answers Yes.
        for( int i = 0; i < 4; i++ ) {
            press(DOWN);
        }
        press(FIRE);
        press(FIRE);
    }

    /**
     * Skips a level's opening scenes with fire until play starts.
     */
    static void skipToPlay() throws Exception {
        pressUntil(FIRE, Phone::playing, 60000);
    }

    /**
     * What stops the hero: Actor's rule, read off the map and the actors.
     */
    static boolean blocked(int x, int y) {
        int cell = Game.tiles[x][y] & 0x3F;
        // Cells 40 to 42 and closed gates (44) stop the hero although isBlocking does not count
        // them here.
        if( Game.isBlocking(cell, false) || cell >= 40 && cell <= 42 || cell == 44 ) {
            return true;
        }
        for( int i = 0; i < Actor.all.length; i++ ) {
            Actor a = Actor.all[i];
            // Statues (2) and both kinds of switch (6, 7) stand in the way.
            if( a.active && (a.type == 2 || a.type == 6 || a.type == 7) && a.tileX == x && a.tileY == y ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Breadth-first distances from the hero's cell; -1 where it cannot walk.
     */
    static int[][] distances() {
        int[][] d = new int[Game.mapW][Game.mapH];
        for( int[] column : d ) {
            java.util.Arrays.fill(column, -1);
        }
        // Each cell is queued at most once, so mapW * mapH slots are enough. Cells are packed as y
        // * mapW + x.
        int[] queue = new int[Game.mapW * Game.mapH];
        int head = 0;
        int tail = 0;
        d[Actor.hero.tileX][Actor.hero.tileY] = 0;
        queue[tail++] = Actor.hero.tileY * Game.mapW + Actor.hero.tileX;
        while( head < tail ) {
            int x = queue[head] % Game.mapW;
            int y = queue[head++] / Game.mapW;
            for( int dir = 0; dir < 4; dir++ ) {
                int nx = x + DX[dir];
                int ny = y + DY[dir];
                // There is no bounds check; this relies on every level's border being blocking.
                if( d[nx][ny] < 0 && !blocked(nx, ny) ) {
                    d[nx][ny] = d[x][y] + 1;
                    queue[tail++] = ny * Game.mapW + nx;
                }
            }
        }
        return d;
    }

    /**
     * One cell in a direction: holds the key until the hero sets off, then waits for it to
     * arrive.
     */
    static void step(int dir) throws Exception {
        waitFor(Phone::playing, 20000);
        Actor hero = Actor.hero;
        int x = hero.tileX + DX[dir];
        int y = hero.tileY + DY[dir];
        canvas.keyPressed(KEYS[dir]);
        // Wait until the hero leaves its cell's pixel origin (cells are 16 px, hence << 4), or has
        // already arrived, or play ended. Releasing then limits the move to one cell.
        waitFor(() -> hero.pixelX != hero.tileX << 4 || hero.pixelY != hero.tileY << 4 || hero.tileX == x && hero.tileY == y || !playing(), 3000);
        canvas.keyReleased(KEYS[dir]);
        // State 9 is the hero dying, which ends the walk early.
        waitFor(() -> hero.tileX == x && hero.tileY == y || Game.state == 9, 3000);
    }

    /**
     * Walks the shortest way to the cell.
     */
    static void walkTo(int x, int y) throws Exception {
        while( Actor.hero.tileX != x || Actor.hero.tileY != y ) {
            int[][] d = distances();
            if( d[x][y] < 0 ) {
                throw new AssertionError("no way to " + x + "," + y);
            }
            // walk back from the goal to the cell next to the hero
            int cx = x;
            int cy = y;
            int dir = -1;
            // The goal is at least 1 step away here; tracing stops on the cell at distance 1,
            // which is next to the hero.
            while( d[cx][cy] > 1 ) {
                for( int i = 0; i < 4; i++ ) {
                    if( d[cx + DX[i]][cy + DY[i]] == d[cx][cy] - 1 ) {
                        cx += DX[i];
                        cy += DY[i];
                        break;
                    }
                }
            }
            for( int i = 0; i < 4; i++ ) {
                if( Actor.hero.tileX + DX[i] == cx && Actor.hero.tileY + DY[i] == cy ) {
                    dir = i;
                }
            }
            step(dir);
            if( Game.state == 9 ) {
                throw new AssertionError("the hero died on the way at " + Actor.hero.tileX + "," + Actor.hero.tileY + " boss " + Actor.boss.tileX + "," + Actor.boss.tileY + " " + Actor.boss.active);
            }
        }
    }

    /**
     * Turns to face the neighbouring cell in that direction, with a short press that cannot move
     * the hero since the cell is blocked.
     */
    static void face(int dir) throws Exception {
        canvas.keyPressed(KEYS[dir]);
        waitFor(() -> Actor.hero.direction == dir, 2000);
        canvas.keyReleased(KEYS[dir]);
        Thread.sleep(100);
    }

    /**
     * Walks next to a reachable switch, faces it and pulls it with fire, then waits for the
     * gates' camera show to end. Each call takes the next switch in turn, so that a level with
     * two of them does not undo one pull with the next.
     */
    static void pullLever() throws Exception {
        int[][] d = distances();
        for( int n = 0; n < Actor.all.length; n++ ) {
            // Starting after the last pulled switch makes a second call take the other switch.
            Actor lever = Actor.all[(n + pulls) % Actor.all.length];
            if( lever.type != 6 && lever.type != 7 ) {
                continue;
            }
            for( int dir = 0; dir < 4; dir++ ) {
                // Stand on the side opposite the direction, so that facing that direction looks at
                // the switch.
                int x = lever.tileX - DX[dir];
                int y = lever.tileY - DY[dir];
                if( d[x][y] >= 0 ) {
                    pulls = (n + pulls) % Actor.all.length + 1;
                    walkTo(x, y);
                    face(dir);
                    press(FIRE);
                    // State 30 is the gates' camera show.
                    waitFor(() -> Game.state == 30, 5000);
                    waitFor(Phone::playing, 10000);
                    return;
                }
            }
        }
        throw new AssertionError("no switch within reach");
    }

    /**
     * Picks every key (or sword piece), nearest first, pulling a switch when none is in reach.
     */
    static void collectKeys() throws Exception {
        while( true ) {
            waitFor(Phone::playing, 30000);
            int[][] d = distances();
            int bestX = -1;
            int bestY = -1;
            boolean anyKey = false;
            for( int x = 0; x < Game.mapW; x++ ) {
                for( int y = 0; y < Game.mapH; y++ ) {
                    int cell = Game.tiles[x][y] & 0x3F;
                    if( cell >= 36 && cell <= 39 ) {
                        anyKey = true;
                        // Ties keep the first found in column order.
                        if( d[x][y] >= 0 && (bestX < 0 || d[x][y] < d[bestX][bestY]) ) {
                            bestX = x;
                            bestY = y;
                        }
                    }
                }
            }
            if( !anyKey ) {
                return;
            }
            // Keys remain but none is reachable, so a switch must open a gate first.
            if( bestX < 0 ) {
                pullLever();
            }  else  {
                walkTo(bestX, bestY);
            }
        }
    }

    /**
     * Walks under the open exit and steps up into it, with a shield's invulnerability all the way
     * since the walk does not dodge the minotaur.
     */
    static void leave() throws Exception {
        // Fire skips any scene until the open-exit state, 7.
        pressUntil(FIRE, () -> Game.state == 7, 60000);
        Actor.invulnerable = 600000;
        // LevelsTest checks that this cell below the exit is walkable.
        walkTo(Game.exitX, Game.exitY + 1);
        canvas.keyPressed(UP);
        waitFor(() -> Game.state == 12 || Game.state == 13, 3000);
        canvas.keyReleased(UP);
    }

    /**
     * Takes every key and leaves by the exit, then fires through the tally to the next screen.
     */
    static void winLevel() throws Exception {
        collectKeys();
        leave();
        waitFor(() -> Game.state == 14, 10000);
        pressUntil(FIRE, () -> Game.state != 14, 20000);
    }
}
