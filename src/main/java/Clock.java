/**
 * Per-id elapsed time in milliseconds (id 0 is the frame time of the main loop).
 */
public final class Clock {

    public static int[] times = new int[4];

    /** Adds elapsed ms to timer id; ids out of range are ignored. */
    public static void update(byte id, int elapsed) {
        if (id >= 0 && id < times.length) {
            times[id] += elapsed;
        }
    }
}
