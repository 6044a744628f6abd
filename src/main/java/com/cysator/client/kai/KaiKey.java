/*
 * Defines two in-game key mappings and turns their presses into Kai actions on the client tick.
 * The mod-bus registration skips both keys when KaiCompat reports the addon, and the tick handler
 * re-checks the addon, the open screen and the player's rank for every queued press. The path key
 * sends an OPEN request through KaiScreen; the status key opens KaiStatusScreen.
 */
package com.cysator.client.kai;

import com.cysator.kai.KaiCompat;
import com.cysator.kai.KaiService;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keys for the Kai path and the Kai status page. When the addon is present
 * ({@link KaiCompat}) the keys are not registered, and a press is refused on the tick too.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class KaiKey {

    /** Default key for the path: 0. */
    private static final int ZERO = 48;

    /** Default key for the status page: F8. */
    private static final int F8 = 297;

    /**
     * The IN_GAME conflict context means these keys only clash with other in-game bindings.
     */
    public static final KeyMapping KEY = new KeyMapping(
            "key.cysator.kai_path", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, ZERO, "key.categories.cysator");

    public static final KeyMapping STATUS = new KeyMapping(
            "key.cysator.kai_status", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, F8, "key.categories.cysator");

    private KaiKey() {
    }

    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class KaiKeyRegistration {

        @SubscribeEvent
        public static void registerKaiKey(RegisterKeyMappingsEvent event) {
            // With the addon present neither key is registered, so the player never sees them in
            // the controls list.
            if (KaiCompat.addonPresent()) {
                return;
            }
            event.register(KEY);
            event.register(STATUS);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the end phase, and only with a player, since every branch below messages the
        // player.
        if (event.phase != TickEvent.Phase.END || mc.f_91074_ == null) {
            return;
        }
        // Drains every queued click; a press while a screen is open is consumed and dropped, not
        // kept for later.
        while (KEY.m_90859_()) {
            if (mc.f_91080_ != null) {
                continue;
            }
            if (KaiCompat.addonPresent()) {
                // The true flag sends the refusal to the action bar rather than chat.
                mc.f_91074_.m_5661_(Component.m_237115_("kai.cysator.refuse.addon"), true);
                continue;
            }
            // Not on the path: say so in the action bar instead of opening nothing.
            if (KaiClient.rank() <= 0) {
                mc.f_91074_.m_5661_(Component.m_237115_("gui.cysator.kai.key_not_on_path"), true);
                continue;
            }
            // Sends an OPEN request with 0 as its second argument; the screen comes from
            // KaiScreen.
            KaiScreen.request(KaiService.Action.OPEN, 0L);
        }
        // The status key applies the same three checks, in the same order, before opening the
        // status page.
        while (STATUS.m_90859_()) {
            if (mc.f_91080_ != null) {
                continue;
            }
            if (KaiCompat.addonPresent()) {
                mc.f_91074_.m_5661_(Component.m_237115_("kai.cysator.refuse.addon"), true);
                continue;
            }
            if (KaiClient.rank() <= 0) {
                mc.f_91074_.m_5661_(Component.m_237115_("gui.cysator.kai.key_not_on_path"), true);
                continue;
            }
            KaiStatusScreen.show();
        }
    }
}
