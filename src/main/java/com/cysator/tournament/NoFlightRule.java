/*
 * No flight in the Tournament of Power ring while its bell is up, unless the server's config
 * allows it. Only the two fighters in the ring are held, only in that tournament's level, and only
 * while their pairing is staged; everybody else keeps their flight.
 */
package com.cysator.tournament;

import com.cysator.form.SparkingServerConfig;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Keeps the two fighters of a Tournament of Power on their feet. */
public final class NoFlightRule {

    private NoFlightRule() {}

    /** Brings down whichever of the two fighters is flying. */
    public static void hold(TournamentState state, ServerLevel level) {
        if (state.kind() != TournamentState.Kind.TOURNAMENT_OF_POWER || SparkingServerConfig.flightInTop()) return;
        for (TournamentParticipant fighter : new TournamentParticipant[]{state.left(), state.right()}) {
            if (fighter == null || !fighter.isPlayer()) continue;
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(fighter.playerId());
            // Creative and spectator players are not in the fight's rules.
            if (player == null || player.m_9236_() != level || player.m_7500_() || player.m_5833_()) continue;
            if (player.m_150110_().f_35935_) {
                player.m_150110_().f_35935_ = false;
                player.m_6885_();
            }
        }
    }
}
