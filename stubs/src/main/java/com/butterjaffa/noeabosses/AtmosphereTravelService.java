/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: launching out of the atmosphere into deep space. */
package com.butterjaffa.noeabosses;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class AtmosphereTravelService {
    /** Players in the middle of a launch or descent. */
    private static final Set<UUID> ACTIVE = ConcurrentHashMap.newKeySet();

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
        ACTIVE.add(player.m_20148_());
        try {
            player.m_8999_(space, x, y + lift + 20.0, z, player.m_146908_(), 0.0F);
        } finally {
            ACTIVE.remove(player.m_20148_());
        }
        return true;
    }

    /** Flies a player into the Earth-Moon system; false when they may not (the stand-in never takes them there). */
    public static boolean enter(ServerPlayer player) {
        if (!DeepSpaceTravel.hasUnlockedSpaceFlight(player)) {
            player.m_5661_(Component.m_237113_("Finish the Frieza Saga before entering the Earth-Moon system."), true);
        }
        return false;
    }
}
