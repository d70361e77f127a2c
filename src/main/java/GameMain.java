/*
 * Runs an in-game purchase panel and the fee configuration behind it. init reads a binary config
 * into parallel static arrays, restores the unlock state from an RMS record and fills the offer
 * texts with fee figures. MainCanvas opens the panel for an item with selectIndex, passes keys in
 * through setKeyCode and handleKey, and draws it with render. Confirming the offer moves the panel
 * to mode 1, where handleKey starts a LoadThread once. onPurchaseResult takes the outcome, records
 * the unlock, rewrites the record and shows the success or failure text. All state is static, and
 * the arrays stay null until init has run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Implements GameListener so that the instance stored in callback can receive onPurchaseResult.
 */
public final class GameMain implements GameListener {
    // ===== Fields =====

    private static DeviceInfo deviceInfo;
    /**
     * Encoded numbers from the config; xorDecode turns entry i, with passwords[i] as the key, into
     * decodedNumbers[i].
     */
    private static String[] numbers;
    private static String[] passwords;
    private static String[] decodedNumbers;
    private static String[] channels;
    private static String[] contents;
    /**
     * Only prices[0] is used here, as the unit price that fillTextInfo divides each fee by.
     */
    private static int[] prices;
    public static int[] fees;
    private static int[] indexes;
    /**
     * One row per text: [0] holds the unit count and [1] the price shown, both set by
     * fillTextInfo.
     */
    private static int[][] feeTable;
    /**
     * selectIndex stops before changing the canvas state when the entry for the index is false.
     */
    private static boolean[] valid;
    /**
     * Three levels, each with its own length; results[1][0][1] is the stock added by a successful
     * purchase at index 1.
     */
    private static int[][][] results;
    private static String[] services;
    private static String[] updates;
    public static String[] texts;
    private static String[] successInfo;
    /**
     * Entries that start with '#' are stored as null; entries 0 to 3 and 7 to 12 feed the header,
     * footer, menu items and main names.
     */
    private static String[] recommends;
    /**
     * With 0, contents get device details and URLs get the device id appended; any other value
     * only prefixes contents with channels[0].
     */
    private static int channelFlag;
    private static String configPath;
    /**
     * True when DeviceInfo reports platform type 1; each text then counts as one unit at its full
     * fee.
     */
    private static boolean platformFlag;
    public static final String[] actionNames;
    public static byte currentIndex;
    /**
     * The eight unlock flags and eight levels are persisted together with savedValue, in the
     * layout that loadState reads and onPurchaseResult writes.
     */
    public static boolean[] unlocked;
    public static byte[] levels;
    private static String storeName;
    private static int savedValue;
    public static String cpId;
    public static String gameId;
    private static String channelId;
    static GameScreen mainHandler;
    static GameListener callback;
    static MIDlet midlet;
    static Displayable currentScreen;
    public static String[] mainNames;
    public static String[] mainValues;
    public static String headerText;
    public static String footerText;
    public static byte pendingState;
    /** The purchase screen of the open panel (set by LoadThread); the canvas drops it when the store closes. */
    public static Object pendingItem;
    /**
     * Panel mode that handleKey dispatches on: 0 shows the offer, 1 starts the payment thread, 2
     * shows success, 3 shows failure.
     */
    private static int mode;
    private static String currentText;
    private static boolean showLeft;
    private static boolean showRight;
    /**
     * Guards mode 1 so that only one LoadThread starts per attempt; it is set true again whenever
     * the offer is shown anew.
     */
    private static boolean canStart;
    /**
     * Absolute key codes: in the offer, the left key confirms and the right key leaves the panel.
     */
    private static int leftKey;
    private static int rightKey;
    private static int lastKey;
    private static boolean paid;
    /**
     * Two pairs of left and right labels: render uses 2 and 3 in mode 3 and uses 0 and 1 in every
     * other mode.
     */
    private static String[] buttonTexts;
    /** The panel text box (x, y, w, h) on the 320x240 screen, paged by Util. */
    private static final short[] textBox = { 20, 20, 280, 180 };

