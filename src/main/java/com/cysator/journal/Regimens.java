/*
 * Runs the master regimens: a player pledges one regimen, works through its lesson steps in order,
 * then a final proof, and reporting pays TP and finally seals it. `pledge` sets the grade, zeroes
 * the step and builds the first lesson with `set`; `advance` fills the current lesson from
 * matching triggers; `report` either spends a breath and moves to the next step, or, once the step
 * index passes the last lesson, seals the regimen. Breaths refill over time in `breathe` and cut
 * lesson pay when empty. All state lives in `Journal.State`, and every change calls `touch`.
 */
package com.cysator.journal;

import com.cysator.divine.GodChamber;
import com.cysator.form.SparkingServerConfig;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Regimens: chains of lessons set by a master, ending in a proof that earns a seal and
 * starmarks. Only one regimen can be pledged at a time.
 */
public final class Regimens {

    private Regimens() {}

    /** A regimen step: a {@link Missions} lesson at a weight. */
    public record Step(String lesson, int weight) {}

    /**
     * `goals` holds the proof goal per grade and is indexed 0 to 2, so it needs at least three
     * entries.
     */
    public record Regimen(String id, String master, int rgb, boolean divine, Step[] steps,
                          Missions.Trigger prove, int[] goals) {}

    /**
     * Reads alternating lesson id and weight arguments; an odd trailing argument is dropped by the
     * integer division.
     */
    private static Step[] steps(Object... pairs) {
        Step[] steps = new Step[pairs.length / 2];
        for (int i = 0; i < steps.length; i++) {
            steps[i] = new Step((String) pairs[i * 2], (Integer) pairs[i * 2 + 1]);
        }
        return steps;
    }

    /** Divine regimens can be pledged only while the player holds god ki. */
    public static final List<Regimen> ALL = List.of(
            new Regimen("tide", "dragonminez:master_roshi", 0xFF9A3C,
                    false, steps("dash", 0, "guard", 0, "blows", 0, "hunt", 0),
                    Missions.Trigger.SPARS_WON, new int[]{1, 2, 3}),
            new Regimen("whisker", "dragonminez:master_karin", 0xF2ECD8,
                    false, steps("evade", 0, "dash", 1, "evade", 1),
                    Missions.Trigger.DEFEAT_STRONG, new int[]{3, 5, 8}),
            new Regimen("burden", "dragonminez:master_kaiosama", 0x5FA8FF,
                    false, steps("training", 0, "hunt", 1, "strikes", 1),
                    Missions.Trigger.WAVES, new int[]{5, 10, 15}),
            new Regimen("stillwater", "dragonminez:master_piccolo", 0x6BD06A,
                    false, steps("guard", 1, "ki", 0, "giants", 1),
                    Missions.Trigger.RIVAL, new int[]{1, 1, 2}),
            new Regimen("bruises", "dragonminez:master_vegeta", 0x4A6CFF,
                    false, steps("giants", 1, "transformed", 0, "spar", 1),
                    Missions.Trigger.RIVAL_WINS, new int[]{1, 1, 2}),
            new Regimen("opensky", "dragonminez:master_goku", 0xFFB03B,
                    false, steps("blows", 1, "ki", 1, "event", 2),
                    Missions.Trigger.SPARS_WON, new int[]{3, 4, 6}),
            new Regimen("smallgiant", "dragonminez:master_krillin", 0xFF7A4D,
                    false, steps("evade", 0, "strikes", 1, "giants", 1),
                    Missions.Trigger.BOUNTIES, new int[]{1, 2, 3}),
            new Regimen("thirdeye", "cysator:master_tien", 0x8BE34F,
                    false, steps("strikes", 1, "guard", 1, "spar", 1),
                    Missions.Trigger.SPARS_WON, new int[]{1, 2, 3}),
            new Regimen("emptyroom", "dragonminez:master_popo", 0xD5DCEC,
                    false, steps("waves", 1, "dash", 1, "guard", 2),
                    Missions.Trigger.WAVES, new int[]{10, 15, 20}),
            new Regimen("round", "cysator:master_merus", 0x4FE3FF,
                    false, steps("landing", 1, "bounty", 1, "event", 2),
                    Missions.Trigger.ABROAD, new int[]{1, 2, 3}),
            new Regimen("unhurried", "dragonminez:master_whis", 0xD6C8FF,
                    true, steps("evade", 2, "waves", 2, "landing", 2),
                    Missions.Trigger.WAVES, new int[]{10, 15, 25}),
            new Regimen("boredom", "dragonminez:master_beerus", 0xC77DFF,
                    true, steps("giants", 2, "transformed", 2, "quest", 2),
                    Missions.Trigger.RIVAL_WINS, new int[]{1, 2, 3}));

