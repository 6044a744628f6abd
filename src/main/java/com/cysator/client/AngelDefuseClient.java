/*
 * Registers the DEFUSE key mapping through the nested Registration class, which subscribes on the
 * mod bus where RegisterKeyMappingsEvent is fired. The outer class listens on the default bus for
 * client ticks. On each tick it sends an AngelDefuseC2SPacket through UltraNetwork for every true
 * result of m_90859_. Nothing is sent from anywhere else, so the tick handler is the only path
 * from the key to the server.
 */
package com.cysator.client;

import com.cysator.net.AngelDefuseC2SPacket;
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

/**
 * Client side of the Angel defuse: a rebindable key (default {@code U}) whose every press is sent to
 * the server as an {@link AngelDefuseC2SPacket}.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class AngelDefuseClient {

    /** Sends a defuse request. Bound to {@code U} by default, in the cysator category. */
    public static final KeyMapping DEFUSE = new KeyMapping(
            "key.cysator.angel_defuse", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_U, "key.categories.cysator");

    private AngelDefuseClient() {}

    @Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void registerKey(RegisterKeyMappingsEvent event) {
            event.register(DEFUSE);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Acting only in the END phase handles each tick once, and ticks where f_91074_ is null
        // are skipped entirely.
        if (event.phase != TickEvent.Phase.END || mc.f_91074_ == null) return;
        // A while rather than an if sends one packet per true result, so several presses in the
        // same tick are not collapsed into one.
        while (DEFUSE.m_90859_()) {
            UltraNetwork.toServer(new AngelDefuseC2SPacket());
        }
    }
}
