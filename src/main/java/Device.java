/**
 * Device set-up, the first call of the MainCanvas constructor. The emulated phone needs none.
 */
public final class Device {

    public static void init() {
    }
}
