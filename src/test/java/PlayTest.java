import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Issue 5, playing a level: each job driven by keys from a new game on level 0. */
public class PlayTest {
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    @After
    public void resetRandom() throws Exception {
        Game.set("Util", "rnd", new Random());
    }

    /** Through a method handle: Method.invoke fails after 15 calls in the MIDlet class loader. */
    private static Object call(Object target, String name, Class<?> type, Object arg) throws Throwable {
        Method m = target.getClass().getMethod(name, type);
        return MethodHandles.lookup().unreflect(m).invoke(target, arg);
    }

    private static void key(String name, int code) throws Throwable {
        Canvas canvas = (Canvas) Display.getDisplay(Game.midlet).getCurrent();
        Method m = canvas.getClass().getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        MethodHandles.lookup().unreflect(m).invoke(canvas, code);
    }

    private static void press(int code) throws Throwable {
        key("keyPressed", code);
        Game.frames(2);
        key("keyReleased", code);
        Game.frames(2);
    }

    private static void hold(int code, String what, Game.Check until) throws Throwable {
        key("keyPressed", code);
        try {
            Game.waitFor(what, until);
        } finally {
            key("keyReleased", code);
        }
    }

    private static Object actor(int slot) throws Exception {
        return Array.get(Game.get("MainCanvas", "actors"), slot);
    }

    private static Object hero() throws Exception {
        return Game.get("MainCanvas", "hero");
    }

    private static int stat(Object a, int i) throws Exception {
        return Game.element(Game.get(a, "stats"), i);
    }

    private static int attr(Object a, int i) throws Exception {
        return Game.element(Game.get(a, "attributes"), i);
    }

    private static int num(Object a, String field) throws Exception {
        return ((Number) Game.get(a, field)).intValue();
    }

    private static int canvas(String field) throws Exception {
        return Game.getInt("MainCanvas", field);
    }

    private static boolean removed(Object a) throws Exception {
        return (stat(a, 2) & 128) != 0;
    }

    private static void toMenuList() throws Throwable {
        if (Game.state() == 3) {
            press(SOFT_LEFT); // in-game menu; its last row is the main menu
            press(UP);
            press(FIRE);
        }
        Game.waitFor("the main menu", () -> Game.state() == 1 && !(Boolean) Game.get("MainCanvas", "titleAnimating"));
        if (canvas("menuState") == -2) press(FIRE);
        Game.waitFor("the menu list", () -> canvas("menuState") == -1);
    }

    private static void newGame() throws Throwable {
        toMenuList();
        press(FIRE);
        press(FIRE);
        Game.waitFor("play", () -> Game.state() == 3 && canvas("level") == 0);
        Game.frames(3);
    }

    /** Walks right along the top and down towards monster 4 until it notices the hero. */
    private static Object meetMonster() throws Throwable {
        Object hero = hero(), monster = actor(4);
        hold(RIGHT, "the monster's column", () -> stat(hero, 8) >= 240);
        hold(DOWN, "the monster noticing the hero", () -> stat(monster, 3) == 9 || stat(hero, 9) >= 132);
        Game.waitFor("the monster noticing the hero", () -> stat(monster, 3) == 9 || stat(monster, 3) == 5);
        return monster;
    }

    private static boolean shook, flashed;

    /** The hero's direction whose blow reaches the actor from where they stand, or -1. */
    private static int reach(Object target) throws Exception {
        Object hero = hero();
        int dx = stat(target, 8) - stat(hero, 8), dy = stat(target, 9) - stat(hero, 9);
        if (dy >= -14 && dy <= 6 && Math.abs(dx) >= 4 && Math.abs(dx) <= 30) return dx < 0 ? 0 : 1;
        if (Math.abs(dx) <= 12 && dy >= 4 && dy <= 24) return 3;
        return Math.abs(dx) <= 12 && dy >= -40 && dy <= -12 ? 2 : -1;
    }

    /** Waits for the actor to come within reach, turns the hero to it and swings; returns the combo step. */
    private static int swingAt(Object target) throws Throwable {
        Object hero = hero();
        Game.waitFor("the monster within reach", () -> reach(target) >= 0);
        int dir = reach(target);
        Game.waitFor("the hero idle", () -> stat(hero, 3) <= 1);
        if (stat(hero, 15) != dir) press(new int[] {LEFT, RIGHT, UP, DOWN}[dir]);
        Game.waitFor("the hero idle", () -> stat(hero, 3) <= 1);
        key("keyPressed", FIRE);
        Game.waitFor("a swing", () -> stat(hero, 3) == 5);
        int step = num(hero, "facing");
        System.out.println("SWING hero " + stat(hero, 8) + "," + stat(hero, 9) + " d" + stat(hero, 15) + " st" + stat(hero,3) + " mon " + stat(target, 8) + "," + stat(target, 9) + " st" + stat(target, 3) + " hp " + attr(target, 0));
        key("keyReleased", FIRE);
        shook = false;
        int flashes = canvas("flashFrame");
        Game.waitFor("the swing's end", () -> {
            shook |= ((short[][]) Game.get("MainCanvas", "effects"))[0][0] > 0;
            return stat(hero, 3) != 5;
        });
        Game.frames(1);
        flashed = canvas("flashFrame") > flashes;
        return step;
    }

    private static void kill(Object monster) throws Throwable {
        for (int i = 0; i < 20 && stat(monster, 3) != 8; i++) swingAt(monster);
        Game.waitFor("the monster's removal", () -> removed(monster));
    }

