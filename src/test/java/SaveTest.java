/*
 * Drives one emulated game through the MIDlet's display with simulated key strokes, and checks the
 * results by reading and calling the game's private members through the Game helper. The fixed
 * name order chains the tests. test1 leaves the menu cursor back on entry 0 for test2's new game.
 * test4's save is what test5 continues and then deletes, and test6 starts a fresh game from the
 * main menu that test5 ends on. The static savedX and savedY carry the saved position from test4
 * to test5.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The status bar, the in-game menu, saving and continuing, the save slots, hit sounds and
 * the pause screen. The tests run in name order on one game: each starts where the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * The negative values are the key codes the emulator reports for the arrows, fire and the two
     * soft keys; KEY0 is the character code of the digit 0, which the slot screen takes as the
     * delete key.
     */
    private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY0 = 48;
    /**
     * Static because JUnit makes a new instance for each test method; test4 sets them and test5
     * reads them.
     */
    private static short savedX, savedY;

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
        // The first fire is sent only after the title has stopped animating; menuState -1 is the
        // main menu list, which every later test returns to.
        Game.waitFor("the title", () -> !(Boolean) Game.get("MainCanvas", "titleAnimating"));
        press(FIRE);
        Game.waitFor("the menu list", () -> menuState() == -1);
    }

    @Test
    public void test1_continueWithoutSaveShowsThePrompt() throws Exception {
        // Without a save, entry 0 is preselected. Down then fire picks entry 1, which opens prompt
        // type 1 with the first of the prompts array instead of starting play.
        assertEquals("New game preselected without a save", 0, Game.getInt("MainCanvas", "menuIndex"));
        press(DOWN);
        press(FIRE);
        assertEquals(1, Game.getInt("MainCanvas", "promptType"));
        assertEquals(Array.get(Game.get("MainCanvas", "prompts"), 0), Game.get("MainCanvas", "promptText"));
        press(UP);
        assertEquals("any key closes the prompt", -1, Game.getInt("MainCanvas", "promptType"));
        // The key that closes the prompt does not move the cursor, so it is still on entry 1.
        assertEquals(1, Game.getInt("MainCanvas", "menuIndex"));
        // Puts the cursor back on entry 0, which newGameInSlot1 asserts at the start of test2.
        press(UP);
    }

    @Test
    public void test2_statusShowsTheHeroAndTheEnemyHitLast_hitsPlaySound() throws Exception {
        newGameInSlot1();
        Object hero = hero();
        // Actor slot 4 holds a Hero instance that serves as the enemy here; the test depends on
        // the level's fixed actor layout.
        Object enemy = Array.get(Game.get("MainCanvas", "actors"), 4);
        assertTrue(Game.cls("Hero").isInstance(enemy));
        short[] es = (short[]) Game.get(enemy, "stats");
        // Stands the hero 24 units left of the enemy on the same row, using stats 8 and 9 as the
        // position, and sets direction 1 before attacking.
        call(hero, "setPosition", (short) (es[8] - 24), es[9]);
        call(hero, "setDirection", (short) 1);
        // At most 30 attack presses, stopping as soon as Fighter records slot 4 as the last one
        // hit; if that never happens, the assertion below fails.
        for (int i = 0; i < 30 && Game.getInt("Fighter", "lastHitSlot") != 4; i++) {
            press(FIRE);
        }
        assertEquals("the enemy in slot 4 was hit", 4, Game.getInt("Fighter", "lastHitSlot"));
        press(LEFT_SOFT); // the in-game menu holds every actor still
        // status() repaints the status bar into a recording Graphics, so the checks see the exact
        // strings drawn.
        List<String> shown = status();
        short[] a = (short[]) Game.get(hero, "attributes");
        short[] e = (short[]) Game.get(enemy, "attributes");
        // Attribute indexes as the status bar pairs them with its labels: 12 for the level, 0 and
        // 1 for current and maximum HP, 2 and 3 for MP, and 11 for the experience bound.
        assertTrue(shown.toString(), shown.contains("Cấp " + a[12]));
        assertTrue(shown.toString(), shown.contains("HP " + a[0] + "/" + a[1]));
        assertTrue(shown.toString(), shown.contains("MP " + a[2] + "/" + a[3]));
        assertTrue(shown.toString(), shown.contains("KN " + Game.get(hero, "experience") + "/" + a[11]));
        assertTrue(shown.toString(), shown.contains("Tiền " + Game.get(hero, "money")));
        assertTrue("enemy HP below its maximum", e[0] < e[1]);
        // The enemy's HP pair from attributes 0 and 1 appears because Fighter remembered slot 4 as
        // the last one hit.
        assertTrue(shown.toString(), shown.contains(e[0] + "/" + e[1]));

        // A hit plays effect 0 (or 3 when critical); without an audio device it stays silent and
        // the game goes on.
        assertNotNull(Game.cls("Sound").getResourceAsStream("/snd/0.wav"));
        // Sound keeps per-effect arrays: failed marks an effect that could not be played, and
        // players holds a created player. An entry at index 0 or 3 in either array shows the hit
        // sound was tried, with or without audio.
        boolean[] failed = (boolean[]) Game.get("Sound", "failed");
        Object players = Game.get("Sound", "players");
        assertTrue("a hit sound was tried", failed[0] || failed[3] || Array.get(players, 0) != null || Array.get(players, 3) != null);
        // The right soft key closes the in-game menu and returns to play, state 3.
        press(RIGHT_SOFT);
        assertEquals(3, Game.state());
    }

    @Test
    public void test3_gameMenuEntriesAndBack() throws Exception {
        // State 10 is the in-game menu; fire on its entry 0 goes straight back to play.
        press(LEFT_SOFT);
        assertEquals(10, Game.state());
        press(FIRE); // "back to play"
        assertEquals(3, Game.state());
        press(LEFT_SOFT);
        assertEquals(0, Game.getInt("Hud", "menuIndex"));
        // From the menu, entry 1 opens state 15 and entry 2 opens state 16. The right soft key
        // returns from each of them to the menu.
        press(DOWN);
        press(FIRE);
        assertEquals("hero panel", 15, Game.state());
        press(RIGHT_SOFT);
        assertEquals(10, Game.state());
        press(DOWN);
        press(FIRE);
        assertEquals("scene image page", 16, Game.state());
        press(RIGHT_SOFT);
        assertEquals(10, Game.state());
        // The cursor moves from entry 2 through 1 and 0, then wraps to the last index, 4.
        press(UP);
        press(UP);
        press(UP);
        assertEquals("the cursor wraps", 4, Game.getInt("Hud", "menuIndex"));
        press(RIGHT_SOFT);
        assertEquals(3, Game.state());
    }

    @Test
    public void test4_saveLeaveAndContinueBringBackTheGame() throws Exception {
        Object hero = hero();
        // Actor 7 is a coin. Putting the hero on its position must raise money, which waitFor
        // polls for.
        Object coin = Array.get(Game.get("MainCanvas", "actors"), 7);
        short[] cs = (short[]) Game.get(coin, "stats");
        int money = (Integer) Game.get(hero, "money");
        // A copy of the hero's stats from before the move, so the hero can be stepped back off the
        // coin.
        short[] at = ((short[]) Game.get(hero, "stats")).clone();
        call(hero, "setPosition", cs[8], cs[9]);
        Game.waitFor("the money picked up", () -> (Integer) Game.get(hero, "money") > money);
        call(hero, "setPosition", at[8], at[9]); // off the coin, which comes back
        // Gives two of item id 7 with byte 0; the loaded inventory must later hold exactly this
        // one entry. The casts matter because reflection unboxes and widens arguments but never
        // narrows an Integer to a short or a byte.
        call(hero, "addItem", 7, (byte) 0, 2);

        // The menu opens with the cursor on entry 0, so three downs reach entry 3, the save entry.
        press(LEFT_SOFT);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        // Cloned just before the save, so the comparison after loading is not affected by later
        // changes to the live arrays.
        short[] stats = ((short[]) Game.get(hero, "stats")).clone();
        short[] attributes = ((short[]) Game.get(hero, "attributes")).clone();
        Object experience = Game.get(hero, "experience");
        Object gold = Game.get(hero, "money");
        press(FIRE); // "save"
        assertEquals(3, Game.state());
        assertEquals("Đã lưu game", Game.get("MainCanvas", "promptText"));
        savedX = stats[8];
        savedY = stats[9];

        // Reopening the menu puts the cursor on entry 0 again, so one up wraps to entry 4, which
        // leads to the main menu, state 1.
        press(LEFT_SOFT);
        press(UP);
        press(FIRE); // "main menu"
        assertEquals(1, Game.state());
        assertEquals("Continue preselected", 1, Game.getInt("MainCanvas", "menuIndex"));
        press(FIRE);
        Game.waitFor("play", () -> Game.state() == 3);
        // Continue builds a new hero from the save, so it must be a different object that carries
        // the saved level, position, attributes, experience, money and inventory.
        Object loaded = hero();
        assertNotSame(hero, loaded);
        assertEquals(0, Game.getInt("MainCanvas", "level"));
        assertEquals(stats[8], ((short[]) Game.get(loaded, "stats"))[8]);
        assertEquals(stats[9], ((short[]) Game.get(loaded, "stats"))[9]);
        assertArrayEquals(attributes, (short[]) Game.get(loaded, "attributes"));
        assertEquals(experience, Game.get(loaded, "experience"));
        assertEquals(gold, Game.get(loaded, "money"));
        Vector<?> items = (Vector<?>) Game.get(loaded, "inventory");
        assertEquals(1, items.size());
        assertEquals(2, Game.get(items.elementAt(0), "count"));
        assertEquals(7, Game.get(items.elementAt(0), "id"));
    }

    @Test
    public void test5_usedSlotContinues_zeroThenConfirmDeletes() throws Exception {
        press(RIGHT);
        toMainMenu();
        press(UP);
        press(FIRE);
        assertEquals("slot screen", 0, menuState());
        // The test keeps this array reference and expects SaveData to update it in place, so
        // names[0] reflects the delete further down.
        Object[] names = (Object[]) Game.get("SaveData", "slotNames");
        assertFalse("Trống".equals(names[0]));
        // Fire on a used slot continues its save rather than starting a new game, so the hero
        // comes back at the position test4 saved.
        press(FIRE);
        Game.waitFor("play", () -> Game.state() == 3);
        assertEquals(savedX, ((short[]) Game.get(hero(), "stats"))[8]);
        assertEquals(savedY, ((short[]) Game.get(hero(), "stats"))[9]);

        // Waits until the level banner is up, then checks that leaving for the main menu clears
        // it.
        Game.waitFor("the level banner", () -> (Boolean) Game.get("MainCanvas", "bannerVisible"));
        toMainMenu();
        assertFalse("the banner of the level left goes", (Boolean) Game.get("MainCanvas", "bannerVisible"));
        press(UP);
        press(FIRE);
        // Held by reference like slotNames; entry 0 must become null in place once the slot is
        // deleted.
        Object[] heroes = (Object[]) Game.get("SaveData", "heroes");
        // The 0 key on the slot screen asks for confirmation. The right soft key declines and
        // keeps the slot, while fire accepts and empties it.
        press(KEY0);
        assertTrue((Boolean) Game.get("MainCanvas", "confirmDelete"));
        press(RIGHT_SOFT); // no
        assertFalse((Boolean) Game.get("MainCanvas", "confirmDelete"));
        assertNotNull(heroes[0]);
        press(KEY0);
        press(FIRE); // yes
        assertNull(heroes[0]);
        assertEquals("Trống", names[0]);
        press(RIGHT_SOFT);
        // loadSlots rereads the record store into the same arrays, so a null here shows the delete
        // was written. hasSave is false afterwards.
        Game.call("SaveData", "loadSlots");
        assertNull("the slot stays empty in the record store", heroes[0]);
        assertFalse((Boolean) Game.get("SaveData", "hasSave"));
    }

    @Test
    public void test6_hidingTheGameShowsThePauseScreen_rightSoftKeyResumes() throws Exception {
        newGameInSlot1();
        // The emulator's iconify: pauseApp, later startApp.
        MIDletBridge.getMIDletAccess(Game.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(Game.midlet).startApp();
        assertPausedThenResumed();
        // Another screen shown over the game (e.g. a call): the canvas gets hideNotify.
        Display display = Display.getDisplay(Game.midlet);
        Canvas canvas = (Canvas) display.getCurrent();
        // Showing another Displayable makes the canvas hidden; the wait lasts until MainCanvas
        // marks itself paused.
        display.setCurrent(new Form("call"));
        Game.waitFor("the hide", () -> (Boolean) Game.get("MainCanvas", "paused"));
        display.setCurrent(canvas);
        assertPausedThenResumed();
    }

    private static void assertPausedThenResumed() throws Exception {
        // Lets three frames pass so the pause takes hold, then records stateFrames. Fire must
        // leave the game paused with the counter unchanged. After the right soft key, the counter
        // grows again and the state is back to play.
        Game.frames(3);
        int frames = Game.getInt("MainCanvas", "stateFrames");
        press(FIRE);
        assertTrue((Boolean) Game.get("MainCanvas", "paused"));
        assertEquals("the game stands still", frames, Game.getInt("MainCanvas", "stateFrames"));
        press(RIGHT_SOFT);
        assertFalse((Boolean) Game.get("MainCanvas", "paused"));
        Game.frames(3);
        assertTrue(Game.getInt("MainCanvas", "stateFrames") > frames);
        assertEquals(3, Game.state());
    }

    private static void newGameInSlot1() throws Exception {
        // Fire on entry 0 opens the slot screen with slot 1 current, and a second fire starts the
        // game there.
        assertEquals(0, Game.getInt("MainCanvas", "menuIndex"));
        press(FIRE);
        assertEquals(1, Game.getInt("SaveData", "currentSlot"));
        press(FIRE);
        Game.waitFor("play", () -> Game.state() == 3);
    }

    private static void toMainMenu() throws Exception {
        // Reopening the menu puts the cursor on entry 0, so one up wraps to entry 4, the main menu
        // entry.
        press(LEFT_SOFT);
        press(UP);
        press(FIRE);
        assertEquals(1, Game.state());
    }

    /** A key stroke the way the emulator delivers one: through the display of the MIDlet. */
    private static void press(int keyCode) throws Exception {
        // Two frames after the press and two after the release let the game loop see each state
        // before the next stroke or assertion.
        MIDletBridge.getMIDletAccess(Game.midlet).getDisplayAccess().keyPressed(keyCode);
        Game.frames(2);
        MIDletBridge.getMIDletAccess(Game.midlet).getDisplayAccess().keyReleased(keyCode);
        Game.frames(2);
    }

    private static int menuState() throws Exception {
        return Game.getInt("MainCanvas", "menuState");
    }

    private static Object hero() throws Exception {
        return Game.get("MainCanvas", "hero");
    }

    private static void call(Object target, String name, Object... args) throws Exception {
        // Searches the runtime class, then each superclass, for a declared method with the given
        // name and argument count, and calls it with access checks off. Overloads with equal
        // counts are not told apart, and the return value is dropped.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    m.invoke(target, args);
                    return;
                }
            }
        }
        // Reached only when no class in the chain declares a matching method.
        throw new NoSuchMethodException(name);
    }

    /** The strings Hud.paintStatus draws. */
    private static List<String> status() throws Exception {
        List<String> out = new ArrayList<>();
        // Keeps only the text passed to drawString, in draw order; the other overridden calls do
        // nothing, so paintStatus can run without a real screen.
        Graphics g = new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                out.add(s);
            }

            public void setFont(Font f) {
            }

            public void setColor(int rgb) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void drawRect(int x, int y, int w, int h) {
            }

            public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
            }
        };
        Game.call("Hud", "paintStatus", g);
        return out;
    }
}
