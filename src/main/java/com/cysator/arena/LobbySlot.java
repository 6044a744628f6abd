/*
 * One place in an arena lobby's field: a player or a named roster fighter, the side it is on and
 * its place in the fight order. Slots are values; a lobby replaces a slot to change its side.
 */
package com.cysator.arena;

import java.util.UUID;

/**
 * A place in a lobby's field: {@code team} is the side, {@code order} the place in the fight
 * order, and exactly one of {@code playerId} and {@code fighterId} is set, as isPlayer says.
 */
public record LobbySlot(int team, int order, boolean isPlayer, UUID playerId, String fighterId) {

    /** A player's place. */
    public static LobbySlot player(UUID player, int team, int order) {
        return new LobbySlot(team, order, true, player, null);
    }

    /** A roster fighter's place. */
    public static LobbySlot fighter(String fighter, int team, int order) {
        return new LobbySlot(team, order, false, null, fighter);
    }

    /** The same place on another side. */
    public LobbySlot onTeam(int side) {
        return new LobbySlot(side, order, isPlayer, playerId, fighterId);
    }

    /** The same place with another order. */
    public LobbySlot atOrder(int place) {
        return new LobbySlot(team, place, isPlayer, playerId, fighterId);
    }
}
