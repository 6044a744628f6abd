/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the server's rules in force (deep space, custom planets, the Destroyer path's limits and Hakai). */
package com.butterjaffa.noeabosses;

import java.util.List;

public record V095ServerPolicySnapshot(boolean deepSpaceEnabled, boolean customPlanetDefinitionsEnabled,
                                       List<String> destroyerUniversePools, int maximumDestroyersPerPool,
                                       int maximumDestroyerApprenticesPerPool, int destroyerTrainingCooldownSeconds,
                                       int destroyerTrainingPerSession, int destroyerApprenticeEnergyCap,
                                       int destroyerAppointedEnergyCap, int destroyerHakaiEnergyCost,
                                       double destroyerHakaiDamage, boolean destroyerPvpHakai,
                                       boolean destroyerEnvironmentalHakai) {
    public static final V095ServerPolicySnapshot DEFAULTS = new V095ServerPolicySnapshot(true, true,
            List.of("universe7"), 1, 4, 300, 10, 50, 100, 25, 40.0, false, false);

    private static volatile V095ServerPolicySnapshot current = DEFAULTS;

    public static V095ServerPolicySnapshot current() { return current; }

    public static void set(V095ServerPolicySnapshot policy) { current = policy == null ? DEFAULTS : policy; }
}
