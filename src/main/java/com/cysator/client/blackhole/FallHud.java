/*
 * Draws a cinematic overlay for a fall: black letterbox bars at the top and bottom whose height
 * follows `closed`, an optional instrument readout inside those bars, and a centred card naming
 * the destination universe. `draw` is the only entry point. It sizes the bars with `bar` and draws
 * them even when the HUD gate is hidden. It then hands the current `FallScript.Frame` to
 * `instrument`, which places a marker on a gauge through `place` and `placeOf`, and the title fade
 * to `leadsTo`. All colours derive from the MULTIVERSE theme's accent (BLUE) and second (GOLD)
 * colours.
 */
package com.cysator.client.blackhole;

import com.cysator.client.hud.HudGate;
import com.cysator.client.ui.UltraUi;
import com.cysator.divine.Domains;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class FallHud {

    private static final int BLUE = UltraUi.Theme.MULTIVERSE.accent;
    private static final int GOLD = UltraUi.Theme.MULTIVERSE.second;

    /**
     * Stage names are translation-key suffixes indexed by `f.stage`; `instrument` clamps the index
     * to 0..4, so any stage above 4 reads as "out".
     */
    private static final String[] STAGES = {"caught", "skim", "plunge", "inside", "out"};

    private FallHud() {
    }

    /**
     * Read once at class load; unless the JVM property is exactly "true", the readout never draws.
     */
    private static final boolean READOUT = Boolean.getBoolean("cysator.fallReadout");

    /**
     * Bar height is 10.5% of the height scaled by `closed` clamped to 0..1. For example, h=480 and
     * closed=0.5 give round(25.2)=25 px. Small values round to 0, which makes `draw` skip the
     * bars.
     */
    public static int bar(GuiGraphics g, float closed) {
        return Math.round(g.m_280206_() * 0.105F * FallScript.clamp(closed, 0f, 1f));
    }

    public static void draw(GuiGraphics g, FallScript.Frame f, float closed, float shown,
                            int universe, String world, int tint) {
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        int w = g.m_280182_();
        int h = g.m_280206_();
        int bar = bar(g, closed);

        // Each inner bar edge gets a 1 px line split at the centre, fading from transparent at the
        // screen sides to `ink` in the middle. The alpha of `ink` rises with `closed` up to 70.
        if (bar > 0) {
            g.m_280509_(0, 0, w, bar, 0xFF000000);
            g.m_280509_(0, h - bar, w, h, 0xFF000000);
            int ink = UltraUi.argb((int) (70 * closed), BLUE);
            UltraUi.batch(g, () -> {
                // Masking with 0x00FFFFFF keeps the colour but zeroes its alpha, giving the
                // transparent end of the gradient.
                UltraUi.horizontal(g, 0, bar - 1, w / 2f, 1f, ink & 0x00FFFFFF, ink);
                UltraUi.horizontal(g, w / 2f, bar - 1, w / 2f, 1f, ink, ink & 0x00FFFFFF);
                UltraUi.horizontal(g, 0, h - bar, w / 2f, 1f, ink & 0x00FFFFFF, ink);
                UltraUi.horizontal(g, w / 2f, h - bar, w / 2f, 1f, ink, ink & 0x00FFFFFF);
            });
        }
        // The bars are drawn before the gate check, so the letterbox stays while the HUD is
        // hidden. Both exits end with the same call on `g`.
        if (!HudGate.visible()) {
            g.m_280262_();
            return;
        }

        // Readout alpha is the product of both fades; for example, shown=0.5 and closed=1 give
        // 127.
        int alpha = (int) (255 * FallScript.clamp(shown, 0f, 1f) * FallScript.clamp(closed, 0f, 1f));
        // A bar shorter than 14 px has no room for the text rows, so the readout is skipped. An
        // alpha of 10 or less is treated as invisible.
        if (READOUT && alpha > 10 && bar >= 14) {
            UltraUi.theme(UltraUi.Theme.MULTIVERSE);
            instrument(g, font, f, bar, w, h, alpha);
        }
        // The full-height bar, not the current one, is passed in, so the card's position does not
        // shift while the bars close.
        if (f.title > 0.02f && universe > 0) {
            leadsTo(g, font, f.title, universe, world, tint, w, h, bar(g, 1f));
        }
        g.m_280262_();
    }


    private static void instrument(GuiGraphics g, Font font, FallScript.Frame f,
                                   int bar, int w, int h, int alpha) {
        Component stage = Component.m_237115_("gui.cysator.black_hole.stage."
                + STAGES[Math.max(0, Math.min(STAGES.length - 1, f.stage))]);
        int cx = w / 2;
        // Centres a 9 px text row in the top bar and keeps it at least at y=1; for example, bar=25
        // gives callY=8.
        int callY = Math.max(1, (bar - 9) / 2);
        int caw = UltraUi.width(font, stage);
        int rule = Math.min(90, w / 6);
        int cal = UltraUi.argb(alpha * 2 / 3, BLUE);
        UltraUi.batch(g, () -> {
            // Rules flank the stage label with an 8 px gap, each `rule` wide (at most 90 px or a
            // sixth of the width) and fading outward.
            UltraUi.horizontal(g, cx - caw / 2 - 8 - rule, callY + 4f, rule, 1f, cal & 0x00FFFFFF, cal);
            UltraUi.horizontal(g, cx + caw / 2 + 8, callY + 4f, rule, 1f, cal, cal & 0x00FFFFFF);
        });
        UltraUi.centered(g, font, stage, cx, callY,
                UltraUi.argb(alpha, UltraUi.mix(BLUE, 0xFFFFFF, 0.55f)));

        // `base` is the top edge of the bottom bar, and `rowTop` is that bar's vertical middle,
        // where all bottom-bar content is centred.
        int base = h - bar;
        // Below 26 px only the first right-hand line fits, so the time line is dropped.
        boolean twoLines = bar >= 26;
        int rowTop = base + bar / 2;
        Component strap = Component.m_237115_("gui.cysator.black_hole.well");
        int left = 12;
        UltraUi.emblem(g, UltraUi.Theme.MULTIVERSE, left + 5, rowTop, 5f, alpha);
        UltraUi.text(g, font, strap, left + 15, rowTop - 4, UltraUi.argb(alpha, GOLD));

        int gaugeL = left + 15 + UltraUi.width(font, strap) + 14;

        // Numbers are shown only in stages 0–2 while the radius is above 1. The distance is
        // radius−1 to one decimal; for example, radius 3.47 shows "2.5".
        boolean legible = f.stage < 3 && f.radius > 1.0f;
        Component a;
        Component b;
        if (legible) {
            a = Component.m_237110_("gui.cysator.black_hole.to_horizon",
                    String.format(Locale.ROOT, "%.1f", f.radius - 1.0f));
            float tau = FallScript.dilation(f.radius);
            // A dilation value of 0 or less, or above 9.9, shows the `time_off` text instead of a
            // number.
            b = (tau <= 0f || tau > 9.9f)
                    ? Component.m_237115_("gui.cysator.black_hole.time_off")
                    : Component.m_237110_("gui.cysator.black_hole.time",
                    String.format(Locale.ROOT, "%.2f", tau));
        } else {
            // Stage 4 or higher reads "through" and stage 3 reads "ring". Stages below 3 reach
            // this branch only with radius ≤ 1 and read "inside".
            a = Component.m_237115_(f.stage >= 4 ? "gui.cysator.black_hole.through"
                    : f.stage >= 3 ? "gui.cysator.black_hole.ring"
                    : "gui.cysator.black_hole.inside");
            b = Component.m_237115_("gui.cysator.black_hole.time_off");
        }
        // `rw` is the widest right-hand text actually drawn; in one-line mode `b` is not drawn, so
        // it does not reserve space.
        int rw = Math.max(UltraUi.width(font, a),
                twoLines ? UltraUi.width(font, b) : 0);
        int right = w - 12;
        // The distance text is blue-white while numbers are readable and orange-white otherwise.
        int distCol = legible ? UltraUi.mix(BLUE, 0xFFFFFF, 0.6f) : UltraUi.mix(0xFF6B4A, 0xFFFFFF, 0.25f);
        if (twoLines) {
            UltraUi.text(g, font, a, right - UltraUi.width(font, a), rowTop - 10, UltraUi.argb(alpha, distCol));
            UltraUi.text(g, font, b, right - UltraUi.width(font, b), rowTop + 1, UltraUi.argb(alpha, 0x95A1B8));
        } else {
            UltraUi.text(g, font, a, right - UltraUi.width(font, a), rowTop - 4, UltraUi.argb(alpha, distCol));
        }

        // The gauge fills the gap between the strap label and the right-hand text. If that gap is
        // under 60 px the method returns after the texts, so narrow screens get no gauge.
        int gaugeR = right - rw - 14;
        if (gaugeR - gaugeL < 60) {
            return;
        }
        float gw = gaugeR - gaugeL;
        float y = rowTop;
        float px = gaugeL + gw * place(f);

        int track = UltraUi.argb(alpha / 3, BLUE);
        int bright = UltraUi.argb(alpha, UltraUi.mix(BLUE, 0xFFFFFF, 0.35f));
        int warm = UltraUi.argb(alpha, GOLD);

        // Tick marks sit at radii 9.5, 2.6 and 1.0 through the same mapping as the marker, about
        // 0.106, 0.459 and 0.72 of the gauge width. The warm band under the track spans from the
        // 2.6 tick to the 9.5 tick.
        float ringX = gaugeL + gw * placeOf(9.5f);
        float isco = gaugeL + gw * placeOf(2.6f);
        float mouth = gaugeL + gw * placeOf(1.0f);
        UltraUi.batch(g, () -> {
            UltraUi.horizontal(g, gaugeL, y, gw, 1f, track, track);
            // The travelled part runs from the gauge's left end to the marker. Its start colour
            // ANDs `bright`'s alpha with 0x40, so it begins at alpha 0x40 or 0.
            UltraUi.horizontal(g, gaugeL, y, Math.max(0, px - gaugeL), 1f,
                    bright & 0x40FFFFFF, bright);
            UltraUi.horizontal(g, isco, y + 2f, ringX - isco, 1f,
                    UltraUi.argb(alpha / 2, 0xFFE2A0), UltraUi.argb(alpha / 2, 0xD9481C));
            UltraUi.vertical(g, ringX, y - 2f, 1f, 5f, track, track);
            UltraUi.vertical(g, isco, y - 2f, 1f, 5f, track, track);
            UltraUi.vertical(g, mouth, y - 4f, 1f, 9f, warm, warm);
            UltraUi.glow(g, px, y + 0.5f, 7f, UltraUi.argb(alpha / 2, 0xFFFFFF));
            // These four strokes trace a diamond of half-size 3.5 px centred at (px, y+0.5), with
            // a soft glow behind it.
            UltraUi.line(g, px, y - 3.5f, px + 3.5f, y + 0.5f, 1.4f, 0xFFFFFF | (alpha << 24), bright);
            UltraUi.line(g, px + 3.5f, y + 0.5f, px, y + 4.5f, 1.4f, bright, 0xFFFFFF | (alpha << 24));
            UltraUi.line(g, px, y + 4.5f, px - 3.5f, y + 0.5f, 1.4f, 0xFFFFFF | (alpha << 24), bright);
            UltraUi.line(g, px - 3.5f, y + 0.5f, px, y - 3.5f, 1.4f, bright, 0xFFFFFF | (alpha << 24));
        });
    }

    /**
     * At radius 1 or above, the base-14 log of the radius, clamped to 0..1, maps onto 0.72..0, so
     * radius 14 or more sits at the left end and radius 1 at 0.72. Radius 2.6 gives log ratio
     * ≈0.362 and place ≈0.459. Below 1, the value rises linearly from 0.72 to 0.85 as the radius
     * falls to 0.
     */
    private static float placeOf(float radius) {
        if (radius >= 1.0f) {
            return 0.72f * (1.0f - FallScript.clamp((float) (Math.log(radius) / Math.log(14.0)), 0f, 1f));
        }
        return 0.72f + 0.13f * (1.0f - FallScript.clamp(radius, 0f, 1f));
    }

    /**
     * From stage 3 on, the radius no longer matters; the marker moves from 0.85 to 1.0 of the
     * gauge as `progress` goes from 0 to 1.
     */
    private static float place(FallScript.Frame f) {
        if (f.stage < 3) {
            return placeOf(f.radius);
        }
        return 0.85f + 0.15f * FallScript.clamp(f.progress, 0f, 1f);
    }


    private static void leadsTo(GuiGraphics g, Font font, float show, int universe, String world,
                                int tint, int w, int h, int bar) {
        // Fades under alpha 12 draw nothing.
        int alpha = (int) (255 * FallScript.clamp(show, 0f, 1f));
        if (alpha < 12) {
            return;
        }

        Component head = Component.m_237115_("gui.cysator.black_hole.leads");
        float scale = 2.0f;
        Component upper = cap(Domains.plainTitle(universe));
        Component numeral = Component.m_237110_("gui.cysator.black_hole.universe", universe);
        Domains.Domain domain = Domains.of(universe);
        // The upper-cased plain title is used only if it fits at double scale within the width
        // minus 48. Otherwise the numbered universe line is shown, with a rulers line added when
        // `Domains.of` returns a domain.
        boolean hero = UltraUi.width(font, upper) * scale <= w - 48;
        Component line = hero ? upper : numeral;
        Component rulers = (!hero && domain != null)
                ? cap(Component.m_237110_("domain.cysator.rulers",
                domain.god().display(), domain.angel().display()))
                : null;
        Component sub = (world == null || world.isEmpty())
                ? Component.m_237119_() : Component.m_237113_(world);
        // Decides on the rendered string, so an empty `world` adds no line and no reserved height.
        boolean subbed = !sub.getString().isEmpty();

        int cx = w / 2;
        // The card top starts at 70% of the height but is raised so the card (29 px, plus 11 for
        // rulers and 10 for a world line) ends 4 px above the full bottom bar, never above y=30.
        // For example, h=480, bar=50 with both extra lines gives min(336, 376)=336.
        int top = Math.max(30, Math.min(Math.round(h * 0.70f), h - bar - 4 - (29 + (rulers != null ? 11 : 0) + (subbed ? 10 : 0))));
        // The rule half-width is half the scaled title width plus 26, at least 70 and at most half
        // the width minus 6.
        int half = Math.min(w / 2 - 6, Math.max(70, Math.round(UltraUi.width(font, line) * scale / 2f) + 26));
        int tint2 = UltraUi.mix(tint, 0xFFFFFF, 0.6f);

        // For `show` from 0 to 1, the title slides up from 10 px below its place to rest; `show`
        // is not clamped here.
        float dy = (1.0f - show) * 10f;
        UltraUi.batch(g, () -> {
            UltraUi.glow(g, cx, top + 10, half * 1.2f, UltraUi.argb(alpha / 3, 0x000000));
            UltraUi.horizontal(g, cx - half, top - 6, half, 1f,
                    UltraUi.argb(0, tint), UltraUi.argb(alpha, tint2));
            UltraUi.horizontal(g, cx, top - 6, half, 1f,
                    UltraUi.argb(alpha, tint2), UltraUi.argb(0, tint));
            UltraUi.horizontal(g, cx - half, top + 23, half, 2f,
                    UltraUi.argb(0, tint), UltraUi.argb(alpha, tint));
            UltraUi.horizontal(g, cx, top + 23, half, 2f,
                    UltraUi.argb(alpha, tint), UltraUi.argb(0, tint));
        });
        UltraUi.centered(g, font, head, cx, top - 18, UltraUi.argb(alpha, UltraUi.mix(BLUE, 0xFFFFFF, 0.5f)));
        // Push, translate to the centre, scale and pop, so only the title line is doubled and it
        // is drawn centred at local origin 0,0.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, top + dy, 0f);
        g.m_280168_().m_85841_(scale, scale, 1f);
        UltraUi.centered(g, font, line, 0, 0, UltraUi.argb(alpha, 0xFFFFFF));
        g.m_280168_().m_85849_();
        int rulersY = top + 29;
        if (rulers != null) {
            UltraUi.centered(g, font, rulers, cx, rulersY, UltraUi.argb(alpha, UltraUi.mix(GOLD, 0xFFFFFF, 0.35f)));
            rulersY += 11;
        }
        if (subbed) {
            UltraUi.centered(g, font, sub, cx, rulersY, UltraUi.argb(alpha, tint2));
        }
    }

    /**
     * Flattens the component to plain text upper-cased with the root locale, so any styling or
     * colour on `in` is lost.
     */
    private static Component cap(Component in) {
        return Component.m_237113_(in.getString().toUpperCase(Locale.ROOT));
    }
}
