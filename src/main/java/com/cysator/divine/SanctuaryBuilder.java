package com.cysator.divine;

import com.cysator.CysaTor;
import com.cysator.divine.sanctuary.Plan;
import com.cysator.divine.sanctuary.Themes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "cysator")
public final class SanctuaryBuilder {

    /**
     * Stamped into each saved Site. Spots saved under a different version are ignored by spots()
     * and worked out again from the plan.
     */
    private static final int VERSION = 1;

    /**
     * Budget per tick is the part of 40 ms the tick has not yet used, held between 9 and 24 ms. If
     * the tick used 25 ms, 40 - 25 = 15 ms is given. If it used 35 ms, the 5 ms left is raised to
     * 9 ms.
     */
    private static final long TICK_BUDGET_NANOS = 9_000_000L;
    private static final long ROOMY_BUDGET_NANOS = 24_000_000L;
    private static final long TICK_ROOM_NANOS = 40_000_000L;

    /**
     * advance reads the clock only after this many writes, so a slice can run past its deadline by
     * up to this many writes.
     */
    private static final int CLOCK_EVERY = 64;

    private static final int NEAR_CHUNKS = 2;

    /**
     * Key positions of a plan with its block and chunk counts, cached in SPOTS and packed into
     * saved data so they outlive the plan.
     */
    public record Spots(Plan.Spot arrival, Plan.Spot god, Plan.Spot angel, Plan.Spot ring,
            int ringRadius, Plan.Spot board, Plan.Spot air, Plan.Spot seatView, int blocks, int chunks) { }

    /**
     * Figures of a finished build kept for lastRaised. workMillis is time spent inside work
     * slices, and wallMillis is time since the job was made.
     */
    public record Raised(long workMillis, long wallMillis, int placed, int leftOut, int chunks,
            long longestSliceMicros) { }

    /**
     * Ticket that keepLoaded uses to hold job chunks. Positions are ordered by their packed long,
     * and the last argument is the ticket lifetime in ticks, which the 100-tick renewal in
     * onServerTick stays inside.
     */
    private static final TicketType<ChunkPos> TICKET = TicketType.m_9465_("cysator_sanctuary",
            Comparator.comparingLong(ChunkPos::m_45588_), 200);

    /**
     * Build state of one universe: queues of chunks to empty and to place, plus a cursor into the
     * open chunk so a slice can stop at any block and resume on a later tick.
     */
    private static final class Job {
        final int universe;
        final Plan plan;
        /**
         * Indexed by palette id. Index 0 stays null because id 0 means nothing to place.
         */
        final BlockState[] states;

        /**
         * True for ids whose state passed the solidity test in start, is not a FallingBlock and
         * passes the further checks there. Only these may be left out when buried.
         */
        final boolean[] plain;

        final ArrayList<Long> clearing = new ArrayList<>();

        /**
         * Plan chunk keys still to place, nearest the arrival first. A chunk set aside while open
         * is pushed back at the front.
         */
        final ArrayList<Long> todo = new ArrayList<>();
        /**
         * Chunks queued when the job was made, the denominator of progress(). Chunks placed in an
         * earlier run are not counted.
         */
        final int total;
        final int arrivalX;
        final int arrivalZ;
        int nearLeft;

        final long startedAt = System.nanoTime();
        long worked;

        long longestSlice;
        int placed;
        int leftOut;

        /**
         * Starting far in the past makes onServerTick take tickets on the job's first tick.
         */
        long ticketsAt = -100_000L;

        /**
         * Cursor over the open chunk: which list it came from, its key, the chunk, and the section
         * and index where advance resumes. openChanged tells close whether anything was written.
         */
        boolean open;
        boolean openClearing;
        long openKey;
        LevelChunk openChunk;
        int openSection;
        int openIndex;
        boolean openChanged;

        /**
         * Plan columns of the open chunk and its eight neighbours, indexed (dz + 1) * 3 + dx + 1,
         * so index 4 is the open chunk. buried reads across chunk edges through it.
         */
        final short[][][] around = new short[9][][];

        /**
         * Copies the queue and counts its chunks near the arrival, the count ready() waits to
         * reach zero.
         */
        Job(int universe, Plan plan, BlockState[] states, boolean[] plain, java.util.List<Long> todo) {
            this.universe = universe;
            this.plan = plan;
            this.states = states;
            this.plain = plain;
            this.todo.addAll(todo);
            this.total = todo.size();
            // >> 4 turns block coordinates into chunk coordinates, rounding down, so x = -1 is
            // chunk -1.
            this.arrivalX = plan.arrival.x() >> 4;
            this.arrivalZ = plan.arrival.z() >> 4;
            for (long key : todo) if (near(key)) nearLeft++;
        }

        /**
         * True when the key is within NEAR_CHUNKS on both axes. With the arrival in chunk (0,0),
         * key (2,-2) is near and (3,0) is not.
         */
        boolean near(long key) {
            return Math.max(Math.abs(Plan.chunkX(key) - arrivalX),
                    Math.abs(Plan.chunkZ(key) - arrivalZ)) <= NEAR_CHUNKS;
        }
    }

