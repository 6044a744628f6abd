/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: realistic mode (form multipliers on a realistic scale), switched per server. */
package com.butterjaffa.noeabosses;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public final class RealisticModeService {
    private static final Map<MinecraftServer, Boolean> ENABLED = Collections.synchronizedMap(new WeakHashMap<>());
    /** The form groups whose multipliers the mode rescales. */
    private static final String[] GROUPS = {"supersaiyan", "legendaryforms", "godforms", "ultrainstinct", "majinforms",
            "namekianforms", "frostdemonforms", "bioandroidforms"};

    private RealisticModeService() {}

    public static boolean isEnabled(MinecraftServer server) { return Boolean.TRUE.equals(ENABLED.get(server)); }

    /** Switches the mode; the number of form groups it rescales comes back. */
    public static int setEnabled(MinecraftServer server, boolean on) {
        ENABLED.put(server, on);
        return GROUPS.length;
    }

    /** The multiplier a form aims at under realistic mode: its stage within the group, squared. */
    public static double targetMultiplier(String race, String group, String key, String displayName) {
        int stage = 1;
        for (char c : (key == null ? "" : key).toCharArray()) if (Character.isDigit(c)) stage = c - '0';
        return 1.0 + 0.5 * stage * stage;
    }
}
