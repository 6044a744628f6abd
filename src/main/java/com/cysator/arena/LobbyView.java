/*
 * What a client is shown of the arena lobbies: one Row per lobby at the ring, one Member per
 * place in the reader's own lobby, and Mine, the reader's own standing. The server builds them
 * from ArenaLobbies and the online players; the read and write pairs put lists of them on the wire
 * in the same order, with the same caps. Levels and battle powers come from the player's stats.
 */
package com.cysator.arena;

import com.cysator.battlepower.BattlePower;
import com.cysator.battlepower.BattlePowerApply;
import com.cysator.battlepower.BattlePowerText;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The lobby board's rows, members and the reader's own standing. */
public final class LobbyView {

    /** The most rows or members a list carries. */
    private static final int MOST = 64;

    private LobbyView() {}

    /** One lobby on the board: its id, host, kind and stage, seats taken and seats, host's level and power. */
    public record Row(String id, String host, String kind, String stage, int here, int seats, int level, long power) {

        /** What the lobby is, in words. */
        public String label() {
            return switch (kind) {
                case "DUEL" -> "1 VS 1";
                case "TEAM" -> "TEAM FIGHT  " + here + " / " + seats;
                case "TOURNAMENT" -> "TOURNAMENT  " + here + " / " + seats;
                case "SPAR" -> "SPAR";
                default -> kind;
            };
        }

        /** Whether somebody can still join: open, with a seat free. */
        public boolean open() {
            return "OPEN".equals(stage) && !"SPAR".equals(kind) && (seats <= 0 || here < seats);
        }

        /** An open lobby with every seat taken: its players are getting ready. */
        public boolean filled() {
            return "OPEN".equals(stage) && seats > 0 && here >= seats;
        }

        /** Whether it is a field many may join. */
        public boolean field() {
            return "TEAM".equals(kind) || "TOURNAMENT".equals(kind);
        }

        /** The host's level and power, as shown beside the name. */
        public String worth() {
            return level > 0 ? "Lv " + level + "  \u00b7  " + BattlePowerText.of(power) : BattlePowerText.of(power);
        }
    }

    /** One place in a lobby: a player or a roster fighter, its readiness, side, level and power. */
    public record Member(String name, boolean player, boolean ready, int team, int level, long power) {}

    /** The reader's own place: the lobby's id, kind and stage, his side, whether he hosts, and more. */
    public record Mine(String lobbyId, String kind, String stage, int side, boolean host, int queuePosition,
                       boolean fillWithRoster, boolean rosterWatch) {

        private static final Mine NONE = new Mine("", "", "", 0, false, 0, false, false);

        /**
         * The reader's standing. The queue position counts the lobbies at the same ring that wait
         * for it ahead of his, starting at 1; 0 when his lobby does not wait. Roster watch is a
         * field whose host only watches, or one the roster fills.
         */
        public static Mine of(ArenaLobbies lobbies, UUID reader) {
            ArenaLobby mine = lobbies == null ? null : lobbies.of(reader);
            if (mine == null) return NONE;
            int position = 0;
            if (mine.waitsForTheRing()) {
                position = 1;
                for (ArenaLobby one : lobbies.at(mine.arenaKey())) {
                    if (one == mine) break;
                    if (one.waitsForTheRing()) position++;
                }
            }
            boolean watch = mine.hostWatches() || (mine.fillWithRoster() && mine.kind() != ArenaLobby.Kind.DUEL);
            return new Mine(mine.id().toString(), mine.kind().name(), mine.stage().name(), mine.teamOf(reader),
                    reader.equals(mine.host()), position, mine.fillWithRoster(), watch);
        }
    }

    /** A player's level, or 0 for nobody or a player without stats. */
    public static int levelOf(ServerPlayer player) {
        if (player == null) return 0;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data == null ? 0 : data.getLevel();
    }

    /** A player's true battle power, or 0 for nobody. */
    public static long powerOf(ServerPlayer player) {
        return player == null ? 0L : Math.max(0L, BattlePowerApply.trueValue(player));
    }

    /** The places of a lobby as members, fighters by their id and table power; empty for no lobby. */
    public static List<Member> membersOf(ArenaLobby lobby, MinecraftServer server) {
        List<Member> out = new ArrayList<>();
        if (lobby == null) return out;
        for (LobbySlot slot : lobby.slots()) {
            if (slot.isPlayer()) {
                ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(slot.playerId());
                out.add(new Member(player == null ? "somebody who left" : player.m_36316_().getName(), true,
                        lobby.ready(slot.playerId()), slot.team(), levelOf(player), powerOf(player)));
            } else {
                out.add(new Member(slot.fighterId(), false, true, slot.team(), 0, BattlePower.of(slot.fighterId())));
            }
        }
        return out;
    }

    public static void writeRows(FriendlyByteBuf buf, List<Row> rows) {
        int count = Math.min(rows.size(), MOST);
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            Row row = rows.get(i);
            buf.m_130072_(row.id(), 48);
            buf.m_130072_(row.host(), 64);
            buf.m_130072_(row.kind(), 16);
            buf.m_130072_(row.stage(), 16);
            buf.m_130130_(Math.max(0, row.here()));
            buf.m_130130_(Math.max(0, row.seats()));
            buf.m_130130_(Math.max(0, row.level()));
            buf.m_130103_(Math.max(0L, row.power()));
        }
    }

    public static List<Row> readRows(FriendlyByteBuf buf) {
        int count = Math.max(0, Math.min(buf.m_130242_(), MOST));
        List<Row> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            out.add(new Row(buf.m_130136_(48), buf.m_130136_(64), buf.m_130136_(16), buf.m_130136_(16),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130258_()));
        }
        return out;
    }

    public static void writeMembers(FriendlyByteBuf buf, List<Member> members) {
        int count = Math.min(members.size(), MOST);
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            Member member = members.get(i);
            buf.m_130072_(member.name(), 64);
            buf.writeBoolean(member.player());
            buf.writeBoolean(member.ready());
            buf.m_130130_(Math.max(0, member.team()));
            buf.m_130130_(Math.max(0, member.level()));
            buf.m_130103_(Math.max(0L, member.power()));
        }
    }

    public static List<Member> readMembers(FriendlyByteBuf buf) {
        int count = Math.max(0, Math.min(buf.m_130242_(), MOST));
        List<Member> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            out.add(new Member(buf.m_130136_(64), buf.readBoolean(), buf.readBoolean(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130258_()));
        }
        return out;
    }
}
