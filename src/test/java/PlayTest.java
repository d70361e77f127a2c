import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
import java.util.Random;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Playing a level: each job driven by keys from a new game on level 0. */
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

    /** A key going down (true) or up, as the emulator sends it. */
    private static void key(boolean down, int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(Game.midlet).getDisplayAccess();
        if (down) display.keyPressed(code);
        else display.keyReleased(code);
    }

    private static void hold(int code, String what, Game.Check until) throws Exception {
        key(true, code);
        try {
            Game.waitFor(what, until);
        } finally {
            key(false, code);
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
    private static int slot() throws Exception {
        return Game.getInt("SaveData", "currentSlot");
    }
    private static boolean removed(Object a) throws Exception {
        return (stat(a, 2) & 128) != 0;
    }

    /** To the main menu's list: from play or the death menu through their last rows. */
    private static void toMenuList() throws Exception {
        if (Game.state() == 3) {
            Game.press(SOFT_LEFT); // the in-game menu
            Game.press(UP);
        } else if (Game.state() == 4) {
            Game.press(DOWN);
            Game.press(DOWN);
        }
        if (Game.state() != 1) Game.press(FIRE);
        Game.waitFor("the main menu", () -> Game.state() == 1 && !(Boolean) Game.get("MainCanvas", "titleAnimating"));
        if (canvas("menuState") == -2) Game.press(FIRE);
        Game.waitFor("the menu list", () -> canvas("menuState") == -1);
    }

    private static void newGame() throws Exception {
        toMenuList();
        Game.press(FIRE);
        Game.press(FIRE);
        Game.waitFor("play", () -> Game.state() == 3 && canvas("level") == 0);
        Game.frames(3);
    }

    /** Walks right along the top and down towards monster 4 until it notices the hero. */
    private static Object meetMonster() throws Exception {
        Object hero = hero(), monster = actor(4);
        hold(RIGHT, "the monster's column", () -> stat(hero, 8) >= 240);
        hold(DOWN, "the monster noticing the hero", () -> stat(monster, 3) == 9 || stat(hero, 9) >= 132);
        Game.waitFor("the monster noticing the hero", () -> stat(monster, 3) == 9 || stat(monster, 3) == 5);
        return monster;
    }

    private static boolean shook, flashed;

    /** Every roll of Util gives v: random(n) is (v >>> 1) % n. */
    private static void rolls(int v) throws Exception {
        Game.set("Util", "rnd", new Random() {
            public int nextInt() {
                return v;
            }
        });
    }

    /** The hero's direction whose blow reaches the actor from where they stand, or -1. */
    private static int reach(Object target) throws Exception {
        Object hero = hero();
        int dx = stat(target, 8) - stat(hero, 8), dy = stat(target, 9) - stat(hero, 9);
        if (dy >= -14 && dy <= 6 && Math.abs(dx) >= 4 && Math.abs(dx) <= 30) return dx < 0 ? 0 : 1;
        if (Math.abs(dx) <= 12 && dy >= 4 && dy <= 24) return 3;
        return Math.abs(dx) <= 12 && dy >= -40 && dy <= -12 ? 2 : -1;
    }

    /** Waits for the actor to come within reach, turns the hero to it and swings; returns the combo step. */
    private static int swingAt(Object target) throws Exception {
        Object hero = hero();
        // A monster that wandered off is met where it stands: the reach, not the walk, is tested here.
        for (int i = 0; i < 40 && reach(target) < 0; i++) Game.frames(1);
        if (reach(target) < 0) {
            short[] at = (short[]) Game.get(hero, "stats");
            at[9] = (short) stat(target, 9);
            at[8] = (short) (stat(target, 8) - 20);
        }
        int dir = reach(target);
        Game.waitFor("the hero idle", () -> stat(hero, 3) <= 1);
        if (stat(hero, 15) != dir) Game.press(new int[] {LEFT, RIGHT, UP, DOWN}[dir]);
        Game.waitFor("the hero idle", () -> stat(hero, 3) <= 1);
        key(true, FIRE);
        Game.waitFor("a swing", () -> stat(hero, 3) == 5);
        int step = num(hero, "comboStep");
        key(false, FIRE);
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

    /** Puts the hero in front of monster 5, which out-hits his regeneration; waits for the death menu. */
    private static void dieToMonster5() throws Exception {
        short[] at = (short[]) Game.get(hero(), "stats");
        Object monster = actor(5);
        // Put there directly: walking is the walking test's job.
        at[9] = (short) stat(monster, 9);
        at[8] = (short) (stat(monster, 8) + (stat(monster, 15) == 1 ? 26 : -26));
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
    public void newGameFromAnEmptySlotLoadsLevelZero() throws Exception {
        toMenuList();
        Game.press(FIRE);
        Game.waitFor("the slot screen", () -> canvas("menuState") == 0);
        for (int k : new int[] {UP, UP}) Game.press(k);
        assertEquals(1, slot()); // held at the first slot
        for (int k : new int[] {DOWN, DOWN, DOWN}) Game.press(k);
        assertEquals(3, slot()); // held at the last one
        Game.press(UP);
        assertEquals(2, slot());
        assertEquals(null, Array.get(Game.get("SaveData", "heroes"), 1));

        key(true, FIRE);
        Game.waitFor("the loading screen", () -> Game.state() == 2);
        assertTrue(canvas("loadProgress") < 100);
        key(false, FIRE);
        Game.waitFor("play", () -> Game.state() == 3);
        assertEquals(100, canvas("loadProgress"));
        assertEquals(0, canvas("level"));
        Game.waitFor("the level banner", () -> (Boolean) Game.get("MainCanvas", "levelBanner"));
        assertEquals(72, stat(hero(), 8));
        assertEquals(76, stat(hero(), 9));
        assertEquals(100, attr(hero(), 0));
    }

    @Test
    public void arrowsWalkTheHeroAroundWallsAndTheCameraFollows() throws Exception {
        newGame();
        Object hero = hero();
        // The top wall (row 0) stops him at the edge of row 1, and nothing opens to either side.
        hold(UP, "the top wall", () -> stat(hero, 9) == 16);
        key(true, UP);
        Game.frames(6);
        key(false, UP);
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
        // The map is drawn from the camera and fills the emulator's screen (the status bar is below 200).
        assertEquals(canvas("cameraTop") >> 4, Game.getInt("TileMap", "cachedRow0"));
        EmulatorContext host = (EmulatorContext) Game.get(DeviceFactory.getDevice().getDeviceDisplay(), "context");
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) host.getDisplayComponent().getDisplayImage()).getImage();
        int black = 0;
        for (int y = 0; y < 200; y++) {
            for (int x : new int[] {0, 160, 319}) black += (screen.getRGB(x, y) & 0xffffff) == 0 ? 1 : 0;
        }
        assertTrue("black pixels on the map: " + black, black < 10);
    }

    @Test
    public void monsterWandersNoticesAndHitsTheHeroWhoseComboKillsItForALevelThenItReturns() throws Exception {
        newGame();
        Object hero = hero(), monster = actor(4);
        int spawnX = stat(monster, 8), spawnY = stat(monster, 9);
        assertEquals(0, stat(monster, 3));
        Game.waitFor("the monster wandering", () -> stat(monster, 3) == 1);
        meetMonster();
        int[] seen = {stat(monster, 8), stat(monster, 9)};
        boolean[] hurt = {false};
        // Its attacks are chosen at random, so a blow may take three times the harness's usual wait.
        Game.waitFor("a blow on the hero", 45000, () -> {
            // The hurt state: the HP a blow takes can be regenerated within the same frames.
            hurt[0] |= stat(hero, 3) == 6;
            return hurt[0] && stat(monster, 3) != 5;
        });
        assertTrue(seen[0] != stat(monster, 8) || seen[1] != stat(monster, 9)); // it chased him

        // As after a revive, its blows cannot hurt him now, so they do not break the combo.
        hero.getClass().getMethod("raiseCooldown", short.class).invoke(hero, (short) 300);
        rolls(0); // a critical hit
        assertEquals(0, swingAt(monster));
        // Attack 15 - defence 3 = 12, doubled, and a monster loses 1 more; shake and flash.
        assertEquals(40 - 25, attr(monster, 0));
        assertTrue(shook && flashed);
        assertEquals(4, Game.getInt("Fighter", "lastHitSlot"));
        rolls(198); // 99: no critical hit, and +4% of 12 is 0
        assertEquals(1, swingAt(monster));
        assertEquals(15 - 13, attr(monster, 0));
        assertTrue(shook);
        Game.cls("Hero2").getField("experience").set(hero, 40); // 10 short of level 2
        // The third step adds comboStep 2 * level 1 / 2 = 1, and shakes and flashes on a hit.
        assertEquals(2, swingAt(monster));
        assertTrue(shook && flashed);
        assertEquals(8, stat(monster, 3));
        Game.waitFor("the kill's experience", () -> attr(hero, 12) == 2);
        // 40 + 15 passes the 50 of level 1: level 2, 5 over, 3 stat points, HP full.
        assertEquals(5, num(hero, "experience"));
        assertEquals(3, attr(hero, 22));
        assertEquals(120, attr(hero, 1));
        assertEquals(120, attr(hero, 0));

        Game.waitFor("the monster's removal", () -> removed(monster));
        // It is back after 20 << 3 passes; waited in two halves to stay within waitFor's limit.
        Game.waitFor("half the monster's delay", () -> num(monster, "respawnTimer") < 80);
        Game.waitFor("the monster's return", () -> !removed(monster));
        assertEquals(spawnX, stat(monster, 8));
        assertEquals(spawnY, stat(monster, 9));
        assertEquals(40, attr(monster, 0));
        assertEquals(24, stat(monster, 2) & 24);
    }

    @Test
    public void walkingOntoItemsPicksThemUpWithAMessage() throws Exception {
        newGame();
        Object hero = hero(), potion = actor(6), coin = actor(7);
        hold(DOWN, "the potion's row", () -> stat(hero, 9) >= 268);
        hold(RIGHT, "the potion", () -> removed(potion));
        assertTrue(message("30", 2)); // HP
        hold(RIGHT, "the coin's column", () -> stat(hero, 8) >= 232);
        assertEquals(0, num(hero, "money"));
        hold(DOWN, "the coin", () -> removed(coin));
        assertEquals(20, num(hero, "money"));
        assertTrue(message("20", 0)); // money
    }

    @Test
    public void deathMenuRevivesForFreeElseOpensTheStore() throws Exception {
        newGame();
        Game.set("Hero2", "stockCount", (byte) 1);
        dieToMonster5();
        Object hero = hero();
        // Rows: revive, back to town, main menu; the free-revive line makes the box 18 px taller.
        assertEquals(56 + 18 + 18, Game.element(Game.get("MainCanvas", "dialogBox"), 3));
        Game.press(UP);
        assertEquals(0, canvas("selection"));
        Game.press(FIRE);
        Game.waitFor("play", () -> Game.state() == 3);
        assertEquals(0, Game.getInt("Hero2", "stockCount"));
        assertEquals(attr(hero, 1), attr(hero, 0));
        assertEquals(0, stat(hero, 3));
        assertTrue((stat(hero, 2) & 24) == 24);
        newGame();
        dieToMonster5();
        assertEquals(56 + 18, Game.element(Game.get("MainCanvas", "dialogBox"), 3));
        Game.press(FIRE);
        Game.waitFor("the store", () -> Game.state() == 14);
        assertEquals(1, Game.getInt("GameMain", "currentIndex"));
        Game.press(SOFT_RIGHT);
        Game.waitFor("the store's own exit", () -> Game.state() != 14);
    }

    @Test
    public void deathMenuGoesBackToTownForATenthOrToTheMainMenu() throws Exception {
        newGame();
        dieToMonster5();
        for (int k : new int[] {DOWN, DOWN, DOWN}) Game.press(k);
        assertEquals(2, canvas("selection")); // the last row, main menu
        Game.press(FIRE);
        Game.waitFor("the main menu", () -> Game.state() == 1);

        newGame();
        Object hero = hero();
        dieToMonster5();
        Game.cls("Hero2").getField("experience").set(hero, 1234);
        Game.cls("Hero2").getField("money").set(hero, 1234);
        Game.press(DOWN);
        Game.press(FIRE);
        Game.waitFor("the town", () -> Game.state() == 3 && canvas("level") == 15);
        assertEquals(50, attr(hero, 0));
        assertEquals(1111, num(hero, "experience"));
        assertEquals(1111, num(hero, "money"));
        assertEquals(15 * 16 + 8, stat(hero, 8));
        assertEquals(13 * 16 + 8, stat(hero, 9));
    }
}
