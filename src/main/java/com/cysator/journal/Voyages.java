/*
 * Runs a player's single active voyage, an ordered chain of legs, and keeps the relics that
 * voyages award. The voyage progress lives in the state's voyages compound. setOut stores the
 * voyage Id and resets Leg, Have and Seen. The event hooks landed, crossed, banner and tick find
 * the current leg and pass matching events to count. count dedupes by key, moves to the next leg,
 * and after the last leg marks the voyage Done, adds starmarks and renown, and grants its relic.
 * Relics are bits in the long state.relics, and a single attuned index is stored under Attuned;
 * view packs all of this into the book's page.
 */
package com.cysator.journal;

import com.cysator.multiverse.Multiverse;

import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Voyages — chains of trips — and the Regalia relics they award.
 */
public final class Voyages {

    // --- relics — granted by story, spent by attunement ----------------------------

    /** Relics below this index stand for Universes 1 to 12. */
    public static final int UNIVERSE_RELICS = 12;
    /** The Mirror's Splinter relic. */
    public static final int MIRROR_SPLINTER = 20;
    /** How many relics the Regalia writes. */
    public static final int RELICS = 21;

    // --- voyages — ordered legs -----------------------------------------------------

    public enum Kind {
        AWAY,          // any world other than home
        IN,            // arrive in universe `arg`
        HOME,          // the overworld, with both boots on the ground
        HOME_UNIVERSE, // anywhere in Universe 7
        RIFT,          // cross between worlds through a rift
        ANY,           // any destination world
        TERRAINS,      // `count` distinct terrains
        MOONS,         // `count` distinct satellites
        TIER,          // a world at Power Level `arg` or above
        HOLD,          // anchored on a planet, alive, for `count` checks
        FREE_ABROAD,   // a Tag-boon voyage outside Universe 7
        OUTER          // `count` distinct universes other than Universe 7
    }

    /** One leg of a voyage. */
    public record Leg(Kind kind, int count, int arg) { }

    /** A chain of trips, with the relic that crowns it. */
    public record Voyage(String id, int relic, Leg... legs) { }

    /** Display colours by relic. */
    public static final int[] RELIC_RGB = {0xFFD35A, 0xFF8FB8, 0x3FD6C2, 0xA06BFF, 0x4FCFA0,
        0x9FC4FF, 0xFF9A3C, 0xF2ECD8, 0xD0683E, 0x6BD06A, 0xFF6B5A, 0x4FE3FF,
        0xFFB03B, 0x9FC4FF, 0x8A5CFF, 0xC9E265, 0xD5DCEC, 0x9BD8FF, 0xFF8A8A, 0xFFE27A,
        0xE6ECF8};

    /** The authored voyages, in book order. */
    public static final List<Voyage> ALL = List.of(
        new Voyage("first_light", 12,
            new Leg(Kind.AWAY, 1, 0), new Leg(Kind.HOME, 1, 0)),
        new Voyage("twin_star", 13,
            new Leg(Kind.IN, 2, 6), new Leg(Kind.HOME, 1, 0)),
        new Voyage("throat", 14,
            new Leg(Kind.RIFT, 1, 0), new Leg(Kind.ANY, 1, 0), new Leg(Kind.HOME_UNIVERSE, 1, 0)),
        new Voyage("seven_soils", 15,
            new Leg(Kind.TERRAINS, 7, 0)),
        new Voyage("featherweight", 16,
            new Leg(Kind.MOONS, 3, 0)),
        new Voyage("air_bites", 17,
            new Leg(Kind.TIER, 1, 8), new Leg(Kind.HOLD, 300, 0)),
        new Voyage("borrowed_sky", 18,
            new Leg(Kind.FREE_ABROAD, 1, 0)),
        new Voyage("long_ring", 19,
            new Leg(Kind.OUTER, 11, 0)));

    private Voyages() { }

    // --- the relic locker -------------------------------------------------------------

    /** The voyage in departure, or null. */
    private static Voyage current(Journal.State state) {
        // Id is set to an empty string by turnBack and on crowning, which matches no voyage, so
        // the result is null.
        String id = state.voyages.m_128461_("Id");
        for (Voyage v : ALL) {
            if (v.id().equals(id)) return v;
        }
        return null;
    }

