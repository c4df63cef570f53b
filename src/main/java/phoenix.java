/*
 * On first start, builds a GameCanvas, makes it the visible screen and calls its startGame on a
 * new thread; exitApp ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class phoenix extends MIDlet {
    private GameCanvas canvas;

    public void startApp() {
        // The null check stops a resume after pauseApp from creating a second canvas and thread.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(new Runnable() {
                public void run() {
                    canvas.startGame();
                }
            }).start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void exitApp() {
        // notifyDestroyed does not make the platform call destroyApp, so it is called here first.
        destroyApp(true);
        notifyDestroyed();
    }
}