    /**
     * Linear search by id; returns null for an unknown or stale id, which callers treat as no
     * regimen pledged.
     */
    public static Regimen of(String id) {
        for (Regimen regimen : ALL) {
            if (regimen.id().equals(id)) return regimen;
        }
        return null;
    }

    public static final int MAX_BREATH = 3;
    public static final int GRADES = 3;
    public static final String PROVING = "prove";

    /** Milliseconds between breaths, at least one minute. */
    private static long every() {
        // Hours times 3.6E06 gives milliseconds, so a setting of 0.5 yields 1,800,000 ms; zero or
        // tiny settings fall back to the 60,000 ms floor.
        return Math.max(60000L, Math.round(SparkingServerConfig.breathHours() * 3.6E06));
    }

    /**
     * Accrues the breath bank up to the cap. While saturated the clock stays parked (the first
     * spend restarts it).
     */
    static int breathe(Journal.State state) {
        // At the cap nothing accrues and the clock is cleared, so `spend` must restart it.
        if (state.breath >= MAX_BREATH) {
            state.breathAt = 0;
            return 0;
        }
        long now = System.currentTimeMillis();
        long every = every();
        /* Re-anchor when the clock is unset or lies more than one full interval ahead. */
        if (state.breathAt <= 0 || state.breathAt > now + every) {
            state.breathAt = now + every;
            state.touch();
        }
        int back = 0;
        // Catches up on every elapsed interval at once: with no breaths and 2.5 intervals elapsed,
        // two breaths are added and `breathAt` is left half an interval ahead.
        while (state.breath < MAX_BREATH && now >= state.breathAt) {
            state.breath++;
            state.breathAt += every;
            back++;
        }
        // Reaching the cap during catch-up parks the clock again so no time banks while full.
        if (state.breath >= MAX_BREATH) state.breathAt = 0;
        if (back > 0) state.touch();
        return back;
    }

    private static boolean spend(Journal.State state) {
        if (state.breath <= 0) return false;
        // Starts the refill clock only when spending from a full bank, because `breathe` kept it
        // at zero while full; otherwise the running clock is left alone.
        if (state.breath >= MAX_BREATH) state.breathAt = System.currentTimeMillis() + every();
        state.breath--;
        state.touch();
        return true;
    }

    /** Adds (or removes) breaths, clamped between zero and the cap. */
    public static void grant(ServerPlayer player, int count) {
        Journal.State state = Journal.of(player);
        // A negative count removes breaths; the result is clamped to the range 0 to `MAX_BREATH`.
        state.breath = Math.max(0, Math.min(MAX_BREATH, state.breath + count));
        if (state.breath >= MAX_BREATH) state.breathAt = 0;
        else if (state.breathAt <= 0) state.breathAt = System.currentTimeMillis() + every();
        state.touch();
    }

    private static boolean open(ServerPlayer player, Regimen regimen) {
        // Non-divine regimens are always open; divine ones need god ki when this is checked.
        return !regimen.divine() || GodChamber.hasGodKi(player);
    }

    private static int nextGrade(Journal.State state, Regimen regimen) {
        // The seal count holds the highest grade sealed plus one, so a regimen sealed at grade 0
        // is next pledged at grade 1; the clamp keeps it at grade 2 after a grade-2 seal.
        return Math.max(0, Math.min(2, state.seals.m_128451_(regimen.id())));
    }

    /** The goal for step `step` at `grade`; past the last step, the proof's goal. */
    private static int goal(ServerPlayer player, Regimen regimen, int step, int grade) {
        // The grade is clamped again because the `goals` array has only three slots.
        if (step >= regimen.steps().length) return regimen.goals()[Math.max(0, Math.min(2, grade))];
        Step asked = regimen.steps()[step];
        Missions.Mission mission = Missions.of(asked.lesson());
        // Grade adds to the step weight: whisker's second step (dash, weight 1) at grade 2 asks
        // the mission for weight 3, also scaled by `foeTp`; an unknown lesson id falls back to a
        // goal of 1.
        return mission == null ? 1 : mission.goal(asked.weight() + grade, Journal.foeTp(player));
    }

    private static void set(ServerPlayer player, Journal.State state, Regimen regimen) {
        // Once `step` reaches the step count the lesson becomes the proof, identified by the id
        // "prove", which `advance` and `report` check for.
        boolean proving = state.step >= regimen.steps().length;
        state.lesson = new Journal.Entry(proving ? "prove" : regimen.steps()[state.step].lesson(),
                goal(player, regimen, state.step, state.grade));
        state.touch();
    }

