/**
 * A one-shot animation (class type 9), drawn over the other actors. It starts after the delay in
 * attributes[9] (counted down by MainCanvas.collectActors) and removes itself when its
 * animation ends.
 */
public class Effect extends Fighter {
    public void onInit() {
        attributes = new short[10];
        setFlag(8 | 16);
    }

    public boolean update() {
        if (++actionTimer > 0 && isAnimFinished()) {
            clearFlag(8 | 16);
            setFlag(128);
        }
        return true;
    }
}
