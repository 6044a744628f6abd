/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the masters this mod spars with itself. */
package com.butterjaffa.noeabosses;

import java.util.Locale;
import java.util.Set;

public final class SparringRoster {
    private static final Set<String> MASTERS = Set.of("goku", "vegeta", "piccolo", "gohan", "roshi", "whis", "beerus");

    private SparringRoster() {}

    public static boolean canSparWith(String npcId) {
        return npcId != null && MASTERS.contains(npcId.toLowerCase(Locale.ROOT));
    }
}
