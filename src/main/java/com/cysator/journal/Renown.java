/*
 * Keeps a renown score that only rises: each `award` counts the deed, pays first, repeat or
 * nothing by its cap, may be scaled by `Omens`, and writes a chronicle line. `rank` turns the
 * score into one of twelve ranks, the last also gated on all twelve Universes being charted
 * through Ray bits set by `ray`. Each award or Ray takes the rank before the change and passes it
 * to `risen`, which logs and toasts every rank gained and resyncs regalia. `convert` seeds the
 * score and chronicle from totals already recorded.
 */
package com.cysator.journal;

import com.cysator.form.SparkingServerConfig;
import com.cysator.multiverse.Multiverse;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * The Renown ledger: never spent, only climbed. Every notable deed adds to one score, and the
 * score sets the rank, each with its own id and hue.
 *
 * <p>A deed pays its {@link Deed#first} figure the first time, {@link Deed#repeat} up to its
 * cap, and nothing past the cap.
 */
public final class Renown {

    private Renown() {}

    public enum Deed {
        PAST("past", 0, 0, 0, true),
        UNIVERSE("universe", 40, 40, 12, true),
        WORLD("world", 4, 4, 256, true),
        RIFT("rift", 25, 3, 40, true),
        JUMP("jump", 10, 1, 50, true),
        FREED("freed", 30, 8, 60, true),
        TAKEN("taken", 30, 8, 60, true),
        TRIAL("trial", 150, 0, 0, false),
        ANGEL("angel", 40, 40, 12, true),
        DESTROYER("destroyer", 60, 60, 4, true),
        SAGA("saga", 80, 80, 40, true),
        TOURNAMENT("tournament", 60, 15, 20, true),
        EVENT("event", 20, 2, 200, false),
        SEAL("seal", 50, 50, 64, true),
        NEMESIS("nemesis", 30, 10, 100, true),
        RECKONING("reckoning", 100, 100, 20, true),
        WRIT("writ", 12, 12, 400, true),
        STANDING("standing", 25, 25, 60, true),
        CHAMPION("champion", 90, 90, 12, true),
        RELIC("relic", 30, 30, 40, true),
        VOYAGE("voyage", 60, 60, 20, true),
        DRAGON("dragon", 20, 5, 20, false),
        CHARTED("charted", 100, 100, 12, true),
        STUDY("study", 0, 0, 0, true),
        THRONE("throne", 40, 0, 0, false),
        PROVING("proving", 120, 20, 5, true),
        RANK("rank", 0, 0, 0, true);

        public final String id;
        /**
         * With `cap` and `always`, sets how `award` pays: `first` on the first award, `repeat`
         * while the prior count is at most `cap`, then nothing; `always` means a line is written
         * on every award, not only the first.
         */
        final int first;
        final int repeat;
        final int cap;
        final boolean always;

        Deed(String id, int first, int repeat, int cap, boolean always) {
            this.id = id;
            this.first = first;
            this.repeat = repeat;
            this.cap = cap;
            this.always = always;
        }
    }

    /** Renown needed to enter rank n+1. Rank 12 needs all twelve Universes charted too. */
    public static final long[] RANKS = {
            0, 100, 300, 700, 1400, 2500, 4000, 6000, 9000, 13000, 18000, 25000};
    public static final String[] RANK_IDS = {
            "unsung", "kindled", "roadworn", "skyfarer", "stormwritten", "worldshaker",
            "voidwalker", "godtouched", "starcrowned", "mythbound", "twelvefold", "unending"};
    public static final int[] RANK_RGB = {
            0x95A1B8, 0xFFB03B, 0xB9B4A6, 0x7FD4FF, 0x8FA8FF, 0xFF6B4A, 0xA47CFF, 0xE08CFF,
            0xFFE27A, 0x74F5E0, 0xFFD35A, 0xFFF6D0};

    /**
     * Payload keys for up to three chronicle arguments; further arguments go only into the toast.
     */
    private static final String[] KEY = {"A", "B", "C"};

    /** Ray bits per Universe; RAYS is all of them together. */
    public static final int RAY_LANDED = 1;
    public static final int RAY_BANNER = 2;
    public static final int RAY_STANDING = 4;
    public static final int RAY_RELIC = 8;
    public static final int RAY_CHAMPION = 16;
    /**
     * 31 is the five Ray bits 1, 2, 4, 8 and 16 together.
     */
    public static final int RAYS = 31;
    /** How many chronicle lines are kept. */
    public static final int LINES = 48;
    /** Relic Ray worlds per Universe. */
    public static final int RELIC_WORLDS = 3;

    public static int charted(Journal.State state) {
        int charted = 0;
        // Universes are indexed 1 to 12, so `rays` must hold at least thirteen slots.
        for (int universe = 1; universe <= Multiverse.COUNT; universe++) {
            if ((state.rays[universe] & RAYS) == RAYS) charted++;
        }
        return charted;
    }

    public static int rank(Journal.State state) {
        int rank = 1;
        // Takes the highest threshold met: 1500 renown meets thresholds up to 1400 at index 4,
        // giving rank 5; zero renown gives rank 1.
        for (int i = 0; i < RANKS.length; i++) {
            if (state.renown >= RANKS[i]) rank = i + 1;
        }
        // The last rank also needs every Universe charted.
        if (rank == 12 && charted(state) < 12) rank = 11;
        return rank;
    }

    /** Day of the chronicle, counted from its first day (at least 1). */
    public static int day(Journal.State state) {
        // The first day counts as day 1, and a clock before `firstDay` still yields 1.
        return (int) Math.max(1, Journal.today() - state.firstDay + 1);
    }

    /**
     * Counts a deed against its cap, adds its weight, and records it in the chronicle lines.
     * Deeds that are not always written get a line only the first time.
     *
     * @param args up to three payload fields (@-prefixed ids translate on the client side)
     * @return the renown gained
     */
    public static int award(ServerPlayer player, Deed deed, String... args) {
        return award(player, deed, 1, args);
    }

    public static int award(ServerPlayer player, Deed deed, int times, String... args) {
        if (!SparkingServerConfig.journal() || !Journal.created(player)) return 0;
        Journal.State state = Journal.of(player);
        int done = state.deeds.m_128451_(deed.name());
        // RIFT pays 25 on the first award, then 3 while the prior count is 1 to 40, then 0;
        // `times` below 1 counts as 1.
        int gain = (done == 0 ? deed.first : done <= deed.cap ? deed.repeat : 0) * Math.max(1, times);
        /* Omens may scale the gain. */
        gain = Omens.renown(deed, gain);
        // The count rises even when the gain is zero, so capped deeds keep counting.
        state.deeds.m_128405_(deed.name(), done + 1);
        // The rank is taken before the score changes so `risen` can find every rank crossed.
        int before = rank(state);
        state.renown += gain;
        state.touch();
        if (deed.always || done == 0) write(player, state, deed, gain, args);
        risen(player, state, before);
        return gain;
    }

    /** Records and toasts every rank reached since `before`. */
    static void risen(ServerPlayer player, Journal.State state, int before) {
        int after = rank(state);
        // One gain can cross several ranks; each gets its own line and toast (kind 11) in order.
        for (int reached = before + 1; reached <= after; reached++) {
            write(player, state, Deed.RANK, 0, "@renown.cysator.rank." + RANK_IDS[reached - 1]);
            Journal.toast(player, 11, RANK_IDS[reached - 1], reached, 0, "");
        }
        /* Resync regalia after a rank-up. */
        if (after > before) Regalia.sync(player);
    }

    static void write(ServerPlayer player, Journal.State state, Deed deed, int gain, String... args) {
        CompoundTag line = new CompoundTag();
        line.m_128359_("D", deed.id);
        for (int i = 0; i < KEY.length && i < args.length; i++) {
            line.m_128359_(KEY[i], args[i] == null ? "" : args[i]);
        }
        line.m_128405_("Day", day(state));
        line.m_128405_("G", gain);
        state.lines.add(line);
        while (state.lines.size() > LINES) state.lines.remove(0);
        state.touch();
        // Rank lines skip the deed toast because `risen` toasts them itself.
        if (deed != Deed.RANK) {
            // Arguments are joined with the unit separator character for the client to split.
            Journal.toast(player, 10, deed.id, gain, 0, String.join("\u001f", args));
        }
    }

    /** Sets a Ray; returns true when this is the Ray's first lighting. */
    public static boolean ray(ServerPlayer player, Journal.State state, int universe, int ray) {
        // A Ray already lit returns false with no change, so CHARTED below fires only when the
        // last missing bit arrives.
        if (!Factions.valid(universe) || (state.rays[universe] & ray) != 0) {
            return false;
        }
        // Lighting the last Ray can complete the twelfth Universe and unlock rank 12 with no new
        // renown, so the rank is checked around this change too.
        int before = rank(state);
        state.rays[universe] |= ray;
        state.touch();
        risen(player, state, before);
        /* All rays lit: the Universe is charted. */
        if ((state.rays[universe] & RAYS) == RAYS) {
            award(player, Deed.CHARTED, Integer.toString(universe),
                    "@" + Factions.of(universe).key());
        }
        return true;
    }

    /**
     * Converts the totals already recorded into starting renown (each capped), adds five
     * starmarks per ticket, and starts the chronicle today.
     */
    static void convert(ServerPlayer player, Journal.State state, int tickets) {
        long renown = 0;
        // Each total is scaled and capped: 4000 defeats give 80, capped to 60.
        renown += Math.min(60, state.total(Missions.Trigger.DEFEAT) / 50);
        renown += Math.min(50, state.total(Missions.Trigger.DEFEAT_STRONG));
        renown += Math.min(100, state.total(Missions.Trigger.EVENTS_WON) * 2);
        renown += Math.min(100, state.total(Missions.Trigger.QUESTS));
        renown += Math.min(50, state.total(Missions.Trigger.SPARS_WON));
        renown += Math.min(50, state.total(Missions.Trigger.WAVES) / 5);
        renown += Math.min(100, state.total(Missions.Trigger.RIVAL_WINS) * 10);
        renown += Math.min(240, state.total(Missions.Trigger.BOUNTIES) * 12);
        renown += Math.min(20, state.total(Missions.Trigger.DRAGON) * 5);
        renown += Math.min(200, state.total(Missions.Trigger.DAILIES) * 2);
        renown += Whereabouts.past(player, state);
        state.renown += renown;
        // Negative tickets add no starmarks and, by the condition below, no line either.
        state.starmarks += Math.max(0, tickets) * 5;
        state.firstDay = Journal.today();
        if (renown > 0 || tickets > 0) {
            CompoundTag line = new CompoundTag();
            line.m_128359_("D", Deed.PAST.id);
            line.m_128359_("A", Journal.figure(renown));
            // The line is dated day 1 because `firstDay` was just set to today.
            line.m_128405_("Day", 1);
            // The gain field is an int, so very large converted renown is clamped.
            line.m_128405_("G", (int) Math.min(Integer.MAX_VALUE, renown));
            state.lines.add(line);
        }
        state.touch();
    }
}
