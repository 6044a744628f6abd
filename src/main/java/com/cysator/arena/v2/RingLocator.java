/*
 * Finds the v2 ring at a position: the Tenkaichi ring TournamentArena finds there, with its two
 * fight spots as the sides' starting spots and its box widened by a block as the bounds. heldByV1
 * says whether the old arena (a v1 tournament or a spar) is using that same ring.
 */
package com.cysator.arena.v2;

import com.cysator.arena.ArenaEvent;
import com.cysator.tournament.TournamentArena;
import com.cysator.tournament.TournamentState;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/** Where the v2 ring is. */
public final class RingLocator {

    private RingLocator() {}

    /** The ring near this position, or null when there is none. */
    public static Ring locate(ServerLevel level, BlockPos near) {
        BlockPos centre = TournamentArena.ringCentre(level, near, TournamentState.Kind.TENKAICHI);
        if (centre == null) return null;
        BoundingBox box = TournamentArena.bounds(level, centre);
        List<BlockPos> spots = TournamentArena.fightSpots(level, centre, TournamentState.Kind.TENKAICHI);
        if (box == null || spots.size() < 2) return null;
        AABB bounds = new AABB(box.m_162395_() - 1, box.m_162396_() - 1, box.m_162398_() - 1,
                box.m_162399_() + 2, box.m_162400_() + 1, box.m_162401_() + 2);
        return new Ring(level.m_46472_(), centre, centre.m_7495_(),
                TournamentArena.standing(level, spots.get(0)), TournamentArena.standing(level, spots.get(1)), bounds);
    }

    /** Whether the v1 arena is using this ring now. */
    public static boolean heldByV1(ServerLevel level, Ring ring) {
        return level != null && ring != null && level.m_46472_().equals(ring.level())
                && ArenaEvent.busy(level, ring.centre());
    }
}
