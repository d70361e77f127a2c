/*
 * Stand-in for the Nokia UI API com.nokia.mid.ui.DirectGraphics (not served by any registry).
 * Only what ImageTransformer uses: the flip/rotate constants and drawImage with a manipulation,
 * done with MIDP 2.0 Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    /** Counter-clockwise turns of 0, 90, 180 and 270 degrees as Sprite transforms (Sprite turns clockwise). */
    private static final int[] TURN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90};
    /** The same turns followed by a horizontal flip. */
    private static final int[] TURN_FLIP = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws the whole image turned counter-clockwise by the rotation in manipulation, then flipped.
     * The anchor applies to the transformed image. A vertical flip is a horizontal flip after a
     * further half turn.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
        int turn = (manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) / 90;
        if ((manipulation & FLIP_VERTICAL) != 0) {
            flip = !flip;
            turn += 2;
        }
        turn &= 3;
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), flip ? TURN_FLIP[turn] : TURN[turn], x, y, anchor);
    }
}
