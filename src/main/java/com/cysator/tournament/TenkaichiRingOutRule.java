/*
 * The Tenkaichi ring-out rule, read from the ground: a body is on the ring while the block under it
 * at the floor's height is part of the platform, and out once that block is grass or nothing at
 * all, or once the body has dropped below the floor. The floor lies one block under the ring's
 * centre.
 */
package com.cysator.tournament;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Grass is out, the platform is in. */
public final class TenkaichiRingOutRule {

    private TenkaichiRingOutRule() {}

    /** Whether a body standing at {@code at} is on the floor of the ring centred at {@code ring}. */
    public static boolean onTheFloor(ServerLevel level, BlockPos at, BlockPos ring) {
        if (level == null || at == null || ring == null) return false;
        int floorY = ring.m_123342_() - 1;
        // Below the platform is out, whatever is under the body there.
        if (at.m_123342_() < floorY) return false;
        BlockState under = level.m_8055_(new BlockPos(at.m_123341_(), floorY, at.m_123343_()));
        return !under.m_60795_() && under.m_60734_() != Blocks.f_50440_;
    }
}
