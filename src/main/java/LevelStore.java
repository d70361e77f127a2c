import javax.microedition.midlet.MIDlet;

/**
 * The purchase a payment screen is built for: the MIDlet it is sent from (mread) and the store
 * entry chosen (select). LoadThread fills both before it builds the screen.
 */
final class LevelStore {
    private static MIDlet midlet;
    private static byte index = -1;

    static void mread(MIDlet app) {
        midlet = app;
    }

    static void select(byte entry) {
        index = entry;
    }
}
