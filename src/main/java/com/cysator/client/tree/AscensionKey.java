/*
 * Registers one key binding on the mod bus and polls it every client tick. A press made while
 * mc.f_91080_ is null asks AscensionClient to request the view, which opens the screen once the
 * reply arrives. The same KEY instance is shared by the registration handler and the tick handler.
 */
package com.cysator.client.tree;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The client ascension binding: a mapping and a screen-opening tick. Clear in Controls to take it off. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class AscensionKey {

    /**
     * Defaults to key code 61 in the IN_GAME conflict context. The two strings are the translation
     * keys for the binding and its category in the Controls list.
     */
    public static final KeyMapping KEY = new KeyMapping(
            "key.cysator.ascension",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            61, // GLFW '=' key
            "key.categories.cysator");

    private AscensionKey() {
    }

    /** Mapping registry, mod-bus scoped. */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void registerAscensionKey(final RegisterKeyMappingsEvent event) {
            // RegisterKeyMappingsEvent is posted on the mod bus, so this handler sits in a nested
            // class marked bus = MOD while the tick handler stays on the default bus.
            event.register(KEY);
        }
    }

    @SubscribeEvent
    public static void onClientTick(final TickEvent.ClientTickEvent event) {
        final Minecraft mc = Minecraft.m_91087_();
        // Acts once per tick, in the END phase, and only while mc.f_91074_ is present.
        if (event.phase != TickEvent.Phase.END || mc.f_91074_ == null) {
            return;
        }
        // Loops until m_90859_ returns false, draining every queued press in one tick. Presses
        // made while mc.f_91080_ is set are still consumed, so they never fire later.
        while (KEY.m_90859_()) {
            if (mc.f_91080_ == null) {
                AscensionClient.open();
            }
        }
    }
}
