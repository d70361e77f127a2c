import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Resource loading, random numbers, integer trigonometry, rectangle tests, translucent fills and
 * wrapped, paged and animated text for the 320x240 screen.
 * Colours with a top byte of 0 are opaque; 1..254 are alpha. Angles are 1/256 turns with
 * 0 = +x, 64 = +y (down). Rects named LTRB are {left, top, right, bottom}, boxes are {x, y, w, h}.
 */
public final class Util {

    private static final int SCREEN_W = 320;
    private static final int SCREEN_H = 240;

    /** Rows of the cached fill block that fillAlphaRect draws per drawRGB call. */
    private static final int FILL_ROWS = 16;

    /** Frames of the openBox/popBox opening animation. */
    private static final int BOX_STEPS = 6;

    /** Ratio steps of the atan table: atanTable[i] = atan(i / ATAN_STEPS) in 1/256 turns. */
    private static final int ATAN_STEPS = 128;

    private static Random rnd = new Random();

    /** Dialog colour signs: 0 white, 1 red, 2 green, 3 blue, 4 yellow, 5 orange, 6 cyan, 7 grey. */
    public static int[] colors;

    /** sin(a) * 4096 for a = 0..255. */
    private static int[] sinTable;
    private static byte[] atanTable;

    /** Start offsets of the pages of the text given to layoutPages. */
    public static int[] pages = new int[1];
    public static int currentPage;

    /**
     * Shared animation state of openBox, popBox and slideText: 0 restarts the animation on the
     * next call, 1 means fully open (drawn whole, calls return true), 2 means animating.
     */
    public static int textMode;
    private static int boxStep;
    private static int slideOffset;
    private static byte lastSlidePhase;

    public static Image background;
    private static int backgroundKey = -1;

    private static int[] fillBuffer;
    private static int fillColor;

    /** Seeds the random numbers and fills the colour palette. */
    public static void init() {
        rnd.setSeed(System.currentTimeMillis());
        colors = new int[] {0xffffff, 0xff3030, 0x30ff30, 0x4060ff, 0xf0f000, 0xff981d, 0x00f2fb, 0xcccccc};
    }

    /** Builds the sine and arctangent tables used by angle, cosScale, sinScale and inArea. */
    public static void initTables() {
        sinTable = new int[256];
        for (int a = 0; a < 256; a++) {
            sinTable[a] = (int) Math.floor(Math.sin(a * Math.PI / 128) * 4096 + 0.5);
        }
        // atan(i/N) rounded to the nearest 1/256 turn, found by stepping the angle while its
        // half-step tangent stays below the ratio.
        atanTable = new byte[ATAN_STEPS + 1];
        for (int i = 0; i <= ATAN_STEPS; i++) {
            int a = 0;
            while (a < 32) {
                double t = (a + 0.5) * Math.PI / 128;
                if (Math.sin(t) * ATAN_STEPS >= i * Math.cos(t)) {
                    break;
                }
                a++;
            }
            atanTable[i] = (byte) a;
        }
    }

    /** A value in [0, n), n >= 1. */
    public static int random(int n) {
        return (rnd.nextInt() >>> 1) % n;
    }

    /** A percent roll 0..99. */
    public static byte random() {
        return (byte) random(100);
    }

    /** A percent roll 0..99, the same as random(). */
    public static byte nextRandom() {
        return random();
    }

    /** A value in [0, n), the same as random(n). */
    public static int randomInt(int n) {
        return random(n);
    }

    /** Direction of (dx, dy) in 1/256 turns, 0..255; 0 for a zero vector. */
    public static int angle(int dx, int dy) {
        if (atanTable == null) {
            initTables();
        }
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int a = ay <= ax ? atanTable[(ay * ATAN_STEPS + (ax >> 1)) / ax]
                : 64 - atanTable[(ax * ATAN_STEPS + (ay >> 1)) / ay];
        if (dx < 0) {
            a = 128 - a;
        }
        if (dy < 0) {
            a = -a;
        }
        return a & 0xff;
    }

    private static int sin(int a) {
        if (sinTable == null) {
            initTables();
        }
        return sinTable[a & 0xff];
    }

