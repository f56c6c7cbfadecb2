package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet once in MicroEmulator's headless mode, in this class
 * loader, and presses the phone's keys on its canvas as a player does.
 */
final class Phone {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static GameCanvas canvas;

    interface Condition {
        boolean holds();
    }

    static synchronized GameCanvas start() throws Exception {
        if( canvas == null ) {
            Thread phone = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "src.Main"}));
            phone.setDaemon(true);
            phone.start();
            waitFor(() -> {
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                return midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas;
            }, 20000);
            canvas = (GameCanvas)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        return canvas;
    }

    static void waitFor(Condition condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while( !condition.holds() ) {
            if( System.currentTimeMillis() > end ) {
                throw new AssertionError("timed out after " + timeoutMs + " ms; Game.state " + Game.state + ", menuMode " + Game.menuMode);
            }
            Thread.sleep(10);
        }
    }

    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        Thread.sleep(60);
        canvas.keyReleased(keyCode);
        Thread.sleep(60);
    }
}
