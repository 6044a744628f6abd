/*
 * Places and draws a card inviting the player into the Guide at the right edge of the screen. Each
 * frame, onFrameStart runs at the lowest priority of the pre-render event and first checks that a
 * tour is pending. It then takes the top and free height either from HudLayout or from under the
 * notice tray, and wraps the copy, dropping the hint if the full card would not fit. The outcome
 * is kept in static fields: current holds the layout, fits and placed record the result, and x, y
 * and height give the position. The overlay registered in Overlay reads these fields and draws the
 * card only when it was placed and the Guide is visible.
 */
package com.cysator.client.guide;

import com.cysator.client.hud.HudDraw;
import com.cysator.client.hud.HudLayout;
import com.cysator.client.notify.UltraNotices;
import com.cysator.client.ui.UltraUi;

import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The invitation card to the Guide, drawn at the right edge of the screen.
 *
 * <p>{@code RenderGuiEvent.Pre} ({@code LOWEST}) measures and places the card,
 * either in the HUD arrangement or below the notice tray; the overlay then
 * draws it at the stored position.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class GuidePrompt {

    /** Card width. */
    public static final int WIDTH = 150;

    private static final int MARGIN = 6;
    private static final int TEXT_LEFT = 29;
    /**
     * 150 − 29 − 6 leaves 115 px for every wrapped text and for the two pills side by side.
     */
    private static final int TEXT_ROOM = WIDTH - TEXT_LEFT - 6;

    private static final long IN_MS = 280L;

    private static final float HEAD_SCALE = 0.75f;
    private static final float LINE_SCALE = 0.85f;
    private static final float HINT_SCALE = 0.75f;
    private static final float PILL_SCALE = 0.75f;

    private static final int ACCENT = 0x35E0FF;

    /**
     * Cleared at the start of every frame and set only once the card fits and is visible, so
     * neither the overlay nor where() uses an old position.
     */
    private static boolean placed;
    private static boolean fits;

    /** The wrapped copy and its height, shared by the draw and the fit test. */
    private record Layout(List<FormattedCharSequence> head,
            List<FormattedCharSequence> line,
            Component start, Component skip, boolean stacked,
            List<FormattedCharSequence> hint, int height) {
    }

    /**
     * Null whenever no tour is pending or the card does not fit; draw returns early in that case.
     */
    private static Layout current;

    private static int x;
    private static int y;
    private static int height;

    private GuidePrompt() {
    }

    /** The key's plain name, or the translated mapping name when it has none. */
    private static String keyWords(String mapping) {
        String plain = GuideKeys.plain(mapping);
        // Uses the mapping's translated name when GuideKeys gives an empty plain name.
        return plain.isEmpty() ? Component.m_237115_(mapping).getString() : plain;
    }

    private static Layout layout(Font font, boolean withHint) {
        List<FormattedCharSequence> head = HudDraw.wrap(font,
                Component.m_237113_(Component.m_237115_("guide.cysator.prompt.head").getString()
                        .toUpperCase(Locale.ROOT)),
                TEXT_ROOM, HEAD_SCALE);
        List<FormattedCharSequence> line = HudDraw.wrap(font,
                Component.m_237115_("guide.cysator.prompt.line"), TEXT_ROOM, LINE_SCALE);

        Component start = Component.m_237110_("guide.cysator.prompt.start",
                new Object[]{keyWords("key.cysator.guide")});
        Component skip = Component.m_237110_("guide.cysator.prompt.skip",
                new Object[]{keyWords("key.cysator.guide_skip")});
        int both = HudDraw.pillWidth(font, start, PILL_SCALE) + 4
                + HudDraw.pillWidth(font, skip, PILL_SCALE);
        // The pills share one row only when both widths plus the 4 px gap fit in 115 px; otherwise
        // each takes its own row.
        boolean stacked = both > TEXT_ROOM;

        List<FormattedCharSequence> hint = withHint
                ? HudDraw.wrap(font, Component.m_237115_("guide.cysator.prompt.later"),
                        TEXT_ROOM, HINT_SCALE)
                : List.of();

        // Head lines are 8px, body lines 9px, each pill row 12px.
        int h = 7 + head.size() * 8 + line.size() * 9 + 4
                + (stacked ? 12 * 2 : 12) + 3 + hint.size() * 8 + 8;
        return new Layout(head, line, start, skip, stacked, hint, h);
    }

    /** Space kept free at the bottom of the screen when the HUD is not arranged. */
    private static final int BOTTOM_KEPT = 8 + 3 * 12;

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFrameStart(RenderGuiEvent.Pre event) {
        // placed is reset before any early return, so a card from the previous frame is never
        // drawn.
        placed = false;
        if (!GuideClient.pending()) {
            fits = false;
            current = null;
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        int screenHeight = event.getWindow().m_85446_();
        // The card's right edge stays MARGIN px in from the screen edge.
        x = event.getWindow().m_85445_() - WIDTH - MARGIN;
        boolean arranged = HudLayout.arranging();
        int room;
        if (arranged) {
            y = HudLayout.rightTop(x);
            room = HudLayout.rightRoom(x, screenHeight);
        } else {
            // Below the notice tray, or a fixed offset when it is empty.
            int lane = UltraNotices.bottom();
            // Example: on a 240 px high screen with an empty tray, y = 36 and room = 240 − 44 − 36
            // = 160 px.
            y = lane > 0 ? lane + 3 : MARGIN * 6;
            room = Math.max(0, screenHeight - BOTTOM_KEPT - y);
        }

        // The hint is the first thing to go when the card does not fit.
        Layout made = layout(mc.f_91062_, true);
        if (made.height() > room) {
            made = layout(mc.f_91062_, false);
        }
        // fits and current are updated even when the Guide is hidden, so fits() also answers for a
        // hidden card; placed is set below only when the Guide is visible.
        fits = made.height() <= room;
        current = fits ? made : null;

        if (!fits || !GuideClient.visible()) {
            return;
        }

        height = made.height();
        placed = true;
        if (arranged) {
            // In the arranged HUD, the card's vertical span is reported to HudLayout once the card
            // is placed.
            HudLayout.usedRight(x, y, y + height);
        }
    }

    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Overlay {

        private Overlay() {
        }

        @SubscribeEvent
        public static void registerGuidePrompt(RegisterGuiOverlaysEvent event) {
            event.registerAboveAll("guide_prompt", (gui, g, partial, width, h) -> {
                // Visibility is checked again at draw time as well as in onFrameStart.
                if (placed && GuideClient.visible()) {
                    draw(g, Minecraft.m_91087_().f_91062_);
                }
            });
        }
    }

    /** Whether the prompt fits the measured room. */
    public static boolean fits() {
        return fits;
    }

    private static void draw(GuiGraphics g, Font font) {
        // current is read once into a local, so the whole card is drawn from one layout.
        Layout preview = current;
        if (preview == null) {
            return;
        }
        // Age is clamped at zero, and in rises from 0 to 1 over the first 280 ms through the
        // ease-out curve.
        long age = Math.max(0L, Util.m_137550_() - GuideClient.shownAt());
        float in = UltraUi.easeOut(Math.min(1f, age / (float) IN_MS));
        // Example: 300 visible ticks give remaining = 0.5, and it reaches 0 at 600 ticks.
        float remaining = 1f - GuideClient.visibleTicks() / 600.0F;
        int left = x;
        int top = y;

        // Slides in from the right while fading in.
        g.m_280168_().m_85836_();
        // At age 0 the card is shifted 70 px to the right, and the shift falls to 0 as in reaches
        // 1; the last colour value is set to in for the fade.
        g.m_280168_().m_252880_((1f - in) * 70f, 0f, 0f);
        g.m_280262_();
        g.m_280246_(1f, 1f, 1f, in);

        // The palette pushed here is popped in finally, so it is restored even if drawing throws.
        UltraUi.pushPalette();
        try {
            int cardFill = UltraUi.mix(ACCENT, 0xFFFFFF, 0.4f);
            UltraUi.colours(ACCENT, cardFill);
            UltraUi.batch(g, () -> {
                UltraUi.notice(g, left, top, WIDTH, preview.height(), remaining, age);
                UltraUi.seal(g, UltraUi.Seal.INVITE, left + 15.0F, top + 15.0F, 8f, age);

                int light = 0xFF000000 | UltraUi.mix(ACCENT, 0xFFFFFF, 0.55f);

                int ty = top + 7;
                for (FormattedCharSequence line : preview.head()) {
                    HudDraw.line(g, font, line, left + TEXT_LEFT, ty, HEAD_SCALE, light);
                    ty += 8;
                }
                for (FormattedCharSequence line : preview.line()) {
                    HudDraw.line(g, font, line, left + TEXT_LEFT, ty, LINE_SCALE, -1643272);
                    ty += 9;
                }

                ty += 4;
                int px = left + TEXT_LEFT;
                int used = HudDraw.pill(g, font, px, ty, preview.start(), PILL_SCALE,
                        -11430);
                // Stacked pills put skip 12 px below start; otherwise skip follows start's
                // returned width plus the same 4 px gap that layout uses.
                if (preview.stacked()) {
                    ty += 12;
                    HudDraw.pill(g, font, px, ty, preview.skip(), PILL_SCALE, -1643272);
                } else {
                    HudDraw.pill(g, font, px + used + 4, ty, preview.skip(), PILL_SCALE,
                            -1643272);
                }

                ty += 13;
                for (FormattedCharSequence line : preview.hint()) {
                    HudDraw.line(g, font, line, left + TEXT_LEFT, ty, HINT_SCALE, -7891798);
                    ty += 8;
                }
            });
        } finally {
            UltraUi.popPalette();
        }
        // The colour is reset to full opacity and the pose is popped, so later drawing is
        // unaffected.
        g.m_280262_();
        g.m_280246_(1f, 1f, 1f, 1f);
        g.m_280168_().m_85849_();
    }

    /** @return {@code {x, y, width, height}} once placed, or null. */
    public static int[] where() {
        // Returns a new array on each call, or null in any frame where the card was not placed.
        return placed ? new int[]{x, y, WIDTH, height} : null;
    }
}