    private static boolean done(Journal.State state, Voyage voyage) {
        // Done is a compound of booleans keyed by voyage id, written only when count crowns a
        // voyage.
        return state.voyages.m_128469_("Done").m_128471_(voyage.id());
    }

    public static boolean has(Journal.State state, int index) {
        // The bounds check runs before the shift, so -1 (the "none" value from attuned) is never
        // held. All 21 bits fit in a long.
        return index >= 0 && index < RELICS && (state.relics & (1L << index)) != 0;
    }

    /** File a relic away. Fanfare and a little renown the first time. */
    public static boolean relic(ServerPlayer player, Journal.State state, int index) {
        // Returning false for a relic already held means the toast, renown and ray happen only the
        // first time.
        if (index < 0 || index >= RELICS || has(state, index)) return false;
        state.relics |= 1L << index;
        state.touch();
        Journal.toast(player, 15, "", index, 0, "");
        Renown.award(player, Renown.Deed.RELIC, new String[]{"@relic.cysator." + index});
        // Universe relics also light their universe's ray.
        if (index < UNIVERSE_RELICS) Renown.ray(player, state, index + 1, 8);
        return true;
    }

    /** The attuned relic, if held. -1 means none. */
    public static int attuned(Journal.State state) {
        // A missing key, a stored -1 or a relic no longer held all report as -1.
        int index = state.voyages.m_128441_("Attuned") ? state.voyages.m_128451_("Attuned") : -1;
        return has(state, index) ? index : -1;
    }

    /** Put a relic on or take it off. At most one is attuned at a time. */
    public static Component attune(ServerPlayer player, int index) {
        Journal.State state = Journal.of(player);
        if (!has(state, index)) {
            return Component.m_237115_("relic.cysator.not_held").m_130940_(ChatFormatting.GRAY);
        }
        // Attuning the relic that is already attuned takes it off. Any other held relic replaces
        // the current one, so at most one is ever stored.
        boolean off = attuned(state) == index;
        state.voyages.m_128405_("Attuned", off ? -1 : index);
        state.touch();
        Regalia.sync(player);
        Journal.flush(player);
        return off
            ? Component.m_237115_("relic.cysator.released").m_130940_(ChatFormatting.GRAY)
            : Component.m_237110_("relic.cysator.attuned",
                Component.m_237115_("relic.cysator." + index)).m_130940_(ChatFormatting.GOLD);
    }

    // --- departure ----------------------------------------------------------------

    /** Set out on a voyage from the book. */
    public static Component setOut(ServerPlayer player, int index) {
        // An out-of-range index returns null instead of a message, so callers must handle null.
        if (index < 0 || index >= ALL.size()) return null;
        Journal.State state = Journal.of(player);
        Voyage voyage = ALL.get(index);
        if (done(state, voyage)) {
            return Component.m_237115_("voyage.cysator.done_already").m_130940_(ChatFormatting.GRAY);
        }
        // A second voyage is refused while any voyage Id is still stored.
        if (current(state) != null) {
            return Component.m_237115_("voyage.cysator.one_at_a_time").m_130940_(ChatFormatting.GRAY);
        }
        state.voyages.m_128359_("Id", voyage.id());
        state.voyages.m_128405_("Leg", 0);
        state.voyages.m_128405_("Have", 0);
        // Seen is cleared so distinct keys from an earlier attempt do not block this voyage's
        // first leg.
        state.voyages.m_128473_("Seen");
        state.touch();
        Journal.flush(player);
        return Component.m_237110_("voyage.cysator.set_out",
            Component.m_237115_("voyage.cysator." + voyage.id())).m_130940_(ChatFormatting.GOLD);
    }

    /** Turn back — the miles already walked are not given away. */
    public static Component turnBack(ServerPlayer player) {
        Journal.State state = Journal.of(player);
        if (current(state) == null) return null;
        // Only Id is cleared. Done flags and relics stay, and Leg, Have and Seen remain until the
        // next setOut resets them.
        state.voyages.m_128359_("Id", "");
        state.touch();
        Journal.flush(player);
        return Component.m_237115_("voyage.cysator.turned_back").m_130940_(ChatFormatting.GRAY);
    }

