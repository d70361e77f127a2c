/**
 * One-off and looping animations drawn over the scene. Entry i is {animId, action, x, y, flags}
 * (or several such groups) with its step state in states[i]. Flags: 1 loop, 2 flip, 4 map
 * coordinates. MainCanvas creates the slots and draws the entries.
 */
public final class AniPlayer {

    public short[][] anims;
    public short[][] states;

    /**
     * Takes the first free slot. When none is free the request is dropped.
     */
    public void play(short anim, short action, short x, short y, short flags) {
        for (int i = 0; i < anims.length; i++) {
            if (anims[i] == null) {
                anims[i] = new short[] {anim, action, x, y, flags};
                states[i] = new short[2];
                return;
            }
        }
    }

    public void remove(int i) {
        anims[i] = null;
        states[i] = null;
    }
}
