/*
 * Opens the tournament setup screen for a host: it sends the client the kind of tournament and
 * every roster fighter with its battle power, so the host can lay out the field.
 */
package com.cysator.tournament;

import com.cysator.battlepower.BattlePower;
import com.cysator.divine.SparkingNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Hosts a v1 tournament: shows the setup screen. */
public final class TournamentHost {

    private TournamentHost() {}

    /** Sends the player the setup screen for this kind, with the roster and its powers. */
    public static void show(ServerPlayer player, TournamentState.Kind kind) {
        List<String> fighters = new ArrayList<>();
        List<Long> powers = new ArrayList<>();
        for (List<String> era : TournamentRoster.eras().values()) {
            for (String fighter : era) {
                fighters.add(fighter);
                powers.add(BattlePower.of(fighter));
            }
        }
        SparkingNetwork.sendTournamentSetup(player, kind.name(), fighters, powers);
    }
}
