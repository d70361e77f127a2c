import javax.microedition.lcdui.Graphics;

/**
 * Screen-space weather of a scene: 0 none, 1 rain, 2 snow. Other types draw nothing.
 */
public final class Weather {

    private static final int COUNT = 40;

    private static byte type;
    private static short[] xs = new short[COUNT];
    private static short[] ys = new short[COUNT];

    /** Scatters the particles of type over the screen. */
    public static void start(byte t) {
        type = t;
        for (int i = 0; i < COUNT; i++) {
            xs[i] = (short) Util.random(320);
            ys[i] = (short) Util.random(240);
        }
    }

    /** Ends type t if it is the one running; -1 and other types are ignored. */
    public static void stop(byte t) {
        if (t == type) {
            type = 0;
        }
    }

    /** Moves and draws the particles, wrapping them around the screen. */
    public static void paint(Graphics g) {
        if (type != 1 && type != 2) {
            return;
        }
        for (int i = 0; i < COUNT; i++) {
            if (type == 1) {
                xs[i] -= 2;
                ys[i] += 8;
            } else {
                xs[i] += Util.random(3) - 1;
                ys[i] += 1 + (i & 1);
            }
            if (ys[i] >= 240) {
                ys[i] -= 240;
                xs[i] = (short) Util.random(320);
            }
            if (xs[i] < 0) {
                xs[i] += 320;
            } else if (xs[i] >= 320) {
                xs[i] -= 320;
            }
            if (type == 1) {
                g.setColor(0x9090c0);
                g.drawLine(xs[i], ys[i], xs[i] - 2, ys[i] + 7);
            } else {
                g.setColor(0xffffff);
                g.fillRect(xs[i], ys[i], 2, 2);
            }
        }
    }
}
