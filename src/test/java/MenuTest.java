/*
 * Drives the game's start and main menu with the emulator's own key events and reads the game's
 * state by reflection through Game. A listener registered once per class collects the addresses
 * the headless host reports, and a watcher thread started by each launch collects the logo images
 * shown while gameState is 0. Tests run in name order; the ones that open an address end the game,
 * so the @Before hook relaunches it. The last two tests call Util directly, so they use the
 * classes on this JVM's class path rather than the emulator loader's copies.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * The start and the main menu (state 1), as a user drives them. Opening an address ends the
 * game (GameMain.openUrl), so the test after one that did starts a fresh game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Negative codes go straight to keyPressed and keyReleased; toMenuList also sends 48, the
     * standard MIDP code for the 0 key.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /** Addresses the host was asked to open (the headless host only reports them). */
    private static final List<String> urls = new CopyOnWriteArrayList<>();
    /**
     * A set, so an image held over many polls counts once. It is synchronized because the watcher
     * thread adds while the test thread reads.
     */
    private static final Set<Object> logos = Collections.synchronizedSet(new HashSet<>());

    @BeforeClass
    public static void startGame() throws Exception {
        // Registered before the first launch so its requests are caught, and kept across
        // relaunches. The address is the last space-separated word of the message.
        Message.addListener((level, title, text, t) -> {
            if (text != null && text.startsWith("MIDlet requests")) urls.add(text.substring(text.lastIndexOf(' ') + 1));
        });
        launch();
    }

    /** Starts a fresh game (new MIDlet class loader, so fresh statics), noting the logos state 0 shows. */
    private static void launch() throws Exception {
        // The previous MIDlet may still be reported as current, so the watcher skips it. Clearing
        // Game.midlet keeps Game.start from returning at once.
        MIDlet old = Game.midlet;
        Game.midlet = null;
        logos.clear();
        // Polls every 5 ms for the new CMIDlet's Canvas, then samples currentImage every 10 ms
        // until gameState leaves 0. If no canvas shows within 20 s, c stays null and the exception
        // is caught, leaving logos empty.
        Thread watch = new Thread(() -> {
            try {
                long end = System.currentTimeMillis() + 20000;
                Canvas c = null;
                while (c == null && System.currentTimeMillis() < end) {
                    MIDlet m = MIDletBridge.getCurrentMIDlet();
                    if (m != null && m != old && m.getClass().getName().equals("CMIDlet")
                            && Display.getDisplay(m).getCurrent() instanceof Canvas) c = (Canvas) Display.getDisplay(m).getCurrent();
                    Thread.sleep(5);
                }
                // The fields are read from the canvas's own class, so they are the statics of the
                // new loader, not the old game's.
                Class<?> mc = c.getClass();
                while (mc.getField("gameState").getByte(null) == 0) {
                    java.lang.reflect.Field f = mc.getDeclaredField("currentImage");
                    f.setAccessible(true);
                    Object image = f.get(null);
                    if (image != null) logos.add(image);
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                // the test then sees no logos
            }
        });
        watch.setDaemon(true);
        watch.start();
        // Game.start returns only at state 1, so the watcher's loop has normally ended; the join
        // is bounded in case it has not.
        Game.start();
        watch.join(5000);
    }

    /**
     * A key stroke sent the way the emulator's device sends it, each half followed by two counted
     * game frames (or the game's end), since the menu's state never changes during these strokes.
     */
    private static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(Game.midlet).getDisplayAccess();
        for (int half = 0; half < 2; half++) {
            if (half == 0) display.keyPressed(key);
            else display.keyReleased(key);
            // The one-frame sleep gives the key time to arrive before the counter is sampled.
            // Waiting for stateFrames to rise by 2 proves the game ran two frames after the key.
            // The running check lets a key that ends the game, such as confirming exit, return
            // instead of timing out.
            Game.frames(1);
            int start = Game.getInt("MainCanvas", "stateFrames");
            Game.waitFor("two frames", () -> Game.getInt("MainCanvas", "stateFrames") - start >= 2
                    || !(Boolean) Game.get("MainCanvas", "running"));
        }
    }

    private static int menuState() throws Exception {
        return Game.getInt("MainCanvas", "menuState");
    }

    private static int menuIndex() throws Exception {
        return Game.getInt("MainCanvas", "menuIndex");
    }

    /** Leaves the title with a key, or a sub-screen with the right soft key, to the menu list. */
    private static void toMenuList() throws Exception {
        Game.waitFor("the end of the title animation", () -> !(Boolean) Game.get("MainCanvas", "titleAnimating"));
        // The title (-2) leaves on any key, so the 0 key is used; sub-screens go back with the
        // right soft key; at -1 nothing is pressed.
        if (menuState() != -1) press(menuState() == -2 ? 48 : RIGHT_SOFT);
        Game.waitFor("the menu list", () -> menuState() == -1);
    }

    /** Moves down to a menu item and selects it. */
    private static void select(int item) throws Exception {
        toMenuList();
        // The list wraps and skips empty items, so at most 12 steps are taken before FIRE is
        // pressed on whatever item is current.
        for (int i = 0; i < 12 && menuIndex() != item; i++) press(DOWN);
        press(FIRE);
    }

    private static String address(String url) throws Exception {
        // The expected address is the URL followed by the game's device id, fetched through the
        // game's own loader.
        return url + Game.call("DeviceInfo", "getDeviceId");
    }

    /** The game ends: its loop stops and the MIDlet is destroyed. */
    private static void assertEnds() throws Exception {
        // Both halves are needed: the loop stopping, and the host no longer reporting this MIDlet
        // as current.
        Game.waitFor("the game to end", () -> !(Boolean) Game.get("MainCanvas", "running")
                && MIDletBridge.getCurrentMIDlet() != Game.midlet);
    }

    /** A test after one that ended the game gets a fresh game. */
    @Before
    public void liveGame() throws Exception {
        if (!(Boolean) Game.get("MainCanvas", "running")) launch();
    }

    @Test
    public void a_startShowsLogosThenTitleThenAnyKeyTheMenuList() throws Exception {
        // The watcher must have seen three distinct images, and the title must still be animating
        // (-2) after the logos.
        assertEquals("three logos", 3, logos.size());
        assertEquals("the title animation", -2, menuState());
        toMenuList();
        assertEquals(0, menuIndex());
        // The loader finds the game's files on this JVM too, outside the emulator's class loader.
        assertEquals(MenuTest.class.getResourceAsStream("/bin/config.bin").read(), ResourceLoader.openResource("/bin/config.bin").read());
    }

    @Test
    public void b_menuListWrapsSkipsTheEmptyItemsAndTakesStoreLabels() throws Exception {
        // Items 2 to 4 are null, so the filled indices are 0, 1 and 5 to 9.
        String[] items = (String[]) Game.get("MainCanvas", "MENU_ITEMS");
        assertNull(items[2]);
        assertNull("'#' in l1.bin leaves item 3 out", items[3]);
        assertNull("'#' in l1.bin leaves item 4 out", items[4]);
        toMenuList();
        String[] down = new String[10];
        // From index 0, DOWN visits 1, then 5 (skipping 2 to 4), then 6, 7, 8, 9, wraps to 0, then
        // 1, 5, 6. Ten presses, ending on 6.
        for (int i = 0; i < 10; i++) {
            press(DOWN);
            down[i] = items[menuIndex()];
        }
        assertArrayEquals(new String[] {"Chơi tiếp", "Khảo sát", "Giới thiệu", "Trợ giúp", "Thoát", "Game khác",
                "Chơi mới", "Chơi tiếp", "Khảo sát", "Giới thiệu"}, down);
        String[] up = new String[10];
        // From 6, UP visits 5, 1, 0, wraps to 9, then 8, 7, 6, 5, 1, 0.
        for (int i = 0; i < 10; i++) {
            press(UP);
            up[i] = items[menuIndex()];
        }
        assertArrayEquals(new String[] {"Khảo sát", "Chơi tiếp", "Chơi mới", "Game khác", "Thoát", "Trợ giúp",
                "Giới thiệu", "Khảo sát", "Chơi tiếp", "Chơi mới"}, up);
    }

    @Test
    public void c_aboutThenHelpTurnsItsPages() throws Exception {
        select(6);
        Game.waitFor("about", () -> menuState() == 6);
        assertTrue(((String) Game.get("GameText", "aboutText")).length() > 0);
        // Reaching help from about goes through toMenuList, which leaves the about screen with the
        // right soft key.
        select(7);
        Game.waitFor("help", () -> menuState() == 7);
        // Read through Game, so this is the game's Util, not the one that test g drives directly.
        int pages = java.lang.reflect.Array.getLength(Game.get("Util", "pages"));
        assertTrue("help needs pages to turn", pages >= 2);
        int[] seen = new int[4];
        // Pressing RIGHT as many times as there are pages overshoots by one, so it must clamp at
        // pages-1. For pages = 3 the expected trace is 2, 1, 0, 1; pages >= 2 keeps pages-2 from
        // going negative.
        for (int i = 0; i < pages; i++) press(RIGHT);
        seen[0] = Game.getInt("Util", "currentPage");
        press(LEFT);
        seen[1] = Game.getInt("Util", "currentPage");
        for (int i = 0; i < pages; i++) press(LEFT);
        seen[2] = Game.getInt("Util", "currentPage");
        press(RIGHT);
        seen[3] = Game.getInt("Util", "currentPage");
        assertArrayEquals("turning stops at the last and the first page", new int[] {pages - 1, pages - 2, 0, 1}, seen);
        toMenuList();
    }

    @Test
    public void d_exitAsksThenOpensTheExitAddressAndEnds() throws Exception {
        select(8);
        Game.waitFor("the exit question", () -> menuState() == 8);
        // The first visit only checks that cancelling returns to the list. urls is cleared
        // afterwards so that only the confirmed exit's request is counted.
        press(RIGHT_SOFT);
        Game.waitFor("cancel back to the menu list", () -> menuState() == -1);
        urls.clear();
        select(8);
        press(FIRE);
        Game.waitFor("the exit address", () -> urls.size() == 1);
        assertEquals(address("http://localhost/tambiet?id="), urls.get(0));
        assertEnds();
    }

    @Test
    public void e_otherGamesShowsTwoPicturesAndOpensTheShownOne() throws Exception {
        select(9);
        Game.waitFor("other games", () -> menuState() == 9);
        // Both recommendation images must be loaded and distinct. RIGHT moves the index from 0 to
        // 1 and LEFT moves it back.
        Object[] images = (Object[]) Game.get("MainCanvas", "recommendImages");
        assertNotNull(images[0]);
        assertNotNull(images[1]);
        assertNotSame(images[0], images[1]);
        String[] names = (String[]) Game.get("GameMain", "mainNames");
        assertTrue(names[0].startsWith("Trò chơi đua xe") && names[1].startsWith("Trò chơi xếp hình"));
        press(RIGHT);
        assertEquals(1, Game.getInt("MainCanvas", "recommendIndex"));
        press(LEFT);
        assertEquals(0, Game.getInt("MainCanvas", "recommendIndex"));
        // The second game is left showing before the left soft key, so the address must be that
        // game's, not the first one's.
        press(RIGHT);
        urls.clear();
        press(LEFT_SOFT);
        Game.waitFor("the game's address", () -> urls.size() == 1);
        assertEquals(address("http://localhost/game2?id="), urls.get(0));
        assertEnds();
    }

    @Test
    public void f_surveyItemOpensItsAddress() throws Exception {
        urls.clear();
        // The survey item opens its address straight from the list with no screen of its own.
        select(5);
        Game.waitFor("the survey address", () -> urls.size() == 1);
        assertEquals(address("http://localhost/khaosat?id="), urls.get(0));
        assertEnds();
    }

    /** Util's paging: every page starts a line, turning clamps, a new layout starts on page 1. */
    @Test
    public void g_pagingCountsPagesAndClampsTurning() throws Exception {
        StringBuilder text = new StringBuilder();
        int[] starts = new int[3];
        for (int i = 0; i < 25; i++) {
            if (i % 10 == 0) starts[i / 10] = text.length();
            text.append("line ").append(i).append('\n');
        }
        // The fourth value fits exactly ten lines of FontInfo.lineHeight plus one pixel each, so
        // 25 lines make pages of 10, 10 and 5.
        short[] box = {0, 0, 300, (short) (10 * (FontInfo.lineHeight + 1))};
        Util.layoutPages(text.toString(), box);
        assertArrayEquals("10 lines a page", starts, Util.pages);
        // Four turns from page 0 must stop at page 2, and four back must stop at 0.
        for (int i = 0; i < 4; i++) Util.nextPage();
        assertEquals(2, Util.currentPage);
        for (int i = 0; i < 4; i++) Util.previousPage();
        assertEquals(0, Util.currentPage);
        // Moving to page 1 first makes the reset to page 0 visible after the new layout.
        Util.nextPage();
        Util.layoutPages("", box);
        assertEquals("an empty text is one page", 1, Util.pages.length);
        assertEquals(0, Util.currentPage);
        Util.nextPage();
        assertEquals(0, Util.currentPage);
    }

    /** openBox/popBox: false while opening, then true on every call; slideText phases 0 and 1. */
    @Test
    public void h_boxesAndSlidesTellWhenReady() throws Exception {
        // An off-screen image supplies a Graphics, so the drawing needs no display.
        Graphics g = Image.createImage(320, 240).getGraphics();
        short[] box = {40, 40, 240, 100, 160, 120};
        for (int kind = 0; kind < 2; kind++) {
            // textMode is reset before each kind so that each box starts opening from the
            // beginning.
            Util.textMode = 0;
            int calls = 1;
            while (calls < 30 && !(kind == 0 ? Util.openBox(g, box, 0x80151e4a) : Util.popBox(g, box, 0x80151e4a))) calls++;
            assertTrue("the box opens over a few frames", calls > 1 && calls < 30);
            assertTrue(kind == 0 ? Util.openBox(g, box, 0x80151e4a) : Util.popBox(g, box, 0x80151e4a));
        }
        short[] strip = {50, 100, 220, 14};
        Util.textMode = 0;
        // Phase 0 slides the strip in and reports true once it is in place; phase 1 slides it out.
        // The second round checks that slideText returns to phase 0 on its own after a slide-out.
        for (int round = 0; round < 2; round++) {
            int in = 1;
            while (in < 60 && !Util.slideText(g, "Cấp 1", strip, 0x88000000, (byte) 0)) in++;
            assertTrue("slides in over a few frames", in > 1 && in < 60);
            assertTrue("stays in place", Util.slideText(g, "Cấp 1", strip, 0x88000000, (byte) 0));
            int out = 1;
            while (out < 60 && !Util.slideText(g, "Cấp 1", strip, 0x88000000, (byte) 1)) out++;
            assertTrue("slides out over a few frames", out > 1 && out < 60);
            // the next round goes back to phase 0 without a reset, as the level banner does
        }
    }
}