    // --- leg progress --------------------------------------------------------------

    private static Leg leg(Journal.State state, Voyage voyage) {
        int at = state.voyages.m_128451_("Leg");
        // An out-of-range leg index returns null, which makes every hook return without counting.
        return at >= 0 && at < voyage.legs().length ? voyage.legs()[at] : null;
    }

    /** Count one observation against a distinct set; finish or bank a leg. */
    private static void count(ServerPlayer player, Journal.State state, Voyage voyage,
        Leg leg, long key, int amount) {
        // Long.MIN_VALUE means "no distinct set": every such call counts. Any other key counts
        // only once per leg.
        if (key != Long.MIN_VALUE) {
            long[] seen = state.voyages.m_128467_("Seen");
            for (long s : seen) if (s == key) return;
            // Seen grows by one entry for each new key; e.g. [5, 9] plus key 12 becomes [5, 9,
            // 12].
            long[] next = Arrays.copyOf(seen, seen.length + 1);
            next[seen.length] = key;
            state.voyages.m_128388_("Seen", next);
        }
        int have = state.voyages.m_128451_("Have") + amount;
        state.voyages.m_128405_("Have", have);
        state.touch();
        // The leg finishes once Have reaches the leg's count; e.g. a TERRAINS leg of 7 needs seven
        // distinct terrain keys.
        if (have < leg.count()) return;

        int at = state.voyages.m_128451_("Leg") + 1;
        state.voyages.m_128405_("Leg", at);
        // Resetting Have and Seen gives the next leg its own count and distinct set.
        state.voyages.m_128405_("Have", 0);
        state.voyages.m_128473_("Seen");
        if (at < voyage.legs().length) {
            // The toast carries the index of the leg just reached, not the one finished.
            Journal.toast(player, 16, voyage.id(), at, 0, "");
            return;
        }
        // Crowned.
        CompoundTag done = state.voyages.m_128469_("Done");
        done.m_128379_(voyage.id(), true);
        // Done is stored back under its key so the new flag is kept.
        state.voyages.m_128365_("Done", done);
        state.voyages.m_128359_("Id", "");
        // Each crowned voyage adds 3 starmarks.
        state.starmarks += 3;
        Journal.progress(player, Missions.Trigger.VOYAGES, 1L);
        Renown.award(player, Renown.Deed.VOYAGE, new String[]{"@voyage.cysator." + voyage.id()});
        // If the relic is already held, relic returns false and grants nothing more.
        relic(player, state, voyage.relic());
        Journal.flush(player);
    }

    // --- the authored events -------------------------------------------------------

    /** A landing or presence report from Whereabouts. */
    static void landed(ServerPlayer player, Journal.State state, Whereabouts.World where) {
        Voyage voyage = current(state);
        Leg leg = voyage == null ? null : leg(state, voyage);
        if (leg == null) return;
        // Home needs all three: a negative world id, universe 7, and the level matching
        // Level.f_46428_.
        boolean home = where.id() < 0L && where.universe() == 7
            && player.m_9236_().m_46472_().equals(Level.f_46428_);
        switch (leg.kind()) {
            // Keyed by world id, so landing again on the same world does not count twice.
            case AWAY -> { if (!home) count(player, state, voyage, leg, where.id(), 1); }
            case HOME_UNIVERSE -> { /* presence-only — see tick() */ }
            case HOME -> { /* presence-only — see tick() */ }
            // Counts only landings in universe arg; twin_star needs two distinct worlds in
            // universe 6.
            case IN -> { if (where.universe() == leg.arg()) count(player, state, voyage, leg, where.id(), 1); }
            case ANY -> count(player, state, voyage, leg, Long.MIN_VALUE, 1);
            // Keyed by the terrain string's hashCode. Worlds with an empty terrain never count.
            case TERRAINS -> { if (!where.terrain().isEmpty()) count(player, state, voyage, leg, where.terrain().hashCode(), 1); }
            case MOONS -> { if (where.moon()) count(player, state, voyage, leg, where.id(), 1); }
            case TIER -> { if (where.tier() >= leg.arg()) count(player, state, voyage, leg, Long.MIN_VALUE, 1); }
            // Keyed by universe number, so long_ring's 11 needs every other universe from 1 to 12
            // except 7, each counted once.
            case OUTER -> { if (where.universe() != 7) count(player, state, voyage, leg, where.universe(), 1); }
            default -> { /* RIFT, HOLD, FREE_ABROAD handled by their own hooks */ }
        }
    }

