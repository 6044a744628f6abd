/*
 * Loads schematic files from the mod archive into memory and serves their blocks row by row. The
 * block data is a run of varint palette indices in x-fastest order. Construction walks it once to
 * record where each (layer, z) row starts, and Line decodes forward from such an offset, so
 * BuildHelper can read one row without scanning the whole plan. Loaded plans are cached per path,
 * failures included. The static isFilled, markFilled and forgetSection keep a per-level bit set of
 * filled chunks, and Progress also stores the tag of the last applied lineup.
 */
package com.cysator.arena;

import com.cysator.CysaTor;

import java.io.InputStream;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * A block plan read from a schematic file in the mod archive.
 *
 * <p>{@link #fetchOne} loads a plan into memory once per path. The block data
 * is kept as varint palette indices and read line by line through {@link Line}.
 *
 * <p>The class also keeps the saved record of which sections have already
 * been filled.
 */
public final class CityPlan {
    /**
     * Plan for the West City.
     */
    private static final String PATH = "/data/cysator/structures/west_city.schem";

    /**
     * Height of the base layer.
     */
    private static final int BASE_LAYER = 45;

    /**
     * Height of the sea.
     */
    private static final int SEA_BLOCK = 62;

    /**
     * Plans read so far by path; null for missing or unreadable ones.
     */
    private static final Map<String, CityPlan> LOADED =
            new HashMap<>();

    private final int width;
    private final int height;
    private final int length;

    /**
     * Maps palette index to block state; entries whose state text could not be parsed hold air.
     */
    private final BlockState[] palette;
    /**
     * Block codes as varints, one per cell, row after row, with x running fastest within each row.
     */
    private final byte[] data;

    /**
     * For every line (y, z) of the plan, the offset of its first block code
     * in the data - looked up once, so a line can be read without walking
     * through the plan from the start.
     */
    private final int[] lineStart;

    private CityPlan(int width, int height, int length, BlockState[] palette,
                     byte[] data) {
        this.width = width;
        this.height = height;
        this.length = length;
        this.palette = palette;
        this.data = data;
        this.lineStart = signpost();
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int length() {
        return length;
    }

    public int baseBlock() {
        return BASE_LAYER;
    }

    public int seaBlock() {
        return SEA_BLOCK;
    }

    /**
     * Offsets of the plan: the center goes to block 0/0.
     */
    public int cornerX() {
        // Integer division truncates toward zero: a width of 175 gives -87, so the plan covers x
        // from -87 to 87.
        return -width / 2;
    }

    public int cornerZ() {
        return -length / 2;
    }

    /**
     * Whether such position lies within the plan.
     */
    public boolean touched(ChunkPos pos) {
        // Compares the chunk's block bounds in x and z with the plan's span, from its corner to
        // the corner plus width or length.
        return pos.m_45608_() >= cornerX()
                && pos.m_45604_() < cornerX() + width
                && pos.m_45609_() >= cornerZ()
                && pos.m_45605_() < cornerZ() + length;
    }

    /**
     * Reader at block {@code start} of the line (y, z); an empty reader if
     * the line is outside the plan.
     */
    public Line line(int y, int z, int start) {
        // Row index in the layout signpost builds, layer times length plus z. A y or z outside the
        // plan gets a reader parked at the end of the data, so every read returns null.
        int index = y * length + z;
        if (y < 0 || y >= height || z < 0 || z >= length)
            return new Line(data.length);
        Line line = new Line(lineStart[index]);
        // Skipping start blocks decodes each of them, so the cost grows with start.
        for (int i = 0; i < start; i++) line.nextOne();
        return line;
    }

    /**
     * Walks the varints once, counting cells. Whenever a cell begins a new row of width cells, its
     * byte offset becomes that row's start. Bytes with the high bit set continue a varint, so the
     * inner loop passes them and the following step passes the final byte. Example: width 2 and
     * bytes 05 85 02 01 00 put cells at offsets 0, 1, 3 and 4, so the rows start at 0 and 3.
     */
    private int[] signpost() {
        long startTime = System.currentTimeMillis();
        int[] start = new int[height * length];
        int cell = 0;
        int totalCount = width * height * length;
        for (int spot = 0; spot < data.length && cell < totalCount; cell++) {
            if (cell % width == 0) {
                int row = cell / width;
                if (row < start.length) start[row] = spot;
            }
            while (spot < data.length
                    && (data[spot] & 0x80) != 0) spot++;
            spot++;
        }
        CysaTor.LOGGER.info(
                "[City] Signposts across {} lines in {} ms.",
                start.length, System.currentTimeMillis() - startTime);
        return start;
    }

    /**
     * The West City plan, null if unavailable - read only from the archive.
     */
    public static synchronized CityPlan fetchOne() {
        return fetchOne(PATH);
    }

    /**
     * Any plan by path, cached.
     */
    public static synchronized CityPlan fetchOne(String path) {
        // Both hits and failures are cached: the null put in first stays if the resource is
        // missing or reading throws, so each path is tried only once per run.
        if (LOADED.containsKey(path)) return LOADED.get(path);
        LOADED.put(path, null); // prevent vain retries per tick
        try (InputStream stream = CysaTor.class.getResourceAsStream(path)) {
            if (stream == null) {
                CysaTor.LOGGER.warn(
                        "[City] {} is missing - the dimension stays empty.",
                        path);
                return null;
            }
            CompoundTag tag = NbtIo.m_128939_(stream);
            // Masking to 16 bits reads each size as unsigned, so a stored size above 32767 does
            // not come out negative.
            int width = tag.m_128448_("Width") & 0xFFFF;
            int height = tag.m_128448_("Height") & 0xFFFF;
            int length = tag.m_128448_("Length") & 0xFFFF;
            CompoundTag palette = tag.m_128469_("Palette");
            // The array is sized by the palette's entry count and filled at each entry's stored
            // index. An index outside that size throws, and the catch below turns that into a
            // cached null plan.
            BlockState[] states =
                    new BlockState[palette.m_128440_()];
            for (String name : palette.m_128431_())
                states[palette.m_128451_(name)] = state(name);
            byte[] data = tag.m_128463_("BlockData");
            LOADED.put(path, new CityPlan(width, height, length,
                    states, data));
            CysaTor.LOGGER.info(
                    "[City] {} read: {} x {} x {}, {} states.", path, width,
                    height, length, states.length);
        } catch (Exception e) {
            CysaTor.LOGGER.error("[City] {} is unreadable.", path, e);
        }
        return LOADED.get(path);
    }

    private static BlockState state(String entry) {
        try {
            return net.minecraft.commands.arguments.blocks.BlockStateParser
                    .m_245437_(BuiltInRegistries.f_256975_.m_255303_(),
                            entry, false)
                    .f_234748_();
        } catch (Exception e) {
            CysaTor.LOGGER.warn("[CityPlan] recovering from {}", e.toString());
            // Unparsable state: fall back to air rather than abort loading
            // the plan.
            return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        }
    }

    /**
     * Whether a section has already been filled.
     */
    public static boolean isFilled(ServerLevel level, ChunkPos pos) {
        int slot = key(pos);
        // Chunks outside the slot range count as already filled, so nothing outside it is ever
        // filled through these markers.
        if (slot < 0) return true;
        CityPlan.Progress progress = level.m_8895_().m_164861_(CityPlan.Progress::load,
                CityPlan.Progress::new, CityPlan.Progress.NAME);
        return progress.done.get(slot);
    }

    public static void markFilled(ServerLevel level, ChunkPos pos) {
        int slot = key(pos);
        if (slot < 0) return;
        Progress progress = level.m_8895_().m_164861_(Progress::load,
                Progress::new, Progress.NAME);
        progress.done.set(slot);
        progress.m_77762_();
    }

    /**
     * Removes the marking, so the chunk gets filled again.
     */
    public static void forgetSection(ServerLevel level,
                                     ChunkPos pos) {
        int slot = key(pos);
        if (slot < 0) return;
        Progress progress = level.m_8895_().m_164861_(Progress::load,
                Progress::new, Progress.NAME);
        progress.done.clear(slot);
        progress.m_77762_();
    }

    /**
     * Covers chunk coordinates from -128 to 127 in both axes - outside this,
     * -1 (no fills possible).
     */
    private static int key(ChunkPos pos) {
        if (pos.f_45578_ < -128 || pos.f_45578_ >= 128
                || pos.f_45579_ < -128 || pos.f_45579_ >= 128) return -1;
        // Example: chunk (-3, 5) gives 125 * 256 + 133 = 32133.
        int slot = (pos.f_45578_ + 128) * 256
                + (pos.f_45579_ + 128);
        return slot >= 0 && slot < 65536 ? slot : -1;
    }

    /**
     * Loads or creates the same saved record the fill markers use, for callers that read or write
     * lineup.
     */
    public static Progress marker(ServerLevel level) {
        return level.m_8895_().m_164861_(Progress::load,
                Progress::new, Progress.NAME);
    }

    /**
     * Saved level data for markers.
     */
    public static final class Progress extends SavedData {
        /**
         * Saved apart from CityBuilder's record, which has another name even though both use the
         * key fertig.
         */
        private static final String NAME =
                "cysator_stadtabschnitte";
        final BitSet done =
                new BitSet();
        /**
         * Tag of the lineup that has last been applied.
         */
        public int lineup;

        /**
         * Missing keys read as an empty bit set and a lineup of 0.
         */
        static Progress load(CompoundTag tag) {
            CityPlan.Progress progress =
                    new CityPlan.Progress();
            progress.done.or(
                    BitSet.valueOf(tag.m_128467_("fertig")));
            progress.lineup = tag.m_128451_("aufstellung");
            return progress;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128388_("fertig", done.toLongArray());
            tag.m_128405_("aufstellung", lineup);
            return tag;
        }
    }

    /**
     * Sequential reader over the block data.
     */
    public final class Line {
        private int spot;

        private Line(int spot) {
            this.spot = spot;
        }

        /**
         * The next block, null at the end of the data or for an unknown code.
         */
        public BlockState nextOne() {
            if (spot >= data.length) return null;
            int total = 0;
            int shift = 0;
            while (spot < data.length) {
                byte value = data[spot++];
                // Base-128 varint: each byte adds 7 bits, lowest group first, and a set high bit
                // means another byte follows. Example: bytes 0x85 0x02 give 5 + 2 * 128 = 261.
                total |= (value & 0x7F) << shift;
                if ((value & 0x80) == 0) break;
                shift += 7;
            }
            // A code beyond the palette yields null, which BuildHelper skips just like air.
            return total < palette.length ? palette[total] : null;
        }
    }
}
