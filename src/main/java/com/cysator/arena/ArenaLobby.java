/*
 * One lobby at a tournament ring: a duel waiting for its challenger, a team fight or tournament
 * field being filled, or a spar waiting for the ring. It holds the ring's key and position, the
 * host and title, the power the roster fights at, the players and their readiness, and the field's
 * slots (players and named roster fighters, each on a side and in a fight order). The stage moves
 * by itself between OPEN and READY as players say ready or leave; a field is LOCKED by its host,
 * and a locked lobby is what the ring takes up next. save and load carry a lobby through a restart.
 */
package com.cysator.arena;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/** A lobby at a ring. */
public final class ArenaLobby {

    /** What the lobby is for. */
    public enum Kind { DUEL, TEAM, TOURNAMENT, SPAR }

    /** Where the lobby stands. */
    public enum Stage {
        /** Players may still come, or somebody has not said ready. */
        OPEN,
        /** Everybody is ready. */
        READY,
        /** The host closed the field; it waits for the ring. */
        LOCKED,
        /** Its fight is on. */
        RUNNING
    }

    private final UUID id;
    private final String arenaKey;
    private final long ringPos;
    private final Kind kind;
    private final UUID host;
    private final String title;
    private final String power;
    /** How many players the lobby needs before it can be ready. */
    private final int need;

    private Stage stage = Stage.OPEN;
    private final List<UUID> players = new ArrayList<>();
    private final Set<UUID> ready = new HashSet<>();
    private final List<LobbySlot> slots = new ArrayList<>();
    /** Which party holds each side of a team fight. */
    private final UUID[] sides = new UUID[2];
    private int fieldSize;
    private boolean fillWithRoster;
    private String tournamentKind = "TENKAICHI";
    private final List<String> teamNames = new ArrayList<>();
    private boolean hostWatches;
    private long touched;
    private int nextOrder;

    private ArenaLobby(UUID id, String arenaKey, long ringPos, Kind kind, UUID host, String title,
                       String power, int need) {
        this.id = id;
        this.arenaKey = arenaKey;
        this.ringPos = ringPos;
        this.kind = kind;
        this.host = host;
        this.title = title == null ? "" : title;
        this.power = power == null ? "" : power;
        this.need = need;
    }

    /**
     * A new lobby with its host as the first player. A spar needs nobody else and is ready at
     * once; every other lobby starts open, with a field the size of the players it needs.
     */
    public static ArenaLobby of(String arenaKey, long ringPos, Kind kind, UUID host, String title,
                                String power, int need, long now) {
        ArenaLobby lobby = new ArenaLobby(UUID.randomUUID(), arenaKey, ringPos, kind, host, title, power, need);
        lobby.fieldSize = need;
        lobby.touched = now;
        lobby.seat(host, 0);
        if (kind == Kind.SPAR) lobby.ready(host, true);
        return lobby;
    }

    public UUID id() { return id; }
    public UUID host() { return host; }
    public String title() { return title; }
    public Kind kind() { return kind; }
    public Stage stage() { return stage; }
    public String arenaKey() { return arenaKey; }
    public long ringPos() { return ringPos; }
    public String power() { return power; }
    /** The game time of the last change. */
    public long touchedAt() { return touched; }

    /** The players, in the order they came. */
    public List<UUID> players() { return Collections.unmodifiableList(players); }

    /** The named roster fighters, in the order they were added. */
    public List<String> fighters() {
        List<String> out = new ArrayList<>();
        for (LobbySlot slot : slots) if (!slot.isPlayer()) out.add(slot.fighterId());
        return out;
    }

    /** Every place in the field, players and fighters, in the order they were taken. */
    public List<LobbySlot> slots() { return Collections.unmodifiableList(slots); }

    public int fieldSize() { return fieldSize; }
    public void fieldSize(int seats) { this.fieldSize = Math.max(0, seats); }

    public boolean fillWithRoster() { return fillWithRoster; }
    public void fillWithRoster(boolean fill) { this.fillWithRoster = fill; }

    public String tournamentKind() { return tournamentKind; }
    public void tournamentKind(String kindName) { this.tournamentKind = kindName == null ? "TENKAICHI" : kindName; }

    public List<String> teamNames() { return Collections.unmodifiableList(teamNames); }
    public void teamNames(List<String> names) {
        teamNames.clear();
        if (names != null) teamNames.addAll(names);
    }

    public boolean hostWatches() { return hostWatches; }
    public void hostWatches(boolean watches) { this.hostWatches = watches; }

    public boolean ready(UUID player) { return ready.contains(player); }

    /** Marks a player ready or not, and moves the stage between OPEN and READY to match. */
    public void ready(UUID player, boolean yes) {
        if (!players.contains(player)) return;
        if (yes) ready.add(player); else ready.remove(player);
        restage();
    }

