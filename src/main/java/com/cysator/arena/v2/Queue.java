/*
 * The v2 arena's one line: PvE requests waiting for the ring, PvP lobbies (a host and at most one
 * guest, each confirming READY), and tournament pairings the bracket has called. Entries keep the
 * order they were made in, which is the order the ring takes them. A player has at most one entry,
 * as host or guest. A lobby can start once both seats are filled and both are ready; every other
 * entry can start as soon as it is first in line. Answers come back as a Result: yes or no, with
 * the sentence for the player.
 */
package com.cysator.arena.v2;

import com.dragonminez.common.quest.Difficulty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The line for the ring. */
public final class Queue {

    /** The answer to a request: whether it took effect, and what to tell the player. */
    public record Result(boolean ok, String message) {
        public static Result yes(String message) { return new Result(true, message); }
        public static Result no(String message) { return new Result(false, message); }
    }

    /** One place in the line. */
    public static final class Entry {
        private final UUID id = UUID.randomUUID();
        private final Match.Kind kind;
        private final UUID owner;
        private UUID guest;
        private boolean hostReady;
        private boolean guestReady;
        private final String fighterId;
        private final Strength strength;
        private final Difficulty difficulty;
        private final String pairingKey;
        private final Participant first;
        private final Participant second;
        private final long since;
        /** What each side showed when it confirmed READY. */
        private CombatSnapshot hostConfirmed;
        private CombatSnapshot guestConfirmed;

        private Entry(Match.Kind kind, UUID owner, String fighterId, Strength strength, Difficulty difficulty,
                      String pairingKey, Participant first, Participant second, long since) {
            this.kind = kind;
            this.owner = owner;
            this.fighterId = fighterId == null ? "" : fighterId;
            this.strength = strength == null ? Strength.MATCHED : strength;
            this.difficulty = difficulty == null ? Difficulty.NORMAL : difficulty;
            this.pairingKey = pairingKey == null ? "" : pairingKey;
            this.first = first;
            this.second = second;
            this.since = since;
        }

        public UUID id() { return id; }
        public Match.Kind kind() { return kind; }
        /** The player who made the entry; null for a tournament pairing. */
        public UUID owner() { return owner; }
        public UUID guest() { return guest; }
        public boolean hostReady() { return hostReady; }
        public boolean guestReady() { return guestReady; }
        /** The roster fighter of a PvE entry; "" otherwise. */
        public String fighterId() { return fighterId; }
        public Strength strength() { return strength; }
        public Difficulty difficulty() { return difficulty; }
        /** The bracket pairing a tournament entry stands for; "" otherwise. */
        public String pairingKey() { return pairingKey; }
        /** The two sides of a tournament pairing; null otherwise. */
        public Participant first() { return first; }
        public Participant second() { return second; }
        /** The game time the entry was made. */
        public long since() { return since; }

        /** Whether this player is part of the entry, as host, guest or a side of a pairing. */
        public boolean has(UUID player) {
            if (player == null) return false;
            if (player.equals(owner) || player.equals(guest)) return true;
            for (Participant side : new Participant[]{first, second}) {
                if (side instanceof Participant.PlayerParticipant pp && pp.playerId().equals(player)) return true;
            }
            return false;
        }

