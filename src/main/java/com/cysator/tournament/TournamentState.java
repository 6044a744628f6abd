/*
 * Holds the mutable record of one tournament: its fixed identity (id, kind, arena dimension and
 * ring centre), the enrolled participants, phase, round, current pairing, countdown deadline, team
 * names and optional format. The package-private setters change that record and then run the
 * onChange watcher, so whoever registered through watchedBy hears of those edits; touched covers
 * edits made to objects this class only holds. save writes the whole record to a CompoundTag and
 * load rebuilds it. On load it also repairs what a restart leaves inconsistent: pairs naming
 * missing slots, a live match that can no longer go on, and a slot counter lower than a slot an
 * entrant already holds.
 */
package com.cysator.tournament;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Everything one running tournament needs, held in plain memory and saved to and loaded from
 * NBT so it can outlive a server restart.
 */
public final class TournamentState {

    /** How the tournament is contested. */
    public enum Kind {
        /**
         * Stored by name in save, so renaming a constant makes load return null for tags written
         * under the old name.
         */
        TENKAICHI,
        TOURNAMENT_OF_POWER
    }

    /** Where a round currently stands. */
    public enum Phase {
        /** Signing up. */
        SIGNUP,
        /** The beat before a match goes live. */
        COUNTDOWN,
        /** A match is live. */
        FIGHTING,
        /** Between matches. */
        BETWEEN,
        /** Finished. */
        DONE
    }

    /**
     * Written as a UUID under the id key; load refuses any tag without it.
     */
    private final UUID id;
    private final Kind kind;
    /** Which ring this tournament opened in - the arena key is derived from it. */
    private final ResourceKey<Level> arenaLevel;
    /**
     * Saved in its long form under ring and also part of arenaKey, so two tournaments in the same
     * dimension differ in their key only by this centre.
     */
    private final BlockPos ringCentre;

    /** Enrollment entries kept in join order. */
    private final List<TournamentParticipant> participants = new ArrayList<>();
    /** Which league split this is. Even by default. */
    private TournamentPower power = TournamentPower.EVEN;
    /** Custom team names; a team without one gets a default name. */
    private final Map<Integer, String> teamNames = new LinkedHashMap<>();
    /** Next unissued slot. */
    private int nextSlot = 0;

    /**
     * Starts at SIGNUP; load never leaves it at COUNTDOWN or FIGHTING, and an unreadable saved
     * name falls back to SIGNUP.
     */
    private Phase phase = Phase.SIGNUP;
    /** The lobby this tournament started from, persisted as a UUID. */
    private UUID sourceLobby;
    /** Set on load when the tournament was still signing up from a lobby. */
    private boolean abandonedDuringSetup;
    private int round = 0;
    private int doubleOuts = 0;
    /** Slots currently facing each other; {@code -1} = nobody that side. */
    private int leftSlot = -1;
    private int rightSlot = -1;

    /**
     * Worldtime the current phase's countdown ends at.
     * <p>Zero means nothing is counting; a restart in the middle of a match clears it.
     */
    private long phaseEndsAt;
    /** Null until set. */
    private TournamentFormat format;

    /**
     * Called whenever this tournament changes. Never null: without a watcher it is a no-op.
     */
    private Runnable onChange = TournamentState::nothing;

    /** The watcher used when nobody is watching. */
    private static void nothing() {}

    /**
     * Fixes the four identity fields; everything else starts at its default, and load fills the
     * rest straight into the fields without running the watcher.
     */
    public TournamentState(UUID id, Kind kind, ResourceKey<Level> arenaLevel, BlockPos ringCentre) {
        this.id = id;
        this.kind = kind;
        this.arenaLevel = arenaLevel;
        this.ringCentre = ringCentre;
    }

    /**
     * A null watcher brings back the no-op, so onChange.run() never needs a null check.
     */
    void watchedBy(Runnable watcher) { this.onChange = watcher == null ? TournamentState::nothing : watcher; }

    public UUID id() { return id; }
    public Kind kind() { return kind; }
    public ResourceKey<Level> arenaLevel() { return arenaLevel; }
    public BlockPos ringCentre() { return ringCentre; }

    /** The ring, as a {@code dimension@centre} key. */
    public String arenaKey() { return key(arenaLevel, ringCentre); }

    /** The ring key for a dimension and a ring centre. */
    public static String key(ResourceKey<Level> arenaLevel, BlockPos ringCentre) {
        // Joins the dimension id and the ring centre's long form, the same value save stores under
        // ring; a dimension x:y with a centre packing to 42 gives x:y@42.
        return arenaLevel.m_135782_() + "@" + ringCentre.m_121878_();
    }