    /** The side a player's slot is on; 0 for anyone without one. */
    public int teamOf(UUID player) {
        for (LobbySlot slot : slots) if (slot.isPlayer() && slot.playerId().equals(player)) return slot.team();
        return 0;
    }

    /** Puts a player's slot on a side. */
    public void teamOf(UUID player, int team) {
        for (int i = 0; i < slots.size(); i++) {
            LobbySlot slot = slots.get(i);
            if (slot.isPlayer() && slot.playerId().equals(player)) slots.set(i, slot.onTeam(team));
        }
    }

    /**
     * The side a party fights on: the one it already holds, else a side nobody holds, which it
     * then takes; -1 when both sides belong to other parties.
     */
    public int sideFor(UUID party) {
        for (int side = 0; side < sides.length; side++) if (party.equals(sides[side])) return side;
        for (int side = 0; side < sides.length; side++) {
            if (sides[side] == null) {
                sides[side] = party;
                return side;
            }
        }
        return -1;
    }

    /**
     * Seats a player. False when he is already in, the lobby is closed or running, or there is
     * no room left: a duel's players or a field's seats.
     */
    public boolean join(UUID player) {
        if (players.contains(player) || stage == Stage.LOCKED || stage == Stage.RUNNING) return false;
        boolean field = kind == Kind.TEAM || kind == Kind.TOURNAMENT;
        if (field ? fieldSize > 0 && slots.size() >= fieldSize : players.size() >= Math.max(need, fieldSize)) return false;
        seat(player, 0);
        restage();
        return true;
    }

    private void seat(UUID player, int team) {
        players.add(player);
        slots.add(LobbySlot.player(player, team, nextOrder++));
    }

    /**
     * Takes a player out, with his slot and his ready; a ready lobby is open again, and a side
     * left without players is free for another party.
     */
    public void part(UUID player) {
        int team = teamOf(player);
        players.remove(player);
        ready.remove(player);
        slots.removeIf(slot -> slot.isPlayer() && slot.playerId().equals(player));
        if (team >= 0 && team < sides.length && side(team).isEmpty()) sides[team] = null;
        restage();
    }

    /**
     * The host closes the field. A tournament needs somebody to fight besides a host who only
     * watches: two entrants, or one with the roster filling the rest; a team fight needs every
     * player ready. False, and nothing changes, when the field cannot be closed.
     */
    public boolean lock() {
        if (stage == Stage.LOCKED || stage == Stage.RUNNING) return false;
        int entrants = 0;
        for (LobbySlot slot : slots) {
            if (slot.isPlayer() && hostWatches && slot.playerId().equals(host)) continue;
            entrants++;
        }
        if (kind == Kind.TOURNAMENT) {
            if (entrants < 2 && !(entrants == 1 && fillWithRoster)) return false;
        } else if (players.isEmpty() || waitingOn() > 0) {
            return false;
        }
        stage = Stage.LOCKED;
        return true;
    }