    private static final Map<Integer, Spots> SPOTS = new ConcurrentHashMap<>();

    /**
     * Plans kept in memory. finish drops a job's plan, and onServerTick drops plans with no
     * running job every 1200 ticks.
     */
    private static final Map<Integer, Plan> PLANS = new ConcurrentHashMap<>();

    /**
     * Futures of plans being made on another thread. takePlans polls them each tick.
     */
    private static final Map<Integer, CompletableFuture<Plan>> PLANNING = new HashMap<>();

    private static final Map<Integer, Job> JOBS = new HashMap<>();

    private static final Map<Integer, Raised> RAISED = new ConcurrentHashMap<>();

    /**
     * Set at the start phase of each tick so the end phase knows how much of the tick is used.
     */
    private static long tickStartedAt;

    private SanctuaryBuilder() { }

    /**
     * Returns the cached plan, or makes one on the calling thread and waits for it. Returns null
     * when the universe has no domain or is not ours. A null plan is not cached, so the next call
     * tries again.
     */
    public static Plan plan(int universe) {
        Domains.Domain domain = Domains.of(universe);
        if (domain == null || !Domains.ours(universe)) return null;
        Plan known = PLANS.get(universe);
        if (known != null) return known;
        long started = System.nanoTime();
        Plan made = Themes.plan(universe, domain.theme());
        if (made != null) {
            CysaTor.LOGGER.info("[Sanctuary] Planned the sanctuary of Universe {} ({}): {} blocks in {} chunks, {} ms.",
                    universe, domain.theme(), made.blocks(), made.chunkKeys().size(),
                    (System.nanoTime() - started) / 1_000_000L);
            PLANS.put(universe, made);
        }
        return made;
    }

    private static Spots spotsOf(Plan plan) {
        return new Spots(plan.arrival, plan.god, plan.angel, plan.ring, plan.ringRadius,
                plan.board, plan.air, plan.seatView, plan.blocks(), plan.chunkKeys().size());
    }

    /**
     * Looks for spots in the memory cache, then in saved data stamped with VERSION, then in a
     * fresh plan. With no plan, a placeholder at (0, 101, 0) with ring radius 10 is returned
     * uncached, so a later call can still find the real spots.
     */
    public static Spots spots(int universe) {
        Spots known = SPOTS.get(universe);
        if (known != null) return known;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel realm = server == null || !server.m_18695_() ? null : server.m_129880_(Sanctuaries.DIMENSION);
        if (realm != null) {
            Progress.Site site = Progress.get(realm).sites.get(universe);
            Spots kept = site == null || site.version != VERSION ? null : unpack(site.spots);
            if (kept != null) {
                SPOTS.put(universe, kept);
                return kept;
            }
        }
        Plan plan = plan(universe);
        if (plan == null) {
            Plan.Spot nowhere = new Plan.Spot(0, 101, 0, 0f);
            return new Spots(nowhere, nowhere, nowhere, nowhere, 10, nowhere, nowhere, nowhere, 0, 0);
        }
        Spots spots = spotsOf(plan);
        SPOTS.put(universe, spots);
        // Only a finished site gets its spots saved here. An unfinished one gets them from finish.
        if (realm != null) {
            Progress progress = Progress.get(realm);
            Progress.Site site = progress.sites.get(universe);
            if (site != null && site.done) {
                site.spots = pack(spots);
                site.version = VERSION;
                progress.m_77762_();
            }
        }
        return spots;
    }

    /**
     * Lays out seven spots as x, y, z and yaw bits, four ints each, then ring radius, blocks and
     * chunks: 7 * 4 + 3 = 31 ints, the length unpack requires. Yaw is kept as raw float bits so it
     * comes back exact.
     */
    private static int[] pack(Spots spots) {
        Plan.Spot[] all = { spots.arrival(), spots.god(), spots.angel(), spots.ring(), spots.board(),
                spots.air(), spots.seatView() };
        int[] out = new int[all.length * 4 + 3];
        for (int i = 0; i < all.length; i++) {
            out[i * 4] = all[i].x();
            out[i * 4 + 1] = all[i].y();
            out[i * 4 + 2] = all[i].z();
            out[i * 4 + 3] = Float.floatToIntBits(all[i].yaw());
        }
        out[all.length * 4] = spots.ringRadius();
        out[all.length * 4 + 1] = spots.blocks();
        out[all.length * 4 + 2] = spots.chunks();
        return out;
    }

