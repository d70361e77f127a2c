/*
 * Exercises the store screen, GameMain, reached from the death menu and from the village NPC's
 * activation option. Payment outcomes are forced by setting a static paid flag of sms.SmsSender.
 * Each test starts a new game from the main menu that the previous test ends on; the last test
 * reuses play if it is already running. Every setPaid(true) is undone in a finally block, so a
 * failed wait cannot leave later tests paid. Bought entries are checked again by clearing the
 * unlocked array and rerunning GameMain.init.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The store (GameMain) as the death menu and the village chief open it, unpaid and paid. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreTest {
    /**
     * Key codes as the emulator reports them for fire, the two soft keys and down.
     */
    private static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, DOWN = -2;

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    /** Calls a method of a game object by name and argument count. */
    private static Object invoke(Object target, String name, Object... args) throws Exception {
        // Same search as SaveTest's call, over the runtime class and its superclasses, but this
        // version returns the invoked method's result.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** From the main menu: a new game in slot 1, until play starts. */
    private static void newGame() throws Exception {
        Game.waitFor("the title", () -> !(Boolean) Game.get("MainCanvas", "titleAnimating"));
        // The first call finds menuState at -2, and one fire turns it into the list, -1; later
        // calls arrive from the main menu with the list already showing.
        if (((Number) Game.get("MainCanvas", "menuState")).intValue() == -2) Game.press(FIRE);
        Game.waitFor("the menu list", () -> ((Number) Game.get("MainCanvas", "menuState")).intValue() == -1);
        // The first fire opens the slot screen and the second starts slot 1.
        Game.press(FIRE);
        Game.press(FIRE);
        Game.waitFor("play", () -> Game.state() == 3);
    }

    /** With no free revive, the hero falls to a blow and the death menu's revive opens the store. */
    private static void dieAndOpenStore() throws Exception {
        Object hero = Game.get("MainCanvas", "hero");
        // A stock count of 0 means no free revive is left, and attribute 0 at 0 is zero HP; both
        // are needed for revive to open the store.
        Game.set("Hero2", "stockCount", (byte) 0);
        ((short[]) Game.get(hero, "attributes"))[0] = 0;
        invoke(hero, "setState", (short) 8); // what a killing blow does (Fighter.tryHit)
        Game.waitFor("the death menu", () -> Game.state() == 4);
        // Fire on the death menu's revive opens the store on entry 1, the revive offer.
        Game.press(FIRE);
        Game.waitFor("the store", () -> Game.state() == 14);
        assertEquals(1, Game.getInt("GameMain", "currentIndex"));
    }

    private static int mode() throws Exception {
        return Game.getInt("GameMain", "mode");
    }

    private static String panelText() throws Exception {
        return (String) Game.get("GameMain", "currentText");
    }

    private static void setPaid(boolean paid) throws Exception {
        // The field is static, so it is set with a null target.
        Field f = Game.cls("sms.SmsSender").getDeclaredField("paid");
        f.setAccessible(true);
        f.setBoolean(null, paid);
    }

    @Test
    public void a_unpaidReviveFailsRetriesAndGoesBack() throws Exception {
        newGame();
        dieAndOpenStore();
        // The offer with the fee of entry 1 (4) filled in, both labels shown.
        assertTrue(panelText(), panelText().indexOf("phí 4.000") >= 0);
        assertTrue((Boolean) Game.get("GameMain", "showLeft") && (Boolean) Game.get("GameMain", "showRight"));
        // Declining with the right soft key leaves the store for the main menu, state 1.
        Game.press(RIGHT_SOFT);
        Game.waitFor("the main menu", () -> Game.state() == 1);

        newGame();
        dieAndOpenStore();
        // Buying while unpaid ends in mode 3 with the failure text and no left label.
        Game.press(LEFT_SOFT);
        Game.waitFor("the failed payment", () -> mode() == 3);
        assertEquals("Thật đáng tiếc, trả tiền thất bại", panelText());
        assertFalse((Boolean) Game.get("GameMain", "showLeft"));
        // The payment screen was built from dcn.bin for this fee, then gave the display back.
        Object screen = Game.get("GameMain", "mainHandler");
        assertNotNull(screen);
        assertEquals("Tin nhắn có phí 4.000 đồng.", Game.get(screen, "status"));
        Game.waitFor("the game's screen", () -> Display.getDisplay(Game.midlet).getCurrent() != screen);
        assertEquals(14, Game.state());
        // A failed payment leaves entry 1 locked.
        assertFalse(((boolean[]) Game.get("GameMain", "unlocked"))[1]);

        Game.press(LEFT_SOFT); // retry: the offer again
        Game.waitFor("the offer", () -> mode() == 0);
        assertTrue(panelText().indexOf("phí 4.000") >= 0);
        Game.press(LEFT_SOFT);
        Game.waitFor("the failed payment", () -> mode() == 3);
        // From the failure panel, the right soft key goes back to the main menu.
        Game.press(RIGHT_SOFT);
        Game.waitFor("the main menu", () -> Game.state() == 1);
    }

    @Test
    public void b_pauseInTheStoreShowsNoPauseScreen() throws Exception {
        newGame();
        dieAndOpenStore();
        Object canvas = Display.getDisplay(Game.midlet).getCurrent();
        // Calls pauseApp on the MIDlet directly. In the store, MainCanvas stays unpaused, and
        // after startApp the store canvas is still the one shown.
        Game.midlet.getClass().getMethod("pauseApp").invoke(Game.midlet);
        assertFalse((Boolean) Game.get("MainCanvas", "paused"));
        Game.frames(3);
        assertFalse((Boolean) Game.get("MainCanvas", "paused"));
        Game.midlet.getClass().getMethod("startApp").invoke(Game.midlet); // the host resumes
        Game.frames(3);
        assertEquals(14, Game.state());
        assertSame(canvas, Display.getDisplay(Game.midlet).getCurrent());
        Game.press(RIGHT_SOFT);
        Game.waitFor("the main menu", () -> Game.state() == 1);
    }

    @Test
    public void c_paidReviveIsRecordedAndRevives() throws Exception {
        newGame();
        dieAndOpenStore();
        setPaid(true);
        try {
            Game.press(LEFT_SOFT);
            Game.waitFor("the paid panel", () -> mode() == 2);
        } finally {
            setPaid(false);
        }
        // The paid panel names three revives; the right soft key then revives the hero with full
        // HP, attribute 0 equal to attribute 1, and stats[3] at 0.
        assertTrue(panelText(), panelText().indexOf("3 lần hồi sinh") >= 0);
        Game.press(RIGHT_SOFT);
        Game.waitFor("play", () -> Game.state() == 3);
        Object hero = Game.get("MainCanvas", "hero");
        short[] attributes = (short[]) Game.get(hero, "attributes");
        assertEquals(attributes[1], attributes[0]);
        assertEquals(0, ((short[]) Game.get(hero, "stats"))[3]);
        assertEquals(2, Game.getInt("Hero2", "stockCount")); // 3 bought, 1 used to come back

        // A restart starts from fresh flags and reads the ARP_FEE record.
        Game.set("GameMain", "unlocked", new boolean[8]);
        // init rebuilds entry 1's unlocked flag from the saved record.
        Game.call("GameMain", "init", Game.midlet);
        assertTrue(((boolean[]) Game.get("GameMain", "unlocked"))[1]);
    }

    @Test
    public void d_activationFromTheChiefIsSavedAndReadByTheScript() throws Exception {
        if (Game.state() != 3) newGame();
        Object npc = null;
        // Keeps the last actor whose class is exactly Npc and triggers the script with it
        // directly, without walking.
        for (Object a : (Object[]) Game.get("MainCanvas", "actors")) {
            if (a != null && a.getClass() == Game.cls("Npc")) npc = a;
        }
        Game.call("Script", "trigger", npc); // the hero speaks to the chief
        // Up to 20 fires to reach the options box, state 12, then up to five downs until option 2
        // is selected.
        for (int i = 0; i < 20 && Game.state() != 12; i++) Game.press(FIRE);
        assertEquals(12, Game.state());
        for (int i = 0; i < 5 && Game.getInt("MainCanvas", "optionIndex") != 2; i++) Game.press(DOWN);
        Game.press(FIRE); // "Kích hoạt trò chơi"
        Game.waitFor("the store", () -> Game.state() == 14);
        // Activation opens the store on entry 0, and no ARMS_PUB record 1 exists before paying.
        assertEquals(0, Game.getInt("GameMain", "currentIndex"));
        assertNull(Game.call("SaveData", "read", "ARMS_PUB", 1));

        setPaid(true);
        try {
            Game.press(LEFT_SOFT);
            Game.waitFor("the paid panel", () -> mode() == 2);
        } finally {
            setPaid(false);
        }
        Game.press(RIGHT_SOFT);
        Game.waitFor("the script's answer", () -> Game.state() != 14);
        // Leaving the paid panel answers the script, which sets var 129 to 1 and shows a toast;
        // the record now exists.
        assertEquals(1, ((short[]) Game.get("Script", "vars"))[129]);
        Game.waitFor("the toast", () -> String.valueOf(Game.get("MainCanvas", "promptText")).indexOf("đã được kích hoạt") >= 0);
        assertNotNull(Game.call("SaveData", "read", "ARMS_PUB", 1));

        Game.set("GameMain", "unlocked", new boolean[8]);
        // As for the revive, init rebuilds entry 0's flag from the stored record.
        Game.call("GameMain", "init", Game.midlet);
        assertTrue(((boolean[]) Game.get("GameMain", "unlocked"))[0]);
    }
}
