/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils (not served by any registry).
 * Only getDirectGraphics, the one member ImageTransformer calls, is provided.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    private static DirectGraphics last;

    /**
     * Returns a DirectGraphics that draws through g. The last one is reused while g is the same.
     */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        if (last == null || last.graphics != g) {
            last = new DirectGraphics(g);
        }
        return last;
    }
}
