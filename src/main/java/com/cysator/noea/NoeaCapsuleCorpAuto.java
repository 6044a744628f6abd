/*
 * When the config switch is on at server start, runs a search every 100 server ticks while
 * CapsuleCorpSavedData shows the site neither built nor placed. Each search tests eight spiral
 * candidates with levelGround, and the first accepted plot is recorded and handed to the schematic
 * builder, whose callback marks the data built. tries, candidate and active are static and reset
 * only by onServerStarted, so the spiral carries on from one search to the next.
 */
package com.cysator.noea;

import com.butterjaffa.noeabosses.CapsuleCorpSavedData;
import com.butterjaffa.noeabosses.CapsuleCorpSchematicBuilder;
import com.cysator.CysaTor;
import com.cysator.form.SparkingServerConfig;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// While Capsule Corp is unbuilt, periodically searches for level dry ground near the world
// spawn (golden-angle directions at growing distances) and schedules the build with
// CapsuleCorpSchematicBuilder.

@Mod.EventBusSubscriber(modid = "cysator")
public final class NoeaCapsuleCorpAuto
{
    private static final int FIRST_DISTANCE = 100;
    private static final int STEP = 30;
    private static final int LOOKS_PER_TRY = 8;     // candidate sites checked per search
    private static final int MAX_TRIES = 12;        // searches before giving up
    private static final int HALF_SIZE = 24;
    private static final int MAX_HEIGHT_SPREAD = 6; // allowed height difference across the plot
    /**
     * About 2.4 radians; turning by it for each candidate spreads successive sites around the
     * spawn instead of lining them up.
     */
    private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));
    private static final int CHECK_EVERY = 100;     // ticks between searches

    private static int tries;
    private static int candidate;
    private static boolean active;

    private NoeaCapsuleCorpAuto() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event)
    {
        tries = 0;
        candidate = 0;
        active = SparkingServerConfig.capsuleCorpNearSpawn();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event)
    {
        if (!active || event.phase != TickEvent.Phase.END)
        {
            return;
        }
        ServerLevel overworld = event.getServer().m_129783_();
        // With CHECK_EVERY at 100, this passes only when the remainder is 20, which is once in
        // every 100 consecutive values.
        if (overworld.m_46467_() % CHECK_EVERY != CHECK_EVERY / 5)
        {
            return;
        }
        CapsuleCorpSavedData data = CapsuleCorpSavedData.get(overworld);
        if (data.isBuilt())
        {
            active = false; // already built — stop checking
            return;
        }
        if (data.getPosition() != null || CapsuleCorpSchematicBuilder.isBuilding() || CapsuleCorpSchematicBuilder.isRemoving())
        {
            return; // a placement or build is already under way
        }
        // Twelve searches of eight looks cover candidates 0-95, so the farthest site tried is 100
        // + 95 × 30 = 2950 blocks out.
        if (tries >= MAX_TRIES)
        {
            CysaTor.LOGGER.warn("[CapsuleCorp] Could not find level ground for Capsule Corp near spawn; leaving it to Noea.");
            active = false;
            return;
        }
        tries++;
        BlockPos spawn = overworld.m_220360_();
        // Seeding Random with the m_7328_ value XOR a fixed constant gives the same base for the
        // same value on every search, so the spiral's starting direction holds steady between
        // ticks and restarts.
        double base = new Random(overworld.m_7328_() ^ 0x43435F4E4541L).nextDouble() * Math.PI * 2.0;
        for (int look = 0; look < LOOKS_PER_TRY; look++)
        {
            double angle = base + candidate * GOLDEN_ANGLE;
            // Example: candidate 3 sits 100 + 3 × 30 = 190 blocks out, at base + 3 × GOLDEN_ANGLE.
            int distance = FIRST_DISTANCE + candidate * STEP;
            int x = spawn.m_123341_() + (int) Math.round(Math.cos(angle) * distance);
            int z = spawn.m_123343_() + (int) Math.round(Math.sin(angle) * distance);
            int ground = levelGround(overworld, x, z);
            if (ground >= 0)
            {
                BlockPos site = new BlockPos(x, ground, z);
                data.markBuildStarted(site);
                boolean started = CapsuleCorpSchematicBuilder.schedule(overworld, site, done -> data.markBuilt(done));
                if (started)
                {
                    CysaTor.LOGGER.info("[CapsuleCorp] Building Noea's Capsule Corp near spawn at {}.", site.m_123344_());
                    // candidate also advances on success, so any later search resumes past this
                    // site.
                    candidate++;
                    return;
                }
                data.clearPlacement(); // the build did not start — try the next candidate
            }
            candidate++;
        }
    }

    /**
     * A level plot: a 3x3 grid of samples across the site must all be dry land within
     * MAX_HEIGHT_SPREAD of each other. Returns the y just below the centre ground, or -1.
     */
    private static int levelGround(ServerLevel level, int cx, int cz)
    {
        // Starting at the extreme ints lets the first sample set both bounds.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int centre = -1;
        // Offsets run -24, 0 and 24 on each axis, giving nine samples: the corners, edge midpoints
        // and centre of a 49-block square.
        for (int dx = -HALF_SIZE; dx <= HALF_SIZE; dx += HALF_SIZE)
        {
            for (int dz = -HALF_SIZE; dz <= HALF_SIZE; dz += HALF_SIZE)
            {
                int x = cx + dx;
                int z = cz + dz;
                // x >> 4 and x & 15 split a block coordinate into chunk and in-chunk parts and
                // hold for negative values; for example, x = -1 gives chunk -1, column 15.
                ChunkAccess chunk = level.m_6522_(x >> 4, z >> 4, ChunkStatus.f_62319_, true);
                if (chunk == null)
                {
                    return -1;
                }
                int surface = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE_WG, x & 15, z & 15);
                int floor = chunk.m_5885_(Heightmap.Types.OCEAN_FLOOR_WG, x & 15, z & 15);
                if (surface > floor || floor <= level.m_5736_())
                {
                    return -1; // under water or not above sea level
                }
                min = Math.min(min, floor);
                max = Math.max(max, floor);
                if (dx == 0 && dz == 0)
                {
                    centre = floor;
                }
            }
        }
        // Example: floors from 70 to 75 spread by 5, so the result is the centre floor minus one;
        // floors of 64 and 71 spread by 7 and reject the plot.
        return (max - min <= MAX_HEIGHT_SPREAD) ? centre - 1 : -1;
    }
}
