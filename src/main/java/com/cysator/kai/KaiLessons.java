/*
 * Tracks the three mentor lessons: lesson 1 is read from the calm record, and lessons 2 and 3 from
 * the profile keys l2 and l3. A mentor screen calls next, state and progress to show where a
 * student stands. begin records the start of a lesson, and onMade advances the running lessons
 * each time the player makes something. Lessons 2 and 3 pass through pass, which stores state 2
 * before calling pay. Lesson 1 reaches pay only through calmPassed. pay grants journal progress,
 * adds energy and doubled TP for lessons above 1, and sends the player a fresh state.
 */
package com.cysator.kai;

import com.cysator.CysaTor;
import com.cysator.divine.UniverseBalance;
import com.cysator.journal.Journal;
import com.cysator.journal.Missions;
import com.cysator.net.UltraNoticeS2CPacket;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The three lessons the mentors teach. A lesson's state is 0 (not started),
 * 1 (under way) or 2 (passed); lesson 1 follows the calm, lessons 2 and 3
 * are stored in the Kai profile.
 */
public final class KaiLessons {

    public static final int STILLNESS = 1;
    public static final int GENTLE_HAND = 2;
    public static final int BALANCE = 3;
    public static final int LAST = 3;

    /**
     * Lesson 2 passes once this many distinct creation kinds have a bit set in l2mask.
     */
    private static final int DIFFERENT_KINDS = 3;
    /**
     * Lesson 3 needs the universe balance to rise this far above its baseline, capped at
     * LIFT_CEILING; with a base of 94 the goal is min(98, 96) = 96.
     */
    private static final double LIFT = 4.0;
    private static final double LIFT_CEILING = 96.0;

    private KaiLessons() {}

    /**
     * Lesson n needs rank n + 1, so lesson 1 needs rank 2 and lesson 3 needs rank 4.
     */
    public static int rankOf(int lesson) { return lesson + 1; }

    /** Unknown lessons read as 0; the calm record itself belongs to lesson 1. */
    public static int state(Player p, int lesson) {
        return switch (lesson) {
            // A finished calm means passed. Otherwise only a server player with a non-negative
            // calmLeft reads as under way, so on the client this lesson shows 0 or 2.
            case STILLNESS -> KaiProfile.calmDone(p) ? 2
                    : p instanceof ServerPlayer sp && KaiService.calmLeft(sp) >= 0 ? 1 : 0;
            case GENTLE_HAND -> KaiProfile.getInt(p, "l2");
            case BALANCE -> KaiProfile.getInt(p, "l3");
            default -> 0;
        };
    }

    public static boolean passed(Player p, int lesson) {
        return state(p, lesson) == 2;
    }

    /** The lowest lesson you have earned, can take and have not passed. */
    public static int next(Player p) {
        int rank = KaiProfile.rank(p);
        for (int l = 1; l <= LAST; l++) {
            // Because rankOf grows with l, once the rank falls short no later lesson qualifies
            // either; 0 means no lesson is open.
            if (rank >= rankOf(l) && !passed(p, l)) return l;
        }
        return 0;
    }

    /** {@code {done, total}}; lesson 1 is a timer and shows 0/1. */
    public static int[] progress(Player p, int lesson) {
        return switch (lesson) {
            case GENTLE_HAND -> {
                int mask = Integer.bitCount(KaiProfile.getInt(p, "l2mask"));
                // A passed lesson shows full; otherwise the set bits are counted and capped, so a
                // mask of 0b101 shows 2/3.
                yield new int[] {state(p, lesson) == 2 ? DIFFERENT_KINDS : Math.min(DIFFERENT_KINDS, mask), DIFFERENT_KINDS};
            }
            case BALANCE -> {
                if (state(p, lesson) == 2) yield new int[] {(int) LIFT, (int) LIFT};
                double base = KaiProfile.getDouble(p, "l3base");
                double goal = Math.min(base + LIFT, LIFT_CEILING);
                int u = KaiProfile.universe(p);
                double now = p instanceof ServerPlayer sp && u != 0
                        ? UniverseBalance.get(sp.f_8924_).value(u) : base;
                // Progress is scaled to LIFT units: with base 50, goal 54 and now 52, done is 2.
                // When the ceiling leaves no room (goal <= base) the lesson reads as full.
                // Flooring and clamping make a balance below base show 0.
                double done = goal <= base ? LIFT : (now - base) / (goal - base) * LIFT;
                yield new int[] {(int) Math.max(0, Math.min(LIFT, Math.floor(done))), (int) LIFT};
            }
            default -> new int[] {state(p, lesson) == 2 ? 1 : 0, 1};
        };
    }

