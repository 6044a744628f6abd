/*
 * Shows a countdown on the client HUD for a timed window and then a cooldown, both started by a
 * server packet. receive stores three static fields: the start reading from f_91073_.m_46467_(),
 * the window length, and the absolute ready point. The overlay that AngelGraceRegistration
 * registers calls render every frame, and render compares the current reading plus partialTick
 * against those fields. Nothing draws before the first packet arrives or after the ready point
 * passes. When HudDraw.kit() is true, HudDraw.timer widgets are used; otherwise a plain bar and a
 * text line are drawn.
 */
package com.cysator.client.race;

import com.cysator.client.hud.HudDraw;
import com.cysator.client.hud.HudLayout;
import com.cysator.net.AngelGraceS2CPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class AngelGraceClient {
    /**
     * Start reading of the current window. The value -1 means no packet has arrived yet, and
     * render treats that as nothing to show.
     */
    private static long startedAt = -1L;
    private static int windowTicks;
    /**
     * Absolute point on the same clock as startedAt. The cooldown runs from startedAt +
     * windowTicks up to this point.
     */
    private static long readyAt;

    private AngelGraceClient() {}

    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class AngelGraceRegistration {
        @SubscribeEvent
        public static void registerAngelGraceOverlay(RegisterGuiOverlaysEvent event) {
            event.registerAboveAll("angel_grace", (gui, g, partialTick, width, height) ->
                HudLayout.draw(g, () -> render(g, width, height, partialTick)));
        }
    }

    public static void receive(AngelGraceS2CPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a level there is no clock to anchor the window, so the packet is dropped and the
        // earlier state is kept.
        if (mc.f_91073_ == null) {
            return;
        }
        startedAt = mc.f_91073_.m_46467_();
        // Clamped to at least 1 so that the elapsed / windowTicks divisions in render never divide
        // by zero. A packet carrying 0 or a negative value gives a one-tick window.
        windowTicks = Math.max(1, packet.windowTicks());
        // readyTicks counts from the start, not from the end of the window, so it includes the
        // window; for example, window 40 and ready 200 leave 160 ticks of cooldown.
        readyAt = startedAt + packet.readyTicks();
    }

    private static void render(GuiGraphics g, int width, int height, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (startedAt < 0 || mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) {
            return;
        }
        // Adding partialTick makes the countdown move smoothly between ticks instead of stepping.
        double t = mc.f_91073_.m_46467_() + (double) partialTick;
        float elapsed = (float) (t - startedAt);
        if (HudDraw.kit()) {
            final int white = 0xDDE6F6;
            if (elapsed < windowTicks) {
                float sweep = Mth.m_14036_(elapsed / windowTicks, 0F, 1F);
                // The fill runs from 1 down to 0 across the window. The seconds label rounds up,
                // so 39 ticks left shows 2.
                HudDraw.timer(g, mc.f_91062_, width / 2, height / 2 + 28, 48, 1F - sweep, white,
                        Component.m_237115_("hud.cysator.angel_grace.window"),
                        Component.m_237110_("hud.cysator.timer.seconds",
                                (int) Math.ceil((windowTicks - elapsed) / 20F)), -1F);
            } else if (t < readyAt) {
                // Cooldown length is the whole ready span minus the window, floored at 1 to keep
                // the division defined. With startedAt 1000, window 40 and readyAt 1200, cool is
                // 160, and at t = 1120 the fill is 1 - 80/160 = 0.5.
                float cool = Math.max(1F, (readyAt - startedAt) - windowTicks);
                HudDraw.timer(g, mc.f_91062_, width / 2, height / 2 + 28, 36,
                        1F - Mth.m_14036_((float) (readyAt - t) / cool, 0F, 1F), 0x8E9AB4,
                        Component.m_237110_("hud.cysator.angel_grace.cooldown",
                                (int) Math.ceil((readyAt - t) / 20F)), null, -1F);
            }
            // Returns so the plain fallback below is never drawn on top of the kit version.
            return;
        }
        if (elapsed < windowTicks) {
            float pct = Mth.m_14036_(elapsed / windowTicks, 0F, 1F);
            float remaining = 1F - pct;
            int cx = width / 2;
            int y = (height / 2) + 14;
            int bw = 60;
            // The bar shrinks with the share of the window left; with bw 60 and half the window
            // gone, 30 pixels stay filled.
            int filled = (int) (bw * remaining);
            int track = 0x80202434;
            int fill = 0xE0DDE6F6;
            g.m_280509_(cx - bw / 2 - 1, y, cx + bw / 2 + 1, y + 4, track);
            g.m_280509_(cx - bw / 2, y + 1, (cx - bw / 2) + filled, y + 3, fill);
            return;
        }
        if (t < readyAt) {
            int remainingSec = (int) Math.ceil((readyAt - t) / 20F);
            Component comp = Component.m_237110_("hud.cysator.angel_grace.cooldown", remainingSec);
            g.m_280653_(mc.f_91062_, comp, width / 2, (height / 2) + 12, 0xC0DDE6F6);
        }
    }
}
