/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.quest), which cannot be had here: parties of players (leader, members, party PvP). */
package com.dragonminez.common.quest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class PartyManager {
    private static final class Party {
        final UUID id = UUID.randomUUID();
        ServerPlayer leader;
        final List<ServerPlayer> members = new ArrayList<>();
        boolean pvp;
    }

    private static final Map<UUID, Party> BY_PLAYER = new LinkedHashMap<>();

    private static synchronized Party of(ServerPlayer p) { return p == null ? null : BY_PLAYER.get(p.m_20148_()); }

    public static boolean isInParty(ServerPlayer p) { return of(p) != null; }
    public static UUID getPartyId(ServerPlayer p) { Party party = of(p); return party == null ? null : party.id; }
    public static ServerPlayer getPartyLeader(ServerPlayer p) { Party party = of(p); return party == null ? null : party.leader; }
    public static boolean isPartyLeader(ServerPlayer p) { Party party = of(p); return party != null && party.leader == p; }
    /** The members of the player's party (with the player); just the player when not in a party. */
    public static List<ServerPlayer> getAllPartyMembers(ServerPlayer p) {
        Party party = of(p);
        return party == null ? new ArrayList<>(List.of(p)) : new ArrayList<>(party.members);
    }
    public static boolean areInSameParty(ServerPlayer a, ServerPlayer b) { Party pa = of(a); return pa != null && pa == of(b); }
    public static boolean isPartyPvpEnabled(ServerPlayer p) { Party party = of(p); return party != null && party.pvp; }
    public static synchronized void togglePartyPvp(ServerPlayer p) { Party party = of(p); if (party != null) party.pvp = !party.pvp; }

    /** The player's party, made with the player as leader when there is none. */
    public static synchronized UUID getOrCreateParty(ServerPlayer p) {
        Party party = of(p);
        if (party == null) {
            party = new Party();
            party.leader = p;
            party.members.add(p);
            BY_PLAYER.put(p.m_20148_(), party);
        }
        return party.id;
    }
    /** Adds a player to the leader's party (made when missing). */
    public static synchronized void joinParty(ServerPlayer leader, ServerPlayer p) {
        getOrCreateParty(leader);
        leaveParty(p);
        Party party = of(leader);
        party.members.add(p);
        BY_PLAYER.put(p.m_20148_(), party);
    }
    /** Takes the player out of the party; the next member leads, an empty party ends. */
    public static synchronized void leaveParty(ServerPlayer p) {
        Party party = BY_PLAYER.remove(p.m_20148_());
        if (party == null) return;
        party.members.remove(p);
        if (party.leader == p) party.leader = party.members.isEmpty() ? null : party.members.get(0);
    }
}
