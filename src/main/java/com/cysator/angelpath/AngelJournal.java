/*
 * Routes all Angel Path calls into the journal system: deed progress on the ANGEL_DEEDS mission
 * trigger, titles stored as flags in the journal's owned data, starmarks, and base TP and TP
 * payment. Deed and title calls absorb failures rather than passing them to the caller.
 */
package com.cysator.angelpath;

import com.cysator.journal.Journal;
import com.cysator.journal.Missions;
import com.cysator.journal.Regalia;

import net.minecraft.server.level.ServerPlayer;

/**
 * The single bridge from the Angel Path to {@code com.cysator.journal}.
 */
public final class AngelJournal {

    /**
     * Shared by all players; once set, it stays set until the class is reloaded.
     */
    private static boolean missing;

    private AngelJournal() {}

    /**
     * Counts deeds towards the ANGEL_DEEDS mission trigger; stops trying once
     * that trigger turns out not to exist.
     */
    public static void deed(ServerPlayer player, long amount) {
        // Does nothing once the trigger is known to be missing, and ignores a null player or an
        // amount of zero or less.
        if (missing || player == null || amount <= 0L) return;
        try {
            Journal.progress(player, Missions.Trigger.valueOf("ANGEL_DEEDS"), amount);
        } catch (IllegalArgumentException e) {
            // Enum valueOf throws IllegalArgumentException for an unknown constant name, so after
            // this no further lookup is tried.
            missing = true;
        }
    }

    /** Grants a title defined by the Angel Path. */
    public static void title(ServerPlayer player, String title) {
        try {
            var state = Journal.of(player);
            // Titles are kept as boolean flags named "title_" plus the title, the same name that
            // hasTitle reads.
            state.owned.m_128379_("title_" + title, true);
            state.touch();
        } catch (RuntimeException e) {
            // Journal unavailable; the title is not granted.
        }
    }

    public static boolean hasTitle(ServerPlayer player, String title) {
        try {
            return Journal.of(player).owned.m_128471_("title_" + title);
        } catch (RuntimeException none) {
            return false;
        }
    }

    public static void starmarks(ServerPlayer player, int amount) {
        // Only positive amounts are passed on; zero or negative amounts grant nothing.
        if (amount > 0) Regalia.starmarks(player, amount);
    }

    public static long base(ServerPlayer player) {
        return Journal.baseTp(player);
    }

    public static void pay(ServerPlayer player, long tpPackets) {
        Journal.grantTp(player, tpPackets);
    }
}
