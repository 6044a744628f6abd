/*
 * Test entry points that set or trigger journal state for one player by calling the same Journal,
 * Renown, Regimens, Writs, Rival, Voyages, Omens and Whereabouts functions the game uses. Most
 * mutators end with Journal.flush(player) so the changed state is pushed at once. The crossing,
 * banner, writ-taking, rival and voyage helpers instead return the delegate's result directly,
 * with no flush here. rollDay and setOmen change static fields shared by every player rather than
 * one player's state.
 */
package com.cysator.journal;

import com.cysator.net.UltraNetwork;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Test helpers that set journal state by hand. Everything goes through the
 * mod's own functions (Renown, Regimens, Journal and the rest), so a test run
 * exercises the real code paths rather than shortcuts.
 */
public final class JournalTest {

    private JournalTest() {}

    /** Open the journal view for the player. */
    public static void open(ServerPlayer player, int page, int about) {
        UltraNetwork.toPlayer(player, Journal.view(player, true, page, about, null));
    }

    /** Set Renown outright, through the same canon earning uses. */
    public static void setRenown(ServerPlayer player, long renown) {
        Journal.State state = Journal.of(player);
        // The rank is read before renown changes so it can be compared with the rank that follows.
        int before = Renown.rank(state);
        // Negative input is clamped to zero.
        state.renown = Math.max(0, renown);
        state.touch();
        // The lower of the old and new rank is passed: going from rank 2 to rank 4 passes 2, and
        // going from rank 4 to rank 2 also passes 2.
        Renown.risen(player, state, Math.min(before, Renown.rank(state)));
        Regalia.sync(player);
        Journal.flush(player);
    }

    /** Stand the warrior at the Nth rank of the climb. */
    public static void setRank(ServerPlayer player, int rank) {
        // Rank is clamped to 1 through RANKS.length and then shifted to a zero-based index, so 0
        // or less maps to RANKS[0] and anything past the end maps to the last entry; RANKS must
        // not be empty.
        int clamped = Math.max(1, Math.min(Renown.RANKS.length, rank));
        setRenown(player, Renown.RANKS[clamped - 1]);
    }

    /**
     * Award a deed by its id. Returns the renown gained, or -1 if no deed has that id.
     */
    public static int chronicle(ServerPlayer player, String deed, String... args) {
        // The deeds are scanned in declaration order and the first id match is awarded; when
        // nothing matches, -1 is returned and nothing is flushed.
        for (Renown.Deed candidate : Renown.Deed.values()) {
            if (candidate.id.equals(deed)) {
                int histories = Renown.award(player, candidate, args);
                Journal.flush(player);
                return histories;
            }
        }
        return -1;
    }

    /**
     * Light one of a universe's five rays; a ray of 5 or more lights all of them.
     */
    public static void lightRay(ServerPlayer player, int universe, int startRay) {
        Journal.State state = Journal.of(player);
        for (int ray = 0; ray < 5; ray++) {
            // Each ray becomes one bit: ray 2 gives mask 4. A startRay of 5 or more sends masks 1,
            // 2, 4, 8 and 16 as five separate calls, and a negative startRay lights nothing.
            if (startRay >= 5 || startRay == ray) {
                Renown.ray(player, state, universe, 1 << ray);
            }
        }
        Journal.flush(player);
    }

    /** Declare a landing on a named world. */
    public static void landing(ServerPlayer player, int universe, long worldId, String name) {
        Whereabouts.landedOn(player, universe, worldId, name);
        Journal.flush(player);
    }

    /** Record a crossing, through a rift or not. */
    public static void crossing(ServerPlayer player, boolean rift) {
        Whereabouts.crossed(player, rift);
    }

    /** Show a universe's banner. */
    public static void banner(ServerPlayer player, int universe, boolean freed) {
        Whereabouts.bannered(player, universe, freed);
    }

    /** Grant Breath. */
    public static void grantBreath(ServerPlayer player, int amount) {
        Regimens.grant(player, amount);
        Journal.flush(player);
    }

    /** Pledge to a regimen by name; null if no such regimen exists. */
    public static Component pledge(ServerPlayer player, String name) {
        Regimens.Regimen target = Regimens.of(name);
        // Regimens.pledge takes the regimen's position in Regimens.ALL rather than the regimen
        // object itself.
        return target == null ? null : Regimens.pledge(player, Regimens.ALL.indexOf(target));
    }

