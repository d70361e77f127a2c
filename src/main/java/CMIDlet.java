/*
 * Starts the game: stores the running MIDlet, creates the MainCanvas only once, shows it and calls
 * GameMain.init on every start, resumes included.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
    public static MIDlet instance;
    public static int pendingState;
    private static MainCanvas mainCanvas;

    public void startApp() {
        instance = this;
        if (mainCanvas == null) {
            mainCanvas = new MainCanvas(this);
        }
        Display.getDisplay(this).setCurrent(mainCanvas);
        GameMain.init(this);
    }

    public void pauseApp() {
        // In gameState 14 a pause sets pendingState to 1 instead of raising MainCanvas.paused.
        if (MainCanvas.gameState != 14) {
            MainCanvas.paused = true;
        } else {
            pendingState = 1;
        }
    }

    public void destroyApp(boolean forced) {
        mainCanvas = null;
    }
}
