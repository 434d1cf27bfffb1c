/*
 * Boots the game as a MIDlet: the constructor publishes itself in instance, startApp creates the
 * one MainCanvas on first start and shows it on every start, and destroyApp clears
 * MainCanvas.running before notifying destruction.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public final class CMIDlet extends MIDlet {
    public static CMIDlet instance;
    public static MainCanvas canvas;

    public CMIDlet() {
        instance = this;
    }

    protected final void startApp() {
        if(canvas == null) {
            canvas = new MainCanvas();
        }

        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        MainCanvas.running = false;
        notifyDestroyed();
    }
}
