/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the player's mission actions on a planet (start a conquest or a liberation). */
package com.butterjaffa.noeabosses;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class PlanetMissionService {
    private PlanetMissionService() {}

    /** mode 1 starts a conquest, 0 a liberation, of the planet the player stands on; 2 gives up its mission. */
    public static void action(ServerPlayer player, long planet, int mode) {
        if (player == null) return;
        ServerLevel surface = player.f_8924_.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        if (surface == null) surface = player.m_284548_();
        if (mode == 2) {
            // the waves are given up: the mission is closed with nothing won
            DeepSpaceEncounterService.completeMission(player, planet, 0, false);
            return;
        }
        double power = player.getPersistentData().m_128459_("NoeaDeepSpacePowerExact");
        PlanetMissionData.get(surface).start(planet, player.m_20148_(), player.m_36316_().getName(), power, mode);
    }

    /** The player's mission on a planet as the surface's record holds it (null when there is none). */
    public static PlanetMissionData.Mission ensure(ServerPlayer player, long planet) {
        ServerLevel surface = player.f_8924_.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        return PlanetMissionData.get(surface != null ? surface : player.m_284548_()).mission(planet);
    }
}
