/*
 * Defines the fixed catalogue of journal missions and the Trigger values that game events report.
 * Each Mission pairs an id with the Trigger it counts and three tier goals. goal() resolves those
 * into one concrete number, multiplying it by a field value for scaled missions. Missions.of finds
 * a mission by id with a linear scan over ALL and returns null when none matches.
 */
package com.cysator.journal;

import java.util.List;

/**
 * The journal's missions and the triggers that advance them.
 */
public final class Missions {

    /** Every kind of action that can advance a mission. */
    public enum Trigger {
        DEFEAT,              // slay a hostile creature
        DEFEAT_STRONG,       // slay one as strong as you are or stronger
        DEFEAT_TRANSFORMED,  // slay one while transformed
        HITS,                // land a blow
        KI_ATTACKS,          // fire a ki attack
        STRIKES,             // fire a strike or ki attack
        EVADES,              // dodge
        BLOCKS,              // block
        DASHES,              // dash
        QUESTS,              // complete a quest
        TP_GAINED,           // gain TP
        EVENTS_WON,
        SPARS_WON,
        WAVES,
        LANDINGS,
        RIVAL,
        DRAGON,              // summon the Dragon
        DAILIES,
        TRANSFORMS,          // transform into a form
        RIVAL_WINS,
        SPINS,
        BOUNTIES,
        RIFTS,
        JUMPS,
        WORLDS_FREED,
        WORLDS_TAKEN,
        SEALS,
        ABROAD,
        CHAMPIONS,
        VOYAGES,
        SAGAS,               // finish a saga
        TOURNAMENTS,         // win a tournament title
        FUSIONS,
        KAI_DEEDS,
        ANGEL_DEEDS
    }

    /**
     * One mission: the trigger it counts, a goal for each of three tiers, an
     * optional prerequisite trigger, and whether the goal scales with the foe's TP.
     * A goal of 0 borrows the nearest tier that has one.
     */
    public record Mission(String id, Trigger trigger, int[] goals, Trigger needs, boolean scaled) {
        public int goal(int index, long field) {
            // The tier is clamped to 0 through 2, so an index of -1 reads tier 0 and an index of 7
            // reads tier 2.
            int tier = Math.max(0, Math.min(2, index));
            // Borrow the nearest tier that has a goal, preferring the higher one.
            int sized = goals[tier];
            int step = 1;
            // Worked cases: "giants" {0,3,6} at tier 0 takes tier 1 and gives 3. "dash" {15,30,0}
            // at tier 2 finds the clamped upper tier still 0 and falls back to tier 1, giving 30.
            // "event" {0,0,1} at tier 0 finds nothing at step 1 and takes tier 2 at step 2, giving
            // 1.
            while (step < 3 && sized <= 0) {
                int up = Math.min(2, tier + step);
                int down = Math.max(0, tier - step);
                sized = goals[up] > 0 ? goals[up] : goals[down];
                step++;
            }
            // A mission whose three goals are all zero or negative ends up with a goal of 1.
            sized = Math.max(1, sized);
            // Scaled goals are multiplied by the foe's TP, capped to the int range.
            return scaled ? (int) Math.min(Integer.MAX_VALUE, Math.max(1, (long) sized * field)) : sized;
        }
    }

    /**
     * Each goals array must hold three entries, because goal() reads indices 0 through 2.
     */
    public static final List<Mission> ALL = List.of(
        new Mission("hunt",        Trigger.DEFEAT,             new int[]{12, 25,  40}, null,               false),
        new Mission("giants",      Trigger.DEFEAT_STRONG,      new int[]{ 0,  3,   6}, null,               false),
        new Mission("blows",       Trigger.HITS,               new int[]{60, 140, 260}, null,              false),
        new Mission("training",    Trigger.TP_GAINED,          new int[]{ 4,  8,  14}, null,               true),
        new Mission("transformed", Trigger.DEFEAT_TRANSFORMED, new int[]{ 8, 16,  28}, Trigger.TRANSFORMS, false),
        new Mission("ki",          Trigger.KI_ATTACKS,         new int[]{10, 22,  40}, Trigger.KI_ATTACKS, false),
        new Mission("strikes",     Trigger.STRIKES,            new int[]{ 0,  8,  14}, Trigger.STRIKES,    false),
        new Mission("evade",       Trigger.EVADES,             new int[]{ 5, 10,  18}, Trigger.EVADES,     false),
        new Mission("guard",       Trigger.BLOCKS,             new int[]{10, 20,  35}, Trigger.BLOCKS,     false),
        new Mission("dash",        Trigger.DASHES,             new int[]{15, 30,   0}, Trigger.DASHES,     false),
        new Mission("quest",       Trigger.QUESTS,             new int[]{ 0,  1,   2}, Trigger.QUESTS,     false),
        new Mission("event",       Trigger.EVENTS_WON,         new int[]{ 0,  0,   1}, null,               false),
        new Mission("spar",        Trigger.SPARS_WON,          new int[]{ 0,  1,   3}, Trigger.SPARS_WON,  false),
        new Mission("waves",       Trigger.WAVES,              new int[]{ 0,  5,  10}, Trigger.WAVES,      false),
        new Mission("landing",     Trigger.LANDINGS,           new int[]{ 0,  1,   2}, Trigger.LANDINGS,   false),
        new Mission("rival",       Trigger.RIVAL,              new int[]{ 0,  0,   1}, Trigger.RIVAL,      false),
        new Mission("bounty",      Trigger.BOUNTIES,           new int[]{ 0,  1,   2}, null,               false),
        new Mission("dragon",      Trigger.DRAGON,             new int[]{ 0,  0,   1}, Trigger.DRAGON,     false)
    );

    private Missions() {}

    public static Mission of(String id) {
        // Returns the first mission with an equal id, or null; a null id matches nothing.
        for (Mission mission : ALL) if (mission.id().equals(id)) return mission;
        return null;
    }
}
