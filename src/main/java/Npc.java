/**
 * A person who stands in place (class type 10). The hero sets off its script (stats[5]) by
 * pressing fire next to it while facing it; MainCanvas turns it to the hero when it speaks.
 */
public class Npc extends Fighter {
    /** How far in front of the hero an Npc can be spoken to, per direction (0 x-, 1 x+, 2 y-, 3 y+). */
    private static final short[] REACH_X = {-12, 12, 0, 0};
    private static final short[] REACH_Y = {0, 0, -12, 12};

    /** Standing frame for the direction: row 0 of the frame table (left and right share one, mirrored). */
    public void onStateChanged() {
        setFrame(FrameTables.defaultFrameTable[0][stats[15]]);
    }

    public boolean update() {
        Hero2 h = MainCanvas.hero;
        if (h == null || !KeyState.isPressed(16384) || h.stats[3] > 1) return false;
        short d = h.stats[15];
        return Util.intersects(getBounds(), h.getBoundsAt((short) (h.stats[8] + REACH_X[d]), (short) (h.stats[9] + REACH_Y[d]))) && tryTriggerScript();
    }
}
