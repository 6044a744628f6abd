/*
 * Finds ground on a world's surface for the conquest's sites, foes and flag. floor reads a column
 * of blocks from the top down for the first solid block with room above it for a body of the
 * given width and height; spot and ring cast random places round a centre and keep those with
 * ground; ready tells whether a site's land is loaded and has ground. The reason of the last
 * failure is kept for the campaign's log lines (why).
 */
package com.cysator.conquest;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Ground on a conquest world.
 */
public final class ConquestSites {

    /** Tries a random place gets before a spot is given up. */
    private static final int TRIES = 16;
    /** How far apart the sites of one ring keep. */
    private static final double APART = 8.0;

    /** Why the last search found nothing. */
    private static volatile String why = "none";

    private ConquestSites() {}

    /** Why the last search found no ground. */
    public static String why() {
        return why;
    }

    /**
     * The y a body {@code width} wide and {@code height} tall stands at in the column (x, z): one
     * above the highest solid block with room above it. Integer.MIN_VALUE when there is none.
     */
    public static int floor(ServerLevel level, int x, int z, float width, float height) {
        if (!level.m_46749_(new BlockPos(x, 0, z))) {
            why = "the land at (" + x + ", " + z + ") is not loaded";
            return Integer.MIN_VALUE;
        }
        int reach = Math.max(0, (int) Math.ceil(width / 2.0f - 0.5f));
        int tall = Math.max(1, (int) Math.ceil(height));
        boolean ground = false;
        for (int y = level.m_151558_() - tall - 1; y > level.m_141937_(); y--) {
            if (!solid(level.m_8055_(new BlockPos(x, y - 1, z)))) continue;
            ground = true;
            if (room(level, x, y, z, reach, tall)) return y;
        }
        why = ground ? "no room to stand at (" + x + ", " + z + ")" : "no ground at (" + x + ", " + z + ")";
        return Integer.MIN_VALUE;
    }

    /** Whether a site's land is loaded and has ground to stand on. */
    public static boolean ready(ServerLevel level, int x, int z) {
        return floor(level, x, z, 1.0f, 2.0f) != Integer.MIN_VALUE;
    }

    /** Why a site is not ready, or "ready". */
    public static String whyNot(ServerLevel level, int x, int z) {
        return ready(level, x, z) ? "ready" : why;
    }

    /**
     * Up to {@code count} places with ground, spread round (cx, cz) between {@code min} and
     * {@code max} blocks out, at least 8 apart and no further than {@code half} from the middle
     * of the world along either axis.
     */
    public static List<BlockPos> ring(ServerLevel level, Random random, int cx, int cz, int count,
            double min, double max, int half) {
        List<BlockPos> out = new ArrayList<>();
        double turn = random.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < count; i++) {
            for (int attempt = 0; attempt < TRIES / 2; attempt++) {
                double angle = turn + (i + random.nextDouble() * 0.6 - 0.3) * (Math.PI * 2.0 / Math.max(1, count));
                double r = min + random.nextDouble() * Math.max(0.0, max - min);
                int x = (int) Math.floor(cx + Math.cos(angle) * r);
                int z = (int) Math.floor(cz + Math.sin(angle) * r);
                if (half > 0 && (Math.abs(x) > half - 4 || Math.abs(z) > half - 4)) {
                    why = "the ring leaves the world's edge";
                    continue;
                }
                int y = floor(level, x, z, 1.0f, 2.0f);
                if (y == Integer.MIN_VALUE || crowded(out, x, z)) continue;
                out.add(new BlockPos(x, y, z));
                break;
            }
        }
        return out;
    }

    /**
     * A place with room for a body of {@code type} between {@code from} and {@code to} blocks
     * from (x, z), standing in the middle of its block; null when none of the tries found ground.
     */
    public static Vec3 spot(ServerLevel level, Random random, double x, double z, double from, double to,
            EntityType<?> type) {
        float width = type == null ? 0.6f : type.m_20680_().f_20377_;
        float height = type == null ? 1.8f : type.m_20680_().f_20378_;
        for (int attempt = 0; attempt < TRIES; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double r = from + random.nextDouble() * Math.max(0.0, to - from);
            int bx = (int) Math.floor(x + Math.cos(angle) * r);
            int bz = (int) Math.floor(z + Math.sin(angle) * r);
            int y = floor(level, bx, bz, width, height);
            if (y != Integer.MIN_VALUE) return new Vec3(bx + 0.5, y, bz + 0.5);
        }
        return null;
    }

    private static boolean crowded(List<BlockPos> taken, int x, int z) {
        for (BlockPos p : taken) {
            double dx = p.m_123341_() - x;
            double dz = p.m_123343_() - z;
            if (dx * dx + dz * dz < APART * APART) {
                why = "the places of the ring crowd each other";
                return true;
            }
        }
        return false;
    }

    private static boolean room(ServerLevel level, int x, int y, int z, int reach, int tall) {
        for (int dx = -reach; dx <= reach; dx++)
            for (int dz = -reach; dz <= reach; dz++)
                for (int dy = 0; dy < tall; dy++)
                    if (!level.m_8055_(new BlockPos(x + dx, y + dy, z + dz)).m_60795_()) return false;
        return true;
    }

    private static boolean solid(BlockState state) {
        return !state.m_60795_() && state.m_60819_().m_76178_();
    }
}
