/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the autopilot: one flight per player, its route of waypoints and its target. */
package com.butterjaffa.noeabosses;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class GalaxyNavigationService {
    /** request action: start a flight to a world. */
    public static final int START = 1;
    /** request action: stop the flight. */
    public static final int STOP = 2;

    private static final Map<UUID, Flight> FLIGHTS = new ConcurrentHashMap<>();

    private static final class Flight {
        List<Vec3> route;
        int waypoint;
        Object pod;
        GalaxySnapshotPacket.Node target;
    }

    private GalaxyNavigationService() {}

    public static boolean active(ServerPlayer player) {
        return player != null && FLIGHTS.containsKey(player.m_20148_());
    }

    /** Starts a flight to the surveyed world with that id, or stops the player's flight. */
    public static void request(ServerPlayer player, int action, long target) {
        if (action == STOP) {
            FLIGHTS.remove(player.m_20148_());
            return;
        }
        if (action != START || !player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) return;
        Vec3 from = origin(player);
        for (GalaxySnapshotPacket.Node node : GalaxyCatalog.survey(player, from)) {
            if (node.body().id() != target) continue;
            Flight flight = new Flight();
            flight.route = new ArrayList<>(List.of(from, visualCenter(node.body())));
            flight.waypoint = 1;
            flight.pod = player.m_20202_();
            flight.target = node;
            FLIGHTS.put(player.m_20148_(), flight);
            return;
        }
    }

    /** The galaxy map opens in deep space, on a planet surface and in the overworld. */
    public static boolean mapDimension(ResourceKey<Level> dimension) {
        return dimension != null && (dimension.equals(DeepSpaceTravel.SPACE)
                || dimension.equals(DeepSpaceTravel.PLANET_SURFACE) || dimension.equals(Level.f_46428_));
    }

    /** Where a player is in the galaxy: in space their position, on a surface the world they came down to, else Earth. */
    public static Vec3 origin(ServerPlayer player) {
        if (player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) return player.m_20182_();
        if (player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)
                && player.getPersistentData().m_128441_("NoeaDeepSpaceReturnX")) {
            return new Vec3(player.getPersistentData().m_128459_("NoeaDeepSpaceReturnX"),
                    player.getPersistentData().m_128459_("NoeaDeepSpaceReturnY"),
                    player.getPersistentData().m_128459_("NoeaDeepSpaceReturnZ"));
        }
        CanonicalSolarSystem.Body earth = CanonicalSolarSystem.body(CanonicalSolarSystem.HOME_EARTH_ID);
        return new Vec3(earth.x(), earth.y(), earth.z());
    }

    public static Vec3 visualCenter(DeepSpaceLandmarksPacket.Entry body) {
        return new Vec3(body.x(), body.y(), body.z());
    }

    /** The drawn radius: stars 180, gas giants 120, planets 80, moons 40, black holes 60. */
    public static double radius(DeepSpaceLandmarksPacket.Entry body) {
        if (body.type() == 1) return 60.0;
        return switch (body.bodyKind()) {
            case 4 -> 180.0;
            case 2 -> 120.0;
            case 1 -> 40.0;
            default -> 80.0;
        };
    }
}