    /**
     * Reverses pack, with slots 28, 29 and 30 holding ring radius, block count and chunk count. A
     * missing or wrongly sized array gives null, so the caller falls back to the plan.
     */
    private static Spots unpack(int[] packed) {
        if (packed == null || packed.length != 31) return null;
        Plan.Spot[] all = new Plan.Spot[7];
        for (int i = 0; i < all.length; i++) {
            all[i] = new Plan.Spot(packed[i * 4], packed[i * 4 + 1], packed[i * 4 + 2],
                    Float.intBitsToFloat(packed[i * 4 + 3]));
        }
        // Ring is the fourth spot, but ringRadius sits between ring and board in the record, so
        // the order of arguments differs from the array order.
        return new Spots(all[0], all[1], all[2], all[3], packed[28], all[4], all[5], all[6],
                packed[29], packed[30]);
    }

    /**
     * site() adds an empty Site in memory when none exists, so asking about a new universe creates
     * an entry.
     */
    public static boolean built(ServerLevel realm, int universe) {
        return Progress.get(realm).site(universe).done;
    }

    public static boolean building(int universe) {
        return JOBS.containsKey(universe) || PLANNING.containsKey(universe);
    }

    public static float progress(ServerLevel realm, int universe) {
        if (built(realm, universe)) return 1f;
        Job job = JOBS.get(universe);
        return job == null || job.total == 0 ? 0f
                : 1f - (float) (job.todo.size() + (job.open && !job.openClearing ? 1 : 0)) / job.total;
    }

    /**
     * True once clearing is over and every chunk near the arrival is placed, even while farther
     * chunks are still being built.
     */
    public static boolean ready(ServerLevel realm, int universe) {
        if (built(realm, universe)) return true;
        Job job = JOBS.get(universe);
        return job != null && job.clearing.isEmpty() && job.nearLeft <= 0;
    }

    public static Raised lastRaised(int universe) {
        return RAISED.get(universe);
    }

    /**
     * Does nothing if a job or plan is already under way or the site is done. A cached plan starts
     * at once. Otherwise the plan is made on the CompletableFuture common pool and taken up by
     * takePlans on a later tick.
     */
    public static void begin(ServerLevel realm, int universe) {
        if (!Domains.ours(universe) || JOBS.containsKey(universe) || PLANNING.containsKey(universe)) return;
        if (Progress.get(realm).site(universe).done) return;

        Plan plan = PLANS.get(universe);
        if (plan != null) {
            start(realm, universe, plan, null);
            return;
        }
        Domains.Domain domain = Domains.of(universe);
        // The theme is read here, so the background task needs only the universe and theme.
        String theme = domain.theme();
        PLANNING.put(universe, CompletableFuture.supplyAsync(() -> {
            long started = System.nanoTime();
            Plan made = Themes.plan(universe, theme);
            if (made != null) {
                CysaTor.LOGGER.info("[Sanctuary] Planned the sanctuary of Universe {} ({}): {} blocks in"
                        + " {} chunks, {} ms (off the server's thread).", universe, theme, made.blocks(),
                        made.chunkKeys().size(), (System.nanoTime() - started) / 1_000_000L);
            }
            return made;
        }));
    }

    /**
     * Iterates over a copy of the keys because finished entries are removed inside the loop. A
     * failed or null plan is logged or dropped without starting anything, so begin can try again.
     */
    private static void takePlans(ServerLevel realm) {
        if (PLANNING.isEmpty()) return;
        for (Integer universe : new ArrayList<>(PLANNING.keySet())) {
            CompletableFuture<Plan> future = PLANNING.get(universe);
            if (!future.isDone()) continue;
            PLANNING.remove(universe);
            Plan plan = null;
            try {
                plan = future.join();
            } catch (RuntimeException failure) {
                CysaTor.LOGGER.error("[Sanctuary] The plan of Universe {} could not be worked out.",
                        universe, failure);
            }
            if (plan != null) {
                PLANS.put(universe, plan);
                start(realm, universe, plan, null);
            }
        }
    }

