/*
 * Draws a right-anchored Kai energy panel in two steps each frame. onFrameStart runs at the lowest
 * priority of the GUI pre-render event, decides whether the panel is wanted, builds the ritual and
 * potential lines, and sets the shared static fields placed, x, y, height and chips. The overlay
 * registered above all others reads those fields and draws only when placed is true, so the
 * pre-render step has to run first within the same frame. Placement either goes through
 * HudLayout's arranged right column, which it reports its used span to, or sits under the notice
 * lane.
 */
package com.cysator.client.kai;

import com.cysator.client.hud.HudDraw;
import com.cysator.client.hud.HudLayout;
import com.cysator.client.notify.UltraNotices;
import com.cysator.client.ui.UltraUi;
import com.cysator.net.KaiDeepS2CPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Corner readout of the Kai energy, with a line each for a running ritual or potential.
 * Right-anchored; below the notice lane when it is occupied, and not drawn when there is
 * too little room left above the hotbar.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class KaiHud {

    /**
     * Panel width in GUI pixels; it is also subtracted from the window width to right-anchor x.
     */
    public static final int WIDTH = 150;
    private static final int MARGIN = 6;

    /** Bottom safety so it never sits on the hotbar. */
    private static final int BOTTOM_KEPT = 44;

    /** Stays shown this long after the last energy change, even at full. */
    private static final long LINGER_MS = 12000L;

    /**
     * Scales for the headline and the chip lines, passed to HudDraw.text.
     */
    private static final float HEAD_SCALE = 0.75F;
    private static final float CHIP_SCALE = 0.75F;

    private KaiHud() {
    }

    /**
     * Shown only with state, a positive rank and a positive cap; then while a ritual or potential
     * runs, while energy is more than half a point below cap, or within LINGER_MS of the last
     * touch.
     */
    private static boolean wanted() {
        KaiDeepS2CPacket d = KaiDeepClient.state();
        if (d == null || KaiClient.rank() <= 0 || d.cap() <= 0) {
            return false;
        }
        boolean live = d.ritualLeft() >= 0 || KaiDeepClient.potentialLeft() > 0;
        // Example: cap 100 and energy 99.6 count as full, because 99.6 is not below 99.5, so only
        // the linger window keeps the panel up.
        return live || KaiDeepClient.energy() < d.cap() - 0.5f
                || Util.m_137550_() - KaiDeepClient.touchedAt() < LINGER_MS;
    }

    /**
     * Result of this frame's layout; reset at the start of every frame so a skipped layout never
     * draws with stale coordinates.
     */
    private static boolean placed;
    private static int x;
    private static int y;
    private static int height;
    /**
     * Lines under the bar, rebuilt on each frame that gets past the wanted check and read by draw.
     */
    private static List<Component> chips = List.of();

    /**
     * Runs after higher-priority subscribers of the same pre-render event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFrameStart(RenderGuiEvent.Pre event) {
        placed = false;
        if (HudLayout.hidden() || !wanted()) {
            return;
        }
        KaiDeepS2CPacket d = KaiDeepClient.state();
        List<Component> lines = new ArrayList<>();
        if (d.ritualLeft() >= 0) {
            lines.add(Component.m_237110_("gui.cysator.kai.hud.ritual", KaiLinkScreen.clock(d.ritualLeft())));
        }
        int potential = KaiDeepClient.potentialLeft();
        if (potential > 0) {
            lines.add(Component.m_237110_("gui.cysator.kai.hud.potential", KaiLinkScreen.clock(potential)));
        }
        chips = lines;
        // Height is 24 for the headline and bar, 9 per chip line and 4 of padding; with both a
        // ritual and a potential line that is 24 + 18 + 4 = 46.
        int h = 24 + lines.size() * 9 + 4;
        // With the arranged HUD the layout hands out the slot and records the space used;
        // otherwise sit below the notice lane and keep clear of the hotbar.
        int screenH = event.getWindow().m_85446_();
        x = event.getWindow().m_85445_() - WIDTH - MARGIN;
        boolean arranged = HudLayout.arranging();
        int room;
        if (arranged) {
            y = HudLayout.rightTop(x);
            room = HudLayout.rightRoom(x, screenH);
        } else {
            int lane = UltraNotices.bottom();
            // With no notice lane (bottom 0 or less) the panel falls back to 36 pixels from the
            // top.
            y = lane > 0 ? lane + 3 : MARGIN + 30;
            // Example: screen height 240 and lane bottom 60 give y 63 and room 240 - 44 - 63 =
            // 133; room never goes below zero.
            room = Math.max(0, screenH - BOTTOM_KEPT - y);
        }
        // A panel that does not fit is skipped for the frame rather than clipped, and placed stays
        // false.
        if (h > room) {
            return;
        }
        height = h;
        placed = true;
        if (arranged) {
            // Space is recorded only after the fit check, so a skipped panel reserves nothing in
            // the arranged column.
            HudLayout.usedRight(x, y, y + h);
        }
    }

    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Overlay {

        private Overlay() {
        }

        @SubscribeEvent
        public static void registerKaiHud(RegisterGuiOverlaysEvent event) {
            // Draws only what onFrameStart laid out this frame; the lambda's own width and height
            // arguments are not used.
            event.registerAboveAll("kai_energy", (gui, g, partial, w, h) -> {
                if (placed) {
                    draw(g, Minecraft.m_91087_());
                }
            });
        }
    }

    /**
     * Re-reads the state instead of relying on the layout pass, and returns on null.
     */
    private static void draw(GuiGraphics g, Minecraft mc) {
        KaiDeepS2CPacket d = KaiDeepClient.state();
        if (d == null) {
            return;
        }
        float energy = KaiDeepClient.energy();
        // Bar fill capped at 1; a zero cap gives an empty bar instead of a division. Example:
        // energy 75 of cap 100 fills 0.75.
        float frac = d.cap() <= 0 ? 0f : Math.min(1f, energy / (float) d.cap());
        int x0 = x;
        int y0 = y;

        // The palette is restored in finally, so the colours set here are popped even if drawing
        // throws.
        UltraUi.pushPalette();
        try {
            UltraUi.colours(0xF0B39B, 0xFFE0A8);
            UltraUi.glass(g, x0, y0, WIDTH, height, 4f, 200);
            Component head = Component.m_237110_("gui.cysator.kai.hud.energy", Math.round(energy), d.cap());
            HudDraw.text(g, mc.f_91062_, head, x0 + 7, y0 + 5, HEAD_SCALE, 0xFFFFE0A8);
            UltraUi.bar(g, x0 + 7, y0 + 16, WIDTH - 14, 5, frac, 0xF0B39B);
            // Chip lines start at y0 + 25 and step 9, matching the 9 per line reserved in the
            // height.
            int cy = y0 + 25;
            for (Component line : chips) {
                HudDraw.text(g, mc.f_91062_, line, x0 + 7, cy, CHIP_SCALE, 0xFFE6ECF8);
                cy += 9;
            }
        } finally {
            UltraUi.popPalette();
        }
    }
}
