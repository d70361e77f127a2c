/*
 * Reads the binary resource gameData.bin into static arrays of strings and shorts, one group of
 * arrays per section of the stream. load is the only public entry, and it reads the sections
 * strictly in stream order, so each reader must consume exactly its own bytes or every later
 * section is misread. readShortArray, readShortList and readPairArray read the count-prefixed
 * short lists that the section readers share. After the skill records, load links skills into
 * skillChains by following each skill's successor id in skillStats column 2. Any exception is
 * printed and ends loading, and arrays not yet reached keep whatever they held before.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameData {
    private static short[][] npcDrops;
    private static short[][] npcLinks;
    private static short[][] areaDrops;
    private static short[][] areaLinks;
    private static String[][] mapNames;
    private static String[] typeNames;
    private static String[] itemNames;
    private static short[][] shopItems;
    private static short[][] questStats;
    private static short[][] shopPrices;
    private static short[][] skillStats;
    private static String[][] shopNames;
    private static String[][] npcNames;
    private static String[][] questNames;
    private static short[][] skillLinks;
    /**
     * Each row is one upgrade chain of skill ids: it starts at a skill that no other skill names
     * as successor and follows skillStats column 2 until -1.
     */
    private static short[][] skillChains;
    private static String[][] skillNames;
    private static short[][] unitBonuses;
    private static short[][] itemStats;
    private static short[][] mapSpawns;
    private static short[][] mapExits;
    private static short[][] mapStats;
    public static short[][] unitLinks;
    private static String[][] areaNames;
    private static String[] labelNames;
    private static short[][] areaStats;
    private static short[][] questTargets;
    private static short[][] npcStats;
    private static short[][] shopStats;
    private static String[][] unitNames;
    private static String[] groupNames;
    private static short[][] unitDefaults;
    private static short[][] skillPrereqs;
    private static short[][] skillEffects;
    /**
     * Indexed [unit][type][0..3]; the middle size is typeCount, so readUnitSection must run after
     * the type names are read.
     */
    public static short[][][] unitEffects;
    private static short[][] mapItems;
    public static short[][] unitStats;
    private static int categoryCount;
    private static int itemCount;
    /**
     * Set from the type-name count; readUnitSection sizes unitEffects with it, and its own local
     * of the same name shadows this field.
     */
    private static int typeCount;

    public static void load() {
        Runtime.getRuntime().freeMemory();
        DataInputStream dis = null;
        try {
            dis = Util.openResource("gameData.bin");
            int sectionCount = dis.readByte();
            // Reading the sectionCount + 1 header ints moves the stream to the first data byte;
            // the values are kept only in this local array.
            int[] sectionOffsets = new int[sectionCount + 1];
            for (int i = 0; i < sectionOffsets.length; i++) {
                sectionOffsets[i] = dis.readInt();
            }
            // One byte is read and dropped before the type names, so the counts that follow line
            // up.
            dis.readByte();
            // These counts are signed bytes, so each list holds at most 127 entries; a negative
            // count makes the array allocation throw, and the catch below reports it.
            typeCount = dis.readByte();
            typeNames = new String[typeCount];
            for (int i = 0; i < typeCount; i++) {
                typeNames[i] = dis.readUTF();
            }
            labelNames = new String[dis.readByte()];
            for (int i = 0; i < labelNames.length; i++) {
                labelNames[i] = dis.readUTF();
            }
            categoryCount = dis.readByte();
            groupNames = new String[categoryCount];
            for (int i = 0; i < categoryCount; i++) {
                groupNames[i] = dis.readUTF();
            }
            itemCount = dis.readByte();
            itemNames = new String[itemCount];
            // Each item has a name and exactly four shorts, read in column order 0 to 3.
            itemStats = new short[itemCount][4];
            for (int i = 0; i < itemCount; i++) {
                itemNames[i] = dis.readUTF();
                itemStats[i][0] = dis.readShort();
                itemStats[i][1] = dis.readShort();
                itemStats[i][2] = dis.readShort();
                itemStats[i][3] = dis.readShort();
            }
            // The skill count is stored as an unsigned byte
            int count = dis.readByte();
            // A raw byte of -56 becomes 255 & -56 = 200, so this count reaches 255, and every
            // later use of the count repeats the same masking.
            skillNames = new String[count < 0 ? 255 & count : count][3];
            skillStats = new short[count < 0 ? 255 & count : count][12];
            skillPrereqs = new short[count < 0 ? 255 & count : count][];
            skillEffects = new short[count < 0 ? 255 & count : count][];
            skillLinks = new short[count < 0 ? 255 & count : count][];
            Vector prereqVector = new Vector();
            for (int i = 0; i < (count < 0 ? 255 & count : count); i++) {
                prereqVector.addElement(String.valueOf(i));
                // Each skill record holds three strings, twelve shorts, then a prerequisite list,
                // a link list and an effect pair list, each with its own count prefix.
                skillNames[i][0] = dis.readUTF();
                skillNames[i][1] = dis.readUTF();
                skillNames[i][2] = dis.readUTF();
                skillStats[i][0] = dis.readShort();
                skillStats[i][1] = dis.readShort();
                skillStats[i][2] = dis.readShort();
                skillStats[i][3] = dis.readShort();
                skillStats[i][4] = dis.readShort();
                skillStats[i][5] = dis.readShort();
                skillStats[i][6] = dis.readShort();
                skillStats[i][7] = dis.readShort();
                skillStats[i][8] = dis.readShort();
                skillStats[i][9] = dis.readShort();
                skillStats[i][10] = dis.readShort();
                skillStats[i][11] = dis.readShort();
                skillPrereqs[i] = GameData.readShortList(dis);
                skillLinks[i] = GameData.readShortArray(dis);
                skillEffects[i] = GameData.readPairArray(dis);
            }
            // Skills that no other skill upgrades into start a chain
            int chainCount = count < 0 ? 255 & count : count;
            boolean[] chainStarts = new boolean[count < 0 ? 255 & count : count];
            for (int i = 0; i < chainStarts.length; i++) {
                chainStarts[i] = true;
            }
            for (int i = 0; i < (count < 0 ? 255 & count : count); i++) {
                short nextId;
                // Column 2 is the id of the skill this one upgrades into, or -1 for none; the id
                // must be a valid skill index or chainStarts throws and loading stops.
                if ((nextId = skillStats[i][2]) == -1) continue;
                // chainCount starts at the skill count and drops once per skill that has a
                // successor. Example: four skills with 0 to 1 to 2 and 3 standalone end at 2, and
                // only 0 and 3 stay flagged.
                --chainCount;
                chainStarts[nextId] = false;
            }
            skillChains = new short[chainCount][];
            // The counter is reset to serve as the write index into skillChains.
            chainCount = 0;
            int i = 0;
            // The bound on skillChains keeps writes inside the array when several skills name the
            // same target. That lowers chainCount more times than it clears flags.
            while (i < (count < 0 ? 255 & count : count) && chainCount < skillChains.length) {
                if (chainStarts[i]) {
                    Vector chain = new Vector();
                    chain.addElement(String.valueOf(i));
                    int nextId = skillStats[i][2];
                    // Follows successors until -1, keeping ids as strings in a Vector, because the
                    // Vector holds objects and contains needs equal values.
                    while (nextId != -1) {
                        // A repeated id means the successors form a loop; the message is printed
                        // and the chain ends at the last new id, so a row never holds an id twice.
                        if (!chain.contains(String.valueOf(nextId))) {
                            chain.addElement(String.valueOf(nextId));
                            nextId = skillStats[nextId][2];
                            continue;
                        }
                        System.out.println(">>Error! Kỹ năng số liệu biên tập sai lầm, thăng cấp số liệu gian không phải chỉ một liên quan! Thỉnh tu chỉnh");
                        break;
                    }
                    skillChains[chainCount] = new short[chain.size()];
                    for (int j = 0; j < chain.size(); j++) {
                        // parseShort turns the stored strings back into ids, so the row keeps the
                        // order in which the successors were followed.
                        skillChains[chainCount][j] = Short.parseShort((String)chain.elementAt(j));
                    }
                    ++chainCount;
                }
                ++i;
            }
            // The remaining sections are read in this order to match the file layout;
            // readUnitSection also relies on typeCount being set above.
            GameData.readNpcSection(dis);
            GameData.readShopSection(dis);
            GameData.readQuestSection(dis);
            GameData.readUnitSection(dis);
            GameData.readMapSection(dis);
            GameData.readAreaSection(dis);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a signed byte count followed by that many shorts; a count of 0 yields an empty array
     * and reads nothing more.
     */
    private static short[] readShortArray(DataInputStream dis) throws IOException {
        int count = dis.readByte();
        short[] ret = new short[count];
        for (int i = 0; i < count; ++i) {
            ret[i] = dis.readShort();
        }
        return ret;
    }

    /**
     * The byte count is of pairs: a count of 3 allocates and reads 6 shorts, so the result holds
     * two shorts per counted entry.
     */
    private static short[] readPairArray(DataInputStream dis) throws IOException {
        int count = dis.readByte();
        short[] ret = new short[count <<= 1];
        for (int i = 0; i < count; ++i) {
            ret[i] = dis.readShort();
        }
        return ret;
    }

    /**
     * Same format as readShortArray: a signed byte count, then that many shorts.
     */
    private static short[] readShortList(DataInputStream dis) throws IOException {
        int count = dis.readByte();
        short[] ret = new short[count];
        for (int i = 0; i < count; ++i) {
            ret[i] = dis.readShort();
        }
        return ret;
    }

    /**
     * Per NPC: three strings, nine shorts, then a short list and a short array, always in this
     * fixed order.
     */
    private static void readNpcSection(DataInputStream dis) throws IOException {
        int count = dis.readByte();
        npcNames = new String[count][3];
        npcStats = new short[count][9];
        npcDrops = new short[count][];
        npcLinks = new short[count][];
        for (int i = 0; i < count; ++i) {
            GameData.npcNames[i][0] = dis.readUTF();
            GameData.npcNames[i][1] = dis.readUTF();
            GameData.npcNames[i][2] = dis.readUTF();
            GameData.npcStats[i][0] = dis.readShort();
            GameData.npcStats[i][1] = dis.readShort();
            GameData.npcStats[i][2] = dis.readShort();
            GameData.npcStats[i][3] = dis.readShort();
            GameData.npcStats[i][4] = dis.readShort();
            GameData.npcStats[i][5] = dis.readShort();
            GameData.npcStats[i][6] = dis.readShort();
            GameData.npcStats[i][7] = dis.readShort();
            GameData.npcStats[i][8] = dis.readShort();
            GameData.npcDrops[i] = GameData.readShortList(dis);
            GameData.npcLinks[i] = GameData.readShortArray(dis);
        }
    }

    /**
     * Per shop: three strings, eight shorts, a short array, then a pair array whose length is
     * twice its stored count.
     */
    private static void readShopSection(DataInputStream dis) throws IOException {
        int count = dis.readByte();
        shopNames = new String[count][3];
        shopStats = new short[count][8];
        shopItems = new short[count][];
        shopPrices = new short[count][];
        for (int i = 0; i < count; ++i) {
            GameData.shopNames[i][0] = dis.readUTF();
            GameData.shopNames[i][1] = dis.readUTF();
            GameData.shopNames[i][2] = dis.readUTF();
            GameData.shopStats[i][0] = dis.readShort();
            GameData.shopStats[i][1] = dis.readShort();
            GameData.shopStats[i][2] = dis.readShort();
            GameData.shopStats[i][3] = dis.readShort();
            GameData.shopStats[i][4] = dis.readShort();
            GameData.shopStats[i][5] = dis.readShort();
            GameData.shopStats[i][6] = dis.readShort();
            GameData.shopStats[i][7] = dis.readShort();
            GameData.shopItems[i] = GameData.readShortArray(dis);
            GameData.shopPrices[i] = GameData.readPairArray(dis);
        }
    }

    private static void readQuestSection(DataInputStream dis) throws IOException {
        int count = dis.readByte();
        questNames = new String[count][2];
        questStats = new short[count][8];
        questTargets = new short[count][];
        for (int i = 0; i < count; ++i) {
            GameData.questNames[i][0] = dis.readUTF();
            // Each quest stores its own field count as a short, and the new row replaces the
            // preallocated 8-short row, so rows may be shorter or longer than 8.
            short fieldCount = dis.readShort();
            questStats[i] = new short[fieldCount];
            for (int j = 0; j < fieldCount; ++j) {
                GameData.questStats[i][j] = dis.readShort();
            }
            // targetCount is a count of pairs; it is doubled before the loop, so 2 stored means 4
            // shorts read.
            int targetCount = dis.readShort();
            GameData.questTargets[i] = new short[targetCount <<= 1];
            for (int j = 0; j < targetCount; ++j) {
                GameData.questTargets[i][j] = dis.readShort();
            }
        }
    }

    /**
     * Per unit: two strings, fifteen stats, a per-type effect block, five defaults, a bonus pair
     * list and a link list.
     */
    private static void readUnitSection(DataInputStream dis) throws IOException {
        int n = dis.readByte();
        unitNames = new String[n][2];
        unitStats = new short[n][15];
        // Every unit gets a zeroed effect row for each type; only as many rows as the record's own
        // count are overwritten.
        unitEffects = new short[n][GameData.typeCount][4];
        unitDefaults = new short[n][5];
        unitBonuses = new short[n][];
        unitLinks = new short[n][];
        for (int i = 0; i < n; ++i) {
            GameData.unitNames[i][0] = dis.readUTF();
            GameData.unitNames[i][1] = dis.readUTF();
            GameData.unitStats[i][0] = dis.readShort();
            GameData.unitStats[i][1] = dis.readShort();
            GameData.unitStats[i][2] = dis.readShort();
            GameData.unitStats[i][3] = dis.readShort();
            GameData.unitStats[i][4] = dis.readShort();
            GameData.unitStats[i][5] = dis.readShort();
            GameData.unitStats[i][6] = dis.readShort();
            GameData.unitStats[i][7] = dis.readShort();
            GameData.unitStats[i][8] = dis.readShort();
            GameData.unitStats[i][9] = dis.readShort();
            GameData.unitStats[i][10] = dis.readShort();
            GameData.unitStats[i][11] = dis.readShort();
            GameData.unitStats[i][12] = dis.readShort();
            GameData.unitStats[i][13] = dis.readShort();
            GameData.unitStats[i][14] = dis.readShort();
            // This local shadows the static typeCount; it must not exceed GameData.typeCount, or
            // the index throws and load stops.
            short typeCount = dis.readShort();
            for (int j = 0; j < typeCount; ++j) {
                GameData.unitEffects[i][j][0] = dis.readShort();
                GameData.unitEffects[i][j][1] = dis.readShort();
                GameData.unitEffects[i][j][2] = dis.readShort();
                GameData.unitEffects[i][j][3] = dis.readShort();
            }
            GameData.unitDefaults[i][0] = dis.readShort();
            GameData.unitDefaults[i][1] = dis.readShort();
            GameData.unitDefaults[i][2] = dis.readShort();
            GameData.unitDefaults[i][3] = dis.readShort();
            GameData.unitDefaults[i][4] = dis.readShort();
            // Doubled like a pair count: 4 stored means 8 shorts are read into the bonus row.
            int bonusLen = dis.readShort();
            GameData.unitBonuses[i] = new short[bonusLen <<= 1];
            for (int j = 0; j < bonusLen; ++j) {
                GameData.unitBonuses[i][j] = dis.readShort();
            }
            GameData.unitLinks[i] = GameData.readShortList(dis);
        }
    }

    /**
     * Per map: two strings, two shorts, then three lists whose counts are shorts rather than
     * bytes, so they may exceed 127.
     */
    private static void readMapSection(DataInputStream dis) throws IOException {
        int count = dis.readByte();
        mapNames = new String[count][2];
        mapStats = new short[count][2];
        mapSpawns = new short[count][];
        mapExits = new short[count][];
        mapItems = new short[count][];
        for (int i = 0; i < count; ++i) {
            GameData.mapNames[i][0] = dis.readUTF();
            GameData.mapNames[i][1] = dis.readUTF();
            GameData.mapStats[i][0] = dis.readShort();
            GameData.mapStats[i][1] = dis.readShort();
            short spawnCount = dis.readShort();
            GameData.mapSpawns[i] = new short[spawnCount];
            for (int j = 0; j < spawnCount; ++j) {
                GameData.mapSpawns[i][j] = dis.readShort();
            }
            short exitCount = dis.readShort();
            GameData.mapExits[i] = new short[exitCount];
            for (int j = 0; j < exitCount; ++j) {
                GameData.mapExits[i][j] = dis.readShort();
            }
            // This local itemCount shadows the static field, which keeps the item count read
            // earlier.
            short itemCount = dis.readShort();
            GameData.mapItems[i] = new short[itemCount];
            for (int j = 0; j < itemCount; ++j) {
                GameData.mapItems[i][j] = dis.readShort();
            }
        }
    }

    /**
     * Per area: two strings, sixteen shorts, then a short list and a short array.
     */
    private static void readAreaSection(DataInputStream dis) throws IOException {
        int n = dis.readByte();
        areaNames = new String[n][2];
        areaStats = new short[n][16];
        areaDrops = new short[n][];
        areaLinks = new short[n][];
        for (int i = 0; i < n; ++i) {
            GameData.areaNames[i][0] = dis.readUTF();
            GameData.areaNames[i][1] = dis.readUTF();
            GameData.areaStats[i][0] = dis.readShort();
            GameData.areaStats[i][1] = dis.readShort();
            GameData.areaStats[i][2] = dis.readShort();
            GameData.areaStats[i][3] = dis.readShort();
            GameData.areaStats[i][4] = dis.readShort();
            GameData.areaStats[i][5] = dis.readShort();
            GameData.areaStats[i][6] = dis.readShort();
            GameData.areaStats[i][7] = dis.readShort();
            GameData.areaStats[i][8] = dis.readShort();
            GameData.areaStats[i][9] = dis.readShort();
            GameData.areaStats[i][10] = dis.readShort();
            GameData.areaStats[i][11] = dis.readShort();
            GameData.areaStats[i][12] = dis.readShort();
            GameData.areaStats[i][13] = dis.readShort();
            GameData.areaStats[i][14] = dis.readShort();
            GameData.areaStats[i][15] = dis.readShort();
            GameData.areaDrops[i] = GameData.readShortList(dis);
            GameData.areaLinks[i] = GameData.readShortArray(dis);
        }
    }
}
