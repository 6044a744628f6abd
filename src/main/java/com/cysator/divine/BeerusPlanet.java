/*
 * Chooses between the mod's own Beerus planet dimension and the external travel service's one
 * according to the server config, and routes the unlock check, the location check and travel to
 * whichever is active.
 */
package com.cysator.divine;

import com.butterjaffa.noeabosses.BeerusPlanetTravelService;
import com.cysator.form.SparkingServerConfig;
import com.cysator.quest.TimeMachine;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class BeerusPlanet {

    public static final ResourceKey<Level> OURS = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("cysator", "beerus_planet"));

    private BeerusPlanet() {}

    public static boolean ours() {
        return SparkingServerConfig.ownBeerusPlanet();
    }

    public static ResourceKey<Level> dimension() {
        return ours() ? OURS : BeerusPlanetTravelService.DIMENSION;
    }

    public static boolean unlocked(ServerPlayer player) {
        // In own mode only the player's cysator unlock tag counts.
        if (ours()) return player.m_19880_().contains("cysator.beerus_planet_unlocked");

        // Otherwise the external tag unlocks it, or the space pod destination "beerus" whose rules
        // pass or are absent; no such destination means locked.
        if (player.m_19880_().contains("noeabosses.beerus_planet_unlocked")) return true;
        SpacePodDestinationDefinition dest =
                SpacePodDestinationRegistry.getServerDestination("beerus");
        return dest != null && (dest.unlockRules() == null || dest.unlockRules().test(player));
    }

    public static boolean isOn(ServerPlayer player) {
        return player.m_9236_().m_46472_().equals(dimension());
    }

    public static void travel(ServerPlayer player) {
        // Own mode rides the time machine on the zerstoererplanet route.
        if (ours()) TimeMachine.ride(player, "zerstoererplanet");
        else BeerusPlanetTravelService.request(player, "beerus");
    }
}
