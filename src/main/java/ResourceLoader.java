/*
 * Reads the game's binary resources. loadConfig parses config.bin into offset tables, counts,
 * frame tables and part placement arrays, then hands over to GameData.load. animation.bin holds a
 * header, animation entries located by frameOffsets, a module offset table, then image sets
 * located by moduleOffsets. readOffsets and readModuleOffsets parse those tables on the first call
 * and afterwards only skip their byte length, so every stream must share that layout. The loaders
 * move only forward, with skips computed from differences between offsets.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceLoader {
    private static byte tableCount;
    private static int[] configOffsets;
    public static short[][] frameTables;
    public static short animationCount;
    private static short spriteLimit;
    public static short layerCount;
    private static short partCount;
    private static short[] partX;
    private static short[] partY;
    private static byte[] partType;
    private static byte[] partFlagsB;
    private static byte[] partFlagsC;
    public static Animation[] animations;
    private static ImageSet[] layers;
    private static short skipBytes;
    private static int[] frameOffsets;
    private static short moduleSkip;
    private static int[] moduleOffsets;

    public static final DataInputStream openResource(String path) {
        return new DataInputStream(ResourceLoader.class.getResourceAsStream(path));
    }

    static {
        skipBytes = 0;
        moduleSkip = 0;
    }

    public static void loadConfig() {
        try {
            DataInputStream stream = openResource("/bin/config.bin");
            // The offset table has one more entry than tableCount, which is read as a signed byte.
            configOffsets = new int[(tableCount = stream.readByte()) + 1];
            for (int i = 0; i < configOffsets.length; i++)
                configOffsets[i] = stream.readInt();
            // Four shorts are read and discarded to reach the animation count.
            stream.readShort();
            stream.readShort();
            stream.readShort();
            stream.readShort();
            animations = new Animation[animationCount = stream.readShort()];
            spriteLimit = stream.readShort();
            layers = new ImageSet[layerCount = stream.readShort()];
            frameTables = new short[tableCount][];
            for (int i = 0; i < tableCount; i++) {
                frameTables[i] = new short[stream.readShort()];
                for (int j = 0; j < frameTables[i].length; j++)
                    frameTables[i][j] = stream.readShort();
            }
            // The part count is read as a signed byte, so at most 127 parts can be described.
            partX = new short[partCount = stream.readByte()];
            partY = new short[partCount];
            partType = new byte[partCount];
            partFlagsB = new byte[partCount];
            partFlagsC = new byte[partCount];
            for (int i = 0; i < partCount; i++) {
                partX[i] = stream.readShort();
                partY[i] = stream.readShort();
                partType[i] = stream.readByte();
                partFlagsB[i] = stream.readByte();
                partFlagsC[i] = stream.readByte();
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        GameData.load();
    }

    /**
     * On the first call, reads two counts and the frame offset table while counting the bytes in
     * skipBytes; each later call skips that many bytes. Example: a count of 10 gives 11 offsets
     * and 2 + 2 + 44 = 48 bytes. moduleOffsets is only allocated here and is filled by
     * readModuleOffsets.
     */
    public static final void readOffsets(DataInputStream stream) throws IOException {
        if (skipBytes != 0) stream.skip(skipBytes);
        else {
            frameOffsets = new int[stream.readShort() + 1];
            skipBytes += 2;
            moduleOffsets = new int[stream.readShort() + 1];
            skipBytes += 2;
            frameOffsets = new int[frameOffsets.length];
            for (int i = 0; i < frameOffsets.length; i++) {
                frameOffsets[i] = stream.readInt();
                skipBytes += 4;
            }
        }
    }

    /**
     * Must follow readOffsets, which allocates moduleOffsets. Like readOffsets, it caches the
     * offsets on the first call.
     */
    public static final void readModuleOffsets(DataInputStream stream) throws IOException {
        if (moduleSkip != 0) stream.skip(moduleSkip);
        else for (int i = 0; i < moduleOffsets.length; i++) {
            moduleOffsets[i] = stream.readInt();
            moduleSkip += 4;
        }
    }

    /**
     * loaded is a bitset in which bit idx % 64 of word idx / 64 selects animation idx. Only
     * selected entries that are not loaded yet are read, in ascending order. Each skip starts from
     * the entry after the last one read, which is valid only if each load consumes exactly its
     * entry.
     */
    public static void loadAnimations(DataInputStream stream, long[] loaded, long[] flags) throws IOException {
        short idx = -1;
        short prev = -1;
        while (++idx < animationCount) {
            if (animations[idx] == null && (loaded[idx / 64] & 1L << idx % 64) != 0L) {
                stream.skip(frameOffsets[idx] - frameOffsets[prev + 1]);
                animations[idx] = Animation.load(stream);
                animations[idx].markUsed(flags);
                prev = idx;
            }
        }
        // Moves to the end of the frame section so the module offsets can be read next.
        stream.skip(frameOffsets[animationCount] - frameOffsets[prev + 1]);
    }

    /**
     * Expects the stream at the start of the image-set entries, after readModuleOffsets; it
     * selects and skips the same way as loadAnimations.
     */
    public static void loadLayers(DataInputStream stream, long[] loaded) throws IOException {
        short idx = -1;
        short prev = -1;
        while (++idx < layerCount) {
            if (layers[idx] == null && (loaded[idx / 64] & 1L << idx % 64) != 0L) {
                stream.skip(moduleOffsets[idx] - moduleOffsets[prev + 1]);
                layers[idx] = ImageSet.load(stream);
                prev = idx;
            }
        }
    }

    /**
     * Loads one animation and then only the image sets that it references, from a fresh stream
     * each call; image sets that are already loaded are read again.
     */
    public static void loadAnimation(short index) {
        try {
            DataInputStream stream = openResource("/bin/animation.bin");
            readOffsets(stream);
            // Lands on entry index, just after the header.
            stream.skip(frameOffsets[index] - frameOffsets[0]);
            animations[index] = Animation.load(stream);
            // Assumes reading consumed exactly entry index, so the stream is at the next entry.
            stream.skip(frameOffsets[animationCount] - frameOffsets[index + 1]);
            short[] moduleIds = animations[index].moduleIds;
            // Sorts moduleIds ascending in place, so the skips below only move forward.
            for (int i = 1; i < moduleIds.length; i++) {
                for (int j = moduleIds.length - 1; j >= i; j--) {
                    if (moduleIds[j] < moduleIds[j - 1]) {
                        short swap = moduleIds[j - 1];
                        moduleIds[j - 1] = moduleIds[j];
                        moduleIds[j] = swap;
                    }
                }
            }
            readModuleOffsets(stream);
            short prev = -1;
            for (byte idx = 0; idx < moduleIds.length; idx++) {
                // With prev at -1, the first skip is measured from moduleOffsets[0], the start of
                // the image-set entries.
                stream.skip(moduleOffsets[moduleIds[idx]] - moduleOffsets[prev + 1]);
                prev = moduleIds[idx];
                layers[prev] = ImageSet.load(stream);
            }
            stream.close();
            // Publishes both arrays to Animation, so drawing code sees what has been loaded so
            // far.
            Animation.animations = animations;
            Animation.modules = layers;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
