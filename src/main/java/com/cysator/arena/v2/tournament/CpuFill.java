/*
 * Picks CPU fighters for a v2 tournament's empty places: roster fighters whose table battle power
 * lies nearest the entrants' median, skipping any already seated. Only fighters the announcer
 * offers are picked, so each has a body that can be made.
 */
package com.cysator.arena.v2.tournament;

import com.cysator.arena.v2.Fighters;
import com.cysator.battlepower.BattlePower;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/** CPU fighters near a battle power. */
public final class CpuFill {

    private CpuFill() {}

    /** The median of the figures; 0 for none. With an even count, the mean of the middle two. */
    public static long median(List<Long> figures) {
        if (figures == null || figures.isEmpty()) return 0L;
        List<Long> sorted = new ArrayList<>(figures);
        sorted.sort(Long::compare);
        int mid = sorted.size() / 2;
        return sorted.size() % 2 == 1 ? sorted.get(mid)
                : sorted.get(mid - 1) / 2 + sorted.get(mid) / 2 + (sorted.get(mid - 1) % 2 + sorted.get(mid) % 2) / 2;
    }

    /** Up to {@code count} offered fighters nearest to {@code power}, none of {@code used}, nearest first. */
    public static List<String> pick(long power, int count, Set<String> used) {
        List<String> candidates = new ArrayList<>();
        for (String id : Fighters.roster()) {
            if (used != null && used.contains(id)) continue;
            if (!Fighters.offered(id)) continue;
            candidates.add(id);
        }
        candidates.sort(Comparator.comparingLong(id -> Math.abs(BattlePower.of(id) - power)));
        return new ArrayList<>(candidates.subList(0, Math.max(0, Math.min(count, candidates.size()))));
    }
}