    /** Complete the current lesson through its trigger. */
    public static boolean finishLesson(ServerPlayer player) {
        Journal.State state = Journal.of(player);
        // An empty regimen string means no regimen is pledged.
        Regimens.Regimen regimen = state.regimen.isEmpty() ? null : Regimens.of(state.regimen);
        // Returns false without changing anything when there is no regimen, no lesson, or the
        // lesson is already done.
        if (regimen == null || state.lesson == null || state.lesson.done()) return false;
        Missions.Trigger trigger;
        // The lesson id "prove" takes its trigger from the regimen; any other id is looked up as a
        // mission, and an unknown id returns false.
        if ("prove".equals(state.lesson.id)) {
            trigger = regimen.prove();
        } else {
            Missions.Mission mission = Missions.of(state.lesson.id);
            if (mission == null) return false;
            trigger = mission.trigger();
        }
        if (trigger == null) return false;
        // The whole lesson goal is passed in one call instead of stepping toward it.
        Regimens.advance(player, state, trigger, state.lesson.goal);
        return true;
    }

    /** The regimen's current standing, as chat wants it. */
    public static Component report(ServerPlayer player) {
        return Regimens.report(player);
    }

    /** Post a writ to a universe's board. */
    public static void postWrit(ServerPlayer player, int universe, int slot, int kind) {
        Writs.post(player, universe, slot, kind);
        Journal.flush(player);
    }

    /** Take a posted writ. */
    public static Component takeWrit(ServerPlayer player, int universe, int slot) {
        return Writs.take(player, universe, slot);
    }

    /** Summon the bounty's mark. */
    public static boolean summonMark(ServerPlayer player) {
        return Bounties.summon(player);
    }

    /** Seal the carried writ. */
    public static boolean sealWrit(ServerPlayer player) {
        return Writs.sealCarried(player);
    }

    /** Drop the carried writ. */
    public static Component dropWrit(ServerPlayer player) {
        return Writs.drop(player);
    }

    /** Set the player's standing in a universe. */
    public static void setStanding(ServerPlayer player, int universe, int points) {
        Writs.setStanding(player, universe, points);
        Journal.flush(player);
    }

    /** Name the player a universe's champion. */
    public static Component champion(ServerPlayer player, int universe) {
        return Rival.champion(player, universe);
    }

    /** Ready the rival and answer its challenge at once. */
    public static Component callNemesis(ServerPlayer player) {
        Rival.ready(player);
        return Rival.challenge(player);
    }

    /** Set the rival's grudge. */
    public static void setGrudge(ServerPlayer player, int grudge) {
        Rival.setGrudge(player, grudge);
        Journal.flush(player);
    }

    /** Teach the rival an answer. */
    public static boolean teachNemesis(ServerPlayer player, String answer) {
        return Rival.teach(player, answer);
    }

    /** Set out on a voyage. */
    public static Component setOut(ServerPlayer player, int voyage) {
        return Voyages.setOut(player, voyage);
    }

    /** Grant a voyage relic; returns whether it was new. */
    public static boolean relic(ServerPlayer player, int relic) {
        boolean set = Voyages.relic(player, Journal.of(player), relic);
        Journal.flush(player);
        return set;
    }

    /** Grant starmarks. */
    public static void starmarks(ServerPlayer player, int count) {
        Regalia.starmarks(player, count);
        Journal.flush(player);
    }

    /** Shift the journal's day forward by a number of days. @return new shift */
    public static long rollDay(int days) {
        // dayShift is static, so the shift applies to every player; it accumulates across calls,
        // and negative days move the journal day back.
        Journal.dayShift += days;
        return Journal.dayShift;
    }

    /** Force the day's omen by id; an id that names no omen clears it.
     *  @return whether an omen is now forced */
    public static boolean setOmen(String id) {
        // The field is cleared first so that an id naming no omen leaves it null. Ids are
        // lowercase, so "red_sky" matches and "RED_SKY" does not.
        Omens.forced = null;
        for (Omens.Omen candidate : Omens.Omen.values()) {
            if (candidate.id().equals(id)) Omens.forced = candidate;
        }
        return Omens.forced != null;
    }

    /** Clear the last omen day and greet the current one afresh. */
    public static void dawn(ServerPlayer player) {
        Journal.State state = Journal.of(player);
        // Long.MIN_VALUE cannot equal the current day, so Omens.dawn always goes past its
        // once-per-day check here.
        state.omenDay = Long.MIN_VALUE;
        Omens.dawn(player, state, true);
    }

    /** Erase the warrior's chronicle and start anew. */
    public static void reset(ServerPlayer player) {
        // The carried writ is dropped while the old journal still exists, before Journal.forget
        // discards it.
        Writs.drop(player);
        Journal.forget(player);
        Journal.of(player); // recreate the fresh ledger
        Regalia.sync(player);
        // Display and tab-list names are refreshed so they are rebuilt from the reset state.
        player.refreshDisplayName();
        player.refreshTabListName();
        Journal.flush(player);
    }
}
