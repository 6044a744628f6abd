/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the gravity factor on a player (moons pull less). */
package com.butterjaffa.noeabosses;

import net.minecraft.server.level.ServerPlayer;

public final class MoonGravityService {
    private MoonGravityService() {}

    public static double factor(ServerPlayer player) {
        if (player == null || !Boolean.TRUE.equals(V1Config.value(V1Config.MOON_GRAVITY))) return 1.0;
        if (!player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)) return 1.0;
        if (player.getPersistentData().m_128451_("NoeaDeepSpacePlanetBodyKind") != 1) return 1.0;
        long planet = player.getPersistentData().m_128454_("NoeaDeepSpacePlanetId");
        Object value = V1Config.value(planet == CanonicalSolarSystem.HOME_MOON_ID
                ? V1Config.EARTH_MOON_GRAVITY : V1Config.GENERATED_MOON_GRAVITY);
        return value instanceof Number n ? n.doubleValue() : 1.0;
    }
}
