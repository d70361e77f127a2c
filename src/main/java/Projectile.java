/**
 * A shot (class types 120, 130) that flies in its direction (stats[15]) at stats[20] pixels per
 * update. It hurts the hero when its body box meets his (damage stats[19], through tryHit) and
 * removes itself on a hit, at a wall or at the map edge.
 */
public class Projectile extends Fighter {
    public void onInit() {
        attributes = new short[15];
        attributes[4] = stats[19];
        attributes[14] = stats[20];
    }

    public boolean update() {
        Hero2 h = MainCanvas.hero;
        boolean hit = h != null && h.hasFlag(8) && Util.intersects(getBounds(), h.getBounds());
        if (hit) tryHit(h);
        short x = stats[8];
        short y = stats[9];
        if (hit || !tryMove(stats[15]) || x == stats[8] && y == stats[9]) {
            clearFlag(8 | 16);
            setFlag(128);
        }
        return true;
    }
}
