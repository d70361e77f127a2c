import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game the way the phone does: MicroEmulator's headless host loads CMIDlet from
 * target/classes through its MIDlet class loader (which also serves the game's resources), at the
 * 320x240 screen, with record stores in memory. Each test class gets a fresh JVM (see pom.xml), so
 * one game per class. The game's classes live in that loader, so tests reach them by name.
 */
final class Game {
    static MIDlet midlet;

    private Game() {
    }

    /** Starts the game once and waits for the main menu. */
    static void start() throws Exception {
        if (midlet != null) return;
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes",
                "--resizableDevice", "320", "240", "CMIDlet"}));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Object m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m.getClass().getName().equals("CMIDlet")) {
                midlet = (MIDlet) m;
                waitFor("the main menu", () -> state() == 1);
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    static Class<?> cls(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Field field(String cls, String name) throws Exception {
        Field f = cls(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of a game class. */
    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    /** A field of a game object. */
    static Object get(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    static int getInt(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    static int element(Object array, int i) {
        return ((Number) Array.get(array, i)).intValue();
    }

    /** Calls a static method of a game class by name and argument count. */
    static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : cls(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int state() throws Exception {
        return getInt("MainCanvas", "gameState");
    }

    /** Presses and releases a key on the current screen, as the emulator does for a key stroke. */
    static void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        frames(2);
        display.keyReleased(keyCode);
        frames(2);
    }

    /** Waits about n frames of the game loop. */
    static void frames(int n) throws InterruptedException {
        Thread.sleep(70L * n);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        waitFor(what, 15000, check);
    }

    static void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