    /** v * cos(a), rounded. */
    public static int cosScale(int v, int a) {
        return v * sin(a + 64) + 2048 >> 12;
    }

    /** v * sin(a), rounded; positive (down) for 0 < a < 128. */
    public static int sinScale(int v, int a) {
        return v * sin(a) + 2048 >> 12;
    }

    /** Integer square root of dx*dx + dy*dy, rounded down. */
    public static int distance(int dx, int dy) {
        int n = dx * dx + dy * dy;
        int r = 0;
        int bit = 1 << 30;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= r + bit) {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return r;
    }

    /**
     * Whether (tx, ty) lies in the zone in front of (x, y) facing facing: at most reach along the
     * facing direction and at most halfWidth to either side of it.
     */
    public static boolean inArea(int facing, int x, int y, int reach, int halfWidth, int tx, int ty) {
        int dx = tx - x;
        int dy = ty - y;
        int along = cosScale(dx, facing) + sinScale(dy, facing);
        int side = cosScale(dy, facing) - sinScale(dx, facing);
        return along >= 0 && along <= reach && Math.abs(side) <= halfWidth;
    }

    /** Overlap of two LTRB rects; false when either is null. */
    public static boolean intersects(short[] a, short[] b) {
        return a != null && b != null && a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** The same as intersects. */
    public static boolean boxesOverlap(short[] a, short[] b) {
        return intersects(a, b);
    }

    /** Moves an LTRB rect by (x, y). */
    public static void offsetRect(short[] r, int x, int y) {
        r[0] += x;
        r[1] += y;
        r[2] += x;
        r[3] += y;
    }

    /** Sets the clip to the part of the rectangle that lies on the screen. */
    public static void setClip(Graphics g, int x, int y, int w, int h) {
        int r = Math.min(x + w, SCREEN_W);
        int b = Math.min(y + h, SCREEN_H);
        x = Math.max(x, 0);
        y = Math.max(y, 0);
        g.setClip(x, y, Math.max(r - x, 0), Math.max(b - y, 0));
    }

    public static void playSound(int id, int p) {
        Sound.play(id, p);
    }

    /** Opens /bin/name; throws IOException when it is missing. */
    public static DataInputStream openStream(String name) throws IOException {
        InputStream in = Util.class.getResourceAsStream("/bin/" + name);
        if (in == null) {
            throw new IOException("/bin/" + name);
        }
        return new DataInputStream(in);
    }

    /** The same as openStream. */
    public static DataInputStream openResource(String name) throws IOException {
        return openStream(name);
    }

    /** Loads /img/name.png, or null on any failure. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/img/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes the length as a short (-1 for null), then the elements. */
    public static void writeShorts(DataOutputStream out, short[] a) throws IOException {
        if (a == null) {
            out.writeShort(-1);
            return;
        }
        out.writeShort(a.length);
        for (int i = 0; i < a.length; i++) {
            out.writeShort(a[i]);
        }
    }

    /** Reads what writeShorts wrote. */
    public static short[] readShorts(DataInputStream in) throws IOException {
        int n = in.readShort();
        if (n < 0) {
            return null;
        }
        short[] a = new short[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    /** RGB of an ARGB colour darkened by its alpha; a top byte of 0 counts as opaque. */
    private static int fade(int argb) {
        int a = argb >>> 24;
        if (a == 0) {
            return argb;
        }
        return ((argb >> 16 & 0xff) * a / 255) << 16 | ((argb >> 8 & 0xff) * a / 255) << 8 | (argb & 0xff) * a / 255;
    }

    /** Fills a rectangle with an ARGB colour; opaque colours use fillRect. */
    public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
        int a = argb >>> 24;
        if (a == 0 || a == 255) {
            g.setColor(argb);
            g.fillRect(x, y, w, h);
            return;
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        if (fillBuffer == null || fillBuffer.length < w * FILL_ROWS) {
            fillBuffer = new int[Math.max(w, SCREEN_W) * FILL_ROWS];
            fillColor = 0;
        }
        if (fillColor != argb) {
            for (int i = 0; i < fillBuffer.length; i++) {
                fillBuffer[i] = argb;
            }
            fillColor = argb;
        }
        for (int j = 0; j < h; j += FILL_ROWS) {
            g.drawRGB(fillBuffer, 0, w, x, y + j, w, Math.min(FILL_ROWS, h - j), true);
        }
    }

    /** fillAlphaRect over an XYWH box. */
    public static void fillBox(Graphics g, short[] box, int argb) {
        fillAlphaRect(g, box[0], box[1], box[2], box[3], argb);
    }

    /**
     * Builds background when style or p changed: a 320x120 panel in a dark shade of
     * colors[style] whose alpha rises from 0 at the top to (p + 1) * 64 - 1 at the bottom.
     */
    public static void prepareBackground(byte style, int p) {
        int key = style << 8 | p & 0xff;
        if (background != null && key == backgroundKey) {
            return;
        }
        backgroundKey = key;
        int rgb = colors[style % colors.length] >> 2 & 0x3f3f3f;
        int top = Math.min((p + 1) * 64 - 1, 255);
        int w = SCREEN_W;
        int h = SCREEN_H / 2;
        int[] pixels = new int[w * h];
        for (int j = 0; j < h; j++) {
            int c = (top * j / (h - 1)) << 24 | rgb;
            for (int i = 0; i < w; i++) {
                pixels[j * w + i] = c;
            }
        }
        background = Image.createRGBImage(pixels, w, h, true);
    }

    /** Tiles bg over the rectangle. */
    public static void drawBackground(Graphics g, Image bg, int x, int y, int w, int h) {
        if (bg == null) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += bg.getHeight()) {
            for (int tx = x; tx < x + w; tx += bg.getWidth()) {
                g.drawImage(bg, tx, ty, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    private static int linePitch() {
        return FontInfo.lineHeight + 1;
    }

    /**
     * End (exclusive) of the line that starts at start and fits width: at '\n', or after the last
     * space that fits, or before the first character that does not fit (at least one character).
     */
    private static int lineEnd(String s, int start, int width) {
        int len = s.length();
        int w = 0;
        int space = -1;
        for (int i = start; i < len; i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                return i;
            }
            w += FontInfo.font.charWidth(c);
            if (c == ' ') {
                if (w > width) {
                    return i;
                }
                space = i;
            } else if (w > width && i > start) {
                return space > start ? space : i;
            }
        }
        return len;
    }

    /** Start of the line after a line ending at end: skips the space or '\n' it broke at. */
    private static int nextLine(String s, int end) {
        return end < s.length() && (s.charAt(end) == ' ' || s.charAt(end) == '\n') ? end + 1 : end;
    }

    /** Splits text into pages of wrapped lines that fit the XYWH box and shows the first. */
    public static void layoutPages(String text, short[] box) {
        if (text == null) {
            text = "";
        }
        int perPage = Math.max(1, box[3] / linePitch());
        int[] starts = new int[text.length() + 1];
        int count = 0;
        int line = 0;
        for (int pos = 0; pos < text.length() || count == 0; line++) {
            if (line % perPage == 0) {
                starts[count++] = pos;
            }
            pos = nextLine(text, lineEnd(text, pos, box[2]));
        }
        pages = new int[count];
        System.arraycopy(starts, 0, pages, 0, count);
        currentPage = 0;
    }

    /** Draws page currentPage of text, laid out as layoutPages did, inside the box. */
    public static void paintPage(Graphics g, String text, short[] box, int rgb) {
        if (text == null || currentPage >= pages.length) {
            return;
        }
        int perPage = Math.max(1, box[3] / linePitch());
        int pos = pages[currentPage];
        g.setFont(FontInfo.font);
        g.setColor(rgb);
        for (int i = 0; i < perPage && pos < text.length(); i++) {
            int end = lineEnd(text, pos, box[2]);
            g.drawString(text.substring(pos, end), box[0], box[1] + i * linePitch(), Graphics.LEFT | Graphics.TOP);
            pos = nextLine(text, end);
        }
    }

    public static void previousPage() {
        if (currentPage > 0) {
            currentPage--;
        }
    }

    public static void nextPage() {
        if (currentPage < pages.length - 1) {
            currentPage++;
        }
    }

    /**
     * Wraps text to the box width less pad on each side and draws the lines from the box top plus
     * pad. The horizontal part of the anchor places the lines; color may carry alpha.
     */
    public static void drawWrappedText(Graphics g, String text, short pad, short[] box, int anchor, int color) {
        if (text == null) {
            return;
        }
        int x;
        if ((anchor & Graphics.HCENTER) != 0) {
            x = box[0] + box[2] / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x = box[2] + box[0] - pad;
        } else {
            x = box[0] + pad;
        }
        int width = box[2] - 2 * pad;
        int y = box[1] + pad;
        g.setFont(FontInfo.font);
        g.setColor(fade(color));
        for (int pos = 0; pos < text.length(); y += linePitch()) {
            int end = lineEnd(text, pos, width);
            g.drawString(text.substring(pos, end), x, y, (anchor & (Graphics.HCENTER | Graphics.RIGHT | Graphics.LEFT)) | Graphics.TOP);
            pos = nextLine(text, end);
        }
    }

    /** Text with alpha in argb: wrapped when wrap is set, otherwise one line. */
    public static void drawFadedText(Graphics g, String text, short pad, short[] box, int argb, int anchor, boolean wrap) {
        if (wrap) {
            drawWrappedText(g, text, pad, box, anchor, argb);
            return;
        }
        g.setFont(FontInfo.font);
        g.setColor(fade(argb));
        g.drawString(text, box[0] + box[2] / 2, box[1] + pad, Graphics.HCENTER | Graphics.TOP);
    }

    /** Advances the box animation; true once the box is fully open. */
    private static boolean stepBox() {
        if (textMode == 0) {
            boxStep = 0;
            textMode = 2;
        }
        if (textMode == 2 && ++boxStep >= BOX_STEPS) {
            textMode = 1;
        }
        return textMode == 1;
    }

    /**
     * Draws the XYWH box, growing from its centre while the animation runs; true once it is fully
     * open and on every later call (see textMode).
     */
    public static boolean openBox(Graphics g, short[] box, int argb) {
        boolean open = stepBox();
        int w = open ? box[2] : box[2] * boxStep / BOX_STEPS;
        int h = open ? box[3] : box[3] * boxStep / BOX_STEPS;
        fillAlphaRect(g, box[0] + (box[2] - w) / 2, box[1] + (box[3] - h) / 2, w, h, argb);
        return open;
    }

    /**
     * As openBox, but the box grows out of the point (box[4], box[5]).
     */
    public static boolean popBox(Graphics g, short[] box, int argb) {
        boolean open = stepBox();
        int k = open ? BOX_STEPS : boxStep;
        int x = box[4] + (box[0] - box[4]) * k / BOX_STEPS;
        int y = box[5] + (box[1] - box[5]) * k / BOX_STEPS;
        fillAlphaRect(g, x, y, box[2] * k / BOX_STEPS, box[3] * k / BOX_STEPS, argb);
        return open;
    }

    /**
     * Draws a strip over the XYWH box with the white text sliding through it. Phase 0 slides the
     * text in from the right: true once it is centred and on every later phase 0 call. Phase 1
     * slides it out to the left: true once it has left. A new slide starts when textMode is 0 or
     * the phase goes back from 1 to 0.
     */
    public static boolean slideText(Graphics g, String text, short[] box, int bgArgb, byte phase) {
        int step = Math.max(1, box[2] >> 3);
        if (textMode == 0 || (phase == 0 && lastSlidePhase == 1)) {
            slideOffset = box[2];
            textMode = 2;
        }
        lastSlidePhase = phase;
        boolean done;
        if (phase == 0) {
            if (textMode == 1 || (slideOffset -= step) <= 0) {
                slideOffset = 0;
                textMode = 1;
            }
            done = slideOffset == 0;
        } else {
            if (slideOffset > -box[2]) {
                slideOffset -= step;
            }
            done = slideOffset <= -box[2];
        }
        fillBox(g, box, bgArgb);
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(box[0], box[1], box[2], box[3]);
        TextRenderer.drawText(g, text, box[0] + box[2] / 2 + slideOffset, box[1] + (box[3] - FontInfo.lineHeight) / 2,
                Graphics.HCENTER | Graphics.TOP, 0xffffff);
        g.setClip(cx, cy, cw, ch);
        return done;
    }
}
