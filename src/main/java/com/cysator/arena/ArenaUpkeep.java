/*
 * Rebuilds overworld tournament arena chunks by placing the arena's structure start again, clipped
 * to one chunk, until each chunk is recorded at the revision string FlatJigsawStructure reports.
 * chunkLoaded and repair feed a FIFO of chunk positions, deduplicated by QUEUED. The overworld
 * tick takes up to CHUNKS_PER_TICK of them per call, places each one and marks it in the per-level
 * Revisions saved data. brought, nanos and quiet track the current pass. Once the queue is empty
 * and no chunk has been rebuilt for SETTLE_TICKS ticks, the pass closes with an NPC duplicate
 * sweep and one log line, and the counters reset.
 */
package com.cysator.arena;

import com.cysator.CysaTor;
import com.cysator.quest.NpcDuplicates;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps every arena chunk at the current revision.
 *
 * <p>Each arena chunk that loads without being marked at the revision {@link FlatJigsawStructure}
 * reports is queued, and the arena's structure is placed into it again. The chunk is then marked in
 * {@link Revisions}, so it is not rebuilt until the revision changes. {@link #repair} queues a whole
 * footprint regardless of its marks.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class ArenaUpkeep {

    /**
     * ArenaTerrain looks the structure up by the same id, so both classes work on the same arena.
     */
    private static final ResourceLocation ARENA =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "tournament_arena");

    /** Chunks brought up to date per tick. */
    private static final int CHUNKS_PER_TICK = 4;

    /** Idle ticks after which a pass is considered finished. */
    private static final int SETTLE_TICKS = 60;

    private static final Queue<ChunkPos> PENDING = new ArrayDeque<>();
    /**
     * Holds the packed positions of chunks sitting in PENDING. An entry leaves as soon as its
     * chunk is polled, so the same chunk can be queued again later.
     */
    private static final Set<Long> QUEUED = new HashSet<>();
    /**
     * Packed positions of chunks a repair covered that have not been rebuilt yet. chunkLoaded
     * queues these regardless of their saved revision.
     */
    private static final Set<Long> REPAIRING = new HashSet<>();

    /**
     * Chunks rebuilt in the current pass. A nonzero value keeps tick running after the queue
     * empties, until the pass settles.
     */
    private static int brought;
    /**
     * Time spent in tick's rebuild loop during this pass, in nanoseconds, including chunks that
     * failed or were skipped.
     */
    private static long nanos;
    /**
     * Consecutive ticks with no chunk rebuilt, counted only once at least one chunk has been
     * rebuilt in the pass.
     */
    private static int quiet;

    /**
     * What prompted the current repair pass, for the log line; empty for an ordinary upgrade.
     */
    private static String reason = "";

    private ArenaUpkeep() {
    }

    /**
     * Queue an arena chunk the moment it loads, unless it is already at the current revision and
     * no repair is waiting on it.
     */
    @SubscribeEvent
    public static void chunkLoaded(ChunkEvent.Load incoming) {
        if (!(incoming.getLevel() instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_) {
            return;
        }
        Structure structure = arena(level);
        if (structure == null) {
            return;
        }
        ChunkAccess chunk = incoming.getChunk();
        if (chunk.m_213649_(structure).isEmpty()) {
            return;
        }
        String floor = FlatJigsawStructure.revision(ARENA);
        // An empty revision disables upkeep; tick also drops its whole queue in that case.
        if (floor.isEmpty()) {
            return;
        }
        // Any difference between the saved and current revision queues the chunk, including a
        // chunk with no saved record at all.
        if (!REPAIRING.contains(chunk.m_7697_().m_45588_())
                && Revisions.of(level).current(chunk.m_7697_().m_45588_(), floor)) {
            return;
        }
        if (QUEUED.add(chunk.m_7697_().m_45588_())) {
            PENDING.add(chunk.m_7697_());
        }
    }

    /**
     * Queue every chunk a footprint covers for rebuilding; {@code why} is logged when the pass ends.
     */
    public static void repair(ServerLevel level, BoundingBox footprint, String why) {
        if (level == null || footprint == null || level.m_46472_() != Level.f_46428_) {
            return;
        }
        int queued = 0;
        // Unlike chunkLoaded, this ignores Revisions and whether each chunk references the arena.
        // A chunk where tick finds no start is dropped without being marked.
        for (int cx = footprint.m_162395_() >> 4; cx <= footprint.m_162399_() >> 4; cx++) {
            for (int cz = footprint.m_162398_() >> 4; cz <= footprint.m_162401_() >> 4; cz++) {
                ChunkPos pos = new ChunkPos(cx, cz);
                REPAIRING.add(pos.m_45588_());
                if (QUEUED.add(pos.m_45588_())) {
                    PENDING.add(pos);
                    queued++;
                }
            }
        }
        if (queued > 0) {
            // The reason changes only when something new was queued, so a repair over chunks that
            // are all already pending keeps the earlier reason. A later repair during a running
            // pass renames the whole pass in the log.
            reason = why == null ? "" : why;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent incoming) {
        if (incoming.phase != TickEvent.Phase.END
                || !(incoming.level instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_) {
            return;
        }
        if (PENDING.isEmpty() && brought == 0) {
            return;
        }
        Structure structure = arena(level);
        String floor = FlatJigsawStructure.revision(ARENA);
        if (structure == null || floor.isEmpty()) {
            // No arena structure or no revision to build to; drop the queue.
            PENDING.clear();
            QUEUED.clear();
            return;
        }
        Revisions revisions = Revisions.of(level);
        long begun = System.nanoTime();
        int done = 0;
        for (int i = 0; i < CHUNKS_PER_TICK && !PENDING.isEmpty(); i++) {
            ChunkPos pos = PENDING.poll();
            // The entry is removed from QUEUED as soon as it is polled, so a load during the
            // rebuild can queue the chunk again.
            QUEUED.remove(pos.m_45588_());
            if (level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_) == null) {
                // Unloaded. It re-enters the queue next time it loads.
                continue;
            }
            try {
                StructureStart start = startIn(level, pos, structure);
                if (start != null) {
                    // The clip box spans this chunk's x and z range and the level's full height
                    // range.
                    start.m_226850_(level, level.m_215010_(), level.m_7726_().m_8481_(),
                            level.m_213780_(), new BoundingBox(
                                    pos.m_45604_(), level.m_141937_(), pos.m_45605_(),
                                    pos.m_45608_(), level.m_151558_(), pos.m_45609_()), pos);
                    // Only a chunk where a start was found is marked and counted. Without a start
                    // it stays unmarked and is queued again on its next load.
                    revisions.mark(pos.m_45588_(), floor);
                    REPAIRING.remove(pos.m_45588_());
                    done++;
                }
            } catch (Exception e) {
                // Left unmarked, so the chunk is queued again the next time it loads.
                CysaTor.LOGGER.error("[Arena] Chunk {}, {} could not be brought up to revision {}.",
                        pos.f_45578_, pos.f_45579_, floor, e);
            }
        }
        brought += done;
        nanos += System.nanoTime() - begun;
        // Any rebuilt chunk restarts the settle count. For example, 40 pending chunks at four per
        // tick take 10 ticks, then 60 idle ticks pass before the report.
        if (done > 0) {
            quiet = 0;
        } else if (brought > 0 && PENDING.isEmpty() && ++quiet >= SETTLE_TICKS) {
            // The pass has settled: sweep duplicate NPCs and report it.
            NpcDuplicates.sweep(level);
            if (reason.isEmpty()) {
                CysaTor.LOGGER.info("[Arena] {} chunks brought up to revision {} in {} ms.",
                        brought, floor, nanos / 1_000_000);
            } else {
                CysaTor.LOGGER.info("[Arena] {} chunks repaired after {} in {} ms.",
                        brought, reason, nanos / 1_000_000);
            }
            brought = 0;
            nanos = 0;
            quiet = 0;
            reason = "";
        }
    }

    private static StructureStart startIn(ServerLevel level, ChunkPos origin, Structure structure) {
        for (StructureStart start : level.m_215010_()
                .m_220504_(SectionPos.m_123196_(origin, 0), structure)) {
            if (start.m_73603_()) {
                return start;
            }
        }
        return null;
    }

    private static Structure arena(ServerLevel level) {
        // Returns null when the registry has no entry for ARENA; chunkLoaded and tick both stop on
        // that.
        return level.m_9598_()
                .m_175515_(Registries.f_256944_)
                .m_7745_(ARENA);
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent incoming) {
        PENDING.clear();
        QUEUED.clear();
        REPAIRING.clear();
        brought = 0;
        nanos = 0;
        quiet = 0;
        reason = "";
    }

    /**
     * Which revision each arena chunk was last brought up to, saved with the level.
     */
    public static final class Revisions extends SavedData {

        private static final String NAME = "cysator_arena_revisions";

        /**
         * Maps a packed chunk position to the revision string that chunk was last built to.
         * Entries are only added or replaced, never removed.
         */
        private final Map<Long, String> built = new HashMap<>();

        public static Revisions of(ServerLevel level) {
            // Returns the per-level instance stored under NAME, built by load from saved data or
            // by the constructor when none exists yet.
            return level.m_8895_().m_164861_(Revisions::load, Revisions::new, NAME);
        }

        private static Revisions load(CompoundTag tag) {
            Revisions state = new Revisions();
            // Each key is a chunk position written as a decimal long. A key that does not parse is
            // skipped, so a malformed entry drops only itself.
            for (String key : tag.m_128431_()) {
                try {
                    state.built.put(Long.parseLong(key), tag.m_128461_(key));
                } catch (NumberFormatException ignored) {
                }
            }
            return state;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // Each entry is written as a string tag keyed by the decimal form of the packed
            // position, which is the form load reads back.
            built.forEach((chunk, revision) -> tag.m_128359_(Long.toString(chunk), revision));
            return tag;
        }

        private boolean current(long chunk, String revision) {
            // An unknown chunk looks up null, which never equals a revision, so it reads as not
            // current.
            return revision.equals(built.get(chunk));
        }

        private void mark(long chunk, String revision) {
            built.put(chunk, revision);
            // Flags the data as changed so the updated map is written out with the level.
            m_77762_();
        }
    }
}
