/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the trip to the Tournament of Power arena (the World of Void). */
package com.butterjaffa.noeabosses;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class TournamentOfPowerEvents {
    public static final ResourceKey<Level> ARENA =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("noeabosses", "world_of_void"));

    private TournamentOfPowerEvents() {}

    /** Takes the player to the arena when its level exists. */
    public static void travel(ServerPlayer player) {
        ServerLevel arena = player == null ? null : player.f_8924_.m_129880_(ARENA);
        if (arena != null) player.m_8999_(arena, 0.5, 100.0, 0.5, player.m_146908_(), 0.0F);
    }
}