    /** Hero next to monster 5, which out-hits the hero's regeneration; waits for the death menu. */
    private static void dieToMonster5() throws Throwable {
        Object hero = hero(), monster = actor(5);
        // Put there directly: walking is the walking test's job.
        ((short[]) Game.get(hero, "stats"))[8] = (short) (stat(monster, 8) - 26);
        ((short[]) Game.get(hero, "stats"))[9] = (short) stat(monster, 9);
        Game.waitFor("the death menu", () -> Game.state() == 4);
    }

    private static boolean message(String text, int icon) throws Exception {
        for (int i = 0; i < 4; i++) {
            if (text.equals(Array.get(Game.get("MainCanvas", "messages"), i))
                    && Game.element(Game.get("MainCanvas", "messageIcons"), i) == icon) return true;
        }
        return false;
    }

    @Test
    public void newGameFromAnEmptySlotLoadsLevelZero() throws Throwable {
        toMenuList();
        press(FIRE);
        Game.waitFor("the slot screen", () -> canvas("menuState") == 0);
        press(UP);
        press(UP);
        assertEquals(1, Game.getInt("SaveData", "currentSlot"));
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(3, Game.getInt("SaveData", "currentSlot"));
        press(UP);
        assertEquals(2, Game.getInt("SaveData", "currentSlot"));
        assertEquals(null, Array.get(Game.get("SaveData", "heroes"), 1));

        key("keyPressed", FIRE);
        Game.waitFor("the loading screen", () -> Game.state() == 2);
        assertTrue(canvas("loadProgress") < 100);
        key("keyReleased", FIRE);
        Game.waitFor("play", () -> Game.state() == 3);
        assertEquals(100, canvas("loadProgress"));
        assertEquals(0, canvas("level"));
        Game.waitFor("the level banner", () -> (Boolean) Game.get("MainCanvas", "levelBanner"));
        Object hero = hero();
        assertEquals(72, stat(hero, 8));
        assertEquals(76, stat(hero, 9));
        assertEquals(100, attr(hero, 0));
        assertEquals(1, attr(hero, 12));
    }

    @Test
    public void arrowsWalkTheHeroAroundWallsAndTheCameraFollows() throws Throwable {
        newGame();
        Object hero = hero();
        // The top wall (row 0) stops him at the edge of row 1, and nothing opens to either side.
        hold(UP, "the top wall", () -> stat(hero, 9) == 16);
        key("keyPressed", UP);
        Game.frames(6);
        key("keyReleased", UP);
        assertEquals(16, stat(hero, 9));
        assertEquals(72, stat(hero, 8));

        hold(RIGHT, "the block's column", () -> stat(hero, 8) >= 164);
        Game.frames(2);
        assertEquals(stat(hero, 8) - 160, canvas("cameraLeft"));
        // The block at tiles (10..13, 5..6) stops him at y 79; he sidesteps left round its corner.
        boolean[] inWall = {false};
        hold(DOWN, "the way round the block", () -> {
            int x = stat(hero, 8), y = stat(hero, 9);
            inWall[0] |= x >= 160 && x < 224 && y >= 80 && y < 112;
            return y >= 220;
        });
        assertFalse(inWall[0]);
        assertTrue(stat(hero, 8) < 160);
        Game.frames(3);
        assertEquals(stat(hero, 9) - 120, canvas("cameraTop"));
        // The map is drawn from the camera and fills the screen.
        assertEquals(canvas("cameraTop") >> 4, Game.getInt("TileMap", "cachedRow0"));
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) ((DisplayComponent) ((EmulatorContext) Game.get(
                DeviceFactory.getDevice().getDeviceDisplay(), "context")).getDisplayComponent()).getDisplayImage()).getImage();
        int black = 0;
        for (int y = 0; y < 200; y++) {
            for (int x : new int[] {0, 160, 319}) black += (screen.getRGB(x, y) & 0xffffff) == 0 ? 1 : 0;
        }
        assertTrue("black pixels on the map: " + black, black < 10);
    }

    @Test
    public void fireSwingsTheComboAndAKillGivesExperienceAndALevel() throws Throwable {
        newGame();
        Object hero = hero(), monster = meetMonster();
        // As after a revive, the monster cannot hurt him, so its blows do not break the combo.
        call(hero, "raiseCooldown", short.class, (short) 300);
        Game.set("Util", "rnd", new Random() {
            public int nextInt() {
                return 0; // every roll 0: a critical hit
            }
        });
        assertEquals(0, swingAt(monster));
        // Attack 15 - defence 3 = 12, doubled, and a monster loses 1 more; shake and flash.
        assertEquals(40 - 25, attr(monster, 0));
        assertTrue(shook && flashed);
        assertEquals(4, Game.getInt("Fighter", "globalTimer"));
        Game.set("Util", "rnd", new Random() {
            public int nextInt() {
                return 198; // every roll 99: no critical hit, +4% of 12 = 0
            }
        });
        assertEquals(1, swingAt(monster));
        assertEquals(15 - 13, attr(monster, 0));
        assertTrue(shook);
        Game.cls("Hero2").getField("experience").set(hero, 40);
        // The third step adds 2 * level 1 / 2 = 1 and shakes and flashes on a hit.
        assertEquals(2, swingAt(monster));
        assertTrue(shook && flashed);
        assertEquals(8, stat(monster, 3));
        Game.waitFor("the kill's experience", () -> attr(hero, 12) == 2);
        // 40 + 15 passes the 50 of level 1: level 2, 5 over, 3 stat points, HP and MP full.
        assertEquals(5, num(hero, "experience"));
        assertEquals(3, attr(hero, 22));
        assertEquals(attr(hero, 1), attr(hero, 0));
        assertEquals(120, attr(hero, 1));
    }
}
