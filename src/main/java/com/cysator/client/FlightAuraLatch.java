/*
 * Decides tick by tick whether a player's flight aura stays visible. While the aura is active and
 * the fly skill is on, the current game time is stored under the entity id. Once active drops, the
 * aura is kept for up to the configured number of ticks, but only while the player is still
 * flying. forgetStale prunes entries that are long past.
 */
package com.cysator.client;

import com.cysator.CysaTor;
import com.cysator.form.SparkingServerConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Keeps a flying player's aura present for a server-configured number of ticks after
 * the sprint-threshold condition drops, without letting it trail forever.
 */
public final class FlightAuraLatch {

    /**
     * Pruning age in ticks used by forgetStale, independent of the configured latch length.
     */
    private static final int FORGET_AFTER = 200;
    /**
     * Keyed by entity id; holds the game time of the last active tick.
     */
    private static final Map<Integer, Long> LAST_ACTIVE = new ConcurrentHashMap<>();
    private static boolean announced;

    private FlightAuraLatch() {
    }

    public static boolean hold(AbstractClientPlayer player, boolean active) {
        // With no player or world the caller's state passes through unchanged.
        if (player == null || player.m_9236_() == null) return active;
        long now = player.m_9236_().m_46467_();
        int id = player.m_19879_();
        if (active) {
            if (flying(player)) {
                LAST_ACTIVE.put(id, now);
            } else {
                // Active without the fly skill leaves no stamp, so no latch can start from it.
                LAST_ACTIVE.remove(id);
            }
            return true;
        }

        int ticks = SparkingServerConfig.flightAuraLatchTicks();
        // A non-positive config value turns the latch off; landing also ends it at once.
        if (ticks <= 0 || !flying(player)) {
            LAST_ACTIVE.remove(id);
            return false;
        }

        Long last = LAST_ACTIVE.get(id);
        if (last == null) return false;
        long age = now - last;
        // Example with ticks 10 and a stamp at 100: now 110 gives age 10 and the aura is held,
        // while now 111 gives age 11 and it is dropped. A negative age is treated as expired.
        if (age < 0 || age > ticks) {
            LAST_ACTIVE.remove(id);
            return false;
        }

        if (!announced) {
            announced = true;
            CysaTor.LOGGER.info(
                    "[FlightAura] Holding the flight aura for {} ticks after the sprint threshold drops.",
                    ticks);
        }
        return true;
    }

    /** Drop entries last active more than {@link #FORGET_AFTER} ticks ago. */
    public static void forgetStale(long now) {
        LAST_ACTIVE.entrySet().removeIf(e -> now - e.getValue() > FORGET_AFTER);
    }

    private static boolean flying(AbstractClientPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data != null && data.getSkills() != null && data.getSkills().isSkillActive("fly");
    }
}
