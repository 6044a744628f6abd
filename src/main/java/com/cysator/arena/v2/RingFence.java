/*
 * Keeps the ring clear during a v2 fight: every player inside the ring's box who is not part of
 * the match is put down just outside it, on the side they stood, facing the ring.
 */
package com.cysator.arena.v2;

import com.cysator.tournament.TournamentArena;
import com.cysator.tournament.TournamentSeats;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Nobody but the fighters in the ring. */
public final class RingFence {

    private RingFence() {}

    /** Moves everybody who is not in the match out of the ring. */
    public static void sweep(ServerLevel level, Ring ring, Match match) {
        if (level == null || ring == null || match == null) return;
        AABB box = ring.bounds();
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_() || match.isInside(player.m_20148_()) || !ring.contains(player.m_20182_())) continue;
            double dx = player.m_20185_() - (ring.centre().m_123341_() + 0.5);
            double dz = player.m_20189_() - (ring.centre().m_123343_() + 0.5);
            double reach = Math.sqrt(dx * dx + dz * dz);
            if (reach < 0.01) {
                dx = 1;
                dz = 0;
                reach = 1;
            }
            // Far enough along the player's own direction to clear the box's widest corner.
            double out = Math.hypot(box.f_82291_ - box.f_82288_, box.f_82293_ - box.f_82290_) / 2.0 + 2.0;
            BlockPos spot = TournamentArena.standing(level, new BlockPos(
                    (int) Math.floor(ring.centre().m_123341_() + 0.5 + dx / reach * out), ring.centre().m_123342_(),
                    (int) Math.floor(ring.centre().m_123343_() + 0.5 + dz / reach * out)));
            player.m_8999_(level, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                    TournamentSeats.facing(spot, ring.centre()), 0F);
            player.m_20256_(Vec3.f_82478_);
            player.m_5661_(Component.m_237113_("Stay out of the ring - there is a fight on.")
                    .m_130940_(ChatFormatting.GRAY), true);
        }
    }
}