    /**
     * Resolves the palette into block states and plain flags, then queues every plan chunk not yet
     * recorded as placed, nearest the arrival first. Chunks in clearFirst are emptied before any
     * placing.
     */
    private static void start(ServerLevel realm, int universe, Plan plan, java.util.List<Long> clearFirst) {
        Progress progress = Progress.get(realm);
        Progress.Site site = progress.site(universe);

        SPOTS.put(universe, spotsOf(plan));
        BlockState[] states = new BlockState[plan.palette().size()];
        boolean[] plain = new boolean[states.length];
        int unknown = 0;
        // Starts at 1 because id 0 means nothing to place. states[0] and plain[0] are never read,
        // since advance and buried skip id 0.
        for (int i = 1; i < states.length; i++) {
            try {
                states[i] = BlockStateParser.m_245437_(realm.m_246945_(Registries.f_256747_),
                        plan.palette().get(i), false).f_234748_();
            } catch (Exception failure) {
                // A palette entry that fails to parse becomes stone so the build can still finish.
                // The count of such entries appears in the log.
                states[i] = Blocks.f_50069_.m_49966_();
                unknown++;
                CysaTor.LOGGER.error("[Sanctuary] The plan of Universe {} names a block the game does not know:"
                        + " {} ({})", universe, plan.palette().get(i), failure.getMessage());
            }
            BlockState state = states[i];
            boolean solid;
            // If the solidity test throws with an empty block getter, the block is treated as not
            // solid and is therefore always placed.
            try {
                solid = state.m_60804_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
            } catch (RuntimeException shapeNeedsWorld) {
                solid = false;
            }
            plain[i] = solid
                    && !(state.m_60734_() instanceof FallingBlock)
                    && state.m_60791_() == 0
                    && !state.m_155947_()
                    && state.m_60819_().m_76178_();
        }

        int arrivalX = plan.arrival.x() >> 4;
        int arrivalZ = plan.arrival.z() >> 4;
        java.util.List<Long> todo = new ArrayList<>();
        // Chunks in site.placed were written in an earlier run and are skipped, which lets a build
        // resume after a restart.
        for (long key : plan.chunkKeys()) if (!site.placed.contains(key)) todo.add(key);
        // Sorts by Chebyshev distance from the arrival chunk. ArrayList sort is stable, so ties
        // keep plan order.
        todo.sort(Comparator.comparingInt(key -> Math.max(Math.abs(Plan.chunkX(key) - arrivalX),
                Math.abs(Plan.chunkZ(key) - arrivalZ))));

        Job job = new Job(universe, plan, states, plain, todo);
        if (clearFirst != null) job.clearing.addAll(clearFirst);
        JOBS.put(universe, job);
        // Stamps the site and marks the data changed at once, before any chunk is finished.
        site.version = VERSION;
        progress.m_77762_();
        CysaTor.LOGGER.info("[Sanctuary] Raising the sanctuary of Universe {}: {} chunks to place{}{}.",
                universe, todo.size(), job.clearing.isEmpty() ? "" : ", " + job.clearing.size() + " to take down first",
                unknown == 0 ? "" : " (" + unknown + " unknown blocks replaced by stone)");
    }

    /**
     * Plan keys are chunk offsets from the universe centre. A centre at block x = 100 lies in
     * chunk 6, so plan chunk x = -2 maps to world chunk 4.
     */
    private static ChunkPos worldChunk(int universe, long planKey) {
        BlockPos centre = Sanctuaries.centre(universe);
        return new ChunkPos((centre.m_123341_() >> 4) + Plan.chunkX(planKey),
                (centre.m_123343_() >> 4) + Plan.chunkZ(planKey));
    }

    private static void keepLoaded(ServerLevel realm, Job job) {
        ServerChunkCache source = realm.m_7726_();
        for (long packed : job.clearing) {
            ChunkPos pos = new ChunkPos(packed);
            source.m_8387_(TICKET, pos, 0, pos);
        }
        for (long key : job.todo) {
            ChunkPos pos = worldChunk(job.universe, key);
            source.m_8387_(TICKET, pos, 0, pos);
        }
        if (job.open) {
            ChunkPos pos = job.openChunk.m_7697_();
            source.m_8387_(TICKET, pos, 0, pos);
        }
    }

    /**
     * Takes the first chunk of the current list that is available, removes it from the list and
     * points the cursor at its start. Clearing always comes before placing. Unavailable chunks
     * stay listed for a later try. Returns false when none is available, including when the list
     * is empty.
     */
    private static boolean open(ServerLevel realm, Job job, boolean waiting) {
        ServerChunkCache source = realm.m_7726_();

        boolean clearing = !job.clearing.isEmpty();
        java.util.ArrayList<Long> list = clearing ? job.clearing : job.todo;
        int i = 0;
        while (i < list.size()) {
            long entry = list.get(i);
            ChunkPos pos = clearing ? new ChunkPos(entry) : worldChunk(job.universe, entry);
            // In waiting mode, which finishNow uses with no deadline, the chunk is fetched through
            // the level. Otherwise only a chunk the cache already holds is used, and null is
            // skipped.
            LevelChunk chunk = waiting
                    ? realm.m_6325_(pos.f_45578_, pos.f_45579_)
                    : source.m_7131_(pos.f_45578_, pos.f_45579_);
            if (chunk == null) { i++; continue; }

            list.remove(i);
            job.open = true;
            job.openClearing = clearing;
            job.openKey = entry;
            job.openChunk = chunk;
            job.openSection = 0;
            job.openIndex = 0;
            job.openChanged = false;
            // Only placing needs plan data: the chunk's own column and its eight neighbours, for
            // buried.
            if (!clearing) {
                int cx = Plan.chunkX(entry);
                int cz = Plan.chunkZ(entry);
                for (int dz = -1; dz <= 1; dz++)
                    for (int dx = -1; dx <= 1; dx++)
                        job.around[(dz + 1) * 3 + dx + 1] =
                                job.plan.chunk(Plan.key(cx + dx, cz + dz));
            }
            return true;
        }
        return false;
    }

