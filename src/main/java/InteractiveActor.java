import javax.microedition.lcdui.Graphics;

/**
 * A place the hero can use (class types 101, 102, 104). Pressing fire while the hero's body box
 * meets its area (stats[10..13], map coordinates) opens it as MainCanvas.activeDialog; it shows
 * the level text Script.dialogTexts[stats[19]] until fire or the right soft key closes it.
 */
public class InteractiveActor extends Fighter {
    private static final short[] BOX = {40, 70, 240, 100};

    public boolean update() {
        Hero2 h = MainCanvas.hero;
        if (MainCanvas.activeDialog != null || h == null || h.stats[3] > 1 || !KeyState.isPressed(16384)
                || !Util.intersects(getArea(), h.getBounds())) return false;
        MainCanvas.activeDialog = this;
        // The press opened the dialog; the hero must not also swing at the air.
        KeyState.reset();
        return true;
    }

    /** Gets the key masks while open, instead of KeyState. */
    public void handleKey(int mask) {
        if ((mask & (16384 | 8192)) != 0) MainCanvas.activeDialog = null;
    }

    /** Drawn by MainCanvas after everything else while open. */
    public void paintDialog(Graphics g) {
        Util.fillBox(g, BOX, 0x80151e4a);
        String[] texts = Script.dialogTexts;
        if (texts != null && stats[19] >= 0 && stats[19] < texts.length) {
            Util.drawWrappedText(g, texts[stats[19]], (short) 6, BOX, Graphics.HCENTER | Graphics.TOP, 0xffffff);
        }
    }
}
