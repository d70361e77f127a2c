import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The three save slots and the shared data, in record stores: "ARMS_ROL" (the hero) and
 * "ARMS_SEN" (level, script values, tasks) hold one record per slot 1..3; "ARMS_PUB" record 1
 * holds what all slots share (the last slot saved, the revives). A record of 0 or 1 byte is an
 * empty slot; record ids are never deleted, so they stay 1, 2, 3.
 */
public final class SaveData {
    /** The hero of each slot, null for an empty slot. */
    public static Hero2[] heroes = new Hero2[3];
    /** The label of each slot on the slot screen. */
    public static String[] slotNames = new String[3];
    /** True when lastSlot holds a save, so Continue can load it. */
    public static boolean hasSave;
    /** The slot saved last, 1..3. */
    public static byte lastSlot = 1;
    /** The slot being played or chosen on the slot screen, 1..3. */
    public static byte currentSlot = 1;

    private static final byte[] EMPTY = new byte[1];

    /** Reads every slot's hero and label; hasSave follows lastSlot. */
    public static void loadSlots() {
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = readHero(read("ARMS_ROL", i + 1));
            slotNames[i] = slotName(i);
        }
        hasSave = lastSlot >= 1 && lastSlot <= heroes.length && heroes[lastSlot - 1] != null;
    }

    /**
     * Loads record slot of the store name: ARMS_ROL into heroes[slot - 1], ARMS_SEN into
     * MainCanvas.level, Script.vars and Task progress, ARMS_PUB into the shared data. A missing
     * or empty record changes nothing, except that an empty slot takes the hero in play.
     */
    public static void load(String name, int slot) {
        byte[] data = read(name, slot);
        if (data == null) {
            // Nothing saved in the slot yet: a slot loaded during play keeps the hero in play.
            if (name.equals("ARMS_ROL") && heroes[slot - 1] == null) {
                heroes[slot - 1] = MainCanvas.hero;
            }
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (name.equals("ARMS_ROL")) {
                Hero2 hero = readHero(data);
                if (hero != null) {
                    heroes[slot - 1] = hero;
                }
            } else if (name.equals("ARMS_SEN")) {
                MainCanvas.level = in.readByte();
                int n = in.readShort();
                for (int i = 0; i < n; i++) {
                    short v = in.readShort();
                    if (i < Script.vars.length) {
                        Script.vars[i] = v;
                    }
                }
                n = in.readShort();
                for (int i = 0; i < n; i++) {
                    short p = in.readShort();
                    if (i < Task.tasks.length && Task.tasks[i] != null) {
                        Task.tasks[i].progress = p;
                    }
                }
            } else if (name.equals("ARMS_PUB")) {
                byte last = in.readByte();
                lastSlot = last >= 1 && last <= heroes.length ? last : (byte) 1;
                Hero2.stockCount = in.readByte();
            }
        } catch (Exception e) {
            Log.error("SaveData.load " + name + " " + slot);
        }
    }

    /**
     * Writes record slot of the store name from the game: ARMS_ROL the hero, ARMS_SEN the level,
     * script values and tasks, ARMS_PUB the shared data. Saving a hero makes slot the last slot.
     */
    public static void save(String name, int slot) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            if (name.equals("ARMS_ROL")) {
                Hero2 hero = MainCanvas.hero;
                if (hero == null) {
                    return;
                }
                // stats (position), attributes, experience, money, items: Hero2.save
                hero.save(out);
                heroes[slot - 1] = hero;
                lastSlot = (byte) slot;
                hasSave = true;
            } else if (name.equals("ARMS_SEN")) {
                out.writeByte(MainCanvas.level);
                out.writeShort(Script.vars.length);
                for (int i = 0; i < Script.vars.length; i++) {
                    out.writeShort(Script.vars[i]);
                }
                out.writeShort(Task.tasks.length);
                for (int i = 0; i < Task.tasks.length; i++) {
                    out.writeShort(Task.tasks[i] != null ? Task.tasks[i].progress : 0);
                }
            } else if (name.equals("ARMS_PUB")) {
                out.writeByte(lastSlot);
                out.writeByte(Hero2.stockCount);
            } else {
                return;
            }
        } catch (IOException e) {
            Log.error("SaveData.save " + name + " " + slot);
            return;
        }
        write(name, slot, bytes.toByteArray());
        if (slot >= 1 && slot <= slotNames.length) {
            slotNames[slot - 1] = slotName(slot - 1);
        }
    }

    /** Empties a slot's records; the slot shows empty and Continue no longer offers it. */
    public static void delete(int slot) {
        write("ARMS_ROL", slot, EMPTY);
        write("ARMS_SEN", slot, EMPTY);
        heroes[slot - 1] = null;
        slotNames[slot - 1] = slotName(slot - 1);
        if (lastSlot == slot) {
            hasSave = false;
        }
    }

    /** "Trống" (empty), or the hero's level and the name of the level saved in. */
    private static String slotName(int i) {
        if (heroes[i] == null || heroes[i].attributes == null) {
            return "Trống";
        }
        String s = "Cấp " + heroes[i].attributes[12];
        byte[] scene = read("ARMS_SEN", i + 1);
        if (scene != null && GameText.levelNames != null && scene[0] >= 0 && scene[0] < GameText.levelNames.length
                && GameText.levelNames[scene[0]] != null) {
            s += " - " + GameText.levelNames[scene[0]];
        }
        return s;
    }

    /** A hero rebuilt from an ARMS_ROL record, or null for none. */
    private static Hero2 readHero(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            Hero2 hero = new Hero2();
            hero.restore(in);
            return hero;
        } catch (Exception e) {
            Log.error("SaveData hero");
            return null;
        }
    }

    /** The record's bytes, or null when it is missing or empty. */
    private static byte[] read(String name, int id) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (id < rs.getNextRecordID()) {
                data = rs.getRecord(id);
            }
        } catch (Exception e) {
            data = null;
        }
        close(rs);
        return data != null && data.length > 1 ? data : null;
    }

    /** Writes record id, first adding placeholder records until it exists. */
    private static void write(String name, int id, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            while (rs.getNextRecordID() <= id) {
                rs.addRecord(EMPTY, 0, EMPTY.length);
            }
            rs.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            Log.error("SaveData.write " + name + " " + id);
        }
        close(rs);
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
