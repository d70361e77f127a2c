/**
 * Runs the level loading steps while MainCanvas paints the progress (state 2). MainCanvas calls
 * finishLoading itself once the progress reaches 100. Not the billing LoadThread.
 */
public class LoaderThread extends Thread {
    public void run() {
        while (MainCanvas.getLoadProgress() < 100) {
            MainCanvas.runLoadStep();
            Thread.yield();
        }
    }
}
