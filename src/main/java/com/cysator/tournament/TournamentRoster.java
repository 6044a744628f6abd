/*
 * The fighters a tournament may be filled with: the Tenkaichi announcer's roster, grouped by era.
 * Both the server (checking a host's field) and the client (laying out the setup and selection
 * screens) read it, so it only reads the bundled roster file and touches no game state.
 */
package com.cysator.tournament;

import com.cysator.arena.v2.TenkaichiRoster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The tournament roster, era by era. */
public final class TournamentRoster {

    private TournamentRoster() {}

    /** Era name to its fighter ids, both in roster order. */
    public static Map<String, List<String>> eras() {
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (TenkaichiRoster.Era era : TenkaichiRoster.eras()) {
            List<String> fighters = out.computeIfAbsent(era.name(), name -> new ArrayList<>());
            for (TenkaichiRoster.Family family : era.families()) {
                for (TenkaichiRoster.Branch branch : family.branches()) fighters.add(branch.id());
            }
        }
        return Collections.unmodifiableMap(out);
    }

    /** Whether a fighter is on the roster. */
    public static boolean has(String fighter) {
        return TenkaichiRoster.contains(fighter);
    }
}
