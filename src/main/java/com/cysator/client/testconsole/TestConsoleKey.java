/*
 * Declares a client key mapping for the test console and sends the console command when it is
 * pressed during play. The nested Registration class listens on the mod bus to register the
 * mapping, while the outer class listens on the default event bus for client ticks. Each tick end
 * checks the key, skips the press while a screen is open, and sends the command only if the
 * permission or ownership check passes.
 */
package com.cysator.client.testconsole;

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
 * The shortcut to the {@code /cysator test} console. {@link #KEY} is unbound by default; players
 * bind it from the Controls menu. While no screen is open, a press sends the
 * {@code cysator test} command, but only for players with permission level 2 or the owner of
 * the integrated server.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class TestConsoleKey {

    /** Unbound by default — players opt in via the Controls menu. */
    public static final KeyMapping KEY = new KeyMapping(
            "key.cysator.test_console",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.f_84822_.m_84873_(),
            "key.categories.cysator");

    private TestConsoleKey() {}

    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void register(RegisterKeyMappingsEvent event) {
            event.register(KEY);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Acting only at the end phase handles presses once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Requires a player.
        if (mc.f_91074_ == null) {
            return;
        }
        // The loop keeps going while KEY reports a press, so presses that are skipped still count
        // as handled.
        while (KEY.m_90859_()) {
            // The owner of the integrated server may always open the console.
            boolean owner = mc.m_91091_()
                    && mc.m_91092_() != null
                    && mc.m_91092_().m_7779_(mc.f_91074_.m_36316_());
            // The owner check above runs before this, even for presses that are then dropped.
            if (mc.f_91080_ != null) {
                continue; // a screen is open — ignore the press
            }
            if (mc.f_91074_.m_20310_(2) || owner) {
                // A press from a player who passes neither check is dropped with no feedback.
                mc.f_91074_.f_108617_.m_246623_("cysator test");
            }
        }
    }
}
