/**
 * Error reports; never throws.
 */
public final class Log {

    public static void error(String message) {
        System.out.println("ERROR: " + message);
    }
}