    /**
     * Pledges the regimen at `index` of {@link #ALL}. Carries the grade already earned.
     */
    public static Component pledge(ServerPlayer player, int index) {
        // Returns null on an out-of-range index; every other outcome returns a message.
        if (index < 0 || index >= ALL.size()) return null;
        Journal.State state = Journal.of(player);
        Regimen regimen = ALL.get(index);
        if (!open(player, regimen)) {
            return Component.m_237115_("regimen.cysator.divine_only").m_130940_(ChatFormatting.GRAY);
        }
        // Re-pledging the same regimen is refused so its progress is not reset.
        if (regimen.id().equals(state.regimen)) {
            return Component.m_237115_("regimen.cysator.already").m_130940_(ChatFormatting.GRAY);
        }
        // Pledging a different regimen overwrites the current regimen, step and lesson without any
        // confirmation.
        state.regimen = regimen.id();
        state.grade = nextGrade(state, regimen);
        state.step = 0;
        set(player, state, regimen);
        Journal.flush(player);
        // The grade message key uses the grade just set, so it shows the grade the new attempt
        // runs at.
        return Component.m_237110_("regimen.cysator.pledged",
                Component.m_237115_("regimen.cysator." + regimen.id()),
                Component.m_237115_("regimen.cysator.grade." + state.grade)).m_130940_(ChatFormatting.GOLD);
    }

    /** Forsakes the pledged regimen, dropping its current lesson and step. */
    public static Component forsake(ServerPlayer player) {
        Journal.State state = Journal.of(player);
        // Returns null when nothing is pledged; seals and starmarks are never touched here.
        if (state.regimen.isEmpty()) return null;
        state.regimen = "";
        state.lesson = null;
        state.step = 0;
        state.touch();
        Journal.flush(player);
        return Component.m_237115_("regimen.cysator.forsaken").m_130940_(ChatFormatting.GRAY);
    }

    /** Advances either the current practice step or the proof when the trigger matches. */
    static void advance(ServerPlayer player, Journal.State state, Missions.Trigger trigger, long amount) {
        Regimen regimen = state.regimen.isEmpty() ? null : of(state.regimen);
        Journal.Entry lesson = state.lesson;
        // Nothing accrues once the lesson is complete; it waits for `report`.
        if (regimen == null || lesson == null || lesson.done()) return;
        boolean proving = "prove".equals(lesson.id);
        Missions.Mission mission = proving ? null : Missions.of(lesson.id);
        // The proof listens to the regimen's own trigger; a lesson listens to its mission's
        // trigger, and an unknown mission gives null, which never matches a real trigger.
        Missions.Trigger asked = proving ? regimen.prove() : (mission == null ? null : mission.trigger());
        if (asked != trigger) return;
        // The amount passes through `Omens.count` first, and the total is capped at the goal, so
        // the narrowing to int cannot exceed `goal`.
        lesson.have = (int) Math.min(lesson.goal, lesson.have + Omens.count(player.f_8924_, trigger, amount));
        state.touch();
        if (lesson.done()) {
            // Toast kind 1 marks a finished proof under the regimen id; kind 0 marks a finished
            // lesson under the lesson id.
            Journal.toast(player, proving ? 1 : 0,
                    proving ? regimen.id() : lesson.id, lesson.goal, 0, "");
        }
    }

    /* ------- payout multipliers per grade over the base TP ------- */

    private static final int[] LESSON_PAY = {5, 7, 9};
    private static final int[] SEAL_PAY = {12, 18, 25};
    private static final int[] SEAL_MARKS = {2, 3, 5};

    /** Pay for a reported lesson; a quarter (at least 1) when no breath was left. */
    public static long lessonPay(ServerPlayer player, int grade, boolean breath) {
        // Grades clamp to 0 to 2; with a base TP of 100 at grade 1 the full pay is 700.
        long full = Journal.baseTp(player) * LESSON_PAY[Math.max(0, Math.min(2, grade))];
        // Dry pay is a floored quarter: 700 becomes 175, and a tiny full pay still yields at least
        // 1.
        return breath ? full : Math.max(1, full / 4);
    }

    /** Pay for sealing a regimen at `grade`. */
    public static long sealPay(ServerPlayer player, int grade) {
        return Journal.baseTp(player) * SEAL_PAY[Math.max(0, Math.min(2, grade))];
    }

