/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: launching out of the atmosphere into deep space, and the descent through a world's atmosphere onto it; a ridden pod goes along. */
package com.butterjaffa.noeabosses;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class AtmosphereTravelService {
    /** Players in the middle of a launch or descent. */
    private static final Set<UUID> ACTIVE = ConcurrentHashMap.newKeySet();
    /** Launches and descents under way: the world a player comes down to (none on a launch), and the ticks left. */
    private static final Map<UUID, Trip> TRIPS = new ConcurrentHashMap<>();
    /** How many ticks a launch or a descent through the atmosphere takes. */
    private static final int TRIP_TICKS = 40;

    private static final class Trip {
        final DeepSpacePlanetEntity planet;
        int left = TRIP_TICKS;
        Trip(DeepSpacePlanetEntity planet) { this.planet = planet; }
    }

    private AtmosphereTravelService() {}

    public static boolean active(ServerPlayer player) {
        return player != null && ACTIVE.contains(player.m_20148_());
    }

    /** Sends a player up into deep space: above the world they stood on, or above Earth; false when there is no deep space. */
    public static boolean leave(ServerPlayer player) {
        if (player == null || player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) return false;
        ServerLevel space = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
        if (space == null) return false;
        if (!DeepSpaceTravel.hasUnlockedSpaceFlight(player)) {
            player.m_5661_(Component.m_237113_("Finish the Frieza Saga to break through Earth's atmosphere."), true);
            return false;
        }
        CompoundTag data = player.getPersistentData();
        double x, y, z, lift;
        if (player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE) && data.m_128441_("NoeaDeepSpaceReturnX")) {
            x = data.m_128459_("NoeaDeepSpaceReturnX");
            y = data.m_128459_("NoeaDeepSpaceReturnY");
            z = data.m_128459_("NoeaDeepSpaceReturnZ");
            lift = data.m_128441_("NoeaDeepSpaceReturnRadius") ? data.m_128459_("NoeaDeepSpaceReturnRadius") : 80.0;
        } else {
            CanonicalSolarSystem.Body earth = CanonicalSolarSystem.body(CanonicalSolarSystem.HOME_EARTH_ID);
            x = earth.x();
            y = earth.y();
            z = earth.z();
            lift = 80.0;
        }
        carry(player, space, x, y + lift + 20.0, z);
        ACTIVE.add(player.m_20148_());
        TRIPS.put(player.m_20148_(), new Trip(null));
        return true;
    }

    /** Moves a player to a spot in a level, and the pod they ride with them, still seated. */
    static void carry(ServerPlayer player, ServerLevel to, double x, double y, double z) {
        Entity pod = player.m_20202_();
        player.m_8999_(to, x, y, z, player.m_146908_(), 0.0F);
        if (pod == null) return;
        pod.m_264318_(to, x, y, z, Set.of(), player.m_146908_(), 0.0F);
        player.m_7998_(pod, true);
    }

    /** Starts a player down through a world's atmosphere; the descent sets them down on it when it is over. */
    static void descend(ServerPlayer player, DeepSpacePlanetEntity planet) {
        ACTIVE.add(player.m_20148_());
        TRIPS.put(player.m_20148_(), new Trip(planet));
    }

    /** One server tick of the launches and descents: a finished descent sets its player, still in deep space, down on the world. */
    static void tick(MinecraftServer server) {
        for (Map.Entry<UUID, Trip> e : TRIPS.entrySet()) {
            if (--e.getValue().left > 0) continue;
            TRIPS.remove(e.getKey());
            ServerPlayer player = server.m_6846_().m_11259_(e.getKey());
            try {
                if (e.getValue().planet != null && player != null && player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) {
                    DeepSpaceTravel.completePlanetEntry(player, e.getValue().planet);
                }
            } finally {
                ACTIVE.remove(e.getKey());
            }
        }
    }

    /** Flies a player into the Earth-Moon system; false when they may not (the stand-in never takes them there). */
    public static boolean enter(ServerPlayer player) {
        if (!DeepSpaceTravel.hasUnlockedSpaceFlight(player)) {
            player.m_5661_(Component.m_237113_("Finish the Frieza Saga before entering the Earth-Moon system."), true);
        }
        return false;
    }
}
