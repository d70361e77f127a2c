import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The scripts of the current level and the script values. An actor's script is the one in its
 * stats[5]; the hero's is the level script. The actor's class decides when the hero reaches it
 * and calls trigger (through Fighter.tryTriggerScript); the script then runs in state 7 and hands
 * control to the dialog, option, camera, trailer and warp states, which come back to 7.
 *
 * script.bin: s2 V; u1 varTypes[V]; s1 L; s4 off[L + 1] (from the end of this table); per level:
 *   s2 levelScript (-1 none); s2 S; s2 scriptOffsets[S + 1]; u2 N; u1 scriptData[N];
 *   s2 T; T x { UTF text; s2 n; s2 signs[n] (triples {position, type, value}) };
 *   s2 O; O x { UTF title; u1 m; m x UTF option }.
 * A script starts with u1 E; E x { u1 cond, s2 a, s2 b, s2 entry }: the first event that holds
 * starts it at entry. cond 0 always (the class has checked the reach), 1 the actor is dying
 * (flag 64), 2 value(a) >= b. Entries and jumps count from the script's first byte.
 * Values k: k >= 0 vars[k]; -1 waveActive, -2 waveAnnounced, -3 waveClearing, -4 waveReady,
 * -5 bossWave, -6 waveKills, -7 waveEnemies, -8 buffActive, -9 level (read only);
 * -100 - i optionResults[i]; -200 - i Task.tasks[i].progress.
 * Opcodes (u1; operands s2 unless marked b = u1; actor -1 is the script's owner, 0 the hero):
 *  0 END                 back to play (in the parallel thread: that thread stops)
 *  1 GOTO t              2 IF k b:cmp v t (jump when value(k) cmp v; 0 ==, 1 !=, 2 <, 3 >=)
 *  3 SET k v             4 ADD k v
 *  5 DIALOG b:type actor text action   (8; type 0 bubble, 1 box, 3 caption, 4 slide, 5 animation)
 *  6 OPTION b:id         (12; the choice goes to optionResults[id])
 *  7 CAMERA x y speed    (9; speed 0 jumps)       8 CAMACTOR actor speed
 *  9 TRAILER actor gone  (6; the trailer moving actor; actor gone is removed when it ends)
 * 10 WARP b:level x y b:dir   (11; ends the script)
 * 11 WAIT n              12 WALK actor dx dy n (moves it by dx, dy for n frames)
 * 13 EFFECT b:index frames parameter    14 MESSAGE b:icon text    15 EXP n (+n message)
 * 16 PROMPT b:type b:index    17 TOAST text    18 NOTICE text
 * 19 CREATE actor x y (new actor from scene actor data)    20 CLONE actor x y
 * 21 STAT actor i v      22 FLAGS actor set clear    23 SCENEMODE b    24 SOUND b (0 pause, 1 resume)
 * 25 SAVE    26 LOADSLOT b (0 to town, 1 fresh; ends the script)    27 PROMO    28 STORE b:item
 * 29 SKIP t              the right soft key goes to t (-1 ends); until END the rest runs at once
 * 30 AUTOPLAY delay      pages turn by themselves (0 off)
 * 31 PARALLEL b:follow t second thread from t, also run during dialogs
 * 32 STATE actor s
 */
public final class Script {
    private static final int OPTION = -100, TASK = -200;

    /** Script values; varTypes: 0 kept, 2 reset on each level load, others reset by a new game. */
    public static short[] vars;
    public static byte[] varTypes;
    /** The Fighter-side names of the same array: counters[1] is var 1 (kills), flags[129] the activation value. */
    public static short[] counters, flags;
    public static int[] optionResults;

    public static byte[] scriptData;
    public static short[] scriptOffsets;
    public static String[] dialogTexts;
    public static short[][] dialogSigns;
    public static String[] optionTitles;
    public static String[][] optionLists;

    public static Fighter speaker;
    public static boolean parallel, followSpeaker, finished, skippable, autoPlay;
    public static int autoPlayDelay;

    private static int[] levelOffsets;
    private static int headerSize;
    private static short levelScript = -1;

    private static boolean running;
    private static Fighter owner;
    private static int base, skipTarget, cur;
    /** Per thread (0 main, 1 parallel): program counter, frames to wait, the actor walking. */
    private static int[] pc = {-1, -1}, wait = new int[2], walkX = new int[2], walkY = new int[2];
    private static Fighter[] walker = new Fighter[2];

    public static void initScripts() {
        try {
            DataInputStream dis = Util.openStream("script.bin");
            varTypes = new byte[dis.readShort()];
            dis.readFully(varTypes);
            levelOffsets = new int[dis.readByte() + 1];
            for (int i = 0; i < levelOffsets.length; i++) {
                levelOffsets[i] = dis.readInt();
            }
            headerSize = 2 + varTypes.length + 1 + 4 * levelOffsets.length;
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (varTypes == null) {
            varTypes = new byte[256];
        }
    }

    public static void initVariables() {
        vars = counters = flags = new short[varTypes.length];
        optionResults = new int[64];
        Task.tasks = new Task[64];
        for (int i = 0; i < Task.tasks.length; i++) {
            Task.tasks[i] = new Task();
        }
    }

    /**
     * Loading step 10: the level's scripts, texts and options. A level without scripts gets
     * empty tables and one empty text (the promotion dialog uses dialogSigns[0]).
     */
    public static void loadLevel(byte level) {
        end();
        levelScript = -1;
        scriptData = new byte[0];
        scriptOffsets = new short[1];
        dialogTexts = new String[] {""};
        dialogSigns = new short[][] {{}};
        optionTitles = new String[0];
        optionLists = new String[0][];
        try {
            DataInputStream dis = Util.openStream("script.bin");
            skip(dis, headerSize + levelOffsets[level]);
            short script = dis.readShort();
            short[] offsets = new short[dis.readShort() + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = dis.readShort();
            }
            byte[] data = new byte[dis.readUnsignedShort()];
            dis.readFully(data);
            int n = dis.readShort();
            String[] texts = new String[Math.max(n, 1)];
            short[][] signs = new short[texts.length][];
            texts[0] = "";
            signs[0] = new short[0];
            for (int i = 0; i < n; i++) {
                texts[i] = dis.readUTF();
                signs[i] = new short[dis.readShort()];
                for (int j = 0; j < signs[i].length; j++) {
                    signs[i][j] = dis.readShort();
                }
            }
            String[] titles = new String[dis.readShort()];
            String[][] lists = new String[titles.length][];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = dis.readUTF();
                lists[i] = new String[dis.readUnsignedByte()];
                for (int j = 0; j < lists[i].length; j++) {
                    lists[i][j] = dis.readUTF();
                }
            }
            dis.close();
            levelScript = script;
            scriptOffsets = offsets;
            scriptData = data;
            dialogTexts = texts;
            dialogSigns = signs;
            optionTitles = titles;
            optionLists = lists;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (MainCanvas.hero != null && MainCanvas.hero.stats != null) {
            MainCanvas.hero.stats[5] = levelScript;
        }
    }

    private static void skip(DataInputStream dis, int n) throws IOException {
        while (n > 0) {
            long k = dis.skip(n);
            if (k <= 0) {
                dis.readByte();
                k = 1;
            }
            n -= k;
        }
    }

    /**
     * Fighter.load: a fresh actor has not taken over yet. The hero carries the level script; an
     * index this level does not have means no script.
     */
    public static void register(Fighter f) {
        f.clearStateFlag(1);
        if (f instanceof Hero2) {
            f.stats[5] = levelScript;
        } else if (scriptOffsets == null || f.stats[5] >= scriptOffsets.length - 1) {
            f.stats[5] = -1;
        }
    }

    /**
     * Fighter.tryTriggerScript, once the hero has reached the actor: starts its script in state 7
     * (setting the actor's state flag 1) when one of its events holds, during play and with no
     * script, and no interactive dialog, running.
     */
    public static void trigger(Fighter f) {
        int id = f.stats[5];
        if (running || MainCanvas.gameState != 3 || MainCanvas.activeDialog != null || scriptOffsets == null
                || id >= scriptOffsets.length - 1) {
            return;
        }
        int p = scriptOffsets[id];
        for (int e = scriptData[p] & 0xff, q = p + 1; e > 0; e--, q += 7) {
            int cond = scriptData[q];
            if (cond == 0 || cond == 1 && f.hasFlag(64) || cond == 2 && value(s2(q + 1)) >= s2(q + 3)) {
                running = true;
                owner = f;
                base = p;
                pc[0] = p + s2(q + 5);
                skipTarget = -1;
                f.setStateFlag(1);
                KeyState.reset();
                MainCanvas.setState((byte) 7);
                return;
            }
        }
    }

    /** State 7: runs the main thread until it hands control to another state or waits. */
    public static void update() {
        if (!running) {
            MainCanvas.setState((byte) 3);
            return;
        }
        if (skippable && KeyState.isPressed(8192)) {
            finished = true;
        }
        if (finished && skippable) {
            skippable = false;
            stopThreads();
            if (skipTarget < 0) {
                end();
                MainCanvas.setState((byte) 3);
                return;
            }
            pc[0] = base + skipTarget;
        }
        if (parallel) {
            runParallel();
        }
        step(0);
        if (walker[0] != null) {
            MainCanvas.collectActors();
            MainCanvas.updateCamera();
        }
    }

    public static void paint(Graphics g) {
        MainCanvas.paintGame(g);
    }

    /** One frame of the parallel thread (MainCanvas runs it during dialogs). */
    public static void runParallel() {
        if (running && (pc[1] >= 0 || wait[1] > 0)) {
            step(1);
        } else {
            parallel = followSpeaker = false;
        }
    }

    private static void step(int t) {
        if (wait[t] > 0) {
            Fighter w = walker[t];
            if (w != null) {
                w.setPosition((short) (w.stats[8] + walkX[t]), (short) (w.stats[9] + walkY[t]));
                if (t == 0) {
                    w.playAnim();
                }
            }
            if (--wait[t] > 0) {
                return;
            }
            if (w != null) {
                w.setState((short) 0);
                walker[t] = null;
            }
        }
        // A bound on the commands per frame, so a looping script without a wait cannot hang the game.
        for (int n = 0; n < 200 && running && pc[t] >= 0; n++) {
            cur = t;
            if (!exec(t == 0)) {
                return;
            }
        }
    }

    private static void stopThreads() {
        for (int t = 0; t < 2; t++) {
            if (walker[t] != null) {
                walker[t].setState((short) 0);
                walker[t] = null;
            }
            wait[t] = 0;
        }
        pc[1] = -1;
        parallel = followSpeaker = false;
    }

    /** Ends the script; the owner may set it off again unless it is a zone or dying. */
    private static void end() {
        stopThreads();
        if (owner != null && !(owner instanceof Trigger) && !owner.hasFlag(64)) {
            owner.clearStateFlag(1);
        }
        running = false;
        owner = null;
        pc[0] = -1;
        finished = skippable = autoPlay = false;
        autoPlayDelay = 0;
    }

    private static Fighter actor(int id) {
        return id < 0 ? owner : MainCanvas.getActor(id);
    }

    private static int b() {
        return scriptData[pc[cur]++] & 0xff;
    }

    private static int h() {
        pc[cur] += 2;
        return s2(pc[cur] - 2);
    }

    private static int s2(int i) {
        return (short) (scriptData[i] << 8 | scriptData[i + 1] & 0xff);
    }

    /** Runs one command; false when the thread stops for this frame. */
    private static boolean exec(boolean main) {
        int op = b();
        switch (op) {
        case 1:
            pc[cur] = base + h();
            return true;
        case 2: {
            int x = value(h()), c = b(), v = h(), t = h();
            if (c == 0 ? x == v : c == 1 ? x != v : c == 2 ? x < v : x >= v) {
                pc[cur] = base + t;
            }
            return true;
        }
        case 3: {
            int k = h();
            setValue(k, h());
            return true;
        }
        case 4: {
            int k = h();
            setValue(k, value(k) + h());
            return true;
        }
        case 5: {
            int type = b();
            Fighter a = actor(h());
            int text = h(), action = h();
            if (!main || finished || a == null) {
                return true;
            }
            speaker = a;
            MainCanvas.dialogType = (short) type;
            MainCanvas.dialogActorId = a.stats[1];
            MainCanvas.dialogTextId = (short) text;
            MainCanvas.dialogAction = (short) action;
            MainCanvas.setState((byte) 8);
            return false;
        }
        case 6: {
            int id = b();
            if (!main) {
                return true;
            }
            if (finished) {
                optionResults[id] = 0;
                return true;
            }
            MainCanvas.optionId = (byte) id;
            MainCanvas.setState((byte) 12);
            return false;
        }
        case 7:
        case 8: {
            int x = h(), y = op == 7 ? h() : 0, speed = h();
            if (op == 8) {
                Fighter a = actor(x);
                if (a == null) {
                    return true;
                }
                x = a.stats[8];
                y = a.stats[9];
            }
            if (!main) {
                return true;
            }
            MainCanvas.cameraTargetX = x;
            MainCanvas.cameraTargetY = y;
            if (speed <= 0 || finished) {
                MainCanvas.finishCameraMove();
                return true;
            }
            MainCanvas.cameraSpeed = speed;
            MainCanvas.setState((byte) 9);
            return false;
        }
        case 9: {
            int index = MainCanvas.findTrailer(h());
            Fighter gone = actor(h());
            if (!main || finished || index < 0 || gone == null) {
                return true;
            }
            MainCanvas.trailerIndex = index;
            MainCanvas.trailerActor = gone;
            MainCanvas.setState((byte) 6);
            return false;
        }
        case 10: {
            int level = b(), x = h(), y = h(), dir = b();
            if (!main) {
                return true;
            }
            MainCanvas.warpLevel = (byte) level;
            MainCanvas.warpPosX = (short) x;
            MainCanvas.warpPosY = (short) y;
            MainCanvas.warpDir = (short) dir;
            end();
            MainCanvas.setState((byte) 11);
            return false;
        }
        case 11: {
            int n = h();
            if (main && finished) {
                return true;
            }
            wait[cur] = n;
            return false;
        }
        case 12: {
            Fighter w = actor(h());
            int dx = h(), dy = h(), n = h();
            if (w == null) {
                return true;
            }
            if (main && finished) {
                w.setPosition((short) (w.stats[8] + dx * n), (short) (w.stats[9] + dy * n));
                return true;
            }
            w.setDirection((short) (dx > 0 ? 1 : dx < 0 ? 0 : dy < 0 ? 2 : 3));
            w.setState((short) 1);
            walker[cur] = w;
            walkX[cur] = dx;
            walkY[cur] = dy;
            wait[cur] = n;
            return false;
        }
        case 13: {
            int index = b(), frames = h();
            MainCanvas.startEffect((byte) index, (short) frames, (short) h());
            return true;
        }
        case 14: {
            int icon = b();
            MainCanvas.addMessage(dialogTexts[h()], (byte) icon);
            return true;
        }
        case 15: {
            int n = h();
            MainCanvas.hero.addExperience((short) n);
            MainCanvas.addMessage(String.valueOf(n), (byte) 0);
            return true;
        }
        case 16: {
            int type = b(), index = b();
            if (MainCanvas.prompts != null) {
                MainCanvas.showPrompt((byte) type, (byte) index);
            }
            return true;
        }
        case 17:
            MainCanvas.showToast((byte) 0, dialogTexts[h()]);
            return true;
        case 18:
            MainCanvas.showNotice(dialogTexts[h()]);
            return true;
        case 19:
        case 20: {
            int a = h(), x = h(), y = h();
            Fighter made = null;
            if (op == 19 && a > 0 && a < MainCanvas.sceneActors.length) {
                made = MainCanvas.createActor(MainCanvas.sceneActors[a]);
            } else if (op == 20 && actor(a) != null) {
                made = MainCanvas.cloneActor(actor(a));
            }
            if (made != null) {
                made.setPosition((short) x, (short) y);
                made.spawnX = (short) x;
                made.spawnY = (short) y;
                made.clearFlag(128 | 64);
                made.setFlag(8 | 16);
                made.setState((short) 0);
            }
            return true;
        }
        case 21: {
            Fighter a = actor(h());
            int i = h(), v = h();
            if (a != null) {
                a.stats[i] = (short) v;
            }
            return true;
        }
        case 22: {
            Fighter a = actor(h());
            int set = h(), clear = h();
            if (a != null) {
                a.setFlag(set);
                a.clearFlag(clear);
            }
            return true;
        }
        case 23:
            MainCanvas.setSceneMode((byte) b());
            return true;
        case 24:
            if (b() == 0) {
                MainCanvas.pauseSound();
            } else {
                MainCanvas.resumeSound();
            }
            return true;
        case 25:
            MainCanvas.saveGame();
            return true;
        case 26: {
            int mode = b();
            if (!main) {
                return true;
            }
            end();
            if (mode == 0) {
                MainCanvas.loadSlotToTown(SaveData.currentSlot, (byte) 0);
            } else {
                MainCanvas.loadSlotFresh(SaveData.currentSlot);
            }
            return false;
        }
        case 27:
            if (!main || finished) {
                return true;
            }
            MainCanvas.startPromo();
            return false;
        case 28: {
            int item = b();
            if (!main || finished) {
                return true;
            }
            // The store comes back to state 7 (or stays here when the item is not offered).
            GameMain.selectIndex((byte) item, false);
            return false;
        }
        case 29:
            skipTarget = h();
            skippable = true;
            return true;
        case 30:
            autoPlayDelay = h();
            autoPlay = autoPlayDelay > 0;
            return true;
        case 31:
            followSpeaker = b() != 0;
            pc[1] = base + h();
            parallel = true;
            return true;
        case 32: {
            Fighter a = actor(h());
            int s = h();
            if (a != null) {
                a.setState((short) s);
            }
            return true;
        }
        default: // 0 END, or an unknown command
            if (!main) {
                pc[1] = -1;
                parallel = followSpeaker = false;
            } else {
                end();
                MainCanvas.setState((byte) 3);
            }
            return false;
        }
    }

    private static int value(int k) {
        if (k >= 0) {
            return vars[k];
        }
        if (k <= TASK) {
            return Task.tasks[TASK - k].progress;
        }
        if (k <= OPTION) {
            return optionResults[OPTION - k];
        }
        switch (k) {
        case -1:
            return MainCanvas.waveActive ? 1 : 0;
        case -2:
            return MainCanvas.waveAnnounced ? 1 : 0;
        case -3:
            return MainCanvas.waveClearing ? 1 : 0;
        case -4:
            return MainCanvas.waveReady ? 1 : 0;
        case -5:
            return MainCanvas.bossWave ? 1 : 0;
        case -6:
            return MainCanvas.waveKills;
        case -7:
            return MainCanvas.waveEnemies;
        case -8:
            return MainCanvas.buffActive ? 1 : 0;
        default:
            return MainCanvas.level;
        }
    }

    private static void setValue(int k, int v) {
        if (k >= 0) {
            vars[k] = (short) v;
        } else if (k <= TASK) {
            Task.tasks[TASK - k].progress = (short) v;
        } else if (k <= OPTION) {
            optionResults[OPTION - k] = v;
        } else {
            switch (k) {
            case -1:
                MainCanvas.waveActive = v != 0;
                break;
            case -2:
                MainCanvas.waveAnnounced = v != 0;
                break;
            case -3:
                MainCanvas.waveClearing = v != 0;
                break;
            case -4:
                MainCanvas.waveReady = v != 0;
                break;
            case -5:
                MainCanvas.bossWave = v != 0;
                break;
            case -6:
                MainCanvas.waveKills = v;
                break;
            case -7:
                MainCanvas.waveEnemies = (byte) v;
                break;
            case -8:
                MainCanvas.buffActive = v != 0;
                break;
            default:
                break;
            }
        }
    }
}
