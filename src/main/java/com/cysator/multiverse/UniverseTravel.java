/*
 * Checks, in a fixed order, whether a player may reach a planet in another Universe. If so, it
 * hands the teleport to WhisDeparture as a closure that runs when the ceremony ends. Because the
 * ceremony takes time, jump repeats the refusal check before moving the player. Visited Universes
 * are kept as an int bitmask under VISITS, inside the player's persistent PlayerPersisted
 * compound, which visitedCount and visited read back.
 */
package com.cysator.multiverse;

import com.butterjaffa.noeabosses.AtmosphereTravelService;
import com.butterjaffa.noeabosses.DeepSpaceNetwork;
import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.SonicFlightService;
import com.butterjaffa.noeabosses.V095ServerPolicySnapshot;
import com.cysator.divine.AngelPassage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Carries a player to a planet in another Universe through the Whis Departure, and remembers
 * which Universes the player has visited.
 */
public final class UniverseTravel {
    private UniverseTravel() {}

    /** A bitmask of visited Universes, one bit per Universe. */
    public static final String VISITS = "cysator_multiverse_visits";

    /** Why the player may not travel to this planet, or null when they may. */
    public static Component refusal(ServerPlayer player, Multiverse.Planet planet) {
        // The first failing check wins, in this order: deep space switched off, space flight still
        // locked, no surface, a destroyed planet. Null means every check passed.
        if (!V095ServerPolicySnapshot.current().deepSpaceEnabled()) {
            return Component.m_237115_("message.cysator.multiverse.space_disabled");
        }
        if (!DeepSpaceTravel.hasUnlockedSpaceFlight(player)) return SpaceAccess.refusal();
        if (!planet.landable()) return Component.m_237115_("message.cysator.multiverse.no_surface");
        DeepSpaceSavedData data = DeepSpaceSavedData.get(player.f_8924_.m_129783_());
        if (data.isPlanetDestroyed(planet.id())) {
            return Component.m_237115_("message.cysator.multiverse.destroyed");
        }
        return null;
    }

    /** Height above the planet at which the player arrives. */
    private static final double ABOVE = 90.0D;

    /** Minimum time between two travel requests of one player. */
    private static final long REQUEST_GAP_MS = 2_500L;

    private static final Map<UUID, Long> LAST_TRIP = new ConcurrentHashMap<>();

    /** Starts the departure towards the planet; false when the trip is refused or already underway. */
    public static boolean travel(ServerPlayer player, int universe, Multiverse.Planet planet) {
        Component refusal = refusal(player, planet);
        if (refusal != null) {
            player.m_5661_(refusal, true);
            return false;
        }
        long now = System.currentTimeMillis();
        Long lastRequest = LAST_TRIP.get(player.m_20148_());
        // Per-player rate limit: after a request at 10000 ms, one at 11500 ms is refused and one
        // at 12600 ms passes. Refused requests never update the timestamp. Requests are also
        // refused while atmosphere travel or a departure is running.
        if ((lastRequest != null && now - lastRequest < REQUEST_GAP_MS)
                || AtmosphereTravelService.active(player) || WhisDeparture.departing(player)) {
            player.m_5661_(Component.m_237115_("message.cysator.multiverse.underway"), true);
            return false;
        }
        // A missing deep space level refuses without a message, before the timestamp is stored.
        if (player.f_8924_.m_129880_(DeepSpaceTravel.SPACE) == null) return false;
        LAST_TRIP.put(player.m_20148_(), now);
        // The jump itself runs once the departure ceremony has finished.
        WhisDeparture.begin(player, () -> jump(player, universe, planet));
        return true;
    }

    private static void jump(ServerPlayer player, int universe, Multiverse.Planet planet) {
        // Conditions may have changed during the ceremony, so they are checked again. A missing
        // level ends the jump without a message.
        Component refusal = refusal(player, planet);
        ServerLevel space = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
        if (refusal != null || space == null) {
            if (refusal != null) player.m_5661_(refusal, true);
            return;
        }

        // End any flight, move the player above the planet and sync deep space to the client.
        SonicFlightService.stop(player);
        player.m_8127_();
        // Arrival is at the centre of the planet's block column, ABOVE (90) blocks higher than the
        // planet's y.
        player.m_8999_(space, planet.x() + 0.5D, planet.y() + ABOVE, planet.z() + 0.5D,
                player.m_146908_(), 0.0F);
        // Motion is zeroed so nothing from before the teleport carries over into deep space.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        String name = DeepSpaceSavedData.get(player.f_8924_.m_129783_()).getPlanetName(planet.id());
        player.m_5661_(Component.m_237110_("message.cysator.multiverse.arrived",
                name.isEmpty() ? planet.name() : name, universe), false);

        // Runs only after the teleport and sync, so the arrival handling sees the player already
        // in deep space.
        AngelPassage.arrive(player, planet.id(), planet.x(), planet.y(), planet.z(), universe);
    }

    // =========================================================== visited Universes

    public static void recordVisit(ServerPlayer player, int universe) {
        // Invalid Universe numbers are ignored, so no stray bit is set.
        if (!Multiverse.valid(universe)) return;
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        // OR-ing makes repeat visits harmless. For example, visits to 6 and then 7 give 64 | 128 =
        // 192, and visitedCount reports 2.
        persisted.m_128405_(VISITS, persisted.m_128451_(VISITS) | (1 << universe));
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    public static int visitedCount(Player player) {
        return Integer.bitCount(player.getPersistentData().m_128469_("PlayerPersisted").m_128451_(VISITS));
    }

    public static boolean visited(Player player, int universe) {
        return (player.getPersistentData().m_128469_("PlayerPersisted").m_128451_(VISITS)
                & (1 << universe)) != 0;
    }
}
