/**
 * One stack in the hero's bag (Hero2.findItem, addItem, removeItem). Not an actor.
 */
public class InventoryItem {
    public int id;
    public byte kind;
    public int count;

    public InventoryItem(int id, byte kind, int count) {
        this.id = id;
        this.kind = kind;
        this.count = count;
    }
}
