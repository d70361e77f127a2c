import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image cut into numbered regions: an animation module or a map tile set.
 */
public final class ImageSet {

    private Image image;
    /** x, y, w, h of each region. */
    short[] regions;

    /**
     * Reads one entry and nothing more: s2 R; R x {s2 x, s2 y, s2 w, s2 h}; s4 len; u1 png[len].
     */
    public static ImageSet load(DataInputStream stream) throws IOException {
        ImageSet set = new ImageSet();
        set.regions = new short[stream.readShort() << 2];
        for (int i = 0; i < set.regions.length; i++) {
            set.regions[i] = stream.readShort();
        }
        byte[] png = new byte[stream.readInt()];
        stream.readFully(png);
        set.image = Image.createImage(png, 0, png.length);
        return set;
    }

    public void release() {
        image = null;
    }

    /**
     * Draws a region with an ImageTransformer transform (0..7). Nothing is drawn once released
     * or for a region it does not have.
     */
    public void drawFrame(Graphics g, int region, int x, int y, int anchor, int transform) {
        int i = region << 2;
        if (image == null || i < 0 || i >= regions.length) return;
        ImageTransformer.drawTransformed(g, image, regions[i], regions[i + 1], regions[i + 2], regions[i + 3], x, y, anchor, transform);
    }
}
