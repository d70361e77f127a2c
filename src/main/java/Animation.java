import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One animation (file ani/<id>a.bin): composite frames made of ImageSet regions, and actions that
 * step through them.
 * <p>
 * Step k of action a is the pair frameData[frameStarts[a] + 2k] (w0) and [.. + 1] (w1), k below
 * frameCounts[a]. w0: bits 0-9 frame, bits 10-14 duration in ticks. w1: bits 12-15 effect code,
 * 8-11 step size, 0-3 hit type.
 * <p>
 * A step state is short[2] {step, ticks spent in it}. Actions loop; the state is (0,0) once per
 * cycle, at the wrap, which is how callers tell that an action has played once.
 */
public final class Animation {

    public static Animation[] animations;
    public static ImageSet[] modules;

    /** Horizontal mirror of each ImageTransformer transform. */
    private static final byte[] FLIP = {4, 6, 5, 7, 0, 2, 1, 3};

    public short actionCount;
    /** Global ImageSet ids this animation draws with, ascending. */
    public short[] moduleIds;
    public short[] frameData;
    /** Index in frameData of each action's first pair. */
    public int[] frameStarts;
    public short[] frameCounts;
    /** Per frame, 5 shorts per part: module, region, dx, dy, transform. */
    private short[][] parts;
    /** Per frame, 5 shorts per box: kind (0 view, 1 body, 2 attack), left, top, right, bottom. */
    private short[][] rects;

    /**
     * Reads one entry and nothing more:
     * u1 M; s2 moduleIds[M]; s2 F; F x {u1 P; P x {s2 module, s2 region, s2 dx, s2 dy, u1 t};
     * u1 R; R x {u1 kind, s2 left, s2 top, s2 right, s2 bottom}}; s2 A; A x {s2 n; n x {s2 w0, s2 w1}}.
     */
    public static Animation load(DataInputStream stream) throws IOException {
        Animation a = new Animation();
        a.moduleIds = new short[stream.readUnsignedByte()];
        for (int i = 0; i < a.moduleIds.length; i++) {
            a.moduleIds[i] = stream.readShort();
        }
        int count = stream.readShort();
        a.parts = new short[count][];
        a.rects = new short[count][];
        for (int i = 0; i < count; i++) {
            short[] p = a.parts[i] = new short[stream.readUnsignedByte() * 5];
            for (int j = 0; j < p.length; j++) {
                p[j] = j % 5 == 4 ? (short) stream.readUnsignedByte() : stream.readShort();
            }
            short[] r = a.rects[i] = new short[stream.readUnsignedByte() * 5];
            for (int j = 0; j < r.length; j++) {
                r[j] = j % 5 == 0 ? (short) stream.readUnsignedByte() : stream.readShort();
            }
        }
        count = a.actionCount = stream.readShort();
        a.frameStarts = new int[count];
        a.frameCounts = new short[count];
        short[][] steps = new short[count][];
        int size = 0;
        for (int i = 0; i < count; i++) {
            short[] s = steps[i] = new short[stream.readShort() << 1];
            for (int j = 0; j < s.length; j++) {
                s[j] = stream.readShort();
            }
            a.frameCounts[i] = (short) (s.length >> 1);
            a.frameStarts[i] = size;
            size += s.length;
        }
        a.frameData = new short[size];
        for (int i = 0; i < count; i++) {
            short[] s = steps[i];
            System.arraycopy(s, 0, a.frameData, a.frameStarts[i], s.length);
        }
        return a;
    }

    public void markUsed(long[] used) {
        for (int i = 0; i < moduleIds.length; i++) {
            used[moduleIds[i] >> 6] |= 1L << (moduleIds[i] & 63);
        }
    }

    /**
     * Drops the frame tables. The modules stay: they may be shared and are released by their owner.
     */
    public void release() {
        parts = null;
        rects = null;
        frameData = null;
    }

    /** Draws step st[0] of the action, then advances st. */
    public void paint(Graphics g, int action, short[] st, int x, int y, boolean flip) {
        paintFrame(g, action, st[0], x, y, flip);
        updateAction(action, st);
    }

    /**
     * Draws the frame of step k of the action with its anchor at (x, y), mirrored when flip is set.
     * Parts whose module is not loaded are skipped.
     */
    public void paintFrame(Graphics g, int action, int k, int x, int y, boolean flip) {
        if (action < 0 || action >= actionCount || k < 0 || k >= frameCounts[action]) return;
        short[] p = parts[frameData[frameStarts[action] + (k << 1)] & 0x3ff];
        for (int i = 0; i < p.length; i += 5) {
            ImageSet m = modules[p[i]];
            if (m == null) continue;
            int t = p[i + 4];
            int dx = p[i + 2];
            if (flip) {
                // The mirrored part ends where it started: x - dx, less its width after the transform.
                int r = p[i + 1] << 2;
                dx = -dx - (t == 1 || t == 3 || t > 5 ? m.regions[r + 3] : m.regions[r + 2]);
                t = FLIP[t];
            }
            m.drawFrame(g, p[i + 1], x + dx, y + p[i + 3], Graphics.TOP | Graphics.LEFT, t);
        }
    }

    /** Advances a step state by one tick; the action loops. */
    public void updateAction(int action, short[] st) {
        if (action < 0 || action >= actionCount) return;
        int n = frameCounts[action];
        if (st[0] >= n) st[0] = 0;
        if (++st[1] >= Math.max(1, getFrameDuration(action, st[0]))) {
            st[1] = 0;
            if (++st[0] >= n) st[0] = 0;
        }
    }

    public int getFrameDuration(int action, int k) {
        return frameData[frameStarts[action] + (k << 1)] >> 10 & 0x1f;
    }

    /**
     * Writes box kind of step k's frame to out as left, top, right, bottom relative to the anchor,
     * unmirrored; all zero when the frame has no such box.
     */
    public void getRect(int kind, int action, int k, short[] out) {
        out[0] = out[1] = out[2] = out[3] = 0;
        if (action < 0 || action >= actionCount || k < 0 || k >= frameCounts[action]) return;
        short[] r = rects[frameData[frameStarts[action] + (k << 1)] & 0x3ff];
        for (int i = 0; i < r.length; i += 5) {
            if (r[i] == kind) {
                System.arraycopy(r, i + 1, out, 0, 4);
                return;
            }
        }
    }

    /** The step size (w1 bits 8-11) of the action's first step: a walker's move per step. */
    public short getStepSize(int action) {
        return (short) (frameData[frameStarts[action] + 1] >> 8 & 0xf);
    }
}
