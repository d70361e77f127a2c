import javax.microedition.lcdui.Graphics;

/**
 * Fixed screen layouts. Layout 26 is the save-slot screen; layout 17 holds the message icons,
 * which are actions of the public icon animation.
 */
public final class Layout {

    /** Layout 26 rects (x, y, w, h): 0 frame, 1 title bar, 2..4 slots 1..3. */
    private static final short[][] SLOT_SCREEN = {
        {40, 24, 240, 200}, {40, 24, 240, 24}, {60, 70, 200, 36}, {60, 120, 200, 36}, {60, 170, 200, 36}
    };

    public static short[] getRect(int layout, int index) {
        return layout == 26 ? SLOT_SCREEN[index] : null;
    }

    /**
     * Draws the frame of a layout: for 26 the panel, its title bar and the slot boxes. Slot boxes
     * start 5 px above their rect, as the slot highlight does.
     */
    public static void paint(Graphics g, int layout) {
        if (layout != 26) return;
        short[] r = SLOT_SCREEN[1];
        g.setColor(0x151e4a);
        g.fillRect(r[0], r[1], r[2], r[3]);
        g.setColor(0xcccccc);
        r = SLOT_SCREEN[0];
        g.drawRect(r[0], r[1], r[2] - 1, r[3] - 1);
        for (int i = 2; i < SLOT_SCREEN.length; i++) {
            r = SLOT_SCREEN[i];
            g.drawRect(r[0], r[1] - 5, r[2] - 1, r[3] - 1);
        }
    }

    /**
     * Draws an icon of icon set 17 at (x, y): frame 0 of action icon of the public icon animation.
     */
    public static void drawIcon(Graphics g, int set, int icon, short x, short y) {
        Animation a = Animation.animations[MainCanvas.publicIconAnim];
        if (a != null) a.paintFrame(g, icon, 0, x, y, false);
    }
}