    /** Starts a lesson, or explains why it cannot start; null once started. */
    public static Component begin(ServerPlayer p, int lesson) {
        if (KaiProfile.rank(p) < rankOf(lesson)) {
            return KaiService.line("refuse.rank", KaiRank.of(rankOf(lesson)).title());
        }
        // Lessons go in order, so lesson n needs lesson n - 1 passed.
        if (lesson > 1 && !passed(p, lesson - 1)) {
            return KaiService.line("lesson.before", Component.m_237115_(
                    "kai.cysator.lesson." + (lesson - 1) + ".name"));
        }
        if (passed(p, lesson)) return KaiService.line("lesson.done_already");
        switch (lesson) {
            case GENTLE_HAND -> {
                KaiProfile.putInt(p, "l2", 1);
                // Starting clears the mask, so kinds made before begin do not count.
                KaiProfile.putInt(p, "l2mask", 0);
            }
            case BALANCE -> {
                int u = KaiProfile.universe(p);
                KaiProfile.putInt(p, "l3", 1);
                // The baseline is the balance of the student's own universe
                // at the moment they start.
                KaiProfile.putDouble(p, "l3base",
                        UniverseBalance.get(p.f_8924_).value(u));
            }
            // Lesson 1 cannot be started here because the calm drives it; the player gets a
            // pointer instead of null.
            default -> { return KaiService.line("lesson.calm_there"); }
        }
        return null;
    }

    /**
     * Called when a player makes something; advances lessons 2 and 3 and
     * passes them once their goal is reached.
     */
    public static void onMade(ServerPlayer p, String creation) {
        // Three creation ids are renamed to the kind names that KaiCreations indexes; any other id
        // passes through unchanged.
        String kind = switch (creation) {
            case "sow" -> "garden";
            case "restock" -> "meadow";
            case "regrow" -> "flowers";
            default -> creation;
        };
        if (state(p, GENTLE_HAND) == 1) {
            int i = KaiCreations.indexOf(kind);
            if (i >= 0) {
                // Each kind sets its own bit, so making one kind repeatedly never adds up to a
                // pass.
                KaiProfile.putInt(p, "l2mask",
                        KaiProfile.getInt(p, "l2mask") | (1 << i));
            }
            if (Integer.bitCount(KaiProfile.getInt(p, "l2mask")) >= DIFFERENT_KINDS) {
                pass(p, GENTLE_HAND);
            }
        }
        if (state(p, BALANCE) == 1 && KaiProfile.universe(p) != 0) {
            double base = KaiProfile.getDouble(p, "l3base");
            double now = UniverseBalance.get(p.f_8924_).value(KaiProfile.universe(p));
            // This uses the same goal as progress. The 1e-6 tolerance passes a floating balance
            // that lands just under the goal, and universe 0 skips the check.
            if (now >= Math.min(base + LIFT, LIFT_CEILING) - 1e-6) pass(p, BALANCE);
        }
    }

    /** Lesson 1 has no working step: it pays when the calm finishes. */
    static void calmPassed(ServerPlayer p) { pay(p, STILLNESS, false); }

    private static void pass(ServerPlayer p, int lesson) {
        KaiProfile.putInt(p, lesson == GENTLE_HAND ? "l2" : "l3", 2);
        pay(p, lesson, true);
    }

    private static void pay(ServerPlayer p, int lesson, boolean broadcast) {
        Journal.progress(p, Missions.Trigger.KAI_DEEDS, 1L);
        // Lesson 1 pays only the journal step; lessons 2 and 3 also add 20 energy and TP.
        if (lesson > 1) {
            KaiService.addEnergy(p, 20);
            Journal.grantTp(p, Journal.baseTp(p) * 2L); // a lesson pays double
        }
        // calmPassed passes false, so lesson 1 raises no notice and only updates the state.
        if (broadcast) {
            UltraNoticeS2CPacket.send(p, "kai_lesson_" + lesson, KaiService.ACCENT,
                    0, KaiService.line("notice.lesson.head"),
                    KaiService.line("notice.lesson.line", Component.m_237115_(
                            "kai.cysator.lesson." + lesson + ".name")), 1, -1f);
        }
        CysaTor.LOGGER.info("[Kai] {} passed lesson {}.", KaiService.nameOf(p), lesson);
        KaiService.sendState(p, false, KaiService.line("lesson.passed",
                Component.m_237115_("kai.cysator.lesson." + lesson + ".name")));
    }
}
