/*
 * Keeps a concurrent map from player UUID to attire colour. accept fills it from each attire
 * packet, and worn reads it. A packet with worn false removes the player. The logout handler
 * empties the whole map, so no entry carries into the next session. COLOR and FIXED are the two
 * texture locations for the attire.
 */
package com.cysator.client;

import com.cysator.net.AngelAttireS2CPacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side cache of which players currently wear Angel's Attire and the colour sent with it by
 * {@link com.cysator.net.AngelAttireS2CPacket}. Cleared on logout.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class AngelAttireClient {

    public static final ResourceLocation COLOR =
            ResourceLocation.fromNamespaceAndPath("cysator", "textures/entity/angel_attire_color.png");
    public static final ResourceLocation FIXED =
            ResourceLocation.fromNamespaceAndPath("cysator", "textures/entity/angel_attire_fixed.png");

    private static final Map<UUID, Integer> WORN = new ConcurrentHashMap<>();

    private AngelAttireClient() {}

    public static void accept(AngelAttireS2CPacket packet) {
        // Putting again for a player who is already present overwrites the colour, so the latest
        // packet always wins.
        if (packet.worn()) WORN.put(packet.player(), packet.rgb());
        else WORN.remove(packet.player());
    }

    /** The colour stored for this player, or -1 when they don't wear the attire. */
    public static int worn(UUID player) {
        Integer rgb = WORN.get(player);
        return rgb == null ? -1 : rgb;
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing here drops every player at once, not only the local one.
        WORN.clear();
    }
}