    // ===== Static initialization =====

    static {
        // config
        channelFlag = 0;
        configPath = "/bin/l1.bin";
        platformFlag = false;

        // actionNames
        actionNames = new String[] { "Kích hoạt", "Hồi sinh" };

        // active state
        currentIndex = 0;
        unlocked = new boolean[8];
        levels = new byte[8];
        storeName = "ARP_FEE";
        savedValue = 0;

        // global fields
        mainHandler = null;
        callback = null;
        midlet = null;
        currentScreen = null;
        mainNames = null;
        mainValues = null;
        headerText = null;
        footerText = null;
        // -1 marks that no state is pending.
        pendingState = -1;

        // purchase panel
        mode = 0;
        canStart = true;
        leftKey = 6;
        rightKey = 7;
        lastKey = 0;
        paid = false;
        buttonTexts = new String[] { "Xác nhận", "Trở về", "Thử lại", "Trở về" };
    }

    /**
     * Loads persisted unlock state from the RMS record store.
     */
    private static void loadState() {
        // If the store is missing, openRecordStore with false throws rather than creating it, and
        // the in-memory arrays keep their current values.
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
        } catch (Exception e) {
        }
        // Reads record 1 in the same order onPurchaseResult writes it; a short record stops at the
        // first missing value, and the slots after it keep their old values.
        if (recordStore != null) try {
            byte[] record = recordStore.getRecord(1);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
            for (int i = 0; i < unlocked.length; i++)
                unlocked[i] = stream.readBoolean();
            for (int i = 0; i < levels.length; i++)
                levels[i] = stream.readByte();
            savedValue = stream.readInt();
            stream.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Entry point: loads the fee configuration, restores saved state and builds the texts.
     */
    public static void init(MIDlet app) {
        deviceInfo = new DeviceInfo(app);
        platformFlag = DeviceInfo.getPlatformType() == 1;
        // The config is a bundled resource read once, from start to end, in the fixed order below.
        DataInputStream stream = new DataInputStream(GameMain.class.getResourceAsStream(configPath));

        // The reads below define the file format: three UTF ids, then length-prefixed arrays in
        // this exact order, and channelFlag last.
        try {
            cpId = stream.readUTF();
            System.out.println("CP_ID=" + cpId);
            gameId = stream.readUTF();
            System.out.println("GAME_ID=" + gameId);
            channelId = stream.readUTF();
            System.out.println("CHANNEL_ID=" + channelId);
            numbers = new String[stream.readInt()];
            System.out.println("number len =" + numbers.length);
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = stream.readUTF();
                System.out.println("number=" + numbers[i]);
            }
            passwords = new String[stream.readInt()];
            System.out.println("password len =" + passwords.length);
            // Sized by passwords and indexed into numbers, so numbers must have at least as many
            // entries, or the load stops here.
            decodedNumbers = new String[passwords.length];
            for (int i = 0; i < passwords.length; i++) {
                passwords[i] = stream.readUTF();
                System.out.println("password[" + i + "] loaded");
                decodedNumbers[i] = xorDecode(numbers[i], passwords[i]);
                System.out.println("number[" + i + "]=" + decodedNumbers[i]);
            }
            channels = new String[stream.readInt()];
            System.out.println("chanel len =" + channels.length);
            for (int i = 0; i < channels.length; i++) {
                channels[i] = stream.readUTF();
                System.out.println("chanel=" + channels[i]);
            }
            contents = new String[stream.readInt()];
            System.out.println("contents len =" + contents.length);
            for (int i = 0; i < contents.length; i++) {
                contents[i] = stream.readUTF();
                System.out.println("contents[" + i + "]=" + contents[i]);
            }
            prices = new int[stream.readInt()];
            System.out.println("price len =" + prices.length);
            for (int i = 0; i < prices.length; i++) {
                prices[i] = stream.readInt();
                System.out.println("price[" + i + "]" + " = " + prices[i] + " ");
            }
            fees = new int[stream.readInt()];
            // Allocated with fees so that fillTextInfo can fill one row per fee.
            feeTable = new int[fees.length][2];
            System.out.println("fee len =" + fees.length);
            for (int i = 0; i < fees.length; i++) {
                fees[i] = stream.readInt();
                System.out.println("fee[" + i + "]" + " = " + fees[i] + " ");
            }
            indexes = new int[stream.readInt()];
            System.out.println("doIndex len =" + indexes.length);
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = stream.readInt();
                System.out.println("doIndex[" + i + "]" + " = " + indexes[i] + " ");
            }
            valid = new boolean[stream.readInt()];
            System.out.println("boolValid len = " + valid.length);
            for (int i = 0; i < valid.length; i++) {
                valid[i] = stream.readBoolean();
                System.out.println("VALID[" + i + "]=" + valid[i]);
            }
            // Each level is preceded by its own count read from the stream.
            results = new int[stream.readInt()][][];
            System.out.println("RESULT len =" + results.length);
            for (int i = 0; i < results.length; i++) {
                results[i] = new int[stream.readInt()][];
                for (int j = 0; j < results[i].length; j++) {
                    results[i][j] = new int[stream.readInt()];
                    for (int k = 0; k < results[i][j].length; k++) {
                        results[i][j][k] = stream.readInt();
                        System.out.print("RESULT[" + i + "]" + "[" + j + "]" + "[" + k + "] =" + results[i][j][k]);
                    }
                }
                System.out.println();
            }
            services = new String[stream.readInt()];
            System.out.println("strServices len =" + services.length);
            for (int i = 0; i < services.length; i++) {
                services[i] = stream.readUTF();
                System.out.println("strServices[" + i + "]=" + services[i]);
            }
            updates = new String[stream.readInt()];
            System.out.println("strUpdate len =" + updates.length);
            for (int i = 0; i < updates.length; i++) {
                updates[i] = stream.readUTF();
                System.out.println("strUpdate[" + i + "]=" + updates[i]);
            }
            texts = new String[stream.readInt()];
            System.out.println("texts len =" + texts.length);
            for (int i = 0; i < texts.length; i++) {
                texts[i] = stream.readUTF();
                System.out.println("strTexts[" + i + "]=" + texts[i]);
            }
            successInfo = new String[stream.readInt()];
            System.out.println("successInfo len =" + successInfo.length);
            for (int i = 0; i < successInfo.length; i++) {
                successInfo[i] = stream.readUTF();
                System.out.println("successInfo[" + i + "]=" + successInfo[i]);
            }
            recommends = new String[stream.readInt()];
            System.out.println("strRecommand len =" + recommends.length);
            for (int i = 0; i < recommends.length; i++) {
                recommends[i] = stream.readUTF();
                System.out.println("strRecommand[" + i + "]=" + recommends[i]);
                if (recommends[i].charAt(0) == '#') recommends[i] = null;
            }

            // recommends needs at least 13 entries; with fewer, this throws, channelFlag is never
            // read, and it stays 0.
            headerText = recommends[3];
            footerText = recommends[7];
            mainNames = new String[2];
            mainValues = new String[2];
            mainNames[0] = recommends[9];
            mainValues[0] = recommends[10];
            mainNames[1] = recommends[11];
            mainValues[1] = recommends[12];
            MainCanvas.MENU_ITEMS[9] = recommends[8];
            MainCanvas.MENU_ITEMS[5] = recommends[2];
            MainCanvas.MENU_ITEMS[3] = recommends[0];
            MainCanvas.MENU_ITEMS[4] = recommends[1];
            // Read after every array, so decorateContents can only run once the whole config has
            // been read.
            channelFlag = stream.readInt();
            System.out.println("CHANNEL_FLAG=======" + channelFlag);
            stream.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Order matters: decorateContents needs channelFlag and the channels, and fillTextInfo
        // needs fees, prices and services.
        decorateContents();
        loadState();
        fillTextInfo();
        callback = new GameMain();
        midlet = app;
        // The screen shown at init time is kept so that other code can return to it.
        currentScreen = Display.getDisplay(app).getCurrent();
    }

