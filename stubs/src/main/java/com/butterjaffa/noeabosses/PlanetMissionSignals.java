/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the marked foes ("signals") a planet mission points the players to. */
package com.butterjaffa.noeabosses;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.LivingEntity;

public final class PlanetMissionSignals {
    /** A marked foe and the line shown for it. */
    public record Signal(UUID entity, String text) {}

    private static final Map<Long, List<Signal>> SIGNALS = new ConcurrentHashMap<>();

    private PlanetMissionSignals() {}

    public static void register(long planet, LivingEntity foe, String text) {
        if (foe == null) return;
        SIGNALS.computeIfAbsent(planet, p -> new CopyOnWriteArrayList<>()).add(new Signal(foe.m_20148_(), text));
    }

    public static List<Signal> of(long planet) { return List.copyOf(SIGNALS.getOrDefault(planet, List.of())); }

    public static void clear(long planet) { SIGNALS.remove(planet); }
}
