/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the realistic progression scale (TP gain and form prices), switched per server. */
package com.butterjaffa.noeabosses;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public final class RealisticProgression {
    private static final Map<MinecraftServer, Boolean> ENABLED = Collections.synchronizedMap(new WeakHashMap<>());
    private static final double TP_MULTIPLIER = 0.5;
    private static final double FORM_PRICE = 2.0;

    private RealisticProgression() {}

    public static boolean enabled(MinecraftServer server) { return Boolean.TRUE.equals(ENABLED.get(server)); }

    public static void set(MinecraftServer server, boolean on) { ENABLED.put(server, on); }

    public static double tpMultiplier() { return TP_MULTIPLIER; }

    public static double formPrice() { return FORM_PRICE; }
}
