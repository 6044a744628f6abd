/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the trip to Beerus's planet for players that have it unlocked. */
package com.butterjaffa.noeabosses;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class BeerusPlanetTravelService {
    public static final ResourceKey<Level> DIMENSION =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("noeabosses", "beerus_planet"));
    public static final String UNLOCK_TAG = "noeabosses.beerus_planet_unlocked";

    private BeerusPlanetTravelService() {}

    /** Takes the player to the named destination ("beerus") when unlocked and its level exists. */
    public static boolean request(ServerPlayer player, String destination) {
        if (player == null || !"beerus".equals(destination) || !player.m_19880_().contains(UNLOCK_TAG)) return false;
        ServerLevel level = player.f_8924_.m_129880_(DIMENSION);
        if (level == null) return false;
        player.m_8999_(level, 0.5, 80.0, 0.5, player.m_146908_(), 0.0F);
        return true;
    }
}