    /**
     * True when all 27 cells of the 3 by 3 by 3 cube around the block, itself included, hold plain
     * plan blocks, so it could never be seen. A missing neighbour column or section, an empty cell
     * or a non-plain cell makes it visible, as does y at 0 or at 255 and above.
     */
    private static boolean buried(Job job, int x, int y, int z) {
        if (y <= 0 || y >= 255) return false;
        for (int dy = -1; dy <= 1; dy++) {
            int yy = y + dy;
            for (int dz = -1; dz <= 1; dz++) {
                int zz = z + dz;
                for (int dx = -1; dx <= 1; dx++) {
                    int xx = x + dx;
                    // Local coordinates may be -1 or 16 here. >> 4 maps them to -1 or 1 to pick a
                    // neighbour column: xx = -1, zz = 16 gives (1 + 1) * 3 + (-1) + 1 = 6. & 15
                    // then wraps -1 to 15 inside that neighbour.
                    short[][] column = job.around[((zz >> 4) + 1) * 3 + (xx >> 4) + 1];
                    if (column == null) return false;
                    short[] layer = column[yy >> 4];
                    if (layer == null) return false;
                    // Section arrays are laid out y, then z, then x: index = y * 256 + z * 16 + x,
                    // the same order advance walks.
                    short id = layer[((yy & 15) << 8) | ((zz & 15) << 4) | (xx & 15)];
                    if (id == 0 || !job.plain[id]) return false;
                }
            }
        }
        return true;
    }

    /**
     * Writes the open chunk from the saved cursor until it is done or past until, returning true
     * only when the chunk is finished. On a stop the cursor is saved one past the last written
     * index, so nothing is written twice.
     */
    private static boolean advance(Job job, long until) {
        LevelChunk chunk = job.openChunk;
        int minX = chunk.m_7697_().m_45604_();
        int minZ = chunk.m_7697_().m_45605_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int sinceClock = 0;
        // Clearing sets every non-air block in each non-empty section to air, from the lowest
        // section up.
        if (job.openClearing) {
            BlockState air = Blocks.f_50016_.m_49966_();
            net.minecraft.world.level.chunk.LevelChunkSection[] sections = chunk.m_7103_();
            for (int s = job.openSection; s < sections.length; s++) {
                // openIndex is reset whenever a section is skipped or finished, so only the
                // section where the cursor stopped resumes partway.
                if (sections[s] == null || sections[s].m_188008_()) { job.openIndex = 0; continue; }
                // Section s starts at the chunk's minimum height plus 16 * s, so clearing covers
                // the full height of the world chunk.
                int baseY = chunk.m_141937_() + (s << 4);
                for (int i = job.openIndex; i < 4096; i++) {
                    int x = i & 15;
                    int z = (i >> 4) & 15;
                    int y = i >> 8;
                    // Only writes count toward the clock check, so a section with little in it is
                    // scanned in full without one.
                    if (!sections[s].m_62982_(x, y, z).m_60795_()) {
                        chunk.m_6978_(pos.m_122178_(minX + x, baseY + y, minZ + z), air, false);
                        job.openChanged = true;
                        if (++sinceClock >= CLOCK_EVERY) {
                            sinceClock = 0;
                            if (System.nanoTime() >= until) {
                                job.openSection = s;
                                job.openIndex = i + 1;
                                return false;
                            }
                        }
                    }
                }
                job.openIndex = 0;
            }
            return true;
        }
        // Plan heights are absolute: section s covers y from 16 * s to 16 * s + 15, unlike
        // clearing, which starts at the chunk's minimum height.
        short[][] layers = job.around[4];
        // A key with no plan column has nothing to place and finishes at once.
        if (layers == null) return true;
        for (int s = job.openSection; s < layers.length; s++) {
            short[] layer = layers[s];
            if (layer == null) { job.openIndex = 0; continue; }
            for (int i = job.openIndex; i < layer.length; i++) {
                short id = layer[i];
                if (id != 0) {
                    int x = i & 15;
                    int z = (i >> 4) & 15;
                    int y = (s << 4) | (i >> 8);
                    // Buried plain blocks are skipped and counted in leftOut, so whatever already
                    // stands there in the world stays.
                    if (job.plain[id] && buried(job, x, y, z)) {
                        job.leftOut++;
                    } else {
                        // A failed write is logged but still counted as placed and marks the chunk
                        // changed, so one bad block never halts the job.
                        try {
                            chunk.m_6978_(pos.m_122178_(minX + x, y, minZ + z),
                                    job.states[id], false);
                        } catch (RuntimeException failure) {
                            CysaTor.LOGGER.warn("[Sanctuary] {} could not be placed at {}: {}",
                                    job.plan.palette().get(id), pos.m_123344_(), failure.toString());
                        }
                        job.placed++;
                        job.openChanged = true;
                        if (++sinceClock >= CLOCK_EVERY) {
                            sinceClock = 0;
                            if (System.nanoTime() >= until) {
                                job.openSection = s;
                                job.openIndex = i + 1;
                                return false;
                            }
                        }
                    }
                }
            }
            job.openIndex = 0;
        }
        return true;
    }

