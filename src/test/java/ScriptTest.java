import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptTest {
    @BeforeClass
    public static void startGame() throws Throwable {
        Game.start();
    }

    private static Object actor(int id) throws Throwable {
        return id == 0 ? Game.get("MainCanvas", "hero") : ((Object[]) Game.get("MainCanvas", "actors"))[id];
    }

    private static String pos(Object a) throws Throwable {
        short[] s = (short[]) Game.get(a, "stats");
        Object b = null;
        return "x" + s[8] + " y" + s[9] + " st" + s[3] + " dir" + s[15] + " fl" + s[2] + " b" + java.util.Arrays.toString((short[]) b);
    }

    /** keyPressed/keyReleased through a method handle (Method.invoke fails once the JVM inflates it). */
    private static void key(String name, int code) throws Throwable {
        Object canvas = javax.microedition.lcdui.Display.getDisplay(Game.midlet).getCurrent();
        java.lang.reflect.Method m = canvas.getClass().getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        java.lang.invoke.MethodHandles.lookup().unreflect(m).invoke(canvas, code);
    }

    private static void hold(int code, int frames) throws Throwable {
        key("keyPressed", code);
        Game.frames(frames);
        key("keyReleased", code);
        Game.frames(2);
    }

    private static void press(int code) throws Throwable {
        hold(code, 2);
    }

    private static short[] stats(int id) throws Throwable {
        return (short[]) Game.get(actor(id), "stats");
    }

    /** Walks the hero with the arrow keys to about (x, y), x first. */
    private static void walkTo(int x, int y) throws Throwable {
        for (int axis = 8; axis <= 9; axis++) {
            int target = axis == 8 ? x : y;
            for (int n = 0; n < 20 && Game.state() == 3; n++) {
                int d = target - stats(0)[axis];
                if (Math.abs(d) <= 3) break;
                hold(axis == 8 ? (d > 0 ? -4 : -3) : (d > 0 ? -2 : -1), Math.max(1, Math.min(20, Math.abs(d) / 5)));
            }
        }
    }

    @Test
    public void debug() throws Throwable {
        Game.waitFor("title", () -> !(Boolean) Game.get("MainCanvas", "titleAnimating"));
        press(-5);
        Game.waitFor("menu", () -> Game.getInt("MainCanvas", "menuState") == -1);
        press(-5);
        Game.waitFor("slots", () -> Game.getInt("MainCanvas", "menuState") == 0);
        press(-5);
        Game.waitFor("play", () -> Game.state() == 3);
        for (int i = 0; i <= 10; i++) if (i != 1) System.out.println(i + " " + pos(actor(i)));
        walkTo(104, 200);
        System.out.println("Z " + Game.state() + " " + pos(actor(0)));
        int lastSt = -1;
        for (int t = 0; t < 400; t++) {
            int st = Game.state();
            if (st != lastSt) System.out.println("T st" + st + " npc " + pos(actor(2)) + " z3 " + pos(actor(3)) + " trailerActor " + Game.get("MainCanvas", "trailerActor") + " tf " + Game.get("MainCanvas", "trailerFrame"));
            lastSt = st;
            if (st == 8 && (Boolean) Game.get("MainCanvas", "dialogReady")) press(-5);
            if (st == 3) break;
            Thread.sleep(30);
        }
        System.out.println("T end npc " + pos(actor(2)) + " z3 " + pos(actor(3)));
        walkTo(580, 300);
        walkTo(600, 430);
        Game.waitFor("level 1", () -> Game.state() == 3 && Game.getInt("MainCanvas", "level") == 1);
        System.out.println("L1 " + pos(actor(0)) + " z " + pos(actor(2)));
        walkTo(40, 60);
        walkTo(40, 44);
        Game.waitFor("level 0", () -> Game.state() == 3 && Game.getInt("MainCanvas", "level") == 0);
        System.out.println("L0 " + pos(actor(0)) + " npc " + pos(actor(2)) + " z3 " + pos(actor(3)) + " z10 " + pos(actor(10)));
    }
}
