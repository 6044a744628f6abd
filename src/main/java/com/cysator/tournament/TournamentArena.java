/*
 * Finds the tournament rings in a level and measures them. A ring is recognised by its fighting
 * surface, the mod's fight-area block (cysator:colored_stone_0) that the arena builders lay: the
 * nearest such block around a position is taken, and the connected surface at its height is the
 * ring's footprint. A footprint, once measured, is remembered per level and centre until
 * forgetFootprints is called (when the server stops), so the sweeps that ask for a ring's bounds
 * every few ticks do not walk the floor again. The centre of a ring is the block a fighter stands
 * in at the middle of the surface, one above the floor.
 */
package com.cysator.tournament;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.registries.ForgeRegistries;

/** Where the tournament rings are, and their shape. */
public final class TournamentArena {

    /** The block a ring's fighting surface is made of. */
    public static final ResourceLocation FIGHT_AREA = ResourceLocation.fromNamespaceAndPath("cysator", "colored_stone_0");

    /** How far around a position a ring is looked for, sideways. */
    private static final int REACH = 48;
    /** How far above and below a position a ring's floor is looked for. */
    private static final int ABOVE = 16, BELOW = 64;
    /** The most floor blocks one footprint is measured over. */
    private static final int MOST_CELLS = 16384;
    /** How high the space above a ring counts as the ring. */
    private static final int HEADROOM = 24;
    /** How far from the centre the two fight spots lie, for each kind, at most. */
    private static final int SPOT_TENKAICHI = 5, SPOT_POWER = 8;

    /** Measured footprints: level id and centre to the floor's box. */
    private static final Map<String, BoundingBox> FOOTPRINTS = new ConcurrentHashMap<>();

    private TournamentArena() {}

