/*
 * Draws the in-flight overlay in screen space. bars() fills top and bottom black strips whose
 * height grows with progress. title() centres a scaled name between two gradient rules, with an
 * optional detail line shrunk to fit. Both read the current GuiGraphics size on each call. title()
 * measures from the fully closed bar height, so the text sits below the letterbox. capitals()
 * makes an upper-case plain copy for use as a name.
 */
package com.cysator.client.travel;

import com.cysator.client.ui.UltraUi;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The in-flight screen: black letterbox bars and the destination title between two gradient
 * rules.
 */
@OnlyIn(Dist.CLIENT)
public final class TravelHud {

    private TravelHud() {}

    /** Letterbox bar height in pixels for the given progress. */
    public static int bar(GuiGraphics gfx, float progress) {
        // After the clamp the bar is at most 10.5% of the height; at h 240 and progress 0.5 it is
        // round(12.6) = 13.
        float eased = WormholeScript.clamp(progress, 0F, 1F);
        return Math.round(gfx.m_280206_() * 0.105F * eased);
    }

    public static void bars(GuiGraphics gfx, float closed) {
        int w = gfx.m_280182_(), h = gfx.m_280206_();
        int b = bar(gfx, closed);
        // A zero height draws nothing and skips the flush.
        if (b <= 0) return;
        gfx.m_280509_(0, 0, w, b, 0xFF000000);
        gfx.m_280509_(0, h - b, w, h, 0xFF000000);
        gfx.m_280262_();
    }

    /**
     * The destination name, with an optional detail line below it.
     */
    public static void title(GuiGraphics gfx, float show, Component name, Component detail, int hueLow, int hueHigh) {
        float intensity = WormholeScript.clamp(show, 0F, 1F);
        int alpha = (int) (255F * intensity);
        // Below alpha 12, which is show under about 0.047, the title is skipped entirely.
        if (alpha < 12) return;
        Font font = Minecraft.m_91087_().f_91062_;
        int w = gfx.m_280182_(), h = gfx.m_280206_();
        int b = bar(gfx, 1F);

        int nameW = Math.max(1, UltraUi.width(font, name));
        // Scale is 3 on screens at least 300 high and 2 otherwise, then lowered so the name fits
        // within w - 24, but never below 1. For nameW 150 on w 324 this gives min(3, 2) = 2.
        float scale = h >= 300 ? 3F : 2F;
        scale = Math.max(1F, Math.min(scale, (w - 24F) / nameW));
        boolean hasDetail = detail != null && !detail.getString().isEmpty();
        // block is the title's height: 7 above, 8 * scale for the text, 7 below, and 14 more for a
        // detail line.
        int block = 7 + Math.round(8F * scale) + 7 + (hasDetail ? 14 : 0);
        int cx = w / 2;
        // top aims for 20% of h, moves up if the block would reach past h / 2 - 4, and is pushed
        // down to b + 8 when that lies lower.
        int top = Math.max(b + 8, Math.min(Math.round(h * 0.20F), h / 2 - block - 4));
        // Each rule half spans half the scaled name plus 30, at least 60, and is capped at w / 2 -
        // 8 to keep an 8-pixel margin.
        int half = Math.min(w / 2 - 8, Math.max(60, Math.round(nameW * scale / 2F) + 30));

        int softHue = UltraUi.mix(hueLow, 0xFFFFFF, 0.60F);
        int ruleA = top;
        int ruleB = top + 7 + Math.round(8F * scale) + 4;

        // The name sits up to 8 pixels lower while fading in and reaches 0 offset at full
        // intensity.
        float slide = (1F - intensity) * 8F;
        // These copies exist for the lambda, which needs effectively final locals; scale was
        // reassigned above.
        float finalScale = scale;
        int finalRuleA = ruleA, finalRuleB = ruleB;
        UltraUi.batch(gfx, () -> {
            /* Glow behind the name, a thin rule above it and a thicker one below. */
            UltraUi.glow(gfx, cx, ruleA + 7 + Math.round(8F * finalScale) / 2F, half * 1.25F,
                    UltraUi.argb(alpha * 2 / 5, 0));
            UltraUi.horizontal(gfx, cx - half, finalRuleA, half, 1F,
                    UltraUi.argb(0, hueLow), UltraUi.argb(alpha * 3 / 4, softHue));
            UltraUi.horizontal(gfx, cx, finalRuleA, half, 1F,
                    UltraUi.argb(alpha * 3 / 4, softHue), UltraUi.argb(0, hueLow));
            UltraUi.horizontal(gfx, cx - half, finalRuleB, half, 2F,
                    UltraUi.argb(0, hueLow), UltraUi.argb(alpha, hueLow));
            UltraUi.horizontal(gfx, cx, finalRuleB, half, 2F,
                    UltraUi.argb(alpha, hueLow), UltraUi.argb(0, hueLow));
        });

        gfx.m_280168_().m_85836_();
        // The name is translated first and scaled after, so the scaling keeps its centre in place.
        gfx.m_280168_().m_252880_(cx, ruleA + 7 + slide, 0F);
        gfx.m_280168_().m_85841_(finalScale, finalScale, 1F);
        UltraUi.centered(gfx, font, name, 0, 0, UltraUi.argb(alpha, 0xFFFFFF));
        gfx.m_280168_().m_85849_();

        if (hasDetail) {
            int tone = UltraUi.argb(alpha, UltraUi.mix(hueHigh, 0xFFFFFF, 0.45F));
            int y = finalRuleB + 8;
            int room = w - 16;
            int dw = UltraUi.width(font, detail);
            /* Shrink the detail line to fit, but not below half size. */
            if (dw > room && dw > 0) {
                // For example, room 300 and dw 400 give 0.75, and the y shift of (1 - 0.75) * 4 =
                // 1 keeps the smaller line near the middle of its row.
                float shrink = Math.max(0.5F, (float) room / dw);
                gfx.m_280168_().m_85836_();
                gfx.m_280168_().m_252880_(cx, y + (1F - shrink) * 4F, 0F);
                gfx.m_280168_().m_85841_(shrink, shrink, 1F);
                UltraUi.centered(gfx, font, detail, 0, 0, tone);
                gfx.m_280168_().m_85849_();
            } else UltraUi.centered(gfx, font, detail, cx, y, tone);
        }
        gfx.m_280262_();
    }

    /** Upper-cased plain copy of the text. */
    public static Component capitals(Component text) {
        // Styles and formatting are dropped, since only getString() is kept.
        return Component.m_237113_(text.getString().toUpperCase(Locale.ROOT));
    }
}
