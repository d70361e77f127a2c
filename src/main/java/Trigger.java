/**
 * An invisible zone (class type 6). MainCanvas updates it in every mode; it sets off its script
 * (stats[5]) when the hero's body box reaches its own.
 */
public class Trigger extends Fighter {
    public boolean update() {
        Hero2 h = MainCanvas.hero;
        return h != null && Util.intersects(getBounds(), h.getBounds()) && tryTriggerScript();
    }
}