    /**
     * Finishes the open chunk. If anything was written, it is flagged with m_8092_ and handed to
     * supply to relight and resend. Placed chunks are recorded in the site for resuming, and near
     * ones count toward ready. Cleared chunks are not recorded.
     */
    private static void close(ServerLevel realm, Job job) {
        LevelChunk chunk = job.openChunk;
        if (job.openChanged) {
            chunk.m_8092_(true);
            supply(realm, chunk);
        }
        if (!job.openClearing) {
            Progress progress = Progress.get(realm);
            progress.site(job.universe).placed.add(job.openKey);
            progress.m_77762_();
            if (job.near(job.openKey)) job.nearLeft--;
        }
        job.open = false;
        job.openChunk = null;
    }

    /**
     * Runs one slice: opens, advances and closes chunks until the deadline passes or nothing is
     * available. Calls finish and returns true once both queues are empty.
     */
    private static boolean work(ServerLevel realm, Job job, long until, boolean waiting) {
        long started = System.nanoTime();
        boolean finished = false;
        do {
            // Outside waiting mode, if the cache no longer holds the open chunk object, the partly
            // written chunk is dropped. Its key goes back to the front of its list, so it is
            // written again from the first block.
            if (job.open && !waiting && realm.m_7726_().m_7131_(job.openChunk.m_7697_().f_45578_,
                    job.openChunk.m_7697_().f_45579_) != job.openChunk) {
                (job.openClearing ? job.clearing : job.todo).add(0, job.openKey);
                job.open = false;
                job.openChunk = null;
            }
            // Running out of available chunks ends the slice. It counts as finished only when
            // nothing is left queued, so a slice waiting on chunk loads returns false.
            if (!job.open && !open(realm, job, waiting)) {
                if (job.clearing.isEmpty() && job.todo.isEmpty()) finished = true;
                break;
            }
            if (!advance(job, until)) break;
            close(realm, job);
            if (job.clearing.isEmpty() && job.todo.isEmpty()) { finished = true; break; }
        } while (System.nanoTime() < until);
        long slice = System.nanoTime() - started;
        job.worked += slice;
        job.longestSlice = Math.max(job.longestSlice, slice);
        if (finished) finish(realm, job);
        return finished;
    }

    /**
     * Marks the site done and swaps per-chunk progress for the final record. placed is emptied,
     * spots are packed, and footprint receives the packed world chunks of the plan, which rebuild
     * later clears. The plan is dropped, figures go to RAISED, and SanctuaryKeepers.ensure is
     * called.
     */
    private static void finish(ServerLevel realm, Job job) {
        JOBS.remove(job.universe);

        PLANS.remove(job.universe);
        Progress progress = Progress.get(realm);
        Progress.Site site = progress.site(job.universe);
        site.done = true;
        site.version = VERSION;
        site.placed.clear();
        site.spots = pack(spotsOf(job.plan));
        site.footprint.clear();
        for (long key : job.plan.chunkKeys()) site.footprint.add(worldChunk(job.universe, key).m_45588_());
        progress.m_77762_();
        // Times go from nanoseconds to milliseconds, and the longest slice to microseconds. The
        // log divides that by 1000 again to show whole milliseconds.
        Raised raised = new Raised(job.worked / 1_000_000L, (System.nanoTime() - job.startedAt) / 1_000_000L,
                job.placed, job.leftOut, job.total, job.longestSlice / 1_000L);
        RAISED.put(job.universe, raised);
        CysaTor.LOGGER.info("[Sanctuary] The sanctuary of Universe {} stands: {} chunks, {} blocks placed and"
                + " {} left out as never seen, {} ms of the server's thread over {} ms, the longest stretch {} ms.",
                job.universe, job.total, job.placed, job.leftOut, raised.workMillis(), raised.wallMillis(),
                raised.longestSliceMicros() / 1_000L);
        SanctuaryKeepers.ensure(realm, job.universe);
    }