    /** The centre of the ring nearest to {@code near}, or null when there is no ring in reach. */
    public static BlockPos ringCentre(ServerLevel level, BlockPos near, TournamentState.Kind kind) {
        if (level == null || near == null) return null;
        BlockPos floor = nearestFloor(level, near);
        // A ring already measured in this level is used when the nearest surface block lies in it;
        // with no surface found, the nearest measured ring in reach is taken.
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (Map.Entry<String, BoundingBox> known : FOOTPRINTS.entrySet()) {
            if (!known.getKey().startsWith(levelId(level) + "@")) continue;
            BoundingBox measured = known.getValue();
            if (near.m_123341_() >= measured.m_162395_() - REACH && near.m_123341_() <= measured.m_162399_() + REACH
                    && near.m_123343_() >= measured.m_162398_() - REACH && near.m_123343_() <= measured.m_162401_() + REACH
                    && Math.abs(near.m_123342_() - measured.m_162396_()) <= BELOW) {
                BlockPos centre = BlockPos.m_122022_(Long.parseLong(known.getKey().substring(known.getKey().indexOf('@') + 1)));
                if (!isFloor(level, centre.m_7495_())) continue;
                // A measured footprint is one block high, so the box test asks for the floor's height.
                if (floor != null && measured.m_71051_(floor)) return centre;
                double dist = centre.m_123331_(near);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = centre;
                }
            }
        }
        if (floor == null) return best;
        BoundingBox box = measure(level, floor);
        BlockPos centre = new BlockPos((box.m_162395_() + box.m_162399_()) / 2, box.m_162396_() + 1,
                (box.m_162398_() + box.m_162401_()) / 2);
        // The middle of an odd shape may miss the surface; then the block found is the centre.
        if (!isFloor(level, centre.m_7495_())) centre = floor.m_7494_();
        FOOTPRINTS.put(key(level, centre), box);
        return centre;
    }

    /** The ring's box: its floor and the space above it; null when no ring stands at this centre. */
    public static BoundingBox bounds(ServerLevel level, BlockPos ring) {
        if (level == null || ring == null) return null;
        BoundingBox floor = FOOTPRINTS.get(key(level, ring));
        if (floor == null) {
            if (!isFloor(level, ring.m_7495_())) return null;
            floor = measure(level, ring.m_7495_());
            FOOTPRINTS.put(key(level, ring), floor);
        }
        return new BoundingBox(floor.m_162395_(), floor.m_162396_(), floor.m_162398_(),
                floor.m_162399_(), floor.m_162396_() + HEADROOM, floor.m_162401_());
    }

    /**
     * The two marks the fighters start on, either side of the centre along the ring's longer
     * side. Always two; a ring that cannot be measured gets marks the kind's distance apart.
     */
    public static List<BlockPos> fightSpots(ServerLevel level, BlockPos centre, TournamentState.Kind kind) {
        List<BlockPos> spots = new ArrayList<>(2);
        if (centre == null) return spots;
        int most = kind == TournamentState.Kind.TOURNAMENT_OF_POWER ? SPOT_POWER : SPOT_TENKAICHI;
        BoundingBox box = bounds(level, centre);
        boolean alongX = true;
        int out = most;
        if (box != null) {
            int halfX = Math.min(centre.m_123341_() - box.m_162395_(), box.m_162399_() - centre.m_123341_());
            int halfZ = Math.min(centre.m_123343_() - box.m_162398_(), box.m_162401_() - centre.m_123343_());
            alongX = halfX >= halfZ;
            // Two blocks inside the edge, but never on the centre itself.
            out = Math.max(1, Math.min(most, (alongX ? halfX : halfZ) - 2));
        }
        spots.add(alongX ? centre.m_7918_(-out, 0, 0) : centre.m_7918_(0, 0, -out));
        spots.add(alongX ? centre.m_7918_(out, 0, 0) : centre.m_7918_(0, 0, out));
        return spots;
    }

    /**
     * The nearest place to stand at this column: the position itself when there is ground under
     * it and room for a body, otherwise the first such place found going up, then down, up to
     * eight blocks; the position itself when there is none.
     */
    public static BlockPos standing(ServerLevel level, BlockPos at) {
        for (int dy = 0; dy <= 8; dy++) {
            BlockPos up = at.m_6630_(dy);
            if (standable(level, up)) return up;
            BlockPos down = at.m_6630_(-dy);
            if (standable(level, down)) return down;
        }
        return at;
    }

    /** Forgets every measured ring; the next server's levels have their own. */
    public static void forgetFootprints() {
        FOOTPRINTS.clear();
    }

    private static boolean standable(ServerLevel level, BlockPos at) {
        return !level.m_8055_(at.m_7495_()).m_60795_()
                && level.m_8055_(at).m_60795_()
                && level.m_8055_(at.m_7494_()).m_60795_();
    }

    /** Whether this block is a ring's fighting surface. */
    static boolean isFloor(ServerLevel level, BlockPos at) {
        return FIGHT_AREA.equals(ForgeRegistries.BLOCKS.getKey(level.m_8055_(at).m_60734_()));
    }

    /**
     * The fight-area block nearest to {@code near}, searched in growing squares; null if none.
     * Every second column is enough, since a ring's floor is many blocks wide.
     */
    private static BlockPos nearestFloor(ServerLevel level, BlockPos near) {
        for (int ring = 0; ring <= REACH; ring += 2) {
            for (int dx = -ring; dx <= ring; dx += 2) {
                for (int dz = -ring; dz <= ring; dz += 2) {
                    if (ring > 0 && Math.abs(dx) != ring && Math.abs(dz) != ring) continue;
                    for (int dy = ABOVE; dy >= -BELOW; dy--) {
                        BlockPos at = near.m_7918_(dx, dy, dz);
                        if (isFloor(level, at)) return at;
                    }
                }
            }
        }
        return null;
    }

    /** The box of the connected fighting surface at this block's height. */
    private static BoundingBox measure(ServerLevel level, BlockPos start) {
        int minX = start.m_123341_(), maxX = minX, minZ = start.m_123343_(), maxZ = minZ;
        Set<Long> seen = new HashSet<>();
        Queue<BlockPos> open = new ArrayDeque<>();
        open.add(start);
        seen.add(start.m_121878_());
        while (!open.isEmpty() && seen.size() < MOST_CELLS) {
            BlockPos at = open.poll();
            minX = Math.min(minX, at.m_123341_());
            maxX = Math.max(maxX, at.m_123341_());
            minZ = Math.min(minZ, at.m_123343_());
            maxZ = Math.max(maxZ, at.m_123343_());
            for (BlockPos next : new BlockPos[]{at.m_7918_(1, 0, 0), at.m_7918_(-1, 0, 0), at.m_7918_(0, 0, 1), at.m_7918_(0, 0, -1)}) {
                if (seen.add(next.m_121878_()) && isFloor(level, next)) open.add(next);
            }
        }
        return new BoundingBox(minX, start.m_123342_(), minZ, maxX, start.m_123342_(), maxZ);
    }

    private static String levelId(ServerLevel level) {
        return level.m_46472_().m_135782_().toString();
    }

    private static String key(ServerLevel level, BlockPos centre) {
        return levelId(level) + "@" + centre.m_121878_();
    }
}