    /** Reports a finished lesson (spending a breath) or, after the proof, seals the regimen. */
    public static Component report(ServerPlayer player) {
        Journal.State state = Journal.of(player);
        Regimen regimen = state.regimen.isEmpty() ? null : of(state.regimen);
        if (regimen == null || state.lesson == null || !state.lesson.done()) return null;
        if (!"prove".equals(state.lesson.id)) {
            // The breath is spent before pay is computed, so the dry rate applies only when the
            // bank was already empty.
            boolean breath = spend(state);
            long tp = lessonPay(player, state.grade, breath);
            state.count(Missions.Trigger.DAILIES, 1);
            // Moving past the last lesson makes `set` build the proof next, so the following
            // report takes the sealing branch.
            state.step++;
            set(player, state, regimen);
            Journal.grantTp(player, tp);
            Journal.flush(player);
            return Component.m_237110_(breath ? "regimen.cysator.reported"
                            : "regimen.cysator.reported_dry", Journal.figure(tp))
                    .m_130940_(breath ? ChatFormatting.GOLD : ChatFormatting.YELLOW);
        }
        int grade = state.grade;
        long tp = sealPay(player, grade);
        // Indexes `SEAL_MARKS` without clamping; the grade stays within 0 to 2 because `pledge`
        // sets it from `nextGrade`.
        int marks = SEAL_MARKS[grade];
        // Renown is awarded only when this seal beats the best one stored, so resealing at an
        // equal or lower grade pays TP and starmarks but no renown.
        boolean higher = state.seals.m_128451_(regimen.id()) < grade + 1;
        // Keeps the highest grade sealed plus one, which `nextGrade` then uses to raise the next
        // pledge.
        state.seals.m_128405_(regimen.id(), Math.max(state.seals.m_128451_(regimen.id()), grade + 1));
        state.starmarks += marks;
        // Sealing clears the pledge like `forsake`, so the regimen must be pledged again to climb
        // a grade.
        state.regimen = "";
        state.lesson = null;
        state.step = 0;
        state.touch();
        Journal.grantTp(player, tp);
        Journal.progress(player, Missions.Trigger.SEALS, 1);
        if (higher) {
            // The deed is counted grade + 1 times, so a grade-2 seal multiplies the SEAL renown by
            // three.
            Renown.award(player, Renown.Deed.SEAL, grade + 1, new String[]{
                    "@regimen.cysator." + regimen.id() + ".seal",
                    "@regimen.cysator.grade." + grade,
                    "@regimen.cysator." + regimen.id() + ".master"});
        }
        Journal.toast(player, 2, regimen.id(), grade, 0, "");
        Journal.flush(player);
        return Component.m_237110_("regimen.cysator.sealed",
                Component.m_237115_("regimen.cysator." + regimen.id() + ".seal"),
                Journal.figure(tp), marks).m_130940_(ChatFormatting.GOLD);
    }

    /** The Training page: the regimen roster with this player's seals and current lesson. */
    static CompoundTag view(ServerPlayer player, Journal.State state) {
        CompoundTag page = new CompoundTag();
        ListTag list = new ListTag();
        int now = -1;
        for (int i = 0; i < ALL.size(); i++) {
            Regimen regimen = ALL.get(i);
            boolean pledged = regimen.id().equals(state.regimen);
            // The pledged regimen shows its running grade; the others show the grade a new pledge
            // would start at.
            int grade = pledged ? state.grade : nextGrade(state, regimen);
            CompoundTag row = new CompoundTag();
            row.m_128359_("Id", regimen.id());
            row.m_128359_("Master", regimen.master());
            row.m_128405_("Rgb", regimen.rgb());
            row.m_128405_("Sealed", state.seals.m_128451_(regimen.id()));
            row.m_128379_("Open", open(player, regimen));
            row.m_128405_("Grade", grade);
            ListTag steps = new ListTag();
            for (int step = 0; step < regimen.steps().length; step++) {
                CompoundTag lesson = new CompoundTag();
                lesson.m_128359_("Id", regimen.steps()[step].lesson());
                // The current step shows its stored goal, because recomputing it could differ from
                // the goal fixed when the lesson was made.
                lesson.m_128405_("Goal", pledged && step == state.step && state.lesson != null
                        ? state.lesson.goal : goal(player, regimen, step, grade));
                steps.add(lesson);
            }
            row.m_128365_("Steps", steps);
            row.m_128359_("Prove", regimen.prove().name().toLowerCase(Locale.ROOT));
            // `nextGrade` and the pledged grade both stay within 0 to 2, so these array lookups
            // need no clamp.
            row.m_128405_("ProveGoal", regimen.goals()[grade]);
            row.m_128356_("SealPay", sealPay(player, grade));
            row.m_128405_("SealMarks", SEAL_MARKS[grade]);
            row.m_128356_("Pay", lessonPay(player, grade, true));
            list.add(row);
            if (pledged) now = i;
        }
        page.m_128365_("Regimens", list);
        // -1 means no regimen is pledged; progress fields are added only when a lesson exists.
        page.m_128405_("Now", now);
        if (now >= 0 && state.lesson != null) {
            page.m_128405_("Step", state.step);
            page.m_128405_("Have", state.lesson.have);
            page.m_128405_("Goal", state.lesson.goal);
            page.m_128379_("Done", state.lesson.done());
            // Shows what the next report would pay with no breath left.
            page.m_128356_("Dry", lessonPay(player, state.grade, false));
        }
        // DAILIES is counted once per reported lesson in `report`, so this is the lifetime lesson
        // total.
        page.m_128356_("Lessons", state.total(Missions.Trigger.DAILIES));
        return page;
    }
}
