/*
 * Builds the palace dimension's blocks one chunk at a time, when the chunk is first seen. When a
 * chunk loads in DIMENSION, fill writes the part of the terrain ball and of the palace schematic
 * that falls inside it, then records the chunk as filled through CityPlan. Every 40 ticks lookAt
 * scans the chunks around each player for any that are still unfilled, fills them, and has supply
 * relight them and send them again. Once the chunk holding ZENO_SPOT is filled and the court's
 * chunks have their entities loaded, occupy places the court figures and the hall lights. It does
 * this once per STATE_TAG, which is kept in CityPlan's marker. fill calls materials itself before
 * it reads the cached block states.
 */
package com.cysator.arena;

import com.cysator.CysaTor;
import com.cysator.EntitySweep;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Builds the Zeno palace dimension: a disc of terrain with the palace schematic
 * pasted on top, filled section by section, and places the court figures once
 * the palace stands.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class PalaceLevel {

    /**
     * Key of the palace dimension; loaded and lookAt return at once for any other level.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("cysator", "zeno_palace"));

    /**
     * Resource path handed to CityPlan.fetchOne; when that yields null, fill builds only the
     * terrain.
     */
    private static final String PATH = "/data/cysator/structures/zeno_palace.schem";

    /** Radius of the terrain disc around the world origin. */
    private static final int RADIUS_BLOCKS = 140;
    /** Highest level of the terrain. */
    private static final int CAP = 100;

    // ---- where the schematic's origin lies in the world.

    private static final int CORNER_X = -75;
    /**
     * A schematic cell (px, y, pz) is written at world (CORNER_X + px, CORNER_Y + y, CORNER_Z +
     * pz), so plan row 0 lies at world level 81.
     */
    private static final int CORNER_Y = 81;
    private static final int CORNER_Z = -48;
    private static final BlockPos MARKER_IN_PLAN = new BlockPos(61, 21, 47);

    /**
     * ZENO_SPOT also decides when the court may be set up: its chunk is (-14 >> 4, 1 >> 4) = (-1,
     * 0), and occupy waits until that chunk is filled.
     */
    public static final BlockPos ZENO_SPOT   = new BlockPos(-14, 104, 1);
    public static final BlockPos GUARD_LEFT  = new BlockPos(-16, 102, -1);
    public static final BlockPos GUARD_RIGHT = new BlockPos(-12, 102, -1);
    public static final BlockPos PRIEST_SPOT = new BlockPos(-18, 102, -4);
    public static final BlockPos ARRIVAL     = new BlockPos(-13, 102, -44);

    /**
     * Null until materials runs; after that each holds either the dragonminez block or its
     * fallback.
     */
    private static BlockState grassBlock, dirt, stoneBlock;

    private PalaceLevel() {}

    /**
     * grassBlock alone is tested as the "already resolved" flag because all three fields are
     * assigned together in one call.
     */
    private static void materials() {
        if (grassBlock != null) return;
        grassBlock = fetchOne("namek_grass_block", Blocks.f_50440_.m_49966_());
        dirt       = fetchOne("namek_dirt",        Blocks.f_50493_.m_49966_());
        stoneBlock = fetchOne("namek_stone",       Blocks.f_50069_.m_49966_());
    }

    /**
     * Looks the name up in the dragonminez namespace. A missing entry logs a warning and returns
     * the given replacement, so the terrain is still built.
     */
    private static BlockState fetchOne(String name, BlockState replacement) {
        Block block = ForgeRegistries.BLOCKS.getValue(ResourceLocation.fromNamespaceAndPath("dragonminez", name));
        if (block == null) {
            CysaTor.LOGGER.warn("[Palace] dragonminez:{} is missing - using {} instead.", name, replacement);
            return replacement;
        }
        return block.m_49966_();
    }

    @SubscribeEvent
    public static void loaded(ChunkEvent.Load event) {
        // Only server levels are handled; the client's chunk loads fall through.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != DIMENSION) return;
        // Failures are caught and logged so that one bad chunk does not break chunk loading; that
        // chunk then stays unfilled for lookAt to retry.
        try {
            fill(level, event.getChunk());
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[Palace] Section {} failed.", event.getChunk().m_7697_(), t);
        }
    }

    /**
     * Every 40 ticks, fills the loaded sections around each player that were not
     * filled on load and sends them to the clients again; then sets up the court.
     */
    @SubscribeEvent
    public static void lookAt(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;
        // Runs at the end of a tick, in the palace level only, on every 40th game tick, and only
        // while players are present.
        if (level.m_46472_() != DIMENSION || level.m_46467_() % 40 != 0 || level.m_6907_().isEmpty()) {
            return;
        }
        // The scan reaches one chunk past the player-list value, so the square has (2·reach + 1)²
        // chunks: a value of 10 gives reach 11 and 23 × 23 = 529 chunks per player.
        int reach = level.m_7654_().m_6846_().m_11312_() + 1;
        for (ServerPlayer player : level.m_6907_()) {
            ChunkPos center = player.m_146902_();
            for (int x = -reach; x <= reach; x++)
            for (int z = -reach; z <= reach; z++) {
                ChunkPos pos = new ChunkPos(
                        center.f_45578_ + x, center.f_45579_ + z);
                // Chunks outside the disc or already filled cost only these two checks on later
                // passes.
                if (!touched(pos) || CityPlan.isFilled(level, pos)) continue;
                LevelChunk chunk =
                        level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
                // Chunks that are not loaded come back null and are skipped; they get filled by
                // loaded when they arrive.
                if (chunk == null) continue;
                try {
                    int set = fill(level, chunk);
                    // The chunk is resent only when fill actually wrote blocks, because clients
                    // may already hold the empty version.
                    if (set > 0) {
                        CysaTor.LOGGER.info("[Palace] Section {} amended.", pos);
                        supply(level, chunk);
                    }
                } catch (Throwable t) {
                    CysaTor.LOGGER.error("[Palace] Amendment {} failed.", pos, t);
                }
            }
        }
        try {
            // Called on every pass; occupy itself returns early once the current layout is in
            // place.
            occupy(level);
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[Palace] Court setup failed.", t);
        }
    }

    /**
     * One court position: the entity type id, the block it stands on, and the yaw used for every
     * rotation the entity keeps.
     */
    private record Spot(String figureData, BlockPos at, float look) {}

    /**
     * The order and every field feed STATE_TAG through Arrays.hashCode, so changing an id, a spot
     * or an angle triggers a new setup.
     */
    private static final Spot[] COURT = {
            new Spot("cysator:saga_gp_daishinkan", PRIEST_SPOT, -172.9F),
            new Spot("cysator:saga_gp_zenoguard",  GUARD_LEFT,  -176.0F),
            new Spot("cysator:saga_gp_zenoguard",  GUARD_RIGHT,  178.7F),
    };

    // ---- the hall: where the lights go under the ceiling.

    private static final int HALL_X0 = -23, HALL_X1 = -5;
    /**
     * Both bounds are inclusive, and the light grid starts at the low corner.
     */
    private static final int HALL_Z0 = -21, HALL_Z1 = -2;
    /** World level just below the hall ceiling. */
    private static final int HALL_Y = 110;
    /** Distance between two light blocks. */
    private static final int LIGHT_SPACING = 4;
    /**
     * Raising VERSION makes occupy run again even when COURT is unchanged.
     */
    private static final int VERSION = 2;

    /** Changes with the court layout, so a changed court is set up again. */
    private static final int STATE_TAG = Arrays.hashCode(COURT) * 31 + VERSION;

    /**
     * Places the court figures and the hall lights, once per {@link #STATE_TAG} and
     * only after the section holding {@link #ZENO_SPOT} has been filled and the
     * entities of the court's sections are loaded.
     */
    private static void occupy(ServerLevel level) {
        // lineup holds the tag of the last completed setup; a match means this layout is already
        // standing.
        var progress = CityPlan.marker(level);
        if (progress.lineup == STATE_TAG) return;
        // Without the filled chunk there is no floor under the figures yet, and the sweep below
        // sees only loaded entities, so setup waits for a later pass.
        if (!CityPlan.isFilled(level, new ChunkPos(
                ZENO_SPOT.m_123341_() >> 4, ZENO_SPOT.m_123343_() >> 4))
                || Arrays.stream(COURT).anyMatch(spot -> !level.m_143319_(ChunkPos.m_151388_(spot.at())))) return;

        int placed = 0;
        // Remove earlier copies of the court before placing it again.
        Set<String> oursOnly = new HashSet<>();
        for (Spot spot : COURT) oursOnly.add(spot.figureData());
        // Removes every entity of a court type in the level, wherever it stands, so a rerun never
        // leaves duplicates.
        EntitySweep.sweep(level.m_142646_().m_142273_(), entity -> {
            var id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            return id != null && oursOnly.contains(id.toString());
        });
        for (Spot spot : COURT) {
            EntityType<?> kindOf = ForgeRegistries.ENTITY_TYPES.getValue(
                    ResourceLocation.m_135820_(spot.figureData()));
            if (kindOf == null) {
                CysaTor.LOGGER.warn("[Palace] {} is not registered.", spot.figureData());
                continue;
            }
            // A type that yields no entity is skipped without a warning and does not count as
            // placed.
            Entity subject = kindOf.m_20615_(level);
            if (subject == null) continue;
            // Adding 0.5 centres the figure on its block; the height is taken as given.
            subject.m_7678_(spot.at().m_123341_() + 0.5, spot.at().m_123342_(), spot.at().m_123343_() + 0.5,
                    spot.look(), 0.0F);
            subject.m_146922_(spot.look());
            subject.m_5616_(spot.look());
            // Body and head fields are set to the same yaw, so every rotation the entity keeps
            // starts at look.
            if (subject instanceof LivingEntity livingEntity) {
                livingEntity.f_20883_ = spot.look();
                livingEntity.f_20884_ = spot.look();
                livingEntity.f_20886_ = spot.look();
            }
            if (subject instanceof Mob mob) {
                mob.m_21530_();
                mob.m_21557_(true);
            }
            // Tagged before it is added, so the protection is already in place when
            // SpectatorGuard.joinEvent sees the entity join.
            SpectatorGuard.protect(subject);
            // Only figures the level accepts are counted and get their block cleared.
            if (level.m_7967_(subject)) {
                placed++;
                // Clear certain blocks standing where the figure was placed.
                var armed = level.m_8055_(spot.at()).m_60734_();
                // These are the same three block kinds that fill leaves out of the schematic.
                if (armed == Blocks.f_50330_ || armed == Blocks.f_50268_ || armed == Blocks.f_50090_) {
                    level.m_7731_(spot.at(), Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }

        // Light blocks in a grid under the hall ceiling, only where there is air.
        int lights = 0;
        var spot = new BlockPos.MutableBlockPos();
        // The steps give x = -23, -19, -15, -11, -7 and z = -21, -17, -13, -9, -5, so at most 25
        // lights are placed.
        for (int x = HALL_X0; x <= HALL_X1; x += LIGHT_SPACING)
        for (int z = HALL_Z0; z <= HALL_Z1; z += LIGHT_SPACING) {
            spot.m_122178_(x, HALL_Y, z);
            // Light blocks go only into air, so palace blocks at that level are never replaced.
            if (level.m_8055_(spot).m_60795_()) {
                level.m_7731_(spot,
                        Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, 15), 2);
                lights++;
            }
        }

        // The tag is stored only after everything above has succeeded. An exception leaves it
        // unset, so the next pass sweeps the partial court and tries again.
        progress.lineup = STATE_TAG;
        progress.m_77762_();
        CysaTor.LOGGER.info("[Palace] {} of {} courtiers placed, {} lights under the ceiling.",
                placed, COURT.length, lights);
    }

    /** Checks the section's nearest corner against the radius of the disc. */
    private static boolean touched(ChunkPos pos) {
        // For each axis, the smaller absolute value of the chunk's two block edges is its nearest
        // coordinate. Chunk (8, 0) gives 128 and 0: 16384 ≤ 19600, so it counts.
        // Chunk (9, 0) gives 144 and 0: 20736, so it does not. A chunk counts when any part of its
        // square lies inside the radius.
        int nx = Math.min(Math.abs(pos.m_45604_()), Math.abs(pos.m_45608_()));
        int nz = Math.min(Math.abs(pos.m_45605_()), Math.abs(pos.m_45609_()));
        return nx * nx + nz * nz <= RADIUS_BLOCKS * RADIUS_BLOCKS;
    }

    /** Fills the part of the disc and of the palace that lies in this section, if
     * the section was not filled before. Returns the number of placed blocks. */
    private static int fill(ServerLevel level, ChunkAccess chunk) {
        ChunkPos pos = chunk.m_7697_();
        if (!touched(pos)) return 0;
        if (CityPlan.isFilled(level, pos)) return 0;
        materials();
        // plan may be null; the terrain is still written.
        CityPlan plan = CityPlan.fetchOne(PATH);
        int placed = 0;
        var spot = new BlockPos.MutableBlockPos();
        // Terrain first: a ball of the disc radius, cut off at CAP, with grass on top,
        // three layers of dirt below and stone underneath.
        for (int x = 0; x < 16; x++) {
            int wx = pos.m_45604_() + x;
            for (int z = 0; z < 16; z++) {
                int wz = pos.m_45605_() + z;
                // The column's height is the half-chord of a ball of radius 140. At the origin
                // reach is 140, so y runs from -140 up to the cap of 100. At wx = wz = 98, squared
                // is 19600 − 9604 − 9604 = 392, reach is 19, and the column spans -19..19 with
                // grass at 19.
                int squared = RADIUS_BLOCKS * RADIUS_BLOCKS - wx * wx - wz * wz;
                if (squared < 0) continue;
                int reach = (int) Math.sqrt(squared);
                int top  = Math.min(reach, CAP);
                for (int y = -reach; y <= top; y++) {
                    spot.m_122178_(wx, y, wz);
                    BlockState place = y == top ? grassBlock
                            : y > top - 4 ? dirt : stoneBlock;
                    // Every write is counted, so any accepted chunk yields placed > 0 from the
                    // terrain alone.
                    chunk.m_6978_(spot, place, false);
                    placed++;
                }
            }
        }

        // Then the palace schematic on top, skipping air and a few block kinds.
        if (plan != null)
        for (int y = 0; y < plan.height(); y++)
        for (int z = 0; z < 16; z++) {
            // pz is the schematic row for this z; rows before or past the plan are skipped.
            int pz = pos.m_45605_() + z - CORNER_Z;
            if (pz < 0 || pz >= plan.length()) continue;
            // px is the plan column of the chunk's first x. For a chunk at x = -80..-65, px = -5
            // and begin = 5, so plan column 0 lands at world x = -75. When px ≤ -16 the whole
            // chunk lies before the plan.
            int px = pos.m_45604_() - CORNER_X;
            int begin  = Math.max(0, -px);
            if (begin >= 16) continue;
            // The row is read in order from the first column inside this section.
            CityPlan.Line line = plan.line(y, pz, px + begin);
            // nextOne is called once per column before any skip, so the reader stays aligned with
            // x; moving a continue above it would shift every later block in the row.
            for (int x = begin; x < 16 && px + x < plan.width(); x++) {
                BlockState state = line.nextOne();
                if (state == null || state.m_60795_()) continue;
                if (state.m_60713_(Blocks.f_50090_) || state.m_60713_(Blocks.f_50268_)
                        || state.m_60713_(Blocks.f_50330_)) continue;
                int floor = CORNER_Y + y;
                // This one block kind is left out only at world level 102, which is the height of
                // GUARD_LEFT, GUARD_RIGHT, PRIEST_SPOT and ARRIVAL.
                if (floor == 102 && state.m_60713_(Blocks.f_50283_)) continue;
                spot.m_122178_(pos.m_45604_() + x, CORNER_Y + y, pos.m_45605_() + z);
                chunk.m_6978_(spot, state, false);
                placed++;
            }
        }

        // A chunk where nothing was written is not marked, so it is checked again later.
        if (placed > 0) { CityPlan.markFilled(level, pos); chunk.m_8092_(true); }
        return placed;
    }

    /**
     * Relights a section filled after the clients received it and sends it again,
     * with its light, to the players nearby.
     */
    private static void supply(ServerLevel level, LevelChunk chunk) {
        ThreadedLevelLightEngine lightEngine =
                level.m_7726_().m_7827_();
        chunk.m_8094_(false);
        // The light work finishes as a future; its continuation is handed to the server's
        // executor, so the packet is built and sent on the server thread.
        lightEngine.m_9353_(chunk, false).thenAccept(done -> level.m_7654_().execute(() -> {
            try {
                chunk.m_8094_(true);
                var packet = new ClientboundLevelChunkWithLightPacket(chunk, lightEngine, null, null);
                for (var player : level.m_6907_()) {
                    // Only players whose chunk is within distance 32 of this chunk receive the
                    // packet.
                    if (player.m_146902_().m_45594_(chunk.m_7697_()) <= 32) {
                        player.f_8906_.m_9829_(packet);
                    }
                }
            } catch (Throwable t) {
                CysaTor.LOGGER.error("[Palace] Supplying failed.", t);
            }
        }));
    }
}
