/**
 * Something lying on the map (class types 50, 51, 60) that the hero picks up by walking onto it.
 * stats[20] is what it gives and stats[19] how much: 0 money, 1 experience, 2 HP, 3 MP. The
 * message "+amount" uses the same number as its icon. Type 60 comes back in place after
 * stats[18] << 3 passes (MainCanvas.collectActors counts respawnTimer down).
 */
public class Item extends Fighter {
    public boolean update() {
        Hero2 h = MainCanvas.hero;
        if (h == null || h.stats[3] == 8 || !Util.intersects(getBounds(), h.getBounds())) return false;
        short amount = stats[19];
        switch (stats[20]) {
        case 0:
            h.money += amount;
            break;
        case 1:
            h.addExperience(amount);
            break;
        case 2:
            h.adjustHp(amount);
            break;
        case 3:
            h.attributes[2] += amount;
            h.clampStats();
            break;
        default:
            return false;
        }
        MainCanvas.addMessage(String.valueOf(amount), (byte) stats[20]);
        if (stats[18] > 0) respawnTimer = (short) (stats[18] << 3);
        clearFlag(8 | 16);
        setFlag(128);
        return true;
    }
}
