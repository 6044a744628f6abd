/*
 * Defines a client key for the racial ability, default B and active only in game, and registers it
 * through the mod event bus. On each client tick it sends one racial-ability packet to the server
 * for every press.
 */
package com.cysator.client.race;

import com.cysator.net.RacialAbilityC2SPacket;
import com.cysator.net.UltraNetwork;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class RacialAbilityKey {

    /**
     * GLFW key code for B as the default; IN_GAME limits conflicts to other in-game keys.
     */
    public static final KeyMapping KEY = new KeyMapping("key.cysator.racial_ability",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B,
            "key.categories.cysator");

    private RacialAbilityKey() {}

    /**
     * Key mappings are registered through an event on the mod bus, so this nested subscriber is
     * separate from the tick handler, which listens on the game bus.
     */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class RacialAbilityRegistration {
        @SubscribeEvent
        public static void registerRacialAbilityKey(RegisterKeyMappingsEvent event) {
            event.register(KEY);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Acts only at the end of the tick and only once a player exists.
        if (event.phase != TickEvent.Phase.END || mc.f_91074_ == null) return;
        // Loops because presses queue up: each queued press sends one packet, so several presses
        // within one tick are not lost.
        while (KEY.m_90859_()) {
            UltraNetwork.toServer(new RacialAbilityC2SPacket());
        }
    }
}