        /** Whether the ring may take it now. */
        boolean startable() {
            return kind != Match.Kind.PVP_1V1 || guest != null && hostReady && guestReady;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    /** Puts a player in line for a roster fighter. */
    public Result enqueuePve(UUID player, String fighterId, Strength strength, Difficulty difficulty, long now) {
        if (of(player) != null) return Result.no("You are already waiting - leave that first.");
        entries.add(new Entry(Match.Kind.PVE_1V1, player, fighterId, strength, difficulty, "", null, null, now));
        return Result.yes("You are number " + position(player) + " in line.");
    }

    /** Opens a player's own PvP lobby. */
    public Result openPvp(UUID player, long now) {
        if (of(player) != null) return Result.no("You are already waiting - leave that first.");
        entries.add(new Entry(Match.Kind.PVP_1V1, player, "", Strength.MATCHED, Difficulty.NORMAL, "", null, null, now));
        return Result.yes("Your lobby is open. Wait for a challenger.");
    }

    /** Seats a player as the guest of an open lobby. */
    public Result join(UUID player, UUID entryId) {
        if (of(player) != null) return Result.no("You are already waiting - leave that first.");
        Entry entry = byId(entryId);
        if (entry == null || entry.kind != Match.Kind.PVP_1V1) return Result.no("That lobby is gone.");
        if (entry.guest != null) return Result.no("That lobby already has a challenger.");
        entry.guest = player;
        entry.hostReady = false;
        entry.guestReady = false;
        return Result.yes("You joined the lobby. Both of you confirm READY to fight.");
    }

    /** Confirms or withdraws a lobby member's READY, noting what he showed when he confirmed. */
    public Result setReady(UUID player, boolean ready, CombatSnapshot shown) {
        Entry entry = of(player);
        if (entry == null || entry.kind != Match.Kind.PVP_1V1) return Result.no("You are not in a lobby.");
        if (player.equals(entry.owner)) {
            entry.hostReady = ready;
            entry.hostConfirmed = ready ? shown : null;
        } else {
            entry.guestReady = ready;
            entry.guestConfirmed = ready ? shown : null;
        }
        if (!ready) return Result.yes("You are no longer ready.");
        return entry.startable() ? Result.yes("Both are ready - into the line.")
                : Result.yes("You are ready. Waiting for the other side.");
    }

    /** The host sends his guest away. */
    public Result kick(UUID host) {
        Entry entry = of(host);
        if (entry == null || entry.kind != Match.Kind.PVP_1V1 || !host.equals(entry.owner))
            return Result.no("You do not host a lobby.");
        if (entry.guest == null) return Result.no("Nobody is in your lobby.");
        entry.guest = null;
        entry.hostReady = false;
        entry.guestReady = false;
        entry.guestConfirmed = null;
        return Result.yes("The challenger was removed.");
    }

    /**
     * Takes a player out of the line: a host's entry goes, a guest only gives up his seat.
     * Returns the entry he was part of, or null.
     */
    public Entry leave(UUID player) {
        Entry entry = of(player);
        if (entry == null) return null;
        if (player.equals(entry.guest)) {
            entry.guest = null;
            entry.hostReady = false;
            entry.guestReady = false;
            entry.guestConfirmed = null;
        } else {
            entries.remove(entry);
        }
        return entry;
    }

    /** The entry a player is host or guest of; tournament pairings do not count. */
    public Entry of(UUID player) {
        if (player == null) return null;
        for (Entry entry : entries) {
            if (player.equals(entry.owner) || player.equals(entry.guest)) return entry;
        }
        return null;
    }

    public Entry byId(UUID id) {
        for (Entry entry : entries) if (entry.id.equals(id)) return entry;
        return null;
    }

    /** The PvP lobbies, in line order. */
    public List<Entry> lobbies() {
        List<Entry> out = new ArrayList<>();
        for (Entry entry : entries) if (entry.kind == Match.Kind.PVP_1V1) out.add(entry);
        return out;
    }

    /** The tournament pairings in line. */
    public List<Entry> pairings() {
        List<Entry> out = new ArrayList<>();
        for (Entry entry : entries) if (entry.kind == Match.Kind.TOURNAMENT_1V1) out.add(entry);
        return out;
    }

    /** The line's entry for a tournament pairing, or null. */
    public Entry pairingEntry(String key) {
        for (Entry entry : entries) {
            if (entry.kind == Match.Kind.TOURNAMENT_1V1 && entry.pairingKey.equals(key)) return entry;
        }
        return null;
    }

    /** Puts a called tournament pairing in line. */
    public Result enqueueTournament(Participant first, Participant second, String key, Difficulty difficulty, long now) {
        if (pairingEntry(key) != null) return Result.no("That pairing is already waiting.");
        entries.add(new Entry(Match.Kind.TOURNAMENT_1V1, null, "", Strength.ORIGINAL, difficulty, key,
                first, second, now));
        return Result.yes("The pairing is in line.");
    }

    /** The first entry the ring can take now, or null. */
    public Entry nextStartable() {
        for (Entry entry : entries) if (entry.startable()) return entry;
        return null;
    }

    public void remove(Entry entry) {
        entries.remove(entry);
    }

    public void clear() {
        entries.clear();
    }

    /** A player's place among the entries that can go into the ring, counting from 1; 0 when he waits for none. */
    public int position(UUID player) {
        int place = 0;
        for (Entry entry : entries) {
            if (entry.startable()) place++;
            if (entry.has(player)) return entry.startable() ? place : 0;
        }
        return 0;
    }
}
