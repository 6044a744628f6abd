/*
 * Keeps per-rival tallies of how a player fights under a "Study" compound on the rival tag, and
 * turns them into standing "Answers" the rival carries. note and flag write into the notes during
 * a session; learn reads them, picks up to two or three answers, stores them as an "Answers" list
 * of enum names and then clears the notes; answers reads that list back. shares reports the
 * current notes as percentages. Both note and learn stop early when their config switches are off.
 */
package com.cysator.journal;

import com.cysator.form.SparkingServerConfig;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;

/** The nemesis keeps notes — and brings better homework than last time. */
public final class Study {

    /** The answers — each built to slow a particular habit. */
    public enum Answer {
        KI_WARD,
        IRON_HIDE,
        SLIPSTREAM,
        GUARD_BREAKER,
        SURE_HAND,
        LEASH,
        ANSWERING_FIRE;

        /**
         * Locale.ROOT keeps the id the same whatever the server's default locale is, e.g. KI_WARD
         * gives "ki_ward".
         */
        public String id() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

    /** The habits, in display order. */
    public static final String[] HABITS = {"Melee", "Ki", "Strike", "Evades", "Blocks"};

    /** How many offensive exchanges before the study has anything to say. */
    private static final int ENOUGH_BLOWS = 20;

    private Study() {}

    /**
     * Creates the Study compound on first use, so note, flag and learn always get a compound back
     * even for a fresh rival.
     */
    private static CompoundTag notes(Journal.State rivalState) {
        if (!rivalState.rival.m_128441_("Study")) {
            rivalState.rival.m_128365_("Study", new CompoundTag());
        }
        return rivalState.rival.m_128469_("Study");
    }

    /** Record one read or exchange against the current rival. */
    static void note(ServerPlayer player, String habit, int times) {
        // Both the journal and the nemesis-learns switches must be on, or nothing is recorded.
        if (!SparkingServerConfig.journal() || !SparkingServerConfig.nemesisLearns()) return;
        Journal.State rivalState = Journal.cached(player.m_20148_());
        // Nothing is recorded when no journal state is cached for the player or the rival has no
        // Name yet.
        if (rivalState == null || !rivalState.rival.m_128441_("Name")) return;
        CompoundTag notes = notes(rivalState);
        // Tallies are capped at 1,000,000; e.g. 999,995 plus 10 is stored as 1,000,000.
        notes.m_128405_(habit, Math.min(1000000, notes.m_128451_(habit) + times));
        rivalState.touch();
    }

    /** Record a situational fact (Fled, Formed). */
    static void flag(Journal.State rivalState, String key) {
        // Unlike note, this applies no config check of its own; learn later reads the Fled and
        // Formed keys.
        notes(rivalState).m_128379_(key, true);
        rivalState.touch();
    }

    /** The standing answers on a rival. */
    public static EnumSet<Answer> answers(Journal.State rivalState) {
        EnumSet<Answer> held = EnumSet.noneOf(Answer.class);
        // Type 8 asks for string entries, each an Answer enum name as written by learn.
        ListTag list = rivalState.rival.m_128437_("Answers", 8);
        for (int i = 0; i < list.size(); i++) {
            try {
                // A name that no longer matches an Answer constant is dropped, and the other
                // answers still load.
                held.add(Answer.valueOf(list.m_128778_(i)));
            } catch (IllegalArgumentException ignored) {
                // Unknown answer name: skip it.
            }
        }
        return held;
    }

    /**
     * Re-derive the rival's answers from the notes. Up to two stand at once
     * (three for a rival at Grudge VIII). Resets the notes for the next
     * session. Returns the answers NEWLY earned.
     */
    static List<Answer> learn(Journal.State rivalState, int grudge) {
        List<Answer> fresh = new ArrayList<>();
        if (!SparkingServerConfig.nemesisLearns()) {
            // The study is switched off: no analysis, no answers, no notes kept.
            rivalState.rival.m_128473_("Answers");
            rivalState.rival.m_128473_("Study");
            return fresh;
        }
        CompoundTag notes = notes(rivalState);
        int melee = notes.m_128451_("Melee");
        int ki = notes.m_128451_("Ki");
        int strike = notes.m_128451_("Strike");
        int blows = melee + ki + strike;

        List<Answer> deserved = new ArrayList<>();
        // Below 20 blows there is no offence answer. At or above it, the first habit holding at
        // least half wins, checked ki, then melee, then strike. E.g. melee 6, ki 11, strike 3
        // gives 22 ≥ 20 and KI_WARD. A 7/7/6 spread has no half, so none.
        if (blows >= ENOUGH_BLOWS) {
            // The dominant offence — unless they spread across all three.
            if (ki * 2 >= blows) {
                deserved.add(Answer.KI_WARD);
            } else if (melee * 2 >= blows) {
                deserved.add(Answer.IRON_HIDE);
            } else if (strike * 2 >= blows) {
                deserved.add(Answer.SLIPSTREAM);
            }
        }
        if (notes.m_128471_("Fled")) deserved.add(Answer.LEASH);
        int evades = notes.m_128451_("Evades");
        int blocks = notes.m_128451_("Blocks");
        // Blocks win only at 15 or more and not fewer than evades. E.g. blocks 15, evades 20 fails
        // this and gives SURE_HAND.
        if (blocks >= 15 && blocks >= evades) {
            deserved.add(Answer.GUARD_BREAKER);
        } else if (evades >= 10) {
            deserved.add(Answer.SURE_HAND);
        }
        if (notes.m_128471_("Formed")) deserved.add(Answer.ANSWERING_FIRE);

        int cap = grudge >= 8 ? 3 : 2;
        // Deserved answers go first; earlier answers fill any room left.
        EnumSet<Answer> before = answers(rivalState);
        ListTag kept = new ListTag();
        // Deserved answers are taken in the order they were added (offence, LEASH, guard,
        // ANSWERING_FIRE), and any past the cap are dropped. Only ones not already held count as
        // fresh.
        for (int i = 0; i < deserved.size() && i < cap; i++) {
            kept.add(StringTag.m_129297_(deserved.get(i).name()));
            if (!before.contains(deserved.get(i))) fresh.add(deserved.get(i));
        }
        // Previous answers fill the remaining slots in enum order. Because of the deserved check,
        // none is written twice.
        for (Answer a : before) {
            if (kept.size() >= cap) break;
            if (!deserved.contains(a)) kept.add(StringTag.m_129297_(a.name()));
        }
        rivalState.rival.m_128365_("Answers", kept);
        // Clearing the notes starts the next session's tally from zero.
        rivalState.rival.m_128473_("Study");
        rivalState.touch();
        return fresh;
    }

    /** Habit shares as percentages (melee, ki, strike, evades, blocks). */
    static int[] shares(Journal.State rivalState) {
        // Reads without creating the Study compound, so a rival with no notes reads all zeros.
        CompoundTag notes = rivalState.rival.m_128469_("Study");
        int melee = notes.m_128451_("Melee");
        int ki = notes.m_128451_("Ki");
        int strike = notes.m_128451_("Strike");
        // Math.max(1, …) avoids division by zero. Integer division truncates, so 1/1/1 reports 33
        // each.
        int blows = Math.max(1, melee + ki + strike);
        int evades = notes.m_128451_("Evades");
        int blocks = notes.m_128451_("Blocks");
        int defence = Math.max(1, evades + blocks);
        return new int[] {melee * 100 / blows, ki * 100 / blows, strike * 100 / blows,
                evades * 100 / defence, blocks * 100 / defence};
    }
}
