/*
 * Registers a Home-bound key on the mod bus and polls it at the end of each client tick. Each
 * press sends a DivineHubRequestC2SPacket to the server, but only while no screen is open.
 */
package com.cysator.client.divine;

import com.cysator.net.DivineHubRequestC2SPacket;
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

/**
 * Key (Home by default) that asks the server to open the divine hub.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class DivineHubKey {

    /** GLFW key code for Home. */
    private static final int HOME = 268;

    /**
     * Bound to the in-game conflict context, so it only clashes with other in-game bindings.
     */
    public static final KeyMapping KEY = new KeyMapping(
            "key.cysator.divine_hub",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            HOME,
            "key.categories.cysator");

    private DivineHubKey() {
    }

    /**
     * Key registration runs on the mod event bus, separately from the tick handler on the game
     * bus.
     */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void registerDivineHubKey(RegisterKeyMappingsEvent event) {
            event.register(KEY);
        }
    }

    /** Polled on the END client tick. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || mc.f_91074_ == null) {
            return;
        }
        // The loop drains every queued press; presses made while a screen is open are consumed
        // without a request, so they do not fire later.
        while (KEY.m_90859_()) {
            // Only requested while no other screen is open.
            if (mc.f_91080_ == null) {
                UltraNetwork.toServer(new DivineHubRequestC2SPacket());
            }
        }
    }
}
