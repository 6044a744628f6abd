/*
 * Chooses where an eliminated fighter stands and which way they face. free takes the anchors from
 * anchors and gathers every seat already held by a participant. It then searches outward from each
 * anchor with around for solid ground with two free blocks above it. facing turns the seated
 * player towards the ring centre. Only the Tournament of Power has an anchor, so free returns null
 * for every other kind and callers fall back to spectator mode.
 */
package com.cysator.tournament;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Where a fighter who is in the stands can stand without touching anyone who is
 * still fighting.
 *
 * <p>Only the Tournament of Power has a stand; every other tournament has no
 * anchors. The anchor is an offset from the tournament's ring centre.
 */
public final class TournamentSeats {

    /** Offset of the Tournament of Power stand from the ring centre. */
    private static final BlockPos TOP_STAND = new BlockPos(-42, 12, -12);

    /** How far a seat may wander from its anchor looking for room. */
    private static final int SPREAD = 8;

    /**
     * How far a seated fighter may wander from their seat before they are
     * turned into a spectator.
     */
    public static final double LEASH = 12.0;

    private TournamentSeats() {}

    /** The places a body may sit for this tournament. */
    public static List<BlockPos> anchors(TournamentState state) {
        if (state.kind() != TournamentState.Kind.TOURNAMENT_OF_POWER) return List.of();
        // Example: a ring centre of (100, 64, 200) gives the anchor (58, 76, 188).
        return List.of(state.ringCentre().m_121955_(TOP_STAND));
    }

    /**
     * A place to sit that is not already taken, or null when this tournament has
     * no stands at all.
     */
    public static BlockPos free(TournamentState state, ServerLevel level) {
        List<BlockPos> anchors = anchors(state);
        if (anchors.isEmpty()) return null;

        // Built from participants' current seats. A seat becomes free again once release clears it
        // on the participant.
        Set<BlockPos> taken = new HashSet<>();
        for (TournamentParticipant who : state.participants()) {
            if (who.seat() != null) taken.add(who.seat());
        }

        for (BlockPos anchor : anchors) {
            BlockPos seat = around(anchor, level, taken);
            if (seat != null) return seat;
        }
        // No free spot near any anchor: share the first one.
        return anchors.get(0);
    }

    /** Searches square rings of growing size around the anchor for a free, standable spot. */
    private static BlockPos around(BlockPos anchor, ServerLevel level, Set<BlockPos> taken) {
        // Ring 0 tests the anchor itself, and ring r tests the border of a square 2r+1 wide,
        // nearest ring first. With SPREAD 8 that is up to 289 spots, all at the anchor's height.
        for (int ring = 0; ring <= SPREAD; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Skips interior cells that smaller rings already tested. At ring 2, (1, 1) is
                    // skipped but (2, 1) is tested.
                    if (ring > 0 && Math.abs(dx) != ring && Math.abs(dz) != ring) continue;
                    BlockPos spot = anchor.m_7918_(dx, 0, dz);
                    if (taken.contains(spot)) continue;
                    if (!standable(level, spot)) continue;
                    return spot;
                }
            }
        }
        return null;
    }

    /**
     * The block below must not be air, while the spot and the block above must both be air. Any
     * non-air block below counts as ground, solid or not.
     */
    private static boolean standable(ServerLevel level, BlockPos spot) {
        return !level.m_8055_(spot.m_7495_()).m_60795_()
                && level.m_8055_(spot).m_60795_()
                && level.m_8055_(spot.m_7494_()).m_60795_();
    }

    /** Which way to face from a seat, towards the ring. */
    public static float facing(BlockPos from, BlockPos towards) {
        double dx = towards.m_123341_() - from.m_123341_();
        double dz = towards.m_123343_() - from.m_123343_();
        // atan2 gives the angle from the +x axis, and subtracting 90 turns it into yaw, where 0
        // faces +z. Example: a ring straight south (dx 0, dz 10) gives 90 - 90 = 0. A ring
        // straight east (dx 10, dz 0) gives -90.
        return (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
    }
}