    /**
     * Prefixes every content string with channels[0]. With channelFlag 0 and platformFlag false,
     * it also inserts vendor, model, platform name, device id and version, separated by spaces.
     * With channelFlag 0 and platformFlag true, the contents stay unchanged.
     */
    private static void decorateContents() {
        switch (channelFlag) {
            case 0:
                if (!platformFlag) {
                    for (int i = 0; i < contents.length; i++) {
                        contents[i] = channels[0] + DeviceInfo.getVendor() + " " + DeviceInfo.getModel() + " " +
                                DeviceInfo.getPlatformName() + " " + DeviceInfo.getDeviceId() + " " + DeviceInfo.getVersion() +
                                " " + contents[i];
                        System.out.println("strContents[" + i + "] " + contents[i]);
                    }
                }
                return;

            default:
                for (int i = 0; i < contents.length; i++) {
                    contents[i] = channels[0] + contents[i];
                    System.out.println("strContents[" + i + "] " + contents[i]);
                }
                return;
        }
    }

    /**
     * Replaces the letters S, N and P in each text with only the first digit of the fee, the unit
     * count and the price shown, then appends services[0]. Example, not on the platform: fee 15000
     * with price 5000 gives count 3 and shown price 5000, so S becomes '1', N becomes '3' and P
     * becomes '5'.
     */
    private static void fillTextInfo() {
        // A non-positive unit price skips everything, including feeTable, which also avoids
        // dividing by zero below.
        if (prices[0] <= 0) return;
        // Indexes fees and feeTable with each text index, so fees needs at least as many entries
        // as texts.
        for (int i = 0; i < texts.length; i++) {
            char feeChar = ("" + fees[i]).charAt(0);
            texts[i] = texts[i].replace('S', feeChar);
            // Example: fee 3000 with price 5000 counts as 1 unit, and fee 10000 with price 5000
            // counts as 2, since the division drops the remainder.
            int count = platformFlag ? 1 : ((fees[i] < prices[0]) ? 1 : fees[i] / prices[0]);
            char countChar = ("" + count).charAt(0);
            texts[i] = texts[i].replace('N', countChar);
            feeTable[i][0] = platformFlag ? 1 : count;
            // A fee below the unit price is shown whole; otherwise the unit price is shown.
            int shown = platformFlag ? fees[i] : ((fees[i] < prices[0]) ? fees[i] : prices[0]);
            char priceChar = ("" + shown).charAt(0);
            feeTable[i][1] = shown;
            texts[i] = texts[i].replace('P', priceChar);
            texts[i] = texts[i] + services[0];
            System.out.println("checkTextInfo:texts[" + i + "]=" + texts[i]);
        }
    }

