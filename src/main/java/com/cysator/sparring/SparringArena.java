/*
 * The platform a spar is fought on away from the Tenkaichi ring: a square of stone floating in
 * open air above the player, built when the spar starts, kept whole while it runs and taken down
 * when it ends. findCentre looks for a place with room for it; the player and the opponent stand
 * on pads on opposite sides of the centre, and bounds is the space the two must stay in.
 */
package com.cysator.sparring;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Our own sparring platform. */
public final class SparringArena {

    /** Half the platform's width: a 15 by 15 square. */
    private static final int RADIUS = 7;
    /** How far the pads lie from the centre. */
    private static final int PAD = 5;
    /** The air the platform needs above it. */
    private static final int HEADROOM = 8;
    /** How high above the player the platform is tried first, and how far up it may go. */
    private static final int LIFT = 24, LIFT_MOST = 64;
    /** How far past the platform's edge, and above it, a fighter may be before he has left. */
    private static final double SLACK = 5.0, ABOVE = 16.0, BELOW = 6.0;

    private SparringArena() {}

    /** The centre of a platform with open air around it above the player, or null when there is no room. */
    public static BlockPos findCentre(ServerLevel level, ServerPlayer player) {
        BlockPos base = player.m_20183_();
        for (int up = LIFT; up <= LIFT_MOST; up += 4) {
            BlockPos centre = base.m_6630_(up);
            if (centre.m_123342_() + HEADROOM >= level.m_151558_()) return null;
            if (clear(level, centre)) return centre;
        }
        return null;
    }

    /** Whether the platform's floor and the air above it are empty. */
    private static boolean clear(ServerLevel level, BlockPos centre) {
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                for (int dy = -1; dy <= HEADROOM; dy++) {
                    if (!level.m_8055_(centre.m_7918_(dx, dy, dz)).m_60795_()) return false;
                }
            }
        }
        return true;
    }

    /** Lays the floor under the centre. */
    public static void build(ServerLevel level, BlockPos centre) {
        BlockState floor = Blocks.f_50470_.m_49966_();
        forEachFloor(centre, at -> level.m_7731_(at, floor, 3));
    }

    /** Takes the floor away again. */
    public static void remove(ServerLevel level, BlockPos centre) {
        BlockState air = Blocks.f_50016_.m_49966_();
        forEachFloor(centre, at -> {
            if (level.m_8055_(at).m_60734_() == Blocks.f_50470_) level.m_7731_(at, air, 3);
        });
    }

    /** Puts back any floor block the fight broke. */
    public static void repair(ServerLevel level, BlockPos centre) {
        BlockState floor = Blocks.f_50470_.m_49966_();
        forEachFloor(centre, at -> {
            if (level.m_8055_(at).m_60795_()) level.m_7731_(at, floor, 3);
        });
    }

    private static void forEachFloor(BlockPos centre, java.util.function.Consumer<BlockPos> each) {
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) each.accept(centre.m_7918_(dx, -1, dz));
        }
    }

    /** Where the player starts. */
    public static BlockPos playerSpot(BlockPos centre) {
        return centre.m_7918_(-PAD, 0, 0);
    }

    /** Where the opponent starts, facing the player. */
    public static BlockPos opponentSpot(BlockPos centre) {
        return centre.m_7918_(PAD, 0, 0);
    }

    /** The space both fighters must stay in. */
    public static AABB bounds(BlockPos centre) {
        double reach = RADIUS + 1 + SLACK;
        return new AABB(centre.m_123341_() + 0.5 - reach, centre.m_123342_() - BELOW, centre.m_123343_() + 0.5 - reach,
                centre.m_123341_() + 0.5 + reach, centre.m_123342_() + ABOVE, centre.m_123343_() + 0.5 + reach);
    }
}
