/*
 * Builds a large structure into one dimension without stalling the server: a plan is computed on a
 * background thread, wrapped in a Job, and written into the level a chunk at a time from the
 * end-of-tick handler under a per-tick time budget. The run lives in static fields shared by every
 * entry point, while per-chunk progress is saved in State so a restart resumes where it stopped.
 * Queued chunks are held loaded by the build's own ticket. Players asking to arrive are parked in
 * WAITING and released by tendWaiting once the near chunks, or the whole build, are done. Break,
 * place and explosion events are filtered on the guarded disc around the origin.
 */
package com.cysator.vegeta;

import com.cysator.CysaTor;
import com.cysator.divine.sanctuary.Plan;
import com.cysator.net.UltraNoticeS2CPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Raises the capital on Planet Vegeta: the plan is worked out off the
 * server's thread, then written chunk by chunk into the level within a
 * bounded time per tick, nearest the arrival first. Players landing while
 * it is built are held until the landing field stands. The capital's
 * ground is guarded against breaking, placing and explosions.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class VegetaCapital {

    /** Radius of the guarded ground around the capital. */
    public static final int GUARD = 150;

    /**
     * Radius of the disc the clearing pass touches, which sits 14 blocks inside GUARD.
     */
    private static final int CLEARED = 136;

    /** The least spent per tick on the work. */
    private static final long TICK_BUDGET_NANOS = 9_000_000L;
    /** The most spent per tick on the work. */
    private static final long ROOMY_BUDGET_NANOS = 24_000_000L;
    /** Work stops this long after the tick began, within the bounds above. */
    private static final long TICK_ROOM_NANOS = 40_000_000L;
    /** One clock read per this many blocks. */
    private static final int CLOCK_EVERY = 64;
    /** Chunk radius around the arrival that the landing field waits for. */
    private static final int NEAR_CHUNKS = 2;

    /**
     * One key for two things: it names both the chunk ticket type and the saved data entry, so
     * changing it leaves any progress saved under the old name unread.
     */
    private static final String NAME = "cysator_vegeta_capital";
    /**
     * A position with a facing, copied field by field from the plan's spot so callers need not
     * touch Plan.
     */
    public record Spot(int x, int y, int z, float yaw) {
        public static Spot of(Plan.Spot spot) {
            return new Spot(spot.x(), spot.y(), spot.z(), spot.yaw());
        }
    }

    /** What the last raising cost, logged once it stands. */
    public record Raised(long workMillis, long wallMillis, int placed, int leftOut,
                         int chunks, long longestSliceMicros) {}

    /**
     * The build's own hold on the chunks it still has to work on, lasting
     * 200 ticks and refreshed while the work goes on.
     */
    private static final TicketType<ChunkPos> TICKET =
            TicketType.m_9465_(NAME, Comparator.comparingLong(ChunkPos::m_45588_), 200);

    /** After this long a player waiting for the landing field has it stood up at once. */
    private static final long WAIT_LIMIT_TICKS = 20L * 30L;

    /** The colour of the waiting notice. */
    private static final int ACCENT = 0xD9622E;

    /**
     * Pending background computation of the plan; non-null from begin until takePlan or finishNow
     * collects it, and building() reports true throughout.
     */
    private static CompletableFuture<Plan> planning;
    /**
     * The computed plan, reused by begin instead of planning again; finish, rebuild and the idle
     * drop in onServerTick clear it.
     */
    private static Plan plan;
    /**
     * The one run in progress; every placing step reads and writes it, and finish, rebuild, a
     * missing level and server stop reset it to null.
     */
    private static Job job;
    private static Raised raised;
    /**
     * Stamped at the START phase of each server tick and read at END to work out how much of the
     * tick's room is left.
     */
    private static long tickStartedAt;
    /**
     * Game tick at which a login-scheduled begin fires; -1 means nothing is scheduled.
     */
    private static long beginAt = -1L;

    /** A wait for the whole capital is given up after this long. */
    private static final long WHOLE_LIMIT_TICKS = 20L * 60L * 5L;

    /**
     * Players held until the capital is ready for them: the dimension they
     * were in, since when they wait, whether they wait for the whole capital,
     * and what sets them down.
     */
    private record Waiting(ResourceKey<Level> from, long since, boolean whole,
                           Consumer<ServerPlayer> setDown) {}
    /**
     * Holds keyed by UUID, one per player, so a second receive while waiting keeps the first entry
     * and its setDown.
     */
    private static final Map<UUID, Waiting> WAITING = new HashMap<>();

    /**
     * State of one run: the resolved materials, the two work queues, timing counters and a cursor
     * into the chunk being written, which lets advance stop mid-chunk and resume on a later tick.
     */
    private static final class Job {
        final Plan plan;
        /** The plan's materials, resolved once: palette index -> state. */
        final BlockState[] states;
        /** Which of those are plain full solid blocks, measured in an empty world. */
        final boolean[] plain;
        /** Chunks to clear before any placing. */
        final ArrayList<Long> clearing = new ArrayList<>();
        /** The chunks to place, nearest the arrival first. */
        final ArrayList<Long> todo = new ArrayList<>();
        /**
         * Number of chunks queued for placing when the run began, the denominator of progress();
         * chunks saved as placed before a restart are not counted.
         */
        final int total;
        /**
         * Arrival chunk coordinates come from block coordinates by arithmetic shift, so block x =
         * -5 lands in chunk -1.
         */
        final int arrivalX;
        final int arrivalZ;
        /** Chunks left to place near the arrival: the landing field waits for these. */
        int nearLeft;
        /**
         * Nanosecond start of the run, used by finish to report elapsed time beside the time
         * actually worked.
         */
        final long startedAt = System.nanoTime();
        /**
         * Nanoseconds spent inside work() and standField, summed over all slices.
         */
        long worked;
        /**
         * The longest single work() slice, in nanoseconds.
         */
        long longestSlice;
        /**
         * Blocks written or attempted, including ones whose write threw.
         */
        int placed;
        /**
         * Blocks skipped because buried() found them fully enclosed.
         */
        int leftOut;
        /** The last ticket refresh, in ticks of the game. */
        long ticketsAt = -100_000;
        /** One chunk is open and mid-way through. */
        boolean open;
        /**
         * Whether the open chunk belongs to the clearing pass; it decides which list the chunk
         * returns to and whether close records it as placed.
         */
        boolean openClearing;
        /**
         * Queue key of the open chunk, put back at the head of its list if the chunk is dropped
         * before it is done.
         */
        long openKey;
        LevelChunk openChunk;
        /**
         * Section to resume at; with openIndex it forms the cursor advance continues from.
         */
        int openSection;
        /** The next block within the section, resumed after a pause. */
        int openIndex;
        /**
         * Whether any block of the open chunk was written; only then does close resend it.
         */
        boolean openChanged;
        /**
         * A 3x3 of the open chunk's and its neighbours' plan columns, keyed
         * (dz+1)*3 + dx+1: read to decide whether a block is enclosed by
         * plain blocks.
         */
        final short[][][] around = new short[9][][];

        Job(Plan plan, BlockState[] states, boolean[] plain, List<Long> todo) {
            this.plan = plan;
            this.states = states;
            this.plain = plain;
            this.todo.addAll(todo);
            this.total = todo.size();
            this.arrivalX = CapitalPlan.ARRIVAL.x() >> 4;
            this.arrivalZ = CapitalPlan.ARRIVAL.z() >> 4;
            for (long key : todo) if (near(key)) this.nearLeft++;
        }

        /**
         * Chebyshev distance test: with NEAR_CHUNKS 2 a chunk at (arrivalX + 2, arrivalZ - 1) has
         * max(2, 1) = 2 and is near, one at (arrivalX + 3, arrivalZ) is not; the square is 5 by 5
         * chunks.
         */
        boolean near(long key) {
            int dx = Math.abs(Plan.chunkX(key) - arrivalX);
            int dz = Math.abs(Plan.chunkZ(key) - arrivalZ);
            return Math.max(dx, dz) <= NEAR_CHUNKS;
        }
    }

    private VegetaCapital() {}

    public static Spot arrival() { return Spot.of(CapitalPlan.ARRIVAL); }

    /** Whether a point lies on the capital's guarded ground. */
    public static boolean within(double x, double z) {
        // Disc around the world origin with the same 150 as GUARD, compared squared to avoid a
        // root: (100, 100) gives 20000 and is inside, (120, 100) gives 24400 against 22500 and is
        // not.
        return x * x + z * z <= 150.0 * 150.0;
    }

    /** Whether the capital has been finished in this world. */
    public static boolean built(ServerLevel world) {
        // Reads the saved done flag, so the answer survives restarts and is per level, unlike the
        // static run state.
        return State.get(world).done;
    }

    /** Whether the capital is being planned or built. */
    public static boolean building() {
        return job != null || planning != null;
    }

    /**
     * How far the capital has been placed, 0 to 1. A chunk opened and
     * unfinished counts as not placed.
     */
    public static float progress(ServerLevel world) {
        if (built(world)) return 1.0F;
        if (job == null || job.total == 0) return 0.0F;
        int open = job.open && !job.openClearing ? 1 : 0;
        return 1.0F - (float) (job.todo.size() + open) / (float) job.total;
    }

    /**
     * Whether the chunks around the arrival are placed: the landing field waits for exactly this.
     */
    public static boolean ready(ServerLevel world) {
        // Requires the clearing list to be empty because placing only starts after it; nearLeft
        // can be zero from the start when no near chunk was left to place.
        return built(world) || (job != null && job.clearing.isEmpty() && job.nearLeft <= 0);
    }

    /** What the capital cost to build, once it stands. */
    public static Raised lastRaised() { return raised; }

    /** Starts planning or building the capital; a no-op once begun or built. */
    public static void begin(ServerLevel world) {
        // Returns at once while planning or building, when VegetaWorld reports closed, or when the
        // level already holds a finished capital, so repeated calls from receive and tendWaiting
        // are no-ops.
        if (world == null || job != null || planning != null || !VegetaWorld.open()
                || built(world)) return;
        // A plan kept from an earlier run skips the background step, and placing starts on this
        // call.
        if (plan != null) { // the plan is already at hand
            start(world, plan, null);
            return;
        }
        // Runs on the common pool; the supplier reads no level state, and its result is collected
        // by takePlan at the end of a later tick.
        planning = CompletableFuture.supplyAsync(() -> {
            long time = System.nanoTime();
            Plan made = CapitalPlan.build();
            CysaTor.LOGGER.info(
                    "[Vegeta] Planned the capital: {} blocks in {} chunks, {} ms"
                            + " (off the server's thread).",
                    made.blocks(), made.chunkKeys().size(),
                    (System.nanoTime() - time) / 1_000_000);
            return made;
        });
    }

    private static void takePlan(ServerLevel world) {
        // Polls without blocking: a future still running is left for the next tick.
        if (planning == null || !planning.isDone()) return;
        CompletableFuture<Plan> future = planning;
        // Cleared before join so a failed plan is dropped instead of retried every tick; a later
        // begin starts a fresh one.
        planning = null;
        try {
            // join on a completed future rethrows a failure as a runtime exception, caught below.
            plan = future.join();
        } catch (RuntimeException failure) {
            CysaTor.LOGGER.error("[Vegeta] The capital's plan could not be worked out.", failure);
            return;
        }
        // Checked again because finishNow or rebuild may have started a run, or the level been
        // finished, while planning ran.
        if (plan != null && job == null && !built(world)) start(world, plan, null);
    }

    /**
     * Resolves every palette entry to a block state once, marks which are plain, orders the
     * unplaced chunks nearest first and installs the new Job; clearFirst, when given, is queued
     * ahead of all placing.
     */
    private static void start(ServerLevel world, Plan made, List<Long> clearFirst) {
        State state = State.get(world);
        // A saved state not marked version 1 has its placed set discarded, so every chunk is
        // placed again.
        if (state.version != 1) state.placed.clear();

        // Entry 0 is left null; advance never reads it because id 0 is skipped there as well.
        BlockState[] states = new BlockState[made.palette().size()];
        boolean[] plain = new boolean[states.length];
        int unknown = 0;
        for (int i = 1; i < states.length; i++) { // 0 is the plan's nothing
            try {
                // Parses the palette string to a block state; a string that does not parse throws
                // and is handled below.
                states[i] = BlockStateParser.m_245437_(
                        world.m_246945_(Registries.f_256747_),
                        made.palette().get(i), false).f_234748_();
            } catch (Exception failure) {
                // A block the game does not know is replaced, not a crash.
                states[i] = Blocks.f_50394_.m_49966_();
                // Counted only for the summary logged at the end of start.
                unknown++;
                CysaTor.LOGGER.error(
                        "[Vegeta] The capital's plan names a block the game does not know: {} ({})",
                        made.palette().get(i), failure.getMessage());
            }
            // Only full solid blocks that do not fall, give no light, hold no
            // block entity and no fluid count as plain.
            BlockState state_ = states[i];
            boolean solid;
            try {
                // Shape test against an empty world at the origin; a block whose test needs a real
                // world throws and is treated as not solid, hence never plain.
                solid = state_.m_60804_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
            } catch (RuntimeException shapeNeedsWorld) {
                solid = false;
            }
            // Only plain ids are candidates for being left out by buried(), so a block failing any
            // of these tests is always written.
            plain[i] = solid
                    && !(state_.m_60734_() instanceof FallingBlock)
                    && state_.m_60791_() == 0
                    && !state_.m_155947_()
                    && state_.m_60819_().m_76178_();
        }

        // Nearest the arrival first: the landing field waits for the head of the list.
        int arrivalX = CapitalPlan.ARRIVAL.x() >> 4;
        int arrivalZ = CapitalPlan.ARRIVAL.z() >> 4;
        List<Long> todo = new ArrayList<>();
        for (long key : made.chunkKeys()) if (!state.placed.contains(key)) todo.add(key);
        // Sort key is the ring around the arrival chunk; ArrayList sorting is stable, so chunks in
        // the same ring keep the plan's key order.
        todo.sort(Comparator.comparingInt(
                k -> Math.max(Math.abs(Plan.chunkX(k) - arrivalX), Math.abs(Plan.chunkZ(k) - arrivalZ))));

        Job work = new Job(made, states, plain, todo);
        // A rebuild clears the old build before placing anything.
        if (clearFirst != null) work.clearing.addAll(clearFirst);
        job = work;

        // The state is stamped version 1 and flagged through m_77762_, the same call every other
        // change to State makes.
        state.version = 1;
        state.m_77762_();

        CysaTor.LOGGER.info(
                "[Vegeta] Raising the capital: {} chunks to place{}{}.",
                todo.size(),
                work.clearing.isEmpty() ? "" : ", " + work.clearing.size() + " to take down first",
                unknown == 0 ? "" : " (" + unknown + " unknown blocks replaced by red sandstone)");
    }

    // ---- placing ----------------------------------------------------------

    private static ChunkPos worldChunk(long key) {
        // Plan keys map straight to world chunk coordinates with no offset.
        return new ChunkPos(Plan.chunkX(key), Plan.chunkZ(key));
    }

    /** Refreshes the tickets on every chunk the work still has to touch. */
    private static void keepLoaded(ServerLevel world, Job work) {
        // Adds the build's ticket again for every queued chunk and the open one, keyed by the
        // chunk position, so the 200-tick hold keeps being renewed; onServerTick calls this every
        // 100 ticks.
        var source = world.m_7726_();
        for (long key : work.clearing) {
            ChunkPos pos = worldChunk(key);
            source.m_8387_(TICKET, pos, 0, pos);
        }
        for (long key : work.todo) {
            ChunkPos pos = worldChunk(key);
            source.m_8387_(TICKET, pos, 0, pos);
        }
        if (work.open) { // unloading mid-chunk is not an option
            ChunkPos pos = work.openChunk.m_7697_();
            source.m_8387_(TICKET, pos, 0, pos);
        }
    }

    /**
     * Opens the first chunk of the current list that is loaded, or, when
     * waiting is allowed, loads it. Clearing comes before placing. Chunks
     * that are not loaded keep their place in the list.
     */
    private static boolean open(ServerLevel world, Job work, boolean waiting) {
        // Without waiting only chunks already loaded qualify, so an unloaded head is passed over
        // and keeps its place; the chunk taken is removed from its list and its cursor reset.
        var source = world.m_7726_();
        // The same list choice is made on every call, so placing never starts while any clearing
        // chunk remains.
        boolean clearing = !work.clearing.isEmpty();
        var list = clearing ? work.clearing : work.todo;
        for (int i = 0; i < list.size(); i++) {
            long key = list.get(i);
            ChunkPos pos = worldChunk(key);
            LevelChunk chunk = waiting
                    ? world.m_6325_(pos.f_45578_, pos.f_45579_)
                    : source.m_7131_(pos.f_45578_, pos.f_45579_);
            if (chunk == null) continue;
            list.remove(i);
            work.open = true;
            work.openClearing = clearing;
            work.openKey = key;
            work.openChunk = chunk;
            work.openSection = 0;
            work.openIndex = 0;
            work.openChanged = false;
            // For placing, the plan's columns for this chunk and its eight neighbours are cached;
            // a null entry is treated by buried() as not enclosed.
            if (!clearing) {
                int cx = Plan.chunkX(key);
                int cz = Plan.chunkZ(key);
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        // Slot example: dz = -1, dx = 1 gives 0 * 3 + 2 = 2; the open chunk itself
                        // is slot 4.
                        work.around[(dz + 1) * 3 + dx + 1] =
                                work.plan.chunk(Plan.key(cx + dx, cz + dz));
                    }
                }
            }
            return true;
        }
        return false;
    }

    /** Whether the block and all 26 around it are plain blocks of the plan. */
    private static boolean buried(Job work, int x, int y, int z) {
        // Coordinates are local to the open chunk, so x or z of -1 or 16 reach into a neighbour;
        // the bottom and top plan layers never count as buried.
        if (y <= 0 || y >= 255) return false;
        for (int dy = -1; dy <= 1; dy++) {
            int yy = y + dy;
            for (int dz = -1; dz <= 1; dz++) {
                int zz = z + dz;
                for (int dx = -1; dx <= 1; dx++) {
                    int xx = x + dx;
                    // Arithmetic shift picks the neighbour: xx = -1 gives -1 >> 4 = -1, column
                    // offset 0; xx = 16 gives 1, offset 2; z selects the row of three the same
                    // way.
                    short[][] column = work.around[((zz >> 4) + 1) * 3 + (xx >> 4) + 1];
                    if (column == null) return false;
                    short[] layer = column[yy >> 4];
                    if (layer == null) return false;
                    // Same packing as a section index, y then z then x in four bits each: local
                    // (3, 5, 7) gives 5 << 8 | 7 << 4 | 3 = 1395.
                    short id = layer[(yy & 15) << 8 | (zz & 15) << 4 | (xx & 15)];
                    // A single empty or non-plain cell among the 27, diagonals included, makes the
                    // block count as visible, so it is written.
                    if (id == 0 || !work.plain[id]) return false;
                }
            }
        }
        return true;
    }

    /**
     * Writes blocks into the open chunk until the time runs out. Resumes
     * where it stopped; true once every section has been walked.
     */
    private static boolean advance(Job work, long until) {
        // Returns false only when a clock check finds the deadline passed; the cursor then points
        // at the next index to try.
        LevelChunk chunk = work.openChunk;
        int minX = chunk.m_7697_().m_45604_();
        int minZ = chunk.m_7697_().m_45605_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Only blocks actually written advance this counter, so skipped indices cost no clock
        // read.
        int sinceClock = 0;

        if (work.openClearing) {
            // Clearing: sand on the ground layer and air above it, within the cleared radius.
            BlockState air = Blocks.f_50016_.m_49966_();
            BlockState sand = Blocks.f_49993_.m_49966_();
            LevelChunkSection[] sections = chunk.m_7103_();
            for (int s = work.openSection; s < sections.length; s++) {
                // Section base height is the chunk's lowest y plus 16 per section.
                int baseY = chunk.m_141937_() + (s << 4);
                // Sections that are null, report true from m_188008_, or lie wholly below the
                // ground layer are skipped; openIndex is reset so a resumed cursor does not carry
                // into the next section.
                if (sections[s] == null || sections[s].m_188008_() || baseY + 15 < 71) {
                    work.openIndex = 0;
                    continue;
                }
                for (int i = work.openIndex; i < 4096; i++) {
                    // The index decodes x lowest, then z, then y: i = 300 gives x 12, z 2, y 1.
                    int x = i & 15, z = (i >> 4) & 15, y = i >> 8;
                    int worldY = baseY + y;
                    int wx = minX + x, wz = minZ + z;
                    // Only cells at or above the ground layer and inside the 136 disc are touched;
                    // corners of edge chunks outside the disc stay as they are.
                    if (worldY >= 71
                            && wx * wx + wz * wz <= CLEARED * CLEARED) {
                        BlockState there = sections[s].m_62982_(x, y, z);
                        BlockState wanted = worldY == 71 ? sand : air;
                        // At the ground layer any other state becomes sand; above it only states
                        // failing m_60795_ are replaced, so cells already passing it are left
                        // untouched.
                        if (there != wanted && (worldY <= 71 || !there.m_60795_())) {
                            chunk.m_6978_(pos.m_122178_(minX + x, worldY, minZ + z), wanted, false);
                            work.openChanged = true;
                            if (++sinceClock >= CLOCK_EVERY) {
                                sinceClock = 0;
                                if (System.nanoTime() >= until) {
                                    work.openSection = s;
                                    // The current index is done, so the resume point is i + 1.
                                    work.openIndex = i + 1;
                                    return false;
                                }
                            }
                        }
                    }
                }
                work.openIndex = 0;
            }
            return true;
        }

        // Placing: the plan's own column for this chunk, section by section.
        short[][] layers = work.around[4];
        if (layers == null) return true;
        for (int s = work.openSection; s < layers.length; s++) {
            short[] layer = layers[s];
            if (layer == null) {
                work.openIndex = 0;
                continue;
            }
            for (int i = work.openIndex; i < layer.length; i++) {
                short id = layer[i];
                if (id == 0) continue;
                // Plan height is the section times 16 plus the index's high bits and is used as
                // world y directly, so plan height 0 is world y 0.
                int x = i & 15, z = (i >> 4) & 15, y = (s << 4) | (i >> 8);
                // plain is tested first because buried() reads 27 cells.
                if (work.plain[id] && buried(work, x, y, z)) {
                    // An enclosed block can never be seen: it is left out.
                    work.leftOut++;
                    continue;
                }
                try {
                    // A non-null return is taken as a change that triggers a resend; the catch
                    // keeps one failing block from aborting the chunk.
                    if (chunk.m_6978_(pos.m_122178_(minX + x, y, minZ + z),
                            work.states[id], false) != null) {
                        work.openChanged = true;
                    }
                } catch (RuntimeException failure) {
                    CysaTor.LOGGER.warn("[Vegeta] {} could not be placed at {}: {}",
                            work.plan.palette().get(id), pos.m_123344_(), failure.toString());
                }
                // Counted even when the write threw, so placed counts attempts rather than
                // successes.
                work.placed++;
                if (++sinceClock >= CLOCK_EVERY) {
                    sinceClock = 0;
                    if (System.nanoTime() >= until) {
                        work.openSection = s;
                        work.openIndex = i + 1; // the next block not yet tried
                        return false;
                    }
                }
            }
            work.openIndex = 0;
        }
        return true;
    }

    /**
     * Closes the open chunk: marks it unsaved and sends it again if it
     * changed, and records a placed chunk as done.
     */
    private static void close(ServerLevel world, Job work) {
        // Must follow an advance that returned true; placed chunks are saved one at a time, so a
        // restart resumes per chunk and walks any half-written chunk again.
        LevelChunk chunk = work.openChunk;
        if (work.openChanged) {
            chunk.m_8092_(true);
            supply(world, chunk);
        }
        if (!work.openClearing) {
            State state = State.get(world);
            state.placed.add(work.openKey);
            state.m_77762_();
            // Only placing chunks move the near count, so ready() turns true exactly when the last
            // near chunk closes.
            if (work.near(work.openKey)) work.nearLeft--;
        }
        work.open = false;
        work.openChunk = null;
    }

    /**
     * Works until the given time. True when everything is placed. A chunk
     * that unloaded under the open handle goes back to the head of its list;
     * chunks not loaded are tried again on a later call.
     */
    private static boolean work(ServerLevel world, Job work, long until, boolean waiting) {
        // Loops opening, advancing and closing chunks until the deadline, an empty queue, or no
        // openable chunk; it calls finish itself, so callers only read the result.
        long started = System.nanoTime();
        boolean finished = false;
        do {
            // Without waiting the chunk source is asked what is loaded at the open position; if
            // that is not the same object as the open handle, the key goes back to the head of its
            // list and the chunk is opened afresh later.
            if (work.open && !waiting
                    && world.m_7726_().m_7131_(work.openChunk.m_7697_().f_45578_,
                            work.openChunk.m_7697_().f_45579_) != work.openChunk) {
                (work.openClearing ? work.clearing : work.todo).add(0, work.openKey);
                work.open = false;
                work.openChunk = null;
            }
            if (!work.open && !open(world, work, waiting)) {
                // Nothing openable: finished only if both lists are empty, otherwise the unloaded
                // chunks wait for a later call.
                finished = work.clearing.isEmpty() && work.todo.isEmpty();
                break;
            }
            if (!advance(work, until)) break; // out of time, mid-chunk
            close(world, work);
            if (work.clearing.isEmpty() && work.todo.isEmpty()) {
                finished = true;
                break;
            }
        } while (System.nanoTime() < until);

        // The slice covers opening and closing too, and with the unlimited deadline from finishNow
        // it is the whole run.
        long slice = System.nanoTime() - started;
        work.worked += slice;
        work.longestSlice = Math.max(work.longestSlice, slice);
        if (finished) finish(world, work);
        return finished;
    }

    /**
     * Resets the static run before recording done; the placed set is emptied because done alone
     * now answers built().
     */
    private static void finish(ServerLevel world, Job work) {
        job = null;
        plan = null; // the per-chunk arrays go with the run
        State state = State.get(world);
        state.done = true;
        state.version = 1;
        state.placed.clear();
        state.m_77762_();
        // Times go from nanoseconds to milliseconds, and the longest slice to microseconds, which
        // the log divides again to milliseconds.
        raised = new Raised(work.worked / 1_000_000, (System.nanoTime() - work.startedAt) / 1_000_000,
                work.placed, work.leftOut, work.total, work.longestSlice / 1000);
        CysaTor.LOGGER.info(
                "[Vegeta] The capital stands: {} chunks, {} blocks placed and {}"
                        + " left out as never seen, {} ms of the server's thread over {} ms, the longest stretch {} ms.",
                work.total, work.placed, work.leftOut, raised.workMillis(),
                raised.wallMillis(), raised.longestSliceMicros() / 1000);
        // Residents are ensured only after done has been recorded.
        VegetaResidents.ensure(world);
    }

    /**
     * Relights a changed chunk and sends it again to every player who sees it.
     */
    private static void supply(ServerLevel level, LevelChunk chunk) {
        // Light is recomputed asynchronously; the packet is built and sent back on the server's
        // thread once that completes, so players receive the chunk with its new light.
        var lightEngine = level.m_7726_().m_7827_();
        chunk.m_8094_(false);
        lightEngine.m_9353_(chunk, false).thenAccept(done ->
                level.m_7654_().execute(() -> {
                    try {
                        chunk.m_8094_(true);
                        // Players currently tracking the chunk's position; with none, no packet is
                        // built.
                        List<ServerPlayer> watching = level.m_7726_().f_8325_
                                .m_183262_(chunk.m_7697_(), false);
                        if (watching.isEmpty()) return;
                        var packet = new ClientboundLevelChunkWithLightPacket(
                                chunk, lightEngine, null, null);
                        for (ServerPlayer player : watching) player.f_8906_.m_9829_(packet);
                    } catch (Throwable failure) {
                        CysaTor.LOGGER.error(
                                "[Vegeta] A chunk could not be sent again after it was built.", failure);
                    }
                }));
    }

    // ---- waiting players -------------------------------------------------

    /**
     * Sets a player down on Planet Vegeta once the landing field is ready:
     * at once if it is, otherwise the player is held and told to wait.
     * Always true.
     */
    public static boolean receive(ServerPlayer player, ServerLevel world, Consumer<ServerPlayer> setDown) {
        return receive(player, world, false, setDown);
    }

    /**
     * The same; with whole set, the player waits for the whole capital
     * instead of the landing field.
     */
    public static boolean receive(ServerPlayer player, ServerLevel world,
                                  boolean whole, Consumer<ServerPlayer> setDown) {
        // Already satisfied: any earlier hold is dropped and the player is set down at once, on
        // the caller's thread.
        if (whole ? built(world) : ready(world)) {
            WAITING.remove(player.m_20148_());
            setDown.accept(player);
            return true;
        }
        // Starting the work here means a hold never waits on a run that was never begun.
        begin(world); // starts the work if it has not begun
        // A repeated request keeps the first since time and setDown, so the time limits count from
        // the first request.
        if (!WAITING.containsKey(player.m_20148_())) {
            WAITING.put(player.m_20148_(), new Waiting(player.m_9236_().m_46472_(),
                    player.f_8924_.m_129921_(), whole, setDown));
            tellWaiting(player, world);
            CysaTor.LOGGER.info("[Vegeta] {} waits for the capital's landing field to be raised.",
                    player.m_36316_().getName());
        }
        return true;
    }

    /** Whether the player is held until the capital is ready for them. */
    public static boolean waiting(ServerPlayer player) {
        return WAITING.containsKey(player.m_20148_());
    }

    /** Shows the waiting notice with how far the landing field is. */
    private static void tellWaiting(ServerPlayer player, ServerLevel world) {
        // Progress is clamped to at least 0.02, so the bar never shows empty, and at most 1.
        UltraNoticeS2CPacket.send(player, "vegeta_way", ACCENT, 2,
                Component.m_237115_("vegeta.cysator.way.head"),
                Component.m_237115_("vegeta.cysator.way.line"), 0,
                Math.max(0.02F, Math.min(1.0F, nearProgress())));
    }

    /**
     * Progress of the landing field: the chunks left near the arrival
     * drive this, not the whole capital.
     */
    private static float nearProgress() {
        // No work: still planning is nothing done, otherwise nothing is left.
        if (job == null) return planning != null ? 0.0F : 1.0F;
        // The 5x5 chunks around the arrival.
        int all = 25;
        // nearLeft is clamped into 0 to 25: with 10 near chunks left the bar shows 1 - 10/25 =
        // 0.6. If fewer than 25 near chunks were queued at the start, the bar begins above zero.
        int remaining = Math.min(all, Math.max(0, job.nearLeft));
        return 1.0F - (float) remaining / all;
    }

    /**
     * The capital's part of a first welcome: its people are put at their posts at once (once it
     * stands), so the newcomer finds the herald and the services in place without waiting for
     * the next round of tending.
     */
    public static void firstVisit(ServerPlayer player) {
        VegetaResidents.ensure(player.m_284548_());
    }

    /** Schedules the work to begin a while after a login if the capital is not built. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Schedules begin 200 ticks after the first qualifying login; a pending beginAt is not
        // moved by later logins.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (beginAt < 0 && VegetaWorld.open()) {
            ServerLevel world = VegetaWorld.level(player.f_8924_);
            if (world != null && !built(world) && !building()) {
                beginAt = player.f_8924_.m_129921_() + 200L;
            }
        }
    }

    /**
     * Works on the capital at the end of each tick, with a budget of what
     * is left of the tick's room, kept within the least and most allowed.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // START only stamps the time; all work runs at END so the budget reflects what the tick
        // has already used.
        if (event.phase == TickEvent.Phase.START) {
            tickStartedAt = System.nanoTime();
            return;
        }
        MinecraftServer server = event.getServer();
        long tick = server.m_129921_();
        // A scheduled begin fires once and is cleared before the call, so a refused begin is not
        // retried.
        if (beginAt >= 0 && tick >= beginAt) {
            beginAt = -1;
            begin(VegetaWorld.level(server));
        }
        if (job == null && planning == null && WAITING.isEmpty()) {
            // With nothing to do, a kept plan is released on ticks divisible by 1200, at most once
            // a minute.
            if (plan != null && tick % 1200 == 0) plan = null; // drops an idle plan
            return;
        }
        ServerLevel world = VegetaWorld.level(server);
        // Without the level, all run state and holds are dropped; held players are not set down.
        if (world == null) {
            job = null;
            planning = null;
            WAITING.clear();
            return;
        }
        takePlan(world);
        if (job != null) {
            long now = System.nanoTime();
            // Budget is what remains of 40 ms, clamped to 9..24 ms: 20 ms already used leaves 20;
            // 35 ms used leaves 5, raised to 9; a fast 5 ms tick leaves 35, cut to 24.
            long budget = Math.max(TICK_BUDGET_NANOS, Math.min(ROOMY_BUDGET_NANOS,
                    TICK_ROOM_NANOS - (now - tickStartedAt)));
            // The first check always refreshes because ticketsAt starts at -100000; later
            // refreshes every 100 ticks keep the 200-tick tickets from lapsing.
            if (tick - job.ticketsAt >= 100) { // five seconds between refreshes
                job.ticketsAt = tick;
                keepLoaded(world, job);
            }
            work(world, job, now + budget, false);
        }
        // Holds are tended after the work, so a chunk closed this tick can release players in the
        // same tick.
        if (!WAITING.isEmpty()) tendWaiting(server, world, tick);
    }

    /** Sets waiting players down when the capital is ready for them, or gives up on them. */
    private static void tendWaiting(MinecraftServer server, ServerLevel world, long tick) {
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (UUID id : new ArrayList<>(WAITING.keySet())) {
            Waiting waiting = WAITING.get(id);
            ServerPlayer player = server.m_6846_().m_11259_(id);
            // A hold ends without setting down when the player is offline, fails m_6084_, is in
            // another dimension than recorded, or the world is closed.
            boolean gone = player == null || !player.m_6084_()
                    || !player.m_9236_().m_46472_().equals(waiting.from())
                    || !VegetaWorld.open();
            if (gone) {
                WAITING.remove(id);
                continue;
            }
            // Waiting time in game ticks: at 20 a second, 600 is 30 seconds for the field and 6000
            // five minutes for the whole capital.
            long waited = tick - waiting.since();
            boolean can = waiting.whole() ? built(world) : ready(world);
            // A wait for the whole capital has its own limit; past it the
            // player is no longer held.
            if (!can && waiting.whole() && waited >= WHOLE_LIMIT_TICKS) {
                WAITING.remove(id);
                CysaTor.LOGGER.warn(
                        "[Vegeta] {} waited {} s for the whole capital; given up.",
                        player.m_36316_().getName(), waited / 20);
                continue;
            }
            // Waited long enough for the landing field: stand it up now.
            if (!can && !waiting.whole() && waited >= WAIT_LIMIT_TICKS) can = standField(world);
            if (can) {
                WAITING.remove(id);
                try {
                    // The hold is already removed, so a failing setDown is logged and not retried.
                    waiting.setDown().accept(player);
                } catch (RuntimeException failure) {
                    CysaTor.LOGGER.error("[Vegeta] {} could not be set down on Planet Vegeta.",
                            player.m_36316_().getName(), failure);
                }
            } else {
                begin(world); // starts the work if it has not begun
                // The notice is refreshed every 40 ticks counted from the hold's start, not from
                // server tick zero.
                if (waited > 0 && waited % 40 == 0) { // every two seconds while still building
                    tellWaiting(player, world);
                }
            }
        }
    }

    /**
     * Drops all static run state so a server started again in the same process begins fresh; saved
     * progress in State is kept and resumes on the next begin.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        job = null;
        plan = null;
        planning = null;
        raised = null;
        beginAt = -1;
        WAITING.clear();
    }

    /**
     * Places the landing field's own chunk right away, so a waiting player
     * can be set down. True once the field stands; false while clearing is
     * still going on or the field's chunk is not loaded.
     */
    public static boolean standField(ServerLevel world) {
        // Jumps the queue for the arrival chunk alone and writes it with no time limit, so a whole
        // chunk's work can land in a single tick.
        if (built(world)) return true;
        Job work = job;
        // Placing never comes before clearing, here as in open().
        if (work == null || !work.clearing.isEmpty()
                || (work.open && work.openClearing)) {
            return false; // not started, or still clearing
        }
        long field = Plan.key(work.arrivalX, work.arrivalZ);
        // A different half-done chunk is put back at the head; its cursor is discarded, so it is
        // walked again from the first section when reopened.
        if (work.open && work.openKey != field) {
            // Another open chunk goes back to the head of the list, its
            // partial edits sent.
            if (work.openChanged) {
                work.openChunk.m_8092_(true);
                supply(world, work.openChunk);
            }
            work.todo.add(0, work.openKey);
            work.open = false;
            work.openChunk = null;
        }
        if (!work.open) {
            // The field comes to the head of the list and is opened next.
            if (!work.todo.remove(Long.valueOf(field))) return true; // already placed
            // Put at the head before the load check, so it stays first even when it cannot be
            // opened yet.
            work.todo.add(0, field);
            ChunkPos pos = worldChunk(field);
            if (world.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_) == null) {
                return false;
            }
            // open() takes the first loaded chunk of the list, which should be the field just
            // confirmed loaded; anything else counts as not ready.
            if (!open(world, work, false) || work.openKey != field) return false;
        }
        long started = System.nanoTime();
        // An unlimited deadline makes advance walk the column to its end, so close always follows
        // a finished chunk here.
        advance(work, Long.MAX_VALUE);
        close(world, work);
        work.worked += System.nanoTime() - started;
        if (work.todo.isEmpty()) finish(world, work);
        return true;
    }

    /**
     * Finishes the capital now, loading every chunk it needs, whether the
     * work had begun or not.
     */
    public static void finishNow(ServerLevel world) {
        // Blocks the calling thread: waits for any background plan, builds one inline if none,
        // then runs work with waiting on, which loads chunks as needed and never stops for time.
        if (world == null || built(world)) return;
        if (planning != null) {
            try {
                // On failure plan keeps its earlier value, and a null plan is built inline below.
                plan = planning.join();
            } catch (RuntimeException failure) {
                CysaTor.LOGGER.error("[Vegeta] The capital's plan could not be worked out.", failure);
            }
            planning = null;
        }
        if (job == null) {
            if (plan == null) plan = CapitalPlan.build();
            start(world, plan, null);
        }
        if (job != null) work(world, job, Long.MAX_VALUE, true);
    }

    /**
     * Throws the capital away and builds it again: the residents are
     * removed, the saved progress is reset, the old ground is cleared and
     * the plan is placed anew.
     */
    public static void rebuild(ServerLevel world) {
        // A half-written open chunk is sent first so its edits reach players, then the run and
        // residents are dropped, saved progress wiped, and a fresh plan started with clearing
        // queued ahead.
        if (world == null) return;
        if (job != null && job.open && job.openChanged) {
            job.openChunk.m_8092_(true);
            supply(world, job.openChunk);
        }
        job = null;
        // A background plan still running is abandoned without waiting for it.
        planning = null;
        VegetaResidents.remove(world);

        State state = State.get(world);
        state.done = false;
        state.placed.clear();
        state.m_77762_();

        // Every chunk within reach is cleared before the plan is placed again.
        Plan made = CapitalPlan.build();
        plan = made;
        List<Long> clear = new ArrayList<>();
        // Chunks -9 to 9 on each axis, 19 by 19 = 361, spanning blocks -144 to 159, which contains
        // the 136 disc the clearing pass touches.
        int reach = 9;
        for (int cx = -reach; cx <= reach; cx++) {
            for (int cz = -reach; cz <= reach; cz++) {
                clear.add(Plan.key(cx, cz));
            }
        }
        start(world, made, clear);
    }

    // ---- guarding ---------------------------------------------------------

    private static boolean mayEdit(Entity who) {
        // Only a player passing both m_7500_ and the m_20310_ check with 2 may change guarded
        // blocks; any other entity, null included, is refused.
        return who instanceof ServerPlayer player && player.m_7500_() && player.m_20310_(2);
    }

    private static boolean guarded(Object level, BlockPos pos) {
        // Applies only in VegetaWorld.DIMENSION and inside the GUARD disc.
        return level instanceof ServerLevel server
                && server.m_46472_().equals(VegetaWorld.DIMENSION)
                && within(pos.m_123341_(), pos.m_123343_());
    }

    private static void say(Entity who) {
        // Only players receive the refusal message; other entities are refused silently.
        if (who instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237115_("vegeta.cysator.guarded"), true);
        }
    }

    /**
     * Highest priority, so the cancel happens before listeners of lower priority see the break.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (guarded(event.getLevel(), event.getPos()) && !mayEdit(event.getPlayer())) {
            event.setCanceled(true);
            say(event.getPlayer());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Placements by any entity are checked, so a non-player placer inside the disc is always
        // refused.
        if (guarded(event.getLevel(), event.getPos()) && !mayEdit(event.getEntity())) {
            event.setCanceled(true);
            say(event.getEntity());
        }
    }

    /** Explosions spare the guarded ground. */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Explosions in the dimension lose every affected position inside the disc; blocks outside
        // still break, and unlike editing there is no exemption for anyone.
        if (event.getLevel() instanceof ServerLevel server
                && server.m_46472_().equals(VegetaWorld.DIMENSION)) {
            event.getAffectedBlocks().removeIf(pos -> within(pos.m_123341_(), pos.m_123343_()));
        }
    }

    // ---- saved state ------------------------------------------------------

    public static final class State extends SavedData {
        /**
         * Format marker; start discards placed when it is not 1.
         */
        int version;
        /**
         * Set by finish and cleared by rebuild; built() reads it directly.
         */
        boolean done;
        /**
         * Keys of chunks fully placed by the current run, skipped after a restart; emptied by
         * finish and rebuild.
         */
        final Set<Long> placed = new HashSet<>();

        static State get(ServerLevel world) {
            // Loads or creates the entry under NAME in the level's saved data; every caller in
            // this class goes through here.
            return world.m_8895_().m_164861_(State::load, State::new, NAME);
        }

        static State load(CompoundTag tag) {
            State state = new State();
            // Reads the three fields under the same keys m_7176_ writes.
            state.version = tag.m_128451_("version");
            state.done = tag.m_128471_("done");
            for (long key : tag.m_128467_("placed")) state.placed.add(key);
            return state;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128405_("version", version);
            tag.m_128379_("done", done);
            // Placed keys are stored as one long array in the set's iteration order.
            tag.m_128388_("placed", placed.stream().mapToLong(Long::longValue).toArray());
            return tag;
        }
    }
}