    /** Moves a player one place earlier or later in his side's fight order; false at either end. */
    public boolean shift(UUID player, boolean earlier) {
        int team = teamOf(player);
        // The indexes of this side's slots, in fight order.
        List<Integer> side = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) if (slots.get(i).team() == team) side.add(i);
        side.sort((a, b) -> Integer.compare(slots.get(a).order(), slots.get(b).order()));
        int mine = -1;
        for (int i = 0; i < side.size(); i++) {
            LobbySlot slot = slots.get(side.get(i));
            if (slot.isPlayer() && slot.playerId().equals(player)) mine = i;
        }
        if (mine < 0) return false;
        int other = earlier ? mine - 1 : mine + 1;
        if (other < 0 || other >= side.size()) return false;
        int a = side.get(mine), b = side.get(other);
        LobbySlot one = slots.get(a), two = slots.get(b);
        slots.set(a, one.atOrder(two.order()));
        slots.set(b, two.atOrder(one.order()));
        return true;
    }

    /** Everybody has to say ready again. */
    public void clearReady() {
        ready.clear();
        restage();
    }

    /** Notes a change at this game time. */
    public void touch(long now) { this.touched = now; }

    /** How many more players the lobby needs. */
    public int missing() { return Math.max(0, need - players.size()); }

    /** How many players have not said ready. */
    public int waitingOn() {
        int count = 0;
        for (UUID player : players) if (!ready.contains(player)) count++;
        return count;
    }

    /** The first player besides this one, or null. */
    public UUID other(UUID player) {
        for (UUID one : players) if (!one.equals(player)) return one;
        return null;
    }

    /** Adds a named roster fighter to the field, on a side. */
    public void addFighter(String fighter, int team) {
        slots.add(LobbySlot.fighter(fighter, team, nextOrder++));
    }

    /** Whether the ring takes this lobby up once it is free: a ready duel or spar, or a closed field. */
    public boolean waitsForTheRing() {
        boolean field = kind == Kind.TEAM || kind == Kind.TOURNAMENT;
        return field ? stage == Stage.LOCKED : stage == Stage.READY || stage == Stage.LOCKED;
    }

    /** OPEN and READY follow the players; a closed or running lobby keeps its stage. */
    private void restage() {
        if (stage == Stage.LOCKED || stage == Stage.RUNNING) return;
        stage = !players.isEmpty() && missing() == 0 && waitingOn() == 0 ? Stage.READY : Stage.OPEN;
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("id", id);
        tag.m_128359_("arena", arenaKey);
        tag.m_128356_("ring", ringPos);
        tag.m_128359_("kind", kind.name());
        tag.m_128362_("host", host);
        tag.m_128359_("title", title);
        tag.m_128359_("power", power);
        tag.m_128405_("need", need);
        tag.m_128359_("stage", stage.name());
        tag.m_128405_("fieldSize", fieldSize);
        tag.m_128379_("fill", fillWithRoster);
        tag.m_128359_("tournamentKind", tournamentKind);
        tag.m_128379_("hostWatches", hostWatches);
        tag.m_128356_("touched", touched);
        tag.m_128405_("nextOrder", nextOrder);
        ListTag names = new ListTag();
        for (String name : teamNames) names.add(StringTag.m_129297_(name));
        tag.m_128365_("teamNames", names);
        for (int side = 0; side < sides.length; side++) if (sides[side] != null) tag.m_128362_("side" + side, sides[side]);
        ListTag field = new ListTag();
        for (LobbySlot slot : slots) {
            CompoundTag one = new CompoundTag();
            one.m_128405_("team", slot.team());
            one.m_128405_("order", slot.order());
            if (slot.isPlayer()) {
                one.m_128362_("player", slot.playerId());
                one.m_128379_("ready", ready.contains(slot.playerId()));
            } else {
                one.m_128359_("fighter", slot.fighterId());
            }
            field.add(one);
        }
        tag.m_128365_("slots", field);
        return tag;
    }

    static ArenaLobby load(CompoundTag tag) {
        if (!tag.m_128403_("id") || !tag.m_128403_("host")) return null;
        Kind kind;
        try { kind = Kind.valueOf(tag.m_128461_("kind")); } catch (IllegalArgumentException unknown) { return null; }
        ArenaLobby lobby = new ArenaLobby(tag.m_128342_("id"), tag.m_128461_("arena"), tag.m_128454_("ring"), kind,
                tag.m_128342_("host"), tag.m_128461_("title"), tag.m_128461_("power"), tag.m_128451_("need"));
        try { lobby.stage = Stage.valueOf(tag.m_128461_("stage")); } catch (IllegalArgumentException unknown) { lobby.stage = Stage.OPEN; }
        lobby.fieldSize = tag.m_128451_("fieldSize");
        lobby.fillWithRoster = tag.m_128471_("fill");
        lobby.tournamentKind(tag.m_128461_("tournamentKind"));
        lobby.hostWatches = tag.m_128471_("hostWatches");
        lobby.touched = tag.m_128454_("touched");
        lobby.nextOrder = tag.m_128451_("nextOrder");
        ListTag names = tag.m_128437_("teamNames", 8);
        for (int i = 0; i < names.size(); i++) lobby.teamNames.add(names.get(i).getAsString());
        for (int side = 0; side < lobby.sides.length; side++) {
            if (tag.m_128403_("side" + side)) lobby.sides[side] = tag.m_128342_("side" + side);
        }
        ListTag field = tag.m_128437_("slots", 10);
        for (int i = 0; i < field.size(); i++) {
            CompoundTag one = field.m_128728_(i);
            if (one.m_128403_("player")) {
                UUID player = one.m_128342_("player");
                lobby.players.add(player);
                if (one.m_128471_("ready")) lobby.ready.add(player);
                lobby.slots.add(LobbySlot.player(player, one.m_128451_("team"), one.m_128451_("order")));
            } else {
                lobby.slots.add(LobbySlot.fighter(one.m_128461_("fighter"), one.m_128451_("team"), one.m_128451_("order")));
            }
            lobby.nextOrder = Math.max(lobby.nextOrder, one.m_128451_("order") + 1);
        }
        return lobby;
    }

    /** The players on a side, for leaving a team fight together. */
    List<UUID> side(int team) {
        List<UUID> out = new ArrayList<>();
        for (LobbySlot slot : slots) if (slot.isPlayer() && slot.team() == team) out.add(slot.playerId());
        return out;
    }
}