    /**
     * Relights the chunk and, once lighting is done, sends it with its light to every player
     * watching it. The chunk flag is set false before lighting and true after. Failures in the
     * resend are logged inside the task.
     */
    private static void supply(ServerLevel level, LevelChunk chunk) {
        ThreadedLevelLightEngine lightEngine = level.m_7726_().m_7827_();
        chunk.m_8094_(false);
        // The light future may complete off the server thread, so the resend is handed to the
        // server's executor.
        lightEngine.m_9353_(chunk, false).thenAccept(done -> level.m_7654_().execute(() -> {
            try {
                chunk.m_8094_(true);
                java.util.List<ServerPlayer> watching = level.m_7726_().f_8325_.m_183262_(chunk.m_7697_(), false);
                if (watching.isEmpty()) return;
                ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
                        chunk, lightEngine, null, null);
                for (ServerPlayer player : watching) player.f_8906_.m_9829_(packet);
            } catch (Throwable failure) {
                CysaTor.LOGGER.error("[Sanctuary] A chunk could not be sent again after it was built.",
                        failure);
            }
        }));
    }

    /**
     * The start phase only records the time. Work happens at the end phase within the budget left
     * in the tick, with all jobs sharing one deadline.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            tickStartedAt = System.nanoTime();
            return;
        }
        MinecraftServer server = event.getServer();
        // Every 1200 ticks, plans that plan() or spots() cached with no running job are dropped.
        if (server.m_129921_() % 1200 == 0 && !PLANS.isEmpty()) {
            PLANS.keySet().removeIf(universe -> !JOBS.containsKey(universe));
        }
        if (JOBS.isEmpty() && PLANNING.isEmpty()) return;
        ServerLevel realm = server.m_129880_(Sanctuaries.DIMENSION);
        // Without the sanctuary level no job can run, so work and planning in memory are
        // abandoned. Saved progress remains.
        if (realm == null) { JOBS.clear(); PLANNING.clear(); return; }
        takePlans(realm);
        if (JOBS.isEmpty()) return;

        long now = System.nanoTime();
        long budget = Math.max(TICK_BUDGET_NANOS, Math.min(ROOMY_BUDGET_NANOS,
                TICK_ROOM_NANOS - (now - tickStartedAt)));
        long until = now + budget;
        long tick = server.m_129921_();
        java.util.List<Job> jobs = new ArrayList<>(JOBS.values());
        // Rotating by tick % size lets each job go first in turn: jobs [A, B, C] at tick 7 shift
        // by 1 to [C, A, B].
        Collections.rotate(jobs, (int) (tick % jobs.size()));
        for (Job job : jobs) {
            // Tickets are renewed every 100 ticks per job, starting on the job's first tick.
            if (tick - job.ticketsAt >= 100) {
                job.ticketsAt = tick;
                keepLoaded(realm, job);
            }
            work(realm, job, until, false);
            // Once the shared deadline passes, the remaining jobs wait for the next tick.
            if (System.nanoTime() >= until) break;
        }
    }

    /**
     * Drops everything held in memory. Unfinished builds resume from saved progress when begin
     * runs again.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        JOBS.clear();
        PLANS.clear();
        PLANNING.clear();
        SPOTS.clear();
        RAISED.clear();
    }

    /**
     * Places the arrival chunk at once, ignoring the budget, and returns true once it is placed or
     * already was. Returns false while clearing is pending or under way, or when the chunk is not
     * in the cache. Any other open chunk is requeued at the front, and resent first if partly
     * written.
     */
    public static boolean standTerrace(ServerLevel realm, int universe) {
        if (built(realm, universe)) return true;
        Job job = JOBS.get(universe);
        if (job == null || !job.clearing.isEmpty()
                || (job.open && job.openClearing)) return false;
        long terrace = Plan.key(job.arrivalX, job.arrivalZ);
        if (job.open && job.openKey != terrace) {
            if (job.openChanged) { job.openChunk.m_8092_(true); supply(realm, job.openChunk); }
            job.todo.add(0, job.openKey);
            job.open = false;
            job.openChunk = null;
        }
        if (!job.open) {
            // If the arrival key is not queued, it was placed earlier. Otherwise it is moved to
            // the front so open takes it first.
            if (!job.todo.remove(Long.valueOf(terrace))) return true;
            job.todo.add(0, terrace);
            ChunkPos pos = worldChunk(universe, terrace);
            if (realm.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_) == null) return false;
            // The key check covers open taking a different chunk than the arrival one.
            if (!open(realm, job, false) || job.openKey != terrace) return false;
        }
        long started = System.nanoTime();
        // No deadline, so the whole chunk is written in this call.
        advance(job, Long.MAX_VALUE);
        close(realm, job);
        job.worked += System.nanoTime() - started;
        if (job.todo.isEmpty()) finish(realm, job);
        return true;
    }

    /**
     * Completes the build in one call with no deadline, in waiting mode, so chunks are fetched
     * through the level instead of skipped. A pending plan is waited for. If it failed, plan()
     * makes one again on this thread.
     */
    public static void finishNow(ServerLevel realm, int universe) {
        if (!Domains.ours(universe) || Progress.get(realm).site(universe).done) return;
        CompletableFuture<Plan> planning = PLANNING.remove(universe);
        if (planning != null) {
            try {
                Plan made = planning.join();
                if (made != null) PLANS.put(universe, made);
            } catch (RuntimeException failure) {
                CysaTor.LOGGER.error("[Sanctuary] The plan of Universe {} could not be worked out.",
                        universe, failure);
            }
        }
        if (!JOBS.containsKey(universe)) {
            Plan plan = plan(universe);
            if (plan == null) return;
            start(realm, universe, plan, null);
        }
        Job job = JOBS.get(universe);
        if (job != null) work(realm, job, Long.MAX_VALUE, true);
    }

    /**
     * Discards the universe's job, caches, keepers, boards and saved site, then starts again with
     * old chunks emptied first. A saved footprint gives the chunks to empty. A site with no
     * footprint but some progress gets a 16 by 16 chunk square around the centre, from -8 to 7 on
     * each axis.
     */
    public static void rebuild(ServerLevel realm, int universe) {
        if (!Domains.ours(universe)) return;
        Job running = JOBS.remove(universe);
        // A chunk the dropped job left partly written is still resent, so players see its current
        // state.
        if (running != null && running.open && running.openChanged) {
            running.openChunk.m_8092_(true);
            supply(realm, running.openChunk);
        }
        PLANNING.remove(universe);
        PLANS.remove(universe);
        SPOTS.remove(universe);
        SanctuaryKeepers.remove(realm, universe);
        SanctuaryBoards.remove(realm, universe);
        Progress progress = Progress.get(realm);
        Progress.Site old = progress.sites.remove(universe);
        progress.m_77762_();
        java.util.List<Long> clear = new ArrayList<>();
        if (old != null && !old.footprint.isEmpty()) {
            clear.addAll(old.footprint);
        } else if (old != null && (old.done || !old.placed.isEmpty())) {
            BlockPos centre = Sanctuaries.centre(universe);
            int half = 8;
            for (int cx = -half; cx < half; cx++)
                for (int cz = -half; cz < half; cz++)
                    clear.add(ChunkPos.m_45589_((centre.m_123341_() >> 4) + cx, (centre.m_123343_() >> 4) + cz));
        }
        Plan plan = plan(universe);
        // With no plan, the old site stays removed and nothing is cleared.
        if (plan == null) return;
        start(realm, universe, plan, clear);
    }

    /**
     * Saved data of the sanctuary level with one Site per universe. Every change in this class is
     * followed by m_77762_.
     */
    public static final class Progress extends SavedData {

        /**
         * version and done mark a finished site. placed holds plan keys written in an unfinished
         * run. spots holds pack output. footprint holds packed world chunks of a finished build.
         * furnished is a level read and set through furnished().
         */
        static final class Site {
            int version;
            boolean done;

            final Set<Long> placed = new HashSet<>();

            int[] spots;

            final Set<Long> footprint = new HashSet<>();

            int furnished;
        }

        final Map<Integer, Site> sites = new HashMap<>();

        /**
         * Fetches the data under the name cysator_sanctuaries, reading existing data with load or
         * creating it empty.
         */
        static Progress get(ServerLevel realm) {
            return realm.m_8895_().m_164861_(Progress::load, Progress::new, "cysator_sanctuaries");
        }

        Site site(int universe) {
            return sites.computeIfAbsent(universe, id -> new Site());
        }

        /**
         * Each top-level key is a universe number, and non-numeric keys are skipped. Absent fields
         * come back as defaults. An empty spots array becomes null, as it was before saving.
         */
        static Progress load(CompoundTag tag) {
            Progress progress = new Progress();
            for (String key : tag.m_128431_()) {
                try {
                    CompoundTag entry = tag.m_128469_(key);
                    Site site = progress.site(Integer.parseInt(key));
                    site.version = entry.m_128451_("version");
                    site.done = entry.m_128471_("done");
                    for (long chunk : entry.m_128467_("placed")) site.placed.add(chunk);
                    int[] spots = entry.m_128465_("spots");
                    site.spots = spots.length == 0 ? null : spots;
                    for (long chunk : entry.m_128467_("footprint")) site.footprint.add(chunk);
                    site.furnished = entry.m_128451_("furnished");
                } catch (NumberFormatException ignored) { }
            }
            return progress;
        }

        /**
         * Writes each site under its universe number as a string, the form load parses. spots,
         * footprint and furnished are written only when set, and load reads their absence back as
         * null, empty and 0.
         */
        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            for (Map.Entry<Integer, Site> entry : sites.entrySet()) {
                CompoundTag site = new CompoundTag();
                site.m_128405_("version", entry.getValue().version);
                site.m_128379_("done", entry.getValue().done);
                site.m_128388_("placed", entry.getValue().placed.stream().mapToLong(Long::longValue).toArray());
                if (entry.getValue().spots != null) site.m_128385_("spots", entry.getValue().spots);
                if (!entry.getValue().footprint.isEmpty()) {
                    site.m_128388_("footprint", entry.getValue().footprint.stream()
                            .mapToLong(Long::longValue).toArray());
                }
                if (entry.getValue().furnished != 0) site.m_128405_("furnished", entry.getValue().furnished);
                tag.m_128365_(String.valueOf(entry.getKey()), site);
            }
            return tag;
        }
    }

    /**
     * Reads without creating a site and returns 0 for an unknown universe.
     */
    static int furnished(ServerLevel realm, int universe) {
        Progress.Site site = Progress.get(realm).sites.get(universe);
        return site == null ? 0 : site.furnished;
    }

    /**
     * Creates the site if needed before storing the level, then marks the data changed.
     */
    static void furnished(ServerLevel realm, int universe, int level) {
        Progress progress = Progress.get(realm);
        progress.site(universe).furnished = level;
        progress.m_77762_();
    }
}