    /**
     * Read-only view over the live list, so callers see later entries but must go through enter to
     * add one.
     */
    public List<TournamentParticipant> participants() { return Collections.unmodifiableList(participants); }

    /**
     * Raises nextSlot past the entrant's slot rather than incrementing it, so entering slots 0, 5
     * and 2 leaves nextSlot at 6; a repeated slot is still added, and bySlot then returns
     * whichever entered first.
     */
    TournamentParticipant enter(TournamentParticipant participant) {
        participants.add(participant);
        nextSlot = Math.max(nextSlot, participant.slot() + 1);
        onChange.run();
        return participant;
    }

    /** The next slot to hand out. */
    public int nextSlot() { return nextSlot; }

    /**
     * Linear scan in join order; the null for an unheld slot is what left, right and load's pair
     * check rely on.
     */
    public TournamentParticipant bySlot(int slot) {
        for (TournamentParticipant participant : participants) {
            if (participant.slot() == slot) return participant;
        }
        return null;
    }

    /** Tells the watcher about a change made outside this class's own setters. */
    void touched() { onChange.run(); }

    public TournamentPower power() { return power; }

    void power(TournamentPower power) { this.power = power; onChange.run(); }

    /** What this team is called. */
    public String teamName(int team) {
        String named = teamNames.get(team);
        // Missing or blank names fall back to a one-based label, so team 0 shows as Team 1 and
        // team 2 as Team 3.
        return named != null && !named.isBlank() ? named : "Team " + (team + 1);
    }

    /** {@code null} or blank puts the default back. */
    void teamName(int team, String name) {
        // Removing the entry rather than storing the blank keeps save from writing empty names.
        if (name == null || name.isBlank()) teamNames.remove(team);
        else teamNames.put(team, name);
        onChange.run();
    }

    public boolean abandonedDuringSetup() { return abandonedDuringSetup; }
    public UUID sourceLobby() { return sourceLobby; }

    public void sourceLobby(UUID lobby) { this.sourceLobby = lobby; touched(); }

    public Phase phase() { return phase; }

    void phase(Phase phase) { this.phase = phase; onChange.run(); }

    public int doubleOuts() { return doubleOuts; }

    public void doubleOuts(int doubleOuts) { this.doubleOuts = doubleOuts; onChange.run(); }

    public int round() { return round; }

    void round(int round) { this.round = round; onChange.run(); }

    public long phaseEndsAt() { return phaseEndsAt; }

    void phaseEndsAt(long phaseEndsAt) { this.phaseEndsAt = phaseEndsAt; onChange.run(); }

    public TournamentFormat format() { return format; }

    void format(TournamentFormat format) { this.format = format; onChange.run(); }

    /** Null when nobody stands on that side. */
    public TournamentParticipant left() { return leftSlot < 0 ? null : bySlot(leftSlot); }
    /**
     * A pair pointing at a slot no entrant holds also yields null here, since bySlot finds
     * nothing.
     */
    public TournamentParticipant right() { return rightSlot < 0 ? null : bySlot(rightSlot); }

    /**
     * Slots are not checked against participants here; left and right simply return null for one
     * that is missing.
     */
    void pair(int leftSlot, int rightSlot) {
        this.leftSlot = leftSlot; this.rightSlot = rightSlot; onChange.run();
    }

    void clearPair() { leftSlot = -1; rightSlot = -1; onChange.run(); }

    /**
     * Builds a fresh list on every call, in join order, filtered by inTheRunning; changing it
     * leaves participants untouched.
     */
    public List<TournamentParticipant> stillIn() {
        List<TournamentParticipant> alive = new ArrayList<>();
        for (TournamentParticipant participant : participants) {
            if (participant.inTheRunning()) alive.add(participant);
        }
        return alive;
    }

    /** Whether a team still has anyone in the running. */
    public boolean teamAlive(int team) {
        // A team number with no entrants at all gives false, the same as a team whose members are
        // all out.
        for (TournamentParticipant participant : participants) {
            if (participant.team() == team && participant.inTheRunning()) return true;
        }
        return false;
    }

