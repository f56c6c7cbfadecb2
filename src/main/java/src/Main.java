package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game's canvas once and shows it.
 */
public final class Main extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause; the canvas and its frame thread are made only once.
        if( canvas == null ) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Exit from the main menu.
     */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
