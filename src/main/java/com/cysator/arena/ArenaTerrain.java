/*
 * Finds tournament arena structures as overworld chunks load, then reshapes each loaded chunk
 * within APRON blocks of an arena's footprint. The ground eases from the arena's ground level to
 * the natural surface, and blocks with one tag are cleared inside the footprint. chunkLoaded and
 * learn feed enqueue, which adds one Job per (arena, chunk) pair to a FIFO queue, deduplicated
 * through BLENDED. The overworld tick drains that queue within fixed column and write budgets.
 * Each Job measures its 256 columns into a list of Placements and applies them, so one chunk's
 * work can span many ticks. All state is static and is emptied when the server stops.
 */
package com.cysator.arena;

import com.cysator.CysaTor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Blends a tournament arena into the ground around it.
 *
 * <p>Around the arena's footprint the ground is graded from the arena's ground level toward the
 * natural terrain, and leaves inside the footprint are cleared. The work is spread over ticks and
 * only touches chunks that are loaded.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class ArenaTerrain {

    /**
     * The structure is looked up by this id in the level's registry. If no entry exists, learn
     * never records an arena and nothing is blended.
     */
    private static final ResourceLocation ARENA =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "tournament_arena");

    /**
     * The arena as this world placed it: its footprint and the ground level to grade toward.
     */
    private record Arena(BoundingBox box, int ground) {
    }

    /** How far out from the footprint the ground is graded, in blocks. */
    private static final int APRON = 36;

    /** Columns measured per tick. */
    private static final int COLUMNS_PER_TICK = 256;

    /** Block writes per tick. */
    private static final int WRITES_PER_TICK = 1024;

    /**
     * Keyed by the packed chunk position of the structure start's chunk, so each arena is learned
     * once however many of its chunks load.
     */
    private static final Map<Long, Arena> ARENAS = new HashMap<>();
    /**
     * Keys of (arena, chunk) pairs already queued. A key stays after its job finishes, so a
     * blended chunk is not blended again on reload. The only removal, before the server stops, is
     * when a chunk is found unloaded before its job runs.
     */
    private static final Set<Long> BLENDED = new HashSet<>();
    /**
     * FIFO of pending jobs. tick only ever works on the head, so jobs finish strictly in the order
     * they were queued.
     */
    private static final Queue<Job> TASKS = new ArrayDeque<>();
    /** Jobs whose chunk unloaded after some columns were measured; chunkLoaded queues them again. */
    private static final List<Job> PARKED = new ArrayList<>();

    private ArenaTerrain() {
    }

    /**
     * Learn any arena that starts in a loaded overworld chunk, and queue the chunk for blending
     * against every known arena.
     */
    @SubscribeEvent
    public static void chunkLoaded(ChunkEvent.Load incoming) {
        if (!(incoming.getLevel() instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_) {
            return;
        }
        ChunkAccess chunk = incoming.getChunk();
        // learn runs before the loop, so the chunk holding a new arena's start is queued against
        // that arena in the same call. learn also queues loaded chunks around the new arena;
        // enqueue's key set keeps each pair from being queued twice.
        learn(level, chunk);
        PARKED.removeIf(job -> job.chunk.equals(chunk.m_7697_()) && TASKS.add(job));
        for (Arena arena : ARENAS.values()) {
            enqueue(level, arena, chunk.m_7697_());
        }
    }

    private static void learn(ServerLevel level, ChunkAccess chunk) {
        Structure structure = level.m_9598_()
                .m_175515_(Registries.f_256944_)
                .m_7745_(ARENA);
        // Without a reference to the arena structure in this chunk there is nothing to learn from
        // it.
        if (structure == null || chunk.m_213649_(structure).isEmpty()) {
            return;
        }
        StructureStart start = startIn(level, chunk.m_7697_(), structure);
        if (start == null) {
            return;
        }
        BoundingBox box = start.m_73601_();
        // The key comes from the start's chunk, not the loading chunk, so different chunks of the
        // same arena resolve to one key.
        long key = ChunkPos.m_45589_(start.m_163625_().f_45578_, start.m_163625_().f_45579_);
        if (ARENAS.containsKey(key)) {
            return;
        }
        // ground is the box's bottom y plus the offset FlatJigsawStructure reports for this
        // structure. For example, a bottom of 60 and an offset of 4 gives ground 64.
        Arena arena = new Arena(box, box.m_162396_() + FlatJigsawStructure.groundLevel(ARENA));
        ARENAS.put(key, arena);
        CysaTor.LOGGER.info("[Terrain] Arena at {} {} to {} {}, ground y={} - blending {} blocks"
                + " of ground around it.",
                box.m_162395_(), box.m_162398_(), box.m_162399_(), box.m_162401_(), arena.ground(), APRON);
        // Queue the chunks around it that are already loaded.
        for (int cx = (box.m_162395_() - APRON) >> 4; cx <= (box.m_162399_() + APRON) >> 4; cx++) {
            // Shifting right by 4 floors block coordinates to chunk coordinates, negatives
            // included. Block -1 maps to chunk -1 and block 15 to chunk 0.
            for (int cz = (box.m_162398_() - APRON) >> 4; cz <= (box.m_162401_() + APRON) >> 4; cz++) {
                if (level.m_7726_().m_7131_(cx, cz) != null) {
                    enqueue(level, arena, new ChunkPos(cx, cz));
                }
            }
        }
    }

    private static StructureStart startIn(ServerLevel level, ChunkPos origin, Structure structure) {
        for (StructureStart start : level.m_215010_()
                .m_220504_(SectionPos.m_123196_(origin, 0), structure)) {
            // The first start accepted by this check is used; the order in which starts are
            // offered is left to the level's structure manager.
            if (start.m_73603_()) {
                return start;
            }
        }
        return null;
    }

    /** The footprints of every arena known so far. */
    static List<BoundingBox> boxes() {
        // A fresh list is returned, so callers may change it without touching ARENAS. Its order
        // follows the HashMap and is not fixed.
        List<BoundingBox> out = new ArrayList<>(ARENAS.size());
        for (Arena arena : ARENAS.values()) {
            out.add(arena.box());
        }
        return out;
    }

    private static void enqueue(ServerLevel level, Arena arena, ChunkPos pos) {
        BoundingBox box = arena.box();
        // The test uses the chunk's block bounds against the square apron rectangle, so a chunk
        // touching it even at one corner is queued. Columns in those corners can measure farther
        // than APRON from the footprint, and measure then leaves them alone.
        if (pos.m_45608_() < box.m_162395_() - APRON || pos.m_45604_() > box.m_162399_() + APRON
                || pos.m_45609_() < box.m_162398_() - APRON || pos.m_45605_() > box.m_162401_() + APRON) {
            return;
        }
        // Mixes the arena's minimum x and z into the packed chunk position. For example, min x 100
        // and min z 200 give 3300, shifted left by 20, then xor the chunk key; the shift binds
        // before the xor.
        long key = (box.m_162395_() * 31L + box.m_162398_()) << 20 ^ pos.m_45588_();
        // add returns false for a key already present, which keeps a chunk from being queued twice
        // for the same arena.
        if (BLENDED.add(key)) {
            TASKS.add(new Job(level, arena, pos, key));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent incoming) {
        if (incoming.phase != TickEvent.Phase.END
                || !(incoming.level instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_) {
            return;
        }
        int columns = COLUMNS_PER_TICK;
        int writes = WRITES_PER_TICK;
        // The loop continues while either budget remains, so a tick with its column budget spent
        // can still apply writes, and the reverse.
        while ((columns > 0 || writes > 0) && !TASKS.isEmpty()) {
            Job job = TASKS.peek();
            // tick serves one level per call, so a head job for a different level is left for that
            // level's own tick.
            if (job.level != level) {
                // The job at the head belongs to another level; wait.
                return;
            }
            if (level.m_7726_().m_7131_(job.chunk.f_45578_, job.chunk.f_45579_) == null) {
                // Gone. If nothing was measured yet, it is re-enqueued when it reloads; otherwise
                // it is parked with its key kept and resumes where it stopped when it reloads, so
                // graded columns are not measured again.
                TASKS.poll();
                if (job.column == 0) {
                    BLENDED.remove(job.key);
                } else {
                    PARKED.add(job);
                }
                continue;
            }
            // A column index from 0 to 255 maps to x offset index & 15 and z offset index >> 4.
            // For example, index 37 is x offset 5 and z offset 2.
            while (columns > 0 && job.column < 256) {
                int index = job.column++;
                columns--;
                measure(job, job.chunk.m_45604_() + (index & 15),
                        job.chunk.m_45605_() + (index >> 4));
            }
            // Every placement stays in its own column, and measure reads only its own column.
            // Applying writes for some columns before others are measured therefore does not
            // change what later columns see.
            while (writes > 0 && !job.writes.isEmpty()) {
                Placement placement = job.writes.pollFirst();
                writes--;
                // Flag 2: send to clients without neighbour updates.
                job.level.m_7731_(placement.position(), placement.state(), 2);
            }
            // A job leaves the queue only when all 256 columns are measured and every write is
            // applied. Otherwise the tick ends and the same job resumes on the next tick.
            if (job.column >= 256 && job.writes.isEmpty()) {
                TASKS.poll();
            } else if (columns <= 0 && writes <= 0) {
                return;
            } else if (job.column < 256 || !job.writes.isEmpty()) {
                // This job is not finished; the next tick carries on with it.
                return;
            }
        }
    }

    private static void measure(Job job, int x, int z) {
        BoundingBox box = job.arena.box();
        // dx and dz are the gaps to the footprint on each axis, zero where the column lies within
        // the box's range on that axis. For example, x 5 past max x with z inside gives dx 5 and
        // dz 0.
        int dx = x < box.m_162395_() ? box.m_162395_() - x : Math.max(0, x - box.m_162399_());
        int dz = z < box.m_162398_() ? box.m_162398_() - z : Math.max(0, z - box.m_162401_());
        // Distance from the footprint, rounded up; zero inside it.
        int spacing = (int) Math.ceil(Math.sqrt((double) dx * dx + (double) dz * dz));
        if (spacing == 0) {
            strip(job, x, z);
        } else if (spacing <= APRON) {
            ServerLevel level = job.level;
            // roof is one below the WORLD_SURFACE heightmap value, which is the topmost non-air
            // block of the column.
            int roof = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
            int terrain = naturalSurface(level, x, z, roof);
            // Filling starts no higher than the ocean floor.
            int floor = Math.min(terrain,
                    level.m_6924_(Heightmap.Types.OCEAN_FLOOR, x, z) - 1);

            // Smoothstep from the arena's ground level near the wall to the natural terrain at the
            // apron's edge.
            double t = spacing / (double) APRON;
            // This is the quintic smoothstep 6t^5 - 15t^4 + 10t^3, which rises from 0 at t 0 to 1
            // at t 1 with zero slope at both ends. For example, spacing 18 gives t 0.5 and soft
            // 0.5, so the target sits midway between ground and terrain.
            double soft = t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
            // At spacing 36, soft is 1 and target equals terrain, so the apron's outer edge keeps
            // its natural height.
            int target = (int) Math.round(job.arena.ground() * (1.0 - soft) + terrain * soft);

            // Clear vegetation standing above the natural surface.
            for (int y = terrain + 1; y <= roof + 8; y++) {
                BlockPos vegetation = new BlockPos(x, y, z);
                // The scan runs from just above the natural surface to eight blocks above roof.
                // Vegetation standing on the old surface is therefore queued for removal before
                // the column is raised or cut.
                if (isVegetation(level.m_8055_(vegetation))) {
                    job.writes.addLast(new Placement(vegetation, Blocks.f_50016_.m_49966_()));
                }
            }
            // Raised ground reuses the local surface and filler, with stone beneath.
            BlockState surface = solidAt(level, x, terrain, z, Blocks.f_50440_.m_49966_());
            // Both samples fall back to fixed blocks when the sampled state is rejected by
            // solidAt, for example when it is air or wet. A column under water still gets solid
            // ground.
            BlockState filler = solidAt(level, x, terrain - 1, z, Blocks.f_50493_.m_49966_());
            // Filling starts just above floor, which is never above terrain, so underwater columns
            // fill up from the ocean floor. For example, floor 50 and target 64 write stone at y
            // 51 to 60, filler at 61 to 63 and surface at 64.
            if (target >= floor) {
                for (int y = floor + 1; y <= target; y++) {
                    BlockState state = y == target ? surface
                            : (y >= target - 3 ? filler : Blocks.f_50069_.m_49966_());
                    job.writes.addLast(new Placement(new BlockPos(x, y, z), state));
                }
            }
            // Cut ground above the target down to air and cap it with the surface block.
            if (terrain > target) {
                // The cut clears from target + 1 up to whichever is higher, eight above roof or
                // five above terrain. The surface block at target is queued after the cut, and
                // writes apply in queue order.
                for (int y = target + 1; y <= Math.max(roof + 8, terrain + 5); y++) {
                    job.writes.addLast(new Placement(new BlockPos(x, y, z),
                            Blocks.f_50016_.m_49966_()));
                }
                job.writes.addLast(new Placement(new BlockPos(x, target, z), surface));
            }
        }
    }

    private static void strip(Job job, int x, int z) {
        BoundingBox box = job.arena.box();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, 0, z);
        for (int y = box.m_162396_(); y <= box.m_162400_(); y++) {
            // Checks every y across the footprint's height in this column and queues air only
            // where the block carries the tag. Nothing else inside the footprint is changed.
            if (job.level.m_8055_(cursor.m_142448_(y)).m_204336_(BlockTags.f_13035_)) {
                job.writes.addLast(new Placement(new BlockPos(x, y, z),
                        Blocks.f_50016_.m_49966_()));
            }
        }
    }

    private static int naturalSurface(ServerLevel level, int x, int z, int roof) {
        // Look at most 64 blocks below the roof.
        int floor = Math.max(level.m_141937_(), roof - 64);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, roof, z);
        // Walks down from roof and returns the first block that is not air, not vegetation and
        // dry. If none is found within the window, roof itself is returned.
        for (int y = roof; y >= floor; y--) {
            BlockState state = level.m_8055_(cursor.m_142448_(y));
            if (!state.m_60795_() && !isVegetation(state) && state.m_60819_().m_76178_()) {
                return y;
            }
        }
        return roof;
    }

    private static BlockState solidAt(ServerLevel level, int x, int y, int z, BlockState fallback) {
        // Positions outside the level's height range return the fallback without reading the
        // level.
        if (y < level.m_141937_() || y >= level.m_151558_()) {
            return fallback;
        }
        BlockState state = level.m_8055_(new BlockPos(x, y, z));
        return state.m_60795_() || !state.m_60819_().m_76178_() || state.m_247087_()
                ? fallback : state;
    }

    private static boolean isVegetation(BlockState state) {
        // Air is never vegetation, so naturalSurface and the clearing scan both treat it
        // separately.
        if (state.m_60795_()) {
            return false;
        }
        // Either tag, or anything dry that does not block motion.
        return state.m_204336_(BlockTags.f_13035_) || state.m_204336_(BlockTags.f_13106_)
                || (state.m_60819_().m_76178_() && !state.m_280555_());
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent incoming) {
        // With everything cleared, arenas are learned again from later chunk loads, and chunks
        // blended before can be queued once more.
        ARENAS.clear();
        BLENDED.clear();
        TASKS.clear();
        PARKED.clear();
    }

    /**
     * Holds one chunk's progress. column counts measured columns up to 256, writes holds
     * placements not yet applied, and key is the BLENDED entry dropped if the chunk is found
     * unloaded.
     */
    private static final class Job {
        final ServerLevel level;
        final Arena arena;
        final ChunkPos chunk;
        final long key;
        final ArrayDeque<Placement> writes = new ArrayDeque<>();
        int column;

        Job(ServerLevel level, Arena arena, ChunkPos chunk, long key) {
            this.level = level;
            this.arena = arena;
            this.chunk = chunk;
            this.key = key;
        }
    }

    private record Placement(BlockPos position, BlockState state) {
    }
}
