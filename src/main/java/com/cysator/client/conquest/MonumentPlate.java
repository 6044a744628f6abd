/*
 * Draws a small HUD plate naming who claimed or freed the planet, shown only while the player
 * stands within reach of the standard's foot. Each frame draw() reads ConquestWorld.current(),
 * decides whether the plate is wanted, and eases the shared open value toward 1 or 0 by real frame
 * time. That value drives both the plate's width, which grows out from its centre, and the text's
 * alpha. Title and subtitle are built from the packet's holder, status, name and day, then laid
 * out clear of the right-hand HUD. The nested Overlay registers draw() on the MOD bus.
 */
package com.cysator.client.conquest;

import com.cysator.client.hud.HudLayout;
import com.cysator.client.ui.UltraUi;
import com.cysator.net.ConquestWorldS2CPacket;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A plate naming who claimed or freed the planet, shown while the player stands near the
 * standard's monument.
 */
@OnlyIn(Dist.CLIENT)
public final class MonumentPlate {
    private MonumentPlate() {}

    private static final int GOLD = 0xFFD35A;
    /**
     * Compared against a squared distance (6.5 * 6.5 = 42.25), measured to one block above the
     * foot.
     */
    private static final double REACH = 6.5;

    private static float open;      // 0 away .. 1 standing at it
    private static long lastFrame;

    private static void draw(GuiGraphics g) {
        Minecraft mc = Minecraft.m_91087_();
        long now = Util.m_137550_();
        // Same capped frame time as the sky fade: 0 on the first frame, at most 0.25 s.
        float seconds = lastFrame == 0L ? 0.0F : Math.min(0.25F, (now - lastFrame) / 1_000.0F);
        lastFrame = now;

        var place = mc.f_91074_ == null ? null : ConquestWorld.current();
        boolean near = place != null && place.standard() && place.status() != 0
                && mc.f_91080_ == null && !HudLayout.hidden()
                // Stay away while the conquest HUD or a scene is showing.
                && !ConquestHud.active() && !ConquestScene.filming()
                && mc.f_91074_.m_20275_(place.x(), place.y() + 1.0, place.z()) < REACH * REACH;
        // Opening from 0 takes about 0.28 s (1 / 3.6) and closing about 0.2 s, clamped to 0..1.
        open = Math.max(0.0F, Math.min(1.0F, open + (near ? seconds * 3.6F : -seconds * 5.0F)));
        // The place check is still needed while closing, because the packet fields are read below;
        // losing the place hides the plate at once instead of letting it fade.
        if (open <= 0.02F || place == null) return;

        Font font = mc.f_91062_;
        int holder = place.colour() & 0xFFFFFF;
        // Gold mixed with the holder's colour.
        int accent = UltraUi.mix(GOLD, holder, 0.55F);
        int second = UltraUi.mix(holder, 0xFFFFFF, 0.55F);
        Component who = place.holder().isBlank()
                ? Component.m_237115_("hud.cysator.conquest.result.someone")
                : Component.m_237113_(place.holder());
        // Status 1 picks the freed line, and any other non-zero status the claimed line.
        Component title = UltraUi.dmz(Component.m_237110_(
                place.status() == 1
                        ? "hud.cysator.monument.freed" : "hud.cysator.monument.claimed", who));
        Component world = place.name().isBlank()
                ? Component.m_237115_("hud.cysator.worldcard.unnamed")
                : Component.m_237113_(place.name());
        Component under = UltraUi.dmz(place.day() > 0
                ? Component.m_237110_("hud.cysator.monument.since", place.day(), world)
                : world);

        int screen = g.m_280182_();
        int height = 30;
        // Aims for 30 px below mid-screen, keeps 76 px plus the plate's height above the bottom,
        // and never goes above mid + 12. At height 480 this gives y = 270; at height 200 the floor
        // wins and y = 112.
        int y = Math.max(g.m_280206_() / 2 + 12,
                Math.min(g.m_280206_() / 2 + 30, g.m_280206_() - 76 - height));
        int limit = HudLayout.rightLimit(y - 3, y + height + 6, screen);
        // The width is the wider text plus 46 px of room for the emblem and margins. The subtitle
        // is measured at its 0.8 scale, and the cap is limit - 8, but never under 60.
        int full = Math.min(Math.max(60, limit - 8),
                Math.max(font.m_92852_(title), Math.round(font.m_92852_(under) * 0.8F)) + 46);
        // Centred, but pushed left to stay inside the right limit, and never closer than 4 px to
        // the left edge.
        int left = Math.max(4, Math.min((screen - full) / 2, limit - full));
        float eased = UltraUi.easeOut(open);
        // The plate widens from its centre as open eases; while it is under 14 px nothing is
        // drawn.
        int w = Math.round(full * eased);
        int x = left + (full - w) / 2;
        if (w < 14) return;

        UltraUi.batch(g, () -> {
            UltraUi.colours(accent, second);
            UltraUi.plate(g, x, y, w, height);
            // Text alpha is full once open reaches about 0.67, before the plate finishes widening.
            int alpha = Math.round(255 * Math.min(1.0F, open * 1.5F));
            // This only ends the lambda: the plate is already drawn, but the content is skipped.
            if (alpha < 6) return;
            // Clip to the plate so nothing spills past its edges while it opens.
            UltraUi.scissor(g, x + 2, y + 1, x + w - 2, y + height - 1);

            // Placed from the full plate's left edge rather than x, so the emblem does not slide
            // while the plate widens; the scissor hides it until it is uncovered.
            float ex = left + 17.0F;
            float ey = y + height / 2.0F;
            UltraUi.glow(g, ex, ey, 14.0F,
                    UltraUi.argb(Math.round(alpha * 0.3F), holder));
            UltraUi.ring(g, ex, ey, 9.0F, 9.9F,
                    UltraUi.argb(alpha, second),
                    UltraUi.argb(Math.round(alpha * 0.5F), accent));
            // The emblem inside the ring.
            ConquestEmblems.act(g, 3, ex + 0.5F, ey, 5.4F,
                    UltraUi.mix(holder, 0xFFFFFF, 0.3F), alpha);

            // Text starts 32 px in, past the emblem, with full - 40 px of room.
            int textLeft = left + 32;
            ConquestHud.fittedLeft(g, font, title, textLeft, y + 5, 1.0F, full - 40.0F,
                    UltraUi.argb(alpha, 0xFFFFFF), false);
            ConquestHud.fittedLeft(g, font, under, textLeft, y + 17, 0.8F, full - 40.0F,
                    UltraUi.argb(alpha,
                            UltraUi.mix(second, 0x95A1B8, 0.45F)), false);
            g.m_280618_();
        });
    }

    @Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Overlay {
        private Overlay() {}

        @SubscribeEvent
        public static void registerMonumentPlate(RegisterGuiOverlaysEvent event) {
            // Drawn above every other overlay.
            event.registerAboveAll("conquest_monument", (gui, g, partialTick, width, height) ->
                    MonumentPlate.draw(g));
        }
    }
}
