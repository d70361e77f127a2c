/*
 * Plays levels 0 and 1 through emulator key strokes, and checks the script engine's state read by
 * reflection: dialog types and pages, options, camera moves, the trailer, the cutscene, the warps
 * and the arena waves. The tests share one game in name order, and each starts where the hero
 * stood after the previous one. walkTo, talk, toOptions and choose together form the path from
 * free play to a chosen answer. Waits go through until, and polling loops sleep briefly between
 * reads of the game state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The scripts of levels 0 and 1 played as a user does, in order on one game: the village NPC's
 * talk, choice and dialog types, its save and store answers, the trailer zone, the skippable
 * cutscene, the warp to the arena with its waves, and the warp back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    /**
     * Key codes as the emulator reports them for the arrows, fire and the right soft key.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    @BeforeClass
    public static void newGame() throws Exception {
        Game.start();
        until("the title", () -> !(Boolean) Game.get("MainCanvas", "titleAnimating"));
        // Three fires: past the title to the menu list, then new game to the slot screen
        // (menuState 0), then the first slot into play.
        Game.press(FIRE);
        until("the menu list", () -> Game.getInt("MainCanvas", "menuState") == -1);
        Game.press(FIRE);
        until("the slots", () -> Game.getInt("MainCanvas", "menuState") == 0);
        Game.press(FIRE);
        until("play", () -> Game.state() == 3);
    }

    /** Game.waitFor with room for a loaded machine: the waves alone take 100 frames. */
    private static boolean until(String what, Game.Check check) throws Exception {
        // Returns true so a wait can sit inside a loop condition, as walkTo does.
        Game.waitFor(what, 40000, check);
        return true;
    }

    /** Holds a key down for some frames, as the emulator does for a long key stroke. */
    private static void hold(int code, int frames) throws Exception {
        // Pressing and releasing through the DisplayAccess keeps the key down for the given number
        // of frames, so a longer hold moves the hero further.
        DisplayAccess display = MIDletBridge.getMIDletAccess(Game.midlet).getDisplayAccess();
        display.keyPressed(code);
        Game.frames(frames);
        display.keyReleased(code);
        Game.frames(2);
    }

    private static Object actor(int id) throws Exception {
        // Id 0 is the hero, which is not taken from the actors array; any other id indexes actors
        // directly.
        return id == 0 ? Game.get("MainCanvas", "hero") : ((Object[]) Game.get("MainCanvas", "actors"))[id];
    }

    private static short[] stats(int id) throws Exception {
        return (short[]) Game.get(actor(id), "stats");
    }

    /** The game's own end of a kill (Hero.onRemove), for the four arena monsters. */
    private static void killArenaMonsters() throws Exception {
        // getMethod finds only public methods, so onRemove must be public on each actor's class or
        // inherited as public.
        for (int i = 3; i <= 6; i++) actor(i).getClass().getMethod("onRemove").invoke(actor(i));
    }

    private static int dialogType() throws Exception {
        return Game.getInt("MainCanvas", "dialogType");
    }

    private static boolean ready() throws Exception {
        return (Boolean) Game.get("MainCanvas", "dialogReady");
    }

    /** Walks the hero with the arrow keys to about (x, y), x first, until something other than the level script stops play. */
    private static void walkTo(int x, int y) throws Exception {
        // Axes 8 and 9 are the x and y indexes of stats. Each axis gets at most 20 holds, each
        // lasting a quarter of the remaining distance plus one frame, clamped to between 2 and 20.
        // For example, 100 units to the right gives 26, clamped to 20 frames of RIGHT, and 10
        // units gives 3 frames.
        for (int axis = 8; axis <= 9; axis++) {
            int target = axis == 8 ? x : y;
            // Each step first waits out state 7, then goes on only while the state is play (3), so
            // a dialog or warp ends the walk.
            for (int n = 0; n < 20 && until("play", () -> Game.state() != 7) && Game.state() == 3; n++) {
                int d = target - stats(0)[axis];
                // Within 3 units counts as arrived; d is recomputed each step because a hold moves
                // the hero by an amount the test does not know in advance.
                if (Math.abs(d) <= 3) break;
                hold(axis == 8 ? (d > 0 ? RIGHT : LEFT) : (d > 0 ? DOWN : UP), Math.max(2, Math.min(20, Math.abs(d) / 4 + 1)));
            }
        }
    }

    /** Talks to the village NPC (actor 2) from above it and waits for its first bubble. */
    private static void talk() throws Exception {
        // Walks to the NPC's x at y 150, then holds down for four frames before fire; the wait
        // needs state 8 with dialogReady set.
        walkTo(stats(2)[8], 150);
        hold(DOWN, 4);
        Game.press(FIRE);
        until("the NPC's bubble", () -> Game.state() == 8 && ready());
    }

    /** Turns bubble and box pages with fire until the options box is open. */
    private static void toOptions() throws Exception {
        while (Game.state() != 12) {
            // Turns only bubble and box pages (types 0 and 1), and only once they are ready. It
            // then waits for dialogStart to change, so one fire turns one page. Any other state,
            // such as a camera move, is waited out by the 20 ms sleep.
            if (Game.state() == 8 && dialogType() <= 1 && ready()) {
                int start = Game.getInt("MainCanvas", "dialogStart");
                Game.press(FIRE);
                until("the next page", () -> Game.state() != 8 || Game.getInt("MainCanvas", "dialogStart") != start);
            }
            Thread.sleep(20);
        }
        until("the options box", () -> Game.state() == 12 && ready());
    }

    private static void choose(int index) throws Exception {
        // Sends one down per step and waits until optionIndex reaches that step before the next,
        // so choose(3) sends three downs and checks indexes 1, 2 and 3. The copy at exists because
        // the lambda needs an effectively final value.
        for (int i = 1; i <= index; i++) {
            int at = i;
            Game.press(DOWN);
            until("option " + i, () -> Game.getInt("MainCanvas", "optionIndex") == at);
        }
        Game.press(FIRE);
        until("the choice", () -> Game.state() != 12);
    }

    @Test
    public void a_talkTurnsPagesAndAChoiceMovesTheCameraAndBack() throws Exception {
        talk();
        assertEquals(0, dialogType());
        assertEquals(actor(2), Game.get("Script", "speaker"));
        short[] box = (short[]) Game.get("MainCanvas", "dialogBox");
        // box[1] + box[3] is the bubble's bottom in screen space; it must lie at least 40 above
        // the NPC's y minus the camera top.
        int top = stats(2)[9] - Game.getInt("MainCanvas", "cameraTop") - 40;
        assertTrue("the bubble is over the speaker", box[1] + box[3] <= top);
        assertTrue("three lines fit in it", box[3] >= 3 * Game.getInt("TextRenderer", "height") + 3);
        String text = (String) Game.get("MainCanvas", "dialogText");
        Game.frames(3);
        // dialogEnd below the text length shows that only the first page fits; fire then moves
        // dialogStart past 0.
        assertTrue("the text is cut into pages", Game.getInt("MainCanvas", "dialogEnd") < text.length());
        Game.press(FIRE);
        until("fire to show the next page", () -> Game.getInt("MainCanvas", "dialogStart") > 0);
        toOptions();
        choose(1);
        // Option 1 records 1 as the first option result and leads to a camera move, state 9.
        assertEquals(1, ((int[]) Game.get("Script", "optionResults"))[0]);
        until("the camera move", () -> Game.state() == 9);
        int farthest = 0;
        // Keeps the largest cameraLeft seen while the move runs, because the camera is already
        // heading back by the time play resumes.
        while (Game.state() != 3) {
            farthest = Math.max(farthest, Game.getInt("MainCanvas", "cameraLeft"));
            Thread.sleep(10);
        }
        assertTrue("the camera went to the point", farthest >= 200);
        until("the camera back on the hero", () -> Game.getInt("MainCanvas", "cameraLeft") == 0);
    }

    @Test
    public void b_theStoryShowsEachDialogTypeAndTheNpcTurnsToTheHero() throws Exception {
        talk();
        // stats[15] is the facing the NPC takes toward the hero: 2 here with the hero above, 0 in
        // test d with the hero on its left.
        assertEquals("the NPC faces the hero above it", 2, stats(2)[15]);
        toOptions();
        choose(0);
        StringBuilder types = new StringBuilder();
        while (Game.state() != 3) {
            // Each dialog type is appended the first time it is seen, so the string records the
            // order in which types appear.
            if (Game.state() == 8 && types.indexOf("" + dialogType()) < 0) types.append(dialogType());
            // Fire is pressed only for types up to 3. After a press, the loop waits for a change
            // of state or type, except for type 3, which does not wait. Types 4 and 5 get no key
            // and have to end on their own for the loop to finish.
            if (Game.state() == 8 && dialogType() <= 3 && ready()) { // fire also fades a caption out at once
                int type = dialogType();
                Game.press(FIRE);
                until("the next dialog", () -> Game.state() != 8 || dialogType() != type || type == 3);
            }
            Thread.sleep(10);
        }
        assertEquals("box, caption, sliding text, animation", "1345", types.toString());
    }

    @Test
    public void c_saveShowsAPromptAndTheStoreAToast() throws Exception {
        talk();
        toOptions();
        choose(3);
        // Compared with ==, so promptText must be the very String object held in prompts[1].
        until("the saved prompt", () -> Game.state() == 3
                && Game.get("MainCanvas", "promptText") == ((String[]) Game.get("MainCanvas", "prompts"))[1]);
        assertTrue((Boolean) Game.get("SaveData", "hasSave"));
        talk();
        toOptions();
        // Option 2 opens the store, state 14; leaving it with the right soft key brings back play
        // with the toast text.
        choose(2);
        until("the store", () -> Game.state() == 14);
        Game.press(RIGHT_SOFT);
        until("the toast", () -> Game.state() == 3 && "Trò chơi chưa được kích hoạt.".equals(Game.get("MainCanvas", "promptText")));
    }

    @Test
    public void d_theZoneStartsATrailerThatWalksTheNpc() throws Exception {
        walkTo(104, 150);
        // Read while the hero stands at (104, 150); the walk down to y 200 then crosses actor 3's
        // zone and starts a caption, type 3.
        Object zone = actor(3);
        walkTo(104, 200);
        until("the caption", () -> Game.state() == 8 && dialogType() == 3);
        Game.press(FIRE);
        until("the trailer", () -> Game.state() == 6);
        assertEquals(zone, Game.get("MainCanvas", "trailerActor"));
        until("the NPC's bubble", () -> Game.state() == 8 && dialogType() == 0);
        // The NPC ends at x 184, that is 136 + 48; test f checks that it is still there after the
        // warp back.
        assertEquals("the NPC followed its route", 136 + 48, stats(2)[8]);
        assertEquals("and turned to the hero on its left", 0, stats(2)[15]);
        // Bit 128 of stats[2] marks the zone as used; test f checks the bit is clear on a returned
        // arena monster and still set here after the warp back.
        assertTrue("the zone is used up", (((short[]) Game.get(zone, "stats"))[2] & 128) != 0);
        until("the bubble to open", () -> ready());
        Game.press(FIRE);
        until("play", () -> Game.state() == 3);
    }

    @Test
    public void e_theCutsceneTurnsPagesByItselfAndTheRightSoftKeySkipsIt() throws Exception {
        walkTo(296, 300);
        walkTo(296, 410);
        until("the cutscene", () -> Game.state() == 8 && ready());
        assertTrue((Boolean) Game.get("Script", "skippable"));
        // The text id is recorded before autoplay turns the first page. After the skip it is
        // unchanged, so no further box was opened.
        int text = Game.getInt("MainCanvas", "dialogTextId");
        until("autoplay to turn the page", () -> Game.getInt("MainCanvas", "dialogStart") > 0);
        Game.press(RIGHT_SOFT);
        until("play", () -> Game.state() == 3);
        assertEquals("the second box was skipped", text, Game.getInt("MainCanvas", "dialogTextId"));
        assertFalse((Boolean) Game.get("Script", "autoPlay"));
        assertTrue("the notice", (Boolean) Game.get("MainCanvas", "noticeVisible"));
        // The skip still runs the cutscene's rewards: the notice, the "50" message and the potion
        // message.
        List<Object> messages = Arrays.asList((Object[]) Game.get("MainCanvas", "messages"));
        assertTrue("the +50 message", messages.contains("50"));
        assertTrue(messages.contains("Nhận được bình thuốc"));
        // stats[5] of actor 10 set to -1 marks the cutscene zone as used.
        assertEquals("the zone is used", -1, stats(10)[5]);
    }

    @Test
    public void f_theArenaWarpRunsTheWavesAndTheWayBackRestoresTheVillage() throws Exception {
        // Walking to (600, 430) enters the warp. State 11 is the cover shown during the change,
        // and play resumes in level 1 with the hero at (200, 172).
        walkTo(600, 430);
        until("the cover", () -> Game.state() == 11);
        until("the arena", () -> Game.state() == 3 && Game.getInt("MainCanvas", "level") == 1);
        assertEquals(200, stats(0)[8]);
        assertEquals(172, stats(0)[9]);
        // Script's live array, read inside the lambdas so each poll sees the script's current
        // values.
        short[] vars = (short[]) Game.get("Script", "vars");
        killArenaMonsters();
        // After the four kills, var 53 becomes 1 and var 1 returns to 0 before the wave banner
        // shows.
        until("four kills to start the next wave", () -> vars[53] == 1 && vars[1] == 0);
        until("the wave banner", () -> (Boolean) Game.get("MainCanvas", "waveBanner"));
        assertEquals(" thứ 1Lần - thứ 2Sóng", Game.get("MainCanvas", "waveText"));
        // The wave is over and actor 3's used bit is clear again, so the arena monsters are back
        // for the next round of kills.
        until("the fallen to come back", () -> (Boolean) Game.get("MainCanvas", "waveActive") == false
                && (((short[]) Game.get(actor(3), "stats"))[2] & 128) == 0);
        killArenaMonsters();
        until("the third wave", () -> vars[53] == 2 && (Boolean) Game.get("MainCanvas", "waveActive"));
        // Walking to (40, 50) in the arena warps back to level 0 at (552, 428), with the NPC's
        // position and both zone marks kept.
        walkTo(40, 50);
        until("the village", () -> Game.state() == 3 && Game.getInt("MainCanvas", "level") == 0);
        assertArrayEquals(new short[] {552, 428}, new short[] {stats(0)[8], stats(0)[9]});
        assertEquals("the NPC stays where the trailer left it", 184, stats(2)[8]);
        assertTrue("the trailer zone stays used", (stats(3)[2] & 128) != 0);
        assertEquals("the cutscene zone stays used", -1, stats(10)[5]);
    }

    @Test
    public void g_coverEdgesAnchoredBottomAndRightAreDrawn() throws Exception {
        Image cover = Image.createImage("/img/dialogCover.png");
        Image screen = Image.createImage(320, 240);
        Graphics g = screen.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 320, 240);
        int w = cover.getWidth(), h = cover.getHeight();
        // Draws the cover onto white twice: with transform 2 anchored left and bottom at (40,
        // 200), and with transform 3 anchored right and top at (280, 30).
        Game.call("ImageTransformer", "drawTransformed", g, cover, 0, 0, w, h, 40, 200, Graphics.LEFT | Graphics.BOTTOM, 2);
        Game.call("ImageTransformer", "drawTransformed", g, cover, 0, 0, w, h, 280, 30, Graphics.RIGHT | Graphics.TOP, 3);
        int[] px = new int[1];
        // One image height above y 200 at x 100 is where the first copy's far edge lies; its pixel
        // must be black in RGB.
        screen.getRGB(px, 0, 1, 100, 200 - h, 1, 1);
        assertEquals("bottom edge above y 200", 0, px[0] & 0xffffff);
        // For the second copy, the pixel at x 280 minus the image height, y 100, must be black.
        screen.getRGB(px, 0, 1, 280 - h, 100, 1, 1);
        assertEquals("right edge left of x 280", 0, px[0] & 0xffffff);
    }
}
