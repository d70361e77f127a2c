import javax.microedition.lcdui.Graphics;

/**
 * Text drawing and metrics with FontInfo.font: strings with a shadow or an outline, single
 * characters in the current colour, and the line height and wrap margin of dialog text.
 */
public final class TextRenderer {

    /** Line height of FontInfo.font. */
    public static int height = FontInfo.lineHeight;

    /** A space is a line break when it lies within this many pixels of the right edge. */
    public static int wrapMargin = 2 * FontInfo.charWidth;

    /** Takes the metrics of the current FontInfo.font. */
    public static void init() {
        height = FontInfo.font.getHeight();
        wrapMargin = 2 * FontInfo.font.charWidth('w');
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor, int rgb) {
        g.setFont(FontInfo.font);
        g.setColor(rgb);
        g.drawString(s, x, y, anchor);
    }

    /** The text over its shadow, which is drawn 1 px right and down. */
    public static void drawTextShadowed(Graphics g, String s, int x, int y, int anchor, int textRgb, int shadowRgb) {
        drawText(g, s, x + 1, y + 1, anchor, shadowRgb);
        drawText(g, s, x, y, anchor, textRgb);
    }

    /** The text over a 1 px outline. */
    public static void drawTextBordered(Graphics g, String s, int x, int y, int anchor, int outlineRgb, int textRgb) {
        drawText(g, s, x - 1, y, anchor, outlineRgb);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        drawText(g, s, x, y, anchor, textRgb);
    }

    public static short stringWidth(String s) {
        return (short) FontInfo.font.stringWidth(s);
    }

    public static int charWidth(char c) {
        return FontInfo.font.charWidth(c);
    }

    /** Draws c at its top-left corner in the current colour. */
    public static void drawChar(Graphics g, char c, int x, int y) {
        g.setFont(FontInfo.font);
        g.drawChar(c, x, y, Graphics.LEFT | Graphics.TOP);
    }
}