    /**
     * Writes every field except abandonedDuringSetup and the watcher; the lobby and bracket keys
     * are left out when null, and load reads their absence back as null.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("id", id);
        tag.m_128359_("kind", kind.name());
        tag.m_128359_("arena", arenaLevel.m_135782_().toString());
        tag.m_128356_("ring", ringCentre.m_121878_());
        tag.m_128359_("phase", phase.name());
        if (sourceLobby != null) tag.m_128362_("lobby", sourceLobby);
        tag.m_128405_("round", round);
        tag.m_128405_("doubleOuts", doubleOuts);
        tag.m_128405_("left", leftSlot);
        tag.m_128405_("right", rightSlot);
        tag.m_128405_("nextSlot", nextSlot);
        tag.m_128356_("until", phaseEndsAt);
        tag.m_128359_("power", power.name());
        CompoundTag sides = new CompoundTag();
        // Team numbers become string keys, so team 2 is stored under 2; load parses them back and
        // skips any key that is not an integer.
        teamNames.forEach((team, name) -> sides.m_128359_(Integer.toString(team), name));
        tag.m_128365_("teamNames", sides);

        ListTag list = new ListTag();
        for (TournamentParticipant participant : participants) list.add(participant.save());
        tag.m_128365_("entrants", list);
        if (format != null) tag.m_128365_("bracket", format.save());
        return tag;
    }

    /** Null if the tag lacks the fields a tournament cannot exist without, or names an unknown kind. */
    public static TournamentState load(CompoundTag tag) {
        // id must be a UUID entry, while kind and arena need only be present; every other missing
        // key reads as its default of zero, empty string or empty tag.
        if (!tag.m_128403_("id") || !tag.m_128441_("kind") || !tag.m_128441_("arena")) return null;
        Kind kind;
        try { kind = Kind.valueOf(tag.m_128461_("kind")); } catch (IllegalArgumentException e) { return null; }
        ResourceLocation arena = ResourceLocation.m_135820_(tag.m_128461_("arena"));
        // Parsing yields null for a malformed id, so a bad arena string drops the whole
        // tournament.
        if (arena == null) return null;

        TournamentState state = new TournamentState(tag.m_128342_("id"), kind,
            ResourceKey.m_135785_(Registries.f_256858_, arena), BlockPos.m_122022_(tag.m_128454_("ring")));
        try { state.phase = Phase.valueOf(tag.m_128461_("phase")); } catch (IllegalArgumentException e) { state.phase = Phase.SIGNUP; }
        state.round = tag.m_128451_("round");
        state.doubleOuts = tag.m_128451_("doubleOuts");
        // Absent side keys mean nobody is paired, matching the -1 a new state starts with.
        state.leftSlot = tag.m_128441_("left") ? tag.m_128451_("left") : -1;
        state.rightSlot = tag.m_128441_("right") ? tag.m_128451_("right") : -1;
        state.nextSlot = tag.m_128451_("nextSlot");
        state.phaseEndsAt = tag.m_128454_("until");
        state.sourceLobby = tag.m_128403_("lobby") ? tag.m_128342_("lobby") : null;
        state.power = TournamentPower.named(tag.m_128461_("power"));
        CompoundTag sides = tag.m_128469_("teamNames");
        for (String key : sides.m_128431_()) {
            try { state.teamNames.put(Integer.parseInt(key), sides.m_128461_(key)); } catch (NumberFormatException ignored) {}
        }

        // 10 is the compound tag type.
        ListTag list = tag.m_128437_("entrants", 10);
        for (int i = 0; i < list.size(); i++) {
            // An entrant that fails to load is dropped on its own rather than failing the whole
            // tournament.
            TournamentParticipant participant = TournamentParticipant.load(list.m_128728_(i));
            if (participant != null) state.participants.add(participant);
        }
        if (tag.m_128441_("bracket")) state.format = TournamentFormat.load(tag.m_128469_("bracket"));

        // Runs after entrants are loaded so bySlot can see them; if either side points at a slot
        // that did not survive, both sides are cleared rather than leaving half a pair.
        if ((state.leftSlot >= 0 && state.bySlot(state.leftSlot) == null)
                || (state.rightSlot >= 0 && state.bySlot(state.rightSlot) == null)) {
            state.leftSlot = -1;
            state.rightSlot = -1;
        }
        // Marks a lobby-started tournament that was still signing up when the server stopped; the
        // flag is only ever set here and is never saved.
        if (state.phase == Phase.SIGNUP && state.sourceLobby != null) state.abandonedDuringSetup = true;
        // A restart mid-countdown or mid-fight drops the match and goes back to between matches.
        if (state.phase == Phase.COUNTDOWN || state.phase == Phase.FIGHTING) {
            state.phase = Phase.BETWEEN;
            state.leftSlot = -1;
            state.rightSlot = -1;
            // Nobody is waiting on a match that no longer exists.
            state.phaseEndsAt = 0L;
        }
        // Guards against a saved nextSlot behind the entrants: a stored 3 with an entrant in slot
        // 4 becomes 5, so new entries never reuse a slot.
        for (TournamentParticipant participant : state.participants) {
            state.nextSlot = Math.max(state.nextSlot, participant.slot() + 1);
        }
        return state;
    }
}
