/*
 * Every arena lobby on the server, in one SavedData kept with the overworld, whichever level its
 * ring stands in; a lobby knows its ring by key. Lobbies keep the order they were opened in, which
 * is the order the ring takes them up in. A player is in at most one lobby (of finds it). sweep
 * drops lobbies nobody has touched for a while, and partAll takes a player out of whatever he is
 * in. Every change made through these methods, or announced through touched, marks the data to
 * be saved.
 */
package com.cysator.arena;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** All arena lobbies, saved with the overworld. */
public final class ArenaLobbies extends SavedData {

    private static final String NAME = "cysator_arena_lobbies";

    /** A lobby still gathering that nobody touches for this long is cleared: five minutes. */
    private static final long IDLE = 6000L;
    /** A lobby waiting for its ring waits this long before it is cleared: half an hour. */
    private static final long WAITING = 36000L;

    private final List<ArenaLobby> lobbies = new ArrayList<>();

    private ArenaLobbies() {}

    /** The server's lobbies, reached from any of its levels; null while there is no overworld. */
    public static ArenaLobbies of(ServerLevel level) {
        MinecraftServer server = level == null ? null : level.m_7654_();
        ServerLevel overworld = server == null ? null : server.m_129783_();
        if (overworld == null) return null;
        return overworld.m_8895_().m_164861_(ArenaLobbies::load, ArenaLobbies::new, NAME);
    }

    /** The lobbies at one ring, in the order they were opened. */
    public List<ArenaLobby> at(String arenaKey) {
        List<ArenaLobby> out = new ArrayList<>();
        for (ArenaLobby lobby : lobbies) if (lobby.arenaKey().equals(arenaKey)) out.add(lobby);
        return out;
    }

    /** The lobby a player is in, or null. */
    public ArenaLobby of(UUID player) {
        for (ArenaLobby lobby : lobbies) if (lobby.players().contains(player)) return lobby;
        return null;
    }

    /** The lobby with this id, or null. */
    public ArenaLobby byId(UUID id) {
        for (ArenaLobby lobby : lobbies) if (lobby.id().equals(id)) return lobby;
        return null;
    }

    public void add(ArenaLobby lobby) {
        lobbies.add(lobby);
        m_77762_();
    }

    public void drop(UUID id) {
        if (lobbies.removeIf(lobby -> lobby.id().equals(id))) m_77762_();
    }

    /** The first lobby at this ring that waits for it, or null. */
    public ArenaLobby nextReady(String arenaKey) {
        for (ArenaLobby lobby : lobbies) {
            if (lobby.arenaKey().equals(arenaKey) && lobby.waitsForTheRing()) return lobby;
        }
        return null;
    }

    /** Every lobby, at any ring, that waits for its ring. */
    public List<ArenaLobby> ready() {
        List<ArenaLobby> out = new ArrayList<>();
        for (ArenaLobby lobby : lobbies) if (lobby.waitsForTheRing()) out.add(lobby);
        return out;
    }

    /**
     * Drops the lobbies that have gone stale by {@code now}: empty ones, ones still gathering left
     * alone for five minutes, ones that waited half an hour for the ring. Returns what was dropped.
     */
    public List<ArenaLobby> sweep(long now) {
        List<ArenaLobby> gone = new ArrayList<>();
        for (ArenaLobby lobby : lobbies) {
            long idle = now - lobby.touchedAt();
            boolean waiting = lobby.waitsForTheRing() || lobby.stage() == ArenaLobby.Stage.RUNNING;
            if (lobby.players().isEmpty() || idle > (waiting ? WAITING : IDLE)) gone.add(lobby);
        }
        if (!gone.isEmpty()) {
            lobbies.removeAll(gone);
            m_77762_();
        }
        return gone;
    }

    /**
     * Takes a player out of every lobby he is in. A lobby he hosts, or one whose field is closed,
     * is called off; from an open team fight his whole side goes with him; from any other lobby he
     * alone leaves. Returns the lobbies he left, with the players still listed that are to be told.
     */
    public List<ArenaLobby> partAll(UUID player) {
        List<ArenaLobby> left = new ArrayList<>();
        for (ArenaLobby lobby : new ArrayList<>(lobbies)) {
            if (!lobby.players().contains(player)) continue;
            left.add(lobby);
            if (lobby.host().equals(player) || lobby.stage() == ArenaLobby.Stage.LOCKED) {
                lobbies.remove(lobby);
                continue;
            }
            if (lobby.kind() == ArenaLobby.Kind.TEAM) {
                for (UUID mate : lobby.side(lobby.teamOf(player))) lobby.part(mate);
            } else {
                lobby.part(player);
            }
            lobby.clearReady();
            if (lobby.players().isEmpty()) lobbies.remove(lobby);
        }
        if (!left.isEmpty()) m_77762_();
        return left;
    }

    /** A lobby was changed in place; it is saved with the rest. */
    public void touched() {
        m_77762_();
    }

    private static ArenaLobbies load(CompoundTag tag) {
        ArenaLobbies all = new ArenaLobbies();
        ListTag list = tag.m_128437_("lobbies", 10);
        for (int i = 0; i < list.size(); i++) {
            ArenaLobby lobby = ArenaLobby.load(list.m_128728_(i));
            if (lobby != null) all.lobbies.add(lobby);
        }
        return all;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (ArenaLobby lobby : lobbies) list.add(lobby.save());
        tag.m_128365_("lobbies", list);
        return tag;
    }
}
