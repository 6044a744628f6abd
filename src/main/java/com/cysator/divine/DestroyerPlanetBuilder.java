/*
 * Builds the Beerus planet dimension from structure templates, a few chunks per server tick, and
 * later places Beerus and Whis. Each tick pass walks square rings outward from every player,
 * builds chunks that are neither done nor set aside, and spends a budget shared by all players.
 * Build results go to a per-world Progress record of bit sets: done chunks are never built again,
 * and chunks that failed MAX_TRIES times are set aside. Failure counts live only in memory and are
 * cleared on server stop, so a set-aside mark holds for one run only. Separate helpers count and
 * release force-loaded chunks left by the old build chain, and releasing only happens on an
 * operator's command.
 */
package com.cysator.divine;

import com.cysator.CysaTor;
import com.cysator.conquest.ConquestRoster;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.scores.Objective;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Builds the Beerus planet chunk by chunk around the players in its dimension.
 *
 * <p>Each chunk is assembled from structure templates named {@code c_X_Z_y_Y}
 * (X, Z are the chunk coordinates, Y the height of the layer). Chunks nearest
 * to the players come first. Everything runs on the server thread.</p>
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class DestroyerPlanetBuilder {

    /**
     * No instances; all state is static and shared by the event handlers below.
     */
    private DestroyerPlanetBuilder() {}

    /**
     * Only levels with this key are built by interval or checked by onLevelLoad.
     */
    private static final ResourceKey<Level> DIMENSION =
            ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath("cysator", "beerus_planet"));

    /** The Y coordinates at which the template layers start, 32 blocks apart. */
    private static final int[] LEVELS = {32, 64, 96, 128, 160, 192, 224, 256, 288};

    /**
     * At most this many chunks that have templates are built per pass, counted across all players
     * together, not per player.
     */
    private static final int PER_PASS = 24;
    /**
     * Pass frequency in game ticks; with 1, the game time modulo check always passes and every
     * tick runs a pass.
     */
    private static final int INTERVAL = 1;

    /**
     * Tri-state cache of whether templates exist: null means not checked yet; it is set on the
     * first pass and reset to null on server stop.
     */
    private static Boolean present;

    /**
     * Block positions of Beerus and Whis. They are placed once, after the chunks
     * under both positions are built.
     */
    private static final int[][] MASTER = {{34, 39, 28}, {27, 39, 28}};
    /** Failures of one chunk within a run before it is set aside. */
    private static final int MAX_TRIES = 3;
    /**
     * Failure count per chunk, keyed by the packed long of the ChunkPos; memory only, so counts
     * start at zero after every server start.
     */
    private static final Map<Long, Integer> FAILURES = new HashMap<>();

    /**
     * Chunk range of the old build chain. Force-loaded chunks it left behind here
     * are only released on an operator's command, never on their own.
     */
    private static final int CHAIN_MIN = -32;
    private static final int CHAIN_MAX = 31;

    /**
     * Name under which the Progress record is stored in the level's saved data; every lookup below
     * uses this same key, so they all share one record.
     */
    private static final String PROGRESS_KEY = "cysator_beerus";

    @SubscribeEvent
    public static void interval(TickEvent.LevelTickEvent event) {
        // Only the END phase runs, so a pass happens once per tick, not twice.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;
        // Nothing is built while no player is in the dimension.
        if (level.m_46472_() != DIMENSION || level.m_6907_().isEmpty()) return;
        if (level.m_46467_() % INTERVAL != 0) return;
        // Without templates in the jar, the whole pass, including placing the masters, is skipped.
        if (!hasTemplates(level)) return;

        // Budget per pass; nearest chunks first, in rings around each player.
        int budget = PER_PASS;
        // Ring limit is one more than the value read from m_11312_, so the search reaches one ring
        // past that distance around each player.
        int range = level.m_7654_().m_6846_().m_11312_() + 1;
        for (ServerPlayer player : level.m_6907_()) {
            ChunkPos center = player.m_146902_();
            // The budget check in all three loops stops the search as soon as 24 chunks have been
            // spent, even in the middle of a ring.
            for (int ring = 0; ring <= range && budget > 0; ring++) {
                for (int dx = -ring; dx <= ring && budget > 0; dx++) {
                    for (int dz = -ring; dz <= ring && budget > 0; dz++) {
                        // Keeps only the border of the square: ring 0 yields the player's own
                        // chunk, ring 1 yields 8 chunks and ring 2 yields 16, so nearer chunks
                        // come first.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                        ChunkPos pos = new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz);
                        // isBuilt answers true outside the 128×128 area, so chunks there are
                        // skipped without a lookup.
                        if (isBuilt(level, pos) || gaveUp(level, pos)) continue;

                        LevelChunk chunk =
                                level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
                        // A null chunk is skipped without any mark, so it is tried again on a
                        // later pass.
                        if (chunk == null) continue;

                        // supply is true here, so any placed chunk is relit and resent to nearby
                        // players.
                        Outcome outcome = build(level, pos, true);
                        // Only chunks that have templates count against the budget.
                        budget -= outcome == Outcome.NOTHING_HERE ? 0 : 1;
                        // A failed chunk is never marked done; after MAX_TRIES failures in
                        // this run it is set aside until the next server start.
                        if (outcome != Outcome.FAILED) noteDown(level, pos);
                        else if (failedAgain(pos)) noteFailed(level, pos);
                    }
                }
            }
        }
        // Placed once, after the chunks under them are built.
        placeMasters(level);
    }

    /**
     * Places Beerus and Whis from DragonMineZ exactly once: removes any of the same
     * type already in the level, then spawns fresh ones at {@link #MASTER}.
     */
    private static void placeMasters(ServerLevel level) {
        // Loads or creates the shared Progress record; the same call appears wherever progress is
        // read or written.
        Progress m = level.m_8895_().m_164861_(Progress::load, Progress::new, PROGRESS_KEY);
        if (m.mastersPlaced) return;
        // Converts block x and z to chunk coordinates: {34, _, 28} gives chunk (2, 1), and {27, _,
        // 28} gives chunk (1, 1). Both must be done before anything is placed.
        for (int[] at : MASTER) if (!isBuilt(level, new ChunkPos(at[0] >> 4, at[2] >> 4))) return; // their chunks must be built first

        // index points at the MASTER row that matches the current kind. It is increased on every
        // path, including the skips, so Whis always gets row 1.
        int index = 0;
        for (String kind : new String[] {"master_beerus", "master_whis"}) {
            EntityType<?> type = ConquestRoster.find(kind);
            if (type == null) {
                CysaTor.LOGGER.warn("[DestroyerPlanet] dragonminez:{} does not exist.", kind);
                index++;
                continue;
            }
            // Removes every entity of this type in the level before spawning, so only one of each
            // remains.
            level.m_143280_(type, e -> true).forEach(Entity::m_146870_); // remove any already present
            Entity master = type.m_20615_(level);
            if (master == null) {
                CysaTor.LOGGER.warn("[DestroyerPlanet] dragonminez:{} could not be built.", kind);
                index++;
                continue;
            }
            // The 0.5 offsets put the entity at the centre of the block.
            master.m_7678_(MASTER[index][0] + 0.5, MASTER[index][1], MASTER[index][2] + 0.5, 0, 0);
            if (master instanceof Mob mob) mob.m_21530_();
            CysaTor.LOGGER.info("[DestroyerPlanet] {} placed at {} {} {}: {}",
                    kind, MASTER[index][0], MASTER[index][1], MASTER[index][2], level.m_7967_(master));
            index++;
        }
        // Set even when a kind was missing or could not be built, so neither kind is tried again
        // in this world.
        m.mastersPlaced = true;
        m.m_77762_();
    }

    /**
     * Counts a failure of this chunk in memory only; the count starts over with
     * every server start.
     *
     * @return true from the {@link #MAX_TRIES}-th failure on
     */
    private static boolean failedAgain(ChunkPos pos) {
        // Adds one to the count, starting from 1 for a chunk that has no entry yet.
        int n = FAILURES.merge(pos.m_45588_(), 1, Integer::sum);
        // With MAX_TRIES 3, the first and second failures return false and the third returns true,
        // so noteFailed runs from then on.
        if (n >= MAX_TRIES) {
            CysaTor.LOGGER.error("[DestroyerPlanet] chunk {} failed {} times - set aside as FAILED, not as done (Codex, 07.09.2026); the next server start tries it again. The log above says which tile.", pos, n);
            return true;
        }
        return false;
    }

    /**
     * @return whether the chunk is set aside; a failed mark only holds while the
     * chunk also failed in this run
     */
    private static boolean gaveUp(ServerLevel level, ChunkPos pos) {
        // Both bounds are needed: for x = -65 and z = 0, key gives -64, and for x = 64 and z = -64
        // it gives 16384. The x range is only caught here.
        int s = key(pos);
        if (s < 0 || s >= 128 * 128) return false;
        Progress m = level.m_8895_().m_164861_(Progress::load, Progress::new, PROGRESS_KEY);
        if (!m.failed.get(s)) return false;
        // Failed in this run: stays set aside. A mark from an earlier run is dropped.
        if (FAILURES.containsKey(pos.m_45588_())) return true;
        m.failed.clear(s);
        m.m_77762_();
        return false;
    }

    /** Marks a chunk as set aside after repeated failures. */
    private static void noteFailed(ServerLevel level, ChunkPos pos) {
        // Chunks outside the 128×128 area cannot be marked and are silently ignored.
        int s = key(pos);
        if (s < 0 || s >= 128 * 128) return;
        Progress m = level.m_8895_().m_164861_(Progress::load, Progress::new, PROGRESS_KEY);
        m.failed.set(s);
        m.m_77762_();
    }

    /**
     * Result of one build attempt. The caller spends budget on BUILT and FAILED, and marks the
     * chunk done on BUILT and NOTHING_HERE.
     */
    enum Outcome { NOTHING_HERE, BUILT, FAILED }

    /**
     * Places every template layer of one chunk.
     *
     * @param supply whether to relight the chunk and send it to nearby players once something was placed
     * @return FAILED if any layer failed, BUILT if any layer was placed, otherwise NOTHING_HERE
     */
    private static Outcome build(ServerLevel level, ChunkPos pos, boolean supply) {
        // Both flags are kept over all layers, so one failed layer does not stop the others from
        // being tried.
        boolean anyPlaced = false;
        boolean anyFailed = false;
        for (int y : LEVELS) {
            // For chunk (-10, -10) at y = 64, the name is beerus_planet/c_m10_m10_y_64, the same
            // template hasTemplates probes for.
            ResourceLocation name = ResourceLocation.fromNamespaceAndPath("cysator",
                    "beerus_planet/c_" + number(pos.f_45578_) + "_" + number(pos.f_45579_) + "_y_" + y);
            Optional<StructureTemplate> template = level.m_215082_().m_230407_(name);
            // A chunk without any template at all ends as NOTHING_HERE and is still marked done,
            // so it is not looked up again.
            if (template.isEmpty()) continue; // no template for this layer
            try {
                // Places the layer with its origin at the chunk's lowest block x and z at height
                // y, with no rotation.
                boolean ok = template.get().m_230328_(level,
                        new BlockPos(pos.m_45604_(), y, pos.m_45605_()),
                        new BlockPos(pos.m_45604_(), y, pos.m_45605_()),
                        new StructurePlaceSettings().m_74379_(Rotation.NONE).m_74392_(false),
                        level.m_213780_(), 2);
                // Only a true result counts as placed.
                if (ok) anyPlaced = true;
                else { anyFailed = true; CysaTor.LOGGER.warn("[DestroyerPlanet] {} was not placed (placeInWorld false).", name); }
            } catch (Throwable t) {
                // Catching Throwable keeps one bad template from ending the pass or skipping the
                // remaining layers.
                anyFailed = true;
                CysaTor.LOGGER.error("[DestroyerPlanet] {} failed.", name, t);
            }
        }

        // Mark the chunk for saving and, if asked, send it to the players again.
        if (anyPlaced) {
            LevelChunk chunk =
                    level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            if (chunk != null) {
                // Marks the chunk so the placed blocks are saved.
                chunk.m_8092_(true);
                if (supply) supply(level, chunk);
            }
        }
        // FAILED takes priority: a chunk with some layers placed and one failed is not marked
        // done, so all its layers are placed again on the next attempt.
        return anyFailed ? Outcome.FAILED : anyPlaced ? Outcome.BUILT : Outcome.NOTHING_HERE;
    }

    /**
     * @return whether the old build chain's scoreboard shows it started
     * ({@code #progress} above zero) but was never installed ({@code #installed} not 1)
     */
    static boolean oldChainLeftLoads(ServerLevel level) {
        ServerScoreboard board = level.m_7654_().m_129896_();
        // With no sparkingPlanet objective, the old chain never ran, so there is nothing to
        // report.
        Objective objective = board.m_83477_("sparkingPlanet");
        if (objective == null) return false;
        int progress = board.m_83471_("#progress", objective).m_83400_();
        int installed = board.m_83471_("#installed", objective).m_83400_();
        // For example, progress 5 and installed 0 gives true; installed 1 means the chain finished
        // and gives false.
        return progress > 0 && installed != 1;
    }

    /** Counts the force-loaded chunks within the old chain's chunk range. */
    static int forcedInChainArea(ServerLevel level) {
        int n = 0;
        // Walks the level's force-loaded chunk list as packed longs.
        for (long packed : level.m_8902_().toLongArray()) {
            ChunkPos pos = new ChunkPos(packed);
            // Bounds are inclusive, covering chunks -32 to 31 on each axis, which is 64 by 64
            // chunks.
            if (pos.f_45578_ >= CHAIN_MIN && pos.f_45578_ <= CHAIN_MAX
                    && pos.f_45579_ >= CHAIN_MIN && pos.f_45579_ <= CHAIN_MAX) {
                n++;
            }
        }
        return n;
    }

    /** Releases the force-loaded chunks within the old chain's chunk range; meant for an operator's command. */
    public static int releaseChainArea(ServerLevel level) {
        int released = 0;
        for (long packed : level.m_8902_().toLongArray()) {
            ChunkPos pos = new ChunkPos(packed);
            if (pos.f_45578_ >= CHAIN_MIN && pos.f_45578_ <= CHAIN_MAX
                    && pos.f_45579_ >= CHAIN_MIN && pos.f_45579_ <= CHAIN_MAX) {
                // Clears the forced flag for this one chunk; force-loaded chunks outside the range
                // are left as they are.
                level.m_8602_(pos.f_45578_, pos.f_45579_, false);
                released++;
            }
        }
        CysaTor.LOGGER
                .info("[DestroyerPlanet] {} force-loaded chunks in the old chain's area released on an operator's word.", released);
        return released;
    }

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Only the planet dimension with an unfinished old chain is checked.
        if (level.m_46472_() != DIMENSION || !oldChainLeftLoads(level)) return;
        // Nothing is released here; only the count is logged for an operator.
        int n = forcedInChainArea(level);
        if (n > 0) CysaTor.LOGGER
            .warn("[DestroyerPlanet] the old build chain ran here and never finished; {} force-loaded chunks lie in its area. An operator releases them with /cysator planet unforce - nothing is released on its own.", n);
    }

    private static String number(int n) {
        // Keeps the minus sign out of template names: -10 gives "m10", 3 gives "p3" and 0 gives
        // "p0".
        return n < 0 ? "m" + (-n) : "p" + n;
    }

    private static boolean hasTemplates(ServerLevel level) {
        // The single probe decides for the whole run; the answer is cached until serverStopped
        // resets it.
        if (present == null) {
            present = level.m_215082_()
                    .m_230407_(ResourceLocation.fromNamespaceAndPath("cysator",
                            "beerus_planet/c_m10_m10_y_64")).isPresent();
            CysaTor.LOGGER.info(present
                    ? "[DestroyerPlanet] Templates found — building the planet."
                    : "[DestroyerPlanet] No templates in this jar — nothing to build.");
        }
        return present;
    }

    // --- Bookkeeping per world ----------------------------------------------------------------------------

    /** Progress of the build: one bit per chunk of the planet area, indexed by {@code key(pos)},
     *  for built chunks (done) and chunks set aside after failures (failed). */
    public static final class Progress extends SavedData {
        /**
         * Chunks that are built or have no templates; once set, a chunk is never built again.
         */
        final BitSet done = new BitSet();
        /** Chunks set aside after repeated failures; they do not count as built. */
        final BitSet failed = new BitSet();
        /** Whether Beerus and Whis have been placed. */
        boolean mastersPlaced;

        /**
         * OR-ing the loaded bits into empty sets copies them in; a missing tag adds no bits.
         */
        static Progress load(CompoundTag t) {
            Progress m = new Progress();
            m.done.or(BitSet.valueOf(t.m_128467_("fertig")));
            m.failed.or(BitSet.valueOf(t.m_128467_("gescheitert")));
            m.mastersPlaced = t.m_128471_("meister");
            return m;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag t) {
            // Tag names must match those read in load, or saved progress is lost on the next load.
            t.m_128388_("fertig", done.toLongArray());
            t.m_128388_("gescheitert", failed.toLongArray());
            t.m_128379_("meister", mastersPlaced);
            return t;
        }
    }

    private static int key(ChunkPos pos) {
        // 128×128 chunk area → x,z in [−64, 64); one bit per chunk, -1 outside
        if (pos.f_45579_ < -64 || pos.f_45579_ >= 64) return -1;
        // Chunk (0, 0) maps to 64 × 128 + 64 = 8256; chunk (-64, -64) maps to 0.
        return (pos.f_45578_ + 64) * 128 + (pos.f_45579_ + 64);
    }

    private static boolean isBuilt(ServerLevel level, ChunkPos pos) {
        int k = key(pos);
        // Chunks outside the area count as built, so the tick loop never tries them.
        if (k < 0 || k >= 128 * 128) return true; // outside the area → nothing to do
        return level.m_8895_().m_164861_(Progress::load, Progress::new, PROGRESS_KEY).done.get(k);
    }

    private static void noteDown(ServerLevel level, ChunkPos pos) {
        int k = key(pos);
        // Chunks outside the area cannot be recorded, so they are silently ignored.
        if (k < 0 || k >= 128 * 128) return;
        Progress m = level.m_8895_().m_164861_(Progress::load, Progress::new, PROGRESS_KEY);
        m.done.set(k);
        m.m_77762_();
    }

    /** Relights the chunk, then sends it with its light to players within 32 chunks. */
    private static void supply(ServerLevel level, LevelChunk chunk) {
        ThreadedLevelLightEngine lightEngine =
                level.m_7726_().m_7827_();
        // The flag set false here is set back to true only once the light engine's future
        // completes.
        chunk.m_8094_(false);
        // The callback hands its work back through the server's execute, so the packet is built
        // and sent on the server thread.
        lightEngine.m_9353_(chunk, false).thenAccept(done ->
                level.m_7654_().execute(() -> {
                    try {
                        chunk.m_8094_(true);
                        // Built only after lighting is done, so the packet carries the new light.
                        ClientboundLevelChunkWithLightPacket
                                packet = new ClientboundLevelChunkWithLightPacket(
                                chunk, lightEngine, null, null);
                        for (ServerPlayer player : level.m_6907_()) {
                            // Only players whose chunk is within 32 chunks, measured by m_45594_,
                            // get the packet.
                            if (player.m_146902_().m_45594_(chunk.m_7697_()) <= 32) {
                                player.f_8906_.m_9829_(packet);
                            }
                        }
                    } catch (Throwable t) {
                        CysaTor.LOGGER.error("[DestroyerPlanet] Supplying failed.", t);
                    }
                }));
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        present = null; // checked again on the next start
        FAILURES.clear(); // failure counts start over
    }
}