    /** A crossing between universes; counts toward a RIFT leg when made through a rift. */
    static void crossed(ServerPlayer player, Journal.State state, int universe, boolean rift) {
        Voyage voyage = current(state);
        Leg leg = voyage == null ? null : leg(state, voyage);
        if (leg == null) return;
        // Only a RIFT leg counts, and only when the crossing went through a rift; the universe
        // reached plays no part.
        if (leg.kind() == Kind.RIFT && rift) {
            count(player, state, voyage, leg, Long.MIN_VALUE, 1);
        }
    }

    /** A Tag boon cast abroad. */
    static void banner(ServerPlayer player, Journal.State state, int universe, boolean freed) {
        Voyage voyage = current(state);
        Leg leg = voyage == null ? null : leg(state, voyage);
        if (leg == null) return;
        // Counts only a boon marked freed and cast outside universe 7.
        if (leg.kind() == Kind.FREE_ABROAD && freed && universe != 7) {
            count(player, state, voyage, leg, Long.MIN_VALUE, 1);
        }
    }

    /** Presence ticks — holds, alive on a planet, steady on the home planet. */
    static void tick(ServerPlayer player, Journal.State state) {
        // Returns before scanning the voyage list when no voyage is active.
        if (state.voyages.m_128461_("Id").isEmpty()) return;
        Voyage voyage = current(state);
        Leg leg = voyage == null ? null : leg(state, voyage);
        if (leg == null) return;
        switch (leg.kind()) {
            // No dedupe key, so each tick on a planet while alive adds one; air_bites' second leg
            // needs 300 such ticks.
            case HOLD -> { if (Whereabouts.planet(player) != 0L && player.m_6084_()) count(player, state, voyage, leg, Long.MIN_VALUE, 1); }
            case HOME_UNIVERSE -> { if (Whereabouts.universe(player) == 7) count(player, state, voyage, leg, Long.MIN_VALUE, 1); }
            case HOME -> {
                // HOME counts from tick only, and only when the player is in the Level.f_46428_
                // level and on the ground.
                if (player.m_9236_().m_46472_().equals(Level.f_46428_)
                    && player.m_20096_()) {
                    count(player, state, voyage, leg, Long.MIN_VALUE, 1);
                }
            }
            default -> { }
        }
    }

    // --- the view --------------------------------------------------------------------

    /** The page the book reads. */
    static CompoundTag view(ServerPlayer player, Journal.State state) {
        CompoundTag page = new CompoundTag();
        Voyage now = current(state);
        ListTag list = new ListTag();
        for (Voyage voyage : ALL) {
            CompoundTag row = new CompoundTag();
            row.m_128379_("Done", done(state, voyage));
            row.m_128379_("Active", voyage == now);
            // Only the active voyage shows its Leg and Have; every other row shows 0.
            row.m_128405_("Leg", voyage == now ? state.voyages.m_128451_("Leg") : 0);
            row.m_128405_("Have", voyage == now ? state.voyages.m_128451_("Have") : 0);
            list.add(row);
        }
        page.m_128365_("Voyages", list);
        page.m_128356_("Relics", state.relics);
        page.m_128405_("Attuned", attuned(state));
        // The worlds board rides along: one count per universe, 1 to 12.
        int[] worlds = new int[13];
        for (int u = 1; u <= Multiverse.COUNT; u++) {
            worlds[u] = Whereabouts.worlds(state, u);
        }
        page.m_128385_("Worlds", worlds);
        return page;
    }
}
