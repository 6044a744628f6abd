/*
 * Who can be sparred, and with whom. The tournament announcer offers every fighter that has a
 * battle power figure. Each of our own masters (master_<name>, see SparkingMasters) offers the
 * fighters of his own family: those whose id, past the "saga_" prefix and any pack prefix, is his
 * name or starts with his name and an underscore. Everything is read from the BattlePower table,
 * so the roster follows it without a list of its own.
 */
package com.cysator.sparring;

import com.cysator.battlepower.BattlePower;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The fighters each NPC offers to spar. */
public final class SparringRoster {

    /** The NPC that offers every fighter. */
    public static final String ANNOUNCER = "tournament_announcer";

    /** Our own masters, as NPC ids; each offers his own family. */
    private static final List<String> MASTERS = List.of("master_buu", "master_tien", "master_merus");

    /** Pack prefixes a fighter id may carry after "saga_". */
    private static final String[] PACKS = {"gt_", "mv_", "tk_", "cl_", "rof_",
            "u2_", "u3_", "u4_", "u6_", "u9_", "u10_", "u11_"};

    private SparringRoster() {}

    /** Whether this NPC offers anybody at all. */
    public static boolean offers(String npcId) {
        return npcId != null && !fightersOf(npcId).isEmpty();
    }

    /** Whether this NPC offers this fighter. */
    public static boolean belongsTo(String npcId, String fighter) {
        if (npcId == null || fighter == null) return false;
        String id = fighter.toLowerCase(Locale.ROOT);
        if (BattlePower.of(id) <= 0L) return false;
        String npc = npcId.toLowerCase(Locale.ROOT);
        if (ANNOUNCER.equals(npc)) return true;
        if (!MASTERS.contains(npc)) return false;
        String family = npc.substring("master_".length());
        String stem = stemOf(id);
        return stem.equals(family) || stem.startsWith(family + "_");
    }

    /** Every fighter this NPC offers, in the order of the battle power table. */
    public static List<String> fightersOf(String npcId) {
        List<String> out = new ArrayList<>();
        for (String fighter : BattlePower.all().keySet()) {
            if (belongsTo(npcId, fighter)) out.add(fighter);
        }
        return out;
    }

    /**
     * Up to {@code count} different fighters whose battle power is nearest to {@code power},
     * nearest first; only fighters whose body the game can make.
     */
    public static List<String> near(long power, int count) {
        if (count <= 0) return List.of();
        List<Map.Entry<String, Long>> all = new ArrayList<>();
        for (Map.Entry<String, Long> entry : BattlePower.all().entrySet()) {
            if (entry.getValue() > 0L && SparringGate.spawnable(entry.getKey())) all.add(entry);
        }
        all.sort(Comparator.comparingLong(entry -> Math.abs(entry.getValue() - power)));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < all.size() && out.size() < count; i++) out.add(all.get(i).getKey());
        return out;
    }

    /** The masters that offer a family of their own. */
    public static List<String> masters() {
        return MASTERS;
    }

    /** Every fighter anybody offers. */
    public static List<String> everyFighter() {
        return fightersOf(ANNOUNCER);
    }

    /** A fighter id without "saga_" and a pack prefix: "saga_cl_tien" gives "tien". */
    private static String stemOf(String fighter) {
        String rest = fighter.startsWith("saga_") ? fighter.substring(5) : fighter;
        for (String pack : PACKS) {
            if (rest.startsWith(pack)) return rest.substring(pack.length());
        }
        return rest;
    }
}
