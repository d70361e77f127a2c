/**
 * The hero's pet (Hero2.companion). MainCanvas puts it next to the hero in a free slot after each
 * level load and then calls spawn.
 */
public class Companion extends Fighter {
    public Fighter target;
    public boolean engaged;

    /** Shows it and lets it run. */
    public void spawn() {
        clearFlag(128);
        setFlag(8 | 16);
    }
}
