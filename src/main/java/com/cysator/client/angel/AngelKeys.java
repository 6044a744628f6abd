/*
 * Builds the Angel key mappings when the class loads and registers them through the nested mod-bus
 * handler. It then polls them once per client tick. The menu key opens the path screen, and each
 * art key sends that art's ordinal to the server.
 */
package com.cysator.client.angel;

import com.cysator.angelpath.AngelArts;
import com.cysator.client.AngelPathScreen;
import com.cysator.net.AngelArtUseC2SPacket;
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
 * The Angel System's keys.
 *
 * <ul>
 *   <li><b>F7</b> opens the Angel path screen.</li>
 *   <li>One key per art, unbound by default; a press is forwarded to the server,
 *       which decides what it does.</li>
 * </ul>
 *
 * <p>Presses are ignored while a screen is open.</p>
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class AngelKeys {

    private static final int F7 = 296;

    public static final KeyMapping MENU = new KeyMapping("key.cysator.angel_arts",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, F7,
            "key.categories.cysator");

    /** Indexed by {@link AngelArts.Art#ordinal()}. */
    private static final KeyMapping[] ART_KEYS = new KeyMapping[AngelArts.Art.values().length];

    static {
        // Array slot and ordinal coincide, so the loop index i in onClientTick is the ordinal of
        // the art whose key was pressed.
        for (AngelArts.Art art : AngelArts.Art.values()) {
            // Each translation key is built from the art's id, giving every art its own entry
            // under the mod's key category.
            ART_KEYS[art.ordinal()] = new KeyMapping("key.cysator.angel_art." + art.id(),
                    KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
                    InputConstants.f_84822_.m_84873_(), "key.categories.cysator");
        }
    }

    private AngelKeys() {
    }

    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void registerAngelKeys(RegisterKeyMappingsEvent event) {
            // The menu key and every art key are registered in one pass, the art keys in ordinal
            // order.
            event.register(MENU);
            for (KeyMapping key : ART_KEYS) {
                event.register(key);
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Acting only in the END phase handles each tick's presses once, and nothing happens
        // before a local player exists.
        if (event.phase != TickEvent.Phase.END || mc.f_91074_ == null) {
            return;
        }
        // Polling until no press is left drains every press queued this tick. Presses made while a
        // screen is open are consumed and dropped, not held for later.
        while (MENU.m_90859_()) {
            if (mc.f_91080_ == null) {
                AngelPathScreen.openOn(2);
            }
        }
        for (int i = 0; i < ART_KEYS.length; i++) {
            while (ART_KEYS[i].m_90859_()) {
                if (mc.f_91080_ == null) {
                    // The packet carries only the ordinal i, so what the art does is decided
                    // entirely by the receiver.
                    UltraNetwork.toServer(new AngelArtUseC2SPacket(i));
                }
            }
        }
    }
}