    /**
     * XORs each text byte with every key byte in turn, so each byte ends up XORed with the XOR of
     * all the key bytes; both conversions use the platform's default charset.
     */
    private static final String xorDecode(String text, String key) {
        byte[] textBytes = text.getBytes();
        byte[] keyBytes = key.getBytes();
        for (int i = 0; i < textBytes.length; i++) {
            for (int j = 0; j < keyBytes.length; j++)
                textBytes[i] = (byte) (keyBytes[j] ^ textBytes[i]);
        }
        return new String(textBytes);
    }

    /**
     * Asks the platform to open the URL, with the device id appended when channelFlag is 0; a null
     * or empty URL does nothing.
     */
    public static void openUrl(String url, boolean flag) {
        if (url == null || "".equals(url)) return;
        // Stops the canvas loop before the request is made, with a 100 ms pause before and after
        // the request.
        MainCanvas.running = false;
        try {
            Thread.sleep(100L);
            String target;
            if (channelFlag == 0) target = url + DeviceInfo.getDeviceId();
            else target = url;
            MainCanvas.midlet.platformRequest(target);
            Thread.sleep(100L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs whether or not the request failed, so key state is cleared either way.
        KeyState.reset();
    }

    // ===== MainCanvas-Facing API =====

    /** Builds the purchase panel for an index. */
    public static void selectIndex(byte index, boolean confirmed) {
        // Shows the offer in mode 0 with both buttons, then switches MainCanvas to state 14 unless
        // the entry is not valid. loadState re-reads the record before the switch. When not
        // confirmed, the item's level is cleared first.
        currentIndex = index;
        KeyState.reset();
        KeyState.lastQueued = 0;
        canStart = true;
        paid = false;
        // Lays out the text before the valid check, so the text is set even when the panel is not
        // entered.
        setMessage(0, texts[currentIndex], true, true);
        if (!valid[currentIndex]) return;

        loadState();
        if (!valid[currentIndex]) return;

        if (confirmed) {
            MainCanvas.setState((byte) 14);
            if (currentIndex == 0) {
                return;
            }
        } else {
            // Clears only the in-memory level; the record is rewritten only after a successful
            // purchase.
            levels[currentIndex] = 0;
            MainCanvas.setState((byte) 14);
        }
    }

    /**
     * A null text keeps the current text and its paging and changes only the mode and the buttons;
     * any other text is split into pages over textBox by Util.
     */
    private static void setMessage(int kind, String text, boolean left, boolean right) {
        mode = kind;
        if (text != null) {
            currentText = null;
            currentText = text;
            Util.layoutPages(currentText, textBox);
        }
        showLeft = left;
        showRight = right;
    }

    /**
     * Stores the absolute key code; handleKey ends by setting it back to 0, so each press is
     * handled once.
     */
    public static void setKeyCode(int code) {
        lastKey = Math.abs(code);
        KeyState.reset();
    }

    public static void handleKey() {
        // Left and right turn the pages of a long text.
        if (KeyState.toKeyMask(lastKey) == 4) Util.previousPage();
        else if (KeyState.toKeyMask(lastKey) == 8) Util.nextPage();
        // Paging runs first, and then the mode handler sees the same key.
        switch (mode) {
            // The left key confirms: the panel enters mode 1 with no buttons. The right key leaves
            // through performSelected.
            case 0:
                if (lastKey == leftKey) {
                    Util.currentPage = 0;
                    setMessage(1, "Đang nhắn tin, xin chờ...", false, false);
                    setKeyCode(0);
                } else if (lastKey == rightKey) {
                    Util.currentPage = 0;
                    setKeyCode(0);
                    performSelected();
                }
                break;
            // After a failure, the left key shows the offer again and the right key leaves the
            // panel.
            case 3:
                if (lastKey == leftKey) {
                    canStart = true;
                    Util.currentPage = 0;
                    setMessage(0, texts[currentIndex], true, true);
                    setKeyCode(0);
                } else if (lastKey == rightKey) {
                    canStart = true;
                    Util.currentPage = 0;
                    setKeyCode(0);
                    performSelected();
                }
                break;
            // Starts one LoadThread; canStart stays false until the offer is shown again, so later
            // calls in this mode do nothing.
            case 1:
                if (canStart) {
                    canStart = false;
                    new LoadThread().start();
                }
                break;
            // Only the right key closes the success message. Index 0 saves a flag, sets script
            // flag 129 and returns to the previous state. Index 1 adds stock, retires the hero and
            // goes to state 3.
            case 2:
                if (lastKey == rightKey) {
                    setKeyCode(0);
                    switch (currentIndex) {
                        case 0:
                            SaveData.save("ARMS_PUB", 1);
                            Script.flags[129] = 1;
                            MainCanvas.setState(MainCanvas.previousState);
                            break;
                        case 1:
                            // The cast keeps only the low 8 bits of the configured amount.
                            Hero2.stockCount += (byte) results[currentIndex][0][1];
                            MainCanvas.hero.retire();
                            MainCanvas.setState((byte) 3);
                            break;
                    }
                    KeyState.reset();
                }
                break;
            // The right key shows the offer again.
            case 4:
                if (lastKey == rightKey) {
                    canStart = true;
                    Util.currentPage = 0;
                    setMessage(0, texts[currentIndex], true, true);
                    setKeyCode(0);
                }
                break;
        }
        // Clears the key even when no handler used it, so a stale code does not carry into the
        // next frame.
        setKeyCode(0);
    }

    /**
     * Clears the screen, draws the current page in white, then draws the visible button labels at
     * x 0 and x 320 on y 240; mode 3 uses the second label pair.
     */
    public static void render(Graphics graphics) {
        MainCanvas.fillScreen(graphics, 0);
        graphics.setFont(FontInfo.font);
        if (currentText != null) Util.paintPage(graphics, currentText, textBox, 0xffffff);
        if (3 == mode) {
            if (showLeft) TextRenderer.drawText(graphics, buttonTexts[2], 0, 240, 36, 62203);
            if (showRight) TextRenderer.drawText(graphics, buttonTexts[3], 320, 240, 40, 62203);
        } else {
            if (showLeft) TextRenderer.drawText(graphics, buttonTexts[0], 0, 240, 36, 62203);
            if (showRight) TextRenderer.drawText(graphics, buttonTexts[1], 320, 240, 40, 62203);
        }
    }

    /** Resets the panel: the next selectIndex starts from the offer. */
    public static void reset() {
        // Clears the text as well, so render draws only the buttons until setMessage is called
        // again.
        mode = 0;
        canStart = true;
        paid = false;
        currentText = null;
    }

    // ===== Purchase Flow =====

    /** Leaves the purchase panel for the screen that belongs to the current index. */
    private static void performSelected() {
        // Index 0 returns to the previous canvas state and index 1 goes to state 1; any other
        // index keeps the state and only clears the keys.
        switch (currentIndex) {
            case 0:
                MainCanvas.setState(MainCanvas.previousState);
                break;
            case 1:
                MainCanvas.setState((byte) 1);
                break;
        }
        KeyState.reset();
    }

    /** Payment callback: unlocks the item and persists state on success. */
    public final void onPurchaseResult(boolean success) {
        // On success, marks the item unlocked and rewrites record 1 in the layout loadState reads;
        // on failure, only the mode 3 message is set.
        paid = success;
        if (success) {
            // An item that counts as a single unit has its level cleared.
            if (feeTable[currentIndex][0] == 1) levels[currentIndex] = 0;
            unlocked[currentIndex] = true;
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(storeName, false);
            } catch (Exception e) {}
            // A missing store is created with a one-byte record 1, so the setRecord below has a
            // record to replace.
            if (recordStore == null) try {
                (recordStore = RecordStore.openRecordStore(storeName, true)).addRecord(new byte[] {
                        0
                }, 0, 1);
            } catch (Exception e) {}
            // A failed write is only printed: the in-memory unlock still holds, and the success
            // message is still shown.
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                try {
                    for (int i = 0; i < unlocked.length; i++) dataStream.writeBoolean(unlocked[i]);
                    for (int i = 0; i < levels.length; i++) dataStream.writeByte(levels[i]);
                    dataStream.writeInt(savedValue);
                } catch (IOException e) {}
                dataStream.close();
                byte[] data = byteStream.toByteArray();
                recordStore.setRecord(1, data, 0, data.length);
                recordStore.closeRecordStore();
                byteStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            setMessage(2, successInfo[currentIndex], false, true);
        } else setMessage(3, "Thật đáng tiếc, trả tiền thất bại", false, true);
    }
}
