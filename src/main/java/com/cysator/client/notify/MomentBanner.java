/*
 * Plays queued moment notices one at a time as a large animated banner near the top of the screen.
 * open queues a notice or replaces one with the same key, caps the queue at three and refuses a
 * key that settled recently. draw is called every frame: when idle it starts the next moment, then
 * it advances the moment's age, hands it to UltraNotices at 2800 ms and drops it at 3400 ms. Each
 * frame tints the screen edges, then paints the plate, rails, medallion and text through plate,
 * which also offers a striped warning style.
 */
package com.cysator.client.notify;

import com.cysator.UltraClientConfig;
import com.cysator.client.cinema.CinemaSound;
import com.cysator.client.hud.HudLayout;
import com.cysator.client.ui.UltraUi;
import com.cysator.sound.UltraSounds;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The event banner: a centred plate with a letterspaced category line, a
 * shadowed headline and an optional line of chips, flanked by rails and an
 * emblem medallion. Moments are queued and played one at a time; a key
 * that just finished is not shown again for a while.
 */
@OnlyIn(Dist.CLIENT)
public final class MomentBanner {

    private MomentBanner() {}

    /** Total life of a moment banner (open + hold + fade). */
    private static final long MOMENT_MS = 3400L;
    /**
     * Plate height in GUI pixels; plate also uses it to centre the rails and text vertically and
     * to request a free band from HudLayout.
     */
    public static final float HEIGHT = 50;

    /**
     * Notices waiting behind current; open keeps it at three or fewer and holds no two with the
     * same non-empty key.
     */
    private static final Deque<Notice> WAITING = new ArrayDeque<>();
    private static Notice current;
    /** When the current moment started; pushed forward over long gaps between frames. */
    private static long since;
    /**
     * Time of the previous draw call, 0 before the first one; draw compares against it to detect
     * long gaps between frames.
     */
    private static long lastDrawn;
    /** The current moment has been handed to the notice archive. */
    private static boolean settled;
    /**
     * Key of the last moment to settle; open refuses that key until DONE_MS have passed since
     * doneAt.
     */
    private static String doneKey = "";
    private static long doneAt;
    private static final long DONE_MS = 15_000;

    /** Queue a moment for its turn. False when declined. An update to a
     *  moment already showing or waiting replaces it instead of queueing again. */
    public static boolean open(Notice notice) {
        // A disabled config declines every notice, whatever the queue holds.
        if (notice == null || !UltraClientConfig.momentBanners()) return false;
        String key = notice.key();
        // Empty keys skip all key matching, so they never replace anything or meet the cooldown,
        // and are queued only under the cap.
        if (!key.isEmpty()) {
            if (current != null && key.equals(current.key())) {
                // Once the current moment has settled, a same-key update is refused rather than
                // changing a banner already handed to the archive.
                if (settled) return false;
                current = notice;
                return true;
            }
            // A waiting duplicate is removed and the update goes to the back, losing its place;
            // the cap is not checked because the size is unchanged.
            if (WAITING.removeIf(n -> key.equals(n.key()))) {
                WAITING.add(notice);
                return true;
            }
            // Cooldown example: a key settled at 10000 ms is refused until 25000 ms.
            if (key.equals(doneKey) && Util.m_137550_() - doneAt < DONE_MS) {
                return false;
            }
        }
        // The cap counts only waiting notices, not current, so up to four moments can be pending.
        if (WAITING.size() >= 3) return false;
        WAITING.add(notice);
        return true;
    }

    public static boolean showing() { return current != null; }

    /** Moments still to play, counting the current one until it settles. */
    public static int pending() {
        return WAITING.size() + ((current != null && !settled) ? 1 : 0);
    }

    /**
     * Drops the current moment without settling it and lifts the cooldown; since, lastDrawn and
     * doneAt keep their values.
     */
    public static void clear() {
        WAITING.clear();
        current = null;
        settled = false;
        doneKey = "";
    }

    /** While busy, no new moment starts. */
    static void draw(GuiGraphics g, Font font, boolean busy) {
        long now = Util.m_137550_();
        // A long gap between frames does not count toward the moment's age.
        if (current != null) {
            // A gap over 250 ms moves since forward by the whole gap, so a 2 s pause leaves the
            // age where it was before the pause; shorter gaps count normally.
            if (lastDrawn != 0 && now - lastDrawn > 250) since += now - lastDrawn;
        }
        // Updated while idle too, so the time spent without a moment is never treated as a gap for
        // the next one.
        lastDrawn = now;
        if (current == null) {
            // busy only stops a new moment from starting; one already on screen keeps playing.
            if (busy || WAITING.isEmpty()) return;
            current = WAITING.poll();
            since = now;
            settled = false;
            // The sound plays once, when the moment starts, unless the notice is silent.
            if (!current.silent()) {
                CinemaSound.ui(UltraSounds.EVENT_VICTORY, 1f, 0.8f);
            }
        }
        long age = now - since;
        // Hand the moment to the archive as the plate starts to fade.
        if (!settled && age >= 2800) {
            settled = true;
            doneKey = current.key();
            doneAt = now;
            UltraNotices.settle(current);
        }
        // The next queued moment starts no earlier than the following frame.
        if (age >= MOMENT_MS) { current = null; return; }

        Notice n = current;
        // The open curve's input reaches 1 at 180 ms; close's input is 0 at 2800 ms and 1 at 3400
        // ms; breath takes the lower, so the fade in and the fade out share one alpha.
        float open = UltraUi.ease(age / 180f);
        float close = 1f - UltraUi.ease((age - 2800f) / 600f);
        float breath = Math.min(open, close);
        // strike sets the plate's opening width; its input is 0 at 120 ms and 1 at 460 ms.
        float strike = UltraUi.easeOut((age - 120f) / 340f);

        int accent = n.accent();
        int pale = UltraUi.mix(accent, 0xFFFFFF, 0.60f);
        // Upper-cased with Locale.ROOT so the result does not depend on the user's locale, then
        // letter-spaced.
        Component tag = spaced(n.head().getString().toUpperCase(Locale.ROOT));
        MutableComponent under = Component.m_237119_();
        // Chips are joined into one line with "  -  " between them; no chips leave it empty, which
        // plate treats as a title alone.
        for (int i = 0; i < n.chips().size(); i++) {
            if (i > 0) under.m_7220_(Component.m_237113_("  -  "));
            under.m_7220_(n.chips().get(i));
        }

        // The screen edges pulse once in the accent colour.
        float quiver = (float) Math.max(0, Math.sin(age / 500.0 * Math.PI)) * (1f - age / (float) MOMENT_MS) * 0.6f;
        // quiver follows sin(age / 500 * PI), floored at 0, times remaining life and 0.6; at 250
        // ms it is 1 * (1 - 250 / 3400) * 0.6 ≈ 0.56, and from 500 to 1000 ms it is 0.
        edges(g, accent, quiver * breath);
        // The emblem is the notice's icon when it has one, otherwise its seal, both at 0.92 of the
        // size plate passes.
        plate(g, font, tag, n.line(), under, accent, pale, breath, strike, age,
                (gg, cx, cy, s) -> {
                    if (n.icon() != null) n.icon().draw(gg, cx, cy, s * 0.92f, age, 255);
                    else UltraUi.seal(gg, n.seal(), cx, cy, s * 0.92f, age);
                }, false);
    }

    /** Puts a space between every character ("NEW" -> "N E W"). */
    public static Component spaced(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0) b.append(' ');
            b.append(s.charAt(i));
        }
        return Component.m_237113_(b.toString());
    }

    /** Draws text centred on cx at the given scale. */
    private static void scaled(GuiGraphics g, Font font, Component s, float cx, float y,
            float scale, int argb, boolean shadow) {
        if ((argb >>> 24) < 5) return; // nearly transparent: skip
        // Translate, then scale, between push and pop so the scaling touches only this text; x is
        // minus half the width, so the text centres on cx.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280614_(font, s, -font.m_92852_(s) / 2, 0, argb, shadow);
        g.m_280168_().m_85849_();
    }

    /** A warning band of moving diagonal-looking stripes; phase shifts them. */
    public static void stripes(GuiGraphics g, float x, float y, float w, float h,
            int argb, int a, float phase) {
        // Bands 2 px wide or less, or alpha under 6, draw nothing.
        if (w <= 2 || a < 6) return;
        int hot = UltraUi.argb(a, argb);
        int shadow = UltraUi.argb(Math.round(a * 0.85f), 0x08080C);
        UltraUi.vertical(g, x, y, w, h, shadow, shadow);
        float period = h * 2.2f;
        // The double modulo keeps the shift in [0, period) for negative phase too, so plate's
        // right band can run the other way with -run; with h 8 the period is 17.6.
        float shift = ((phase % period) + period) % period;
        // Starting one period left of x covers the stripe entering from the left edge; each stripe
        // is half a period wide and clipped to the band.
        for (float px = x - period + shift; px < x + w; px += period) {
            float s0 = Math.max(x, px), s1 = Math.min(x + w, px + period * 0.5f);
            if (s1 - s0 > 0.5f) {
                UltraUi.vertical(g, s0, y + 1, s1 - s0, h - 2, hot,
                        UltraUi.argb(Math.round(a * 0.7f), argb));
            }
        }
        UltraUi.vertical(g, x, y, w, 1, hot, hot);
        UltraUi.vertical(g, x, y + h - 1, w, 1, hot, hot);
    }

    /** A rail fading in from feedFrom towards feedTo, with a spark running along it. */
    private static void rail(GuiGraphics g, float feedFrom, float feedTo, float y,
            int accent, int pale, int a, long age) {
        if (Math.abs(feedTo - feedFrom) <= 2 || a < 6) return;
        float lo = Math.min(feedFrom, feedTo);
        float w = Math.abs(feedTo - feedFrom);
        // The colours flip with direction so the transparent end is always at feedFrom and the
        // opaque end at feedTo, the plate side.
        boolean right = feedTo > feedFrom;
        int edge = UltraUi.argb(0, accent);
        int body = UltraUi.argb(a, accent);
        UltraUi.horizontal(g, lo, y - 1, w, 2,
                right ? edge : body, right ? body : edge);
        UltraUi.horizontal(g, lo, y - 3.5f, w, 1,
                right ? edge : UltraUi.argb(a / 2, pale), right ? UltraUi.argb(a / 2, pale) : edge);
        UltraUi.horizontal(g, lo, y + 2.5f, w, 1,
                right ? edge : UltraUi.argb(a / 2, pale), right ? UltraUi.argb(a / 2, pale) : edge);
        // The spark crosses from feedFrom to feedTo every 900 ms, growing from 30% to full alpha;
        // its 14 px fading trail is clipped to the rail.
        float phase = (age % 900L) / 900f;
        float s = feedFrom + (feedTo - feedFrom) * phase;
        int head = UltraUi.argb(Math.round(a * (0.3f + 0.7f * phase)), 0xFFFFFF);
        float s0 = Math.max(lo, right ? s - 14 : s), s1 = Math.min(lo + w, (right ? s - 14 : s) + 14);
        if (s1 - s0 > 1) {
            UltraUi.horizontal(g, s0, y - 1, s1 - s0, 2,
                    right ? head & 0x00FFFFFF : head, right ? head : head & 0x00FFFFFF);
        }
    }

    /** Tints all four screen edges, fading towards the centre. */
    public static void edges(GuiGraphics g, int rgb, float pulse) {
        if (pulse <= 0.01f) return;
        int w = g.m_280182_(), h = g.m_280206_();
        // Alpha peaks at 120 for pulse 1; every band, the sides included, reaches 16% of the
        // screen height inward.
        int a = Math.round(120f * pulse);
        float depth = h * 0.16f;
        UltraUi.vertical(g, 0, 0, w, depth, UltraUi.argb(a, rgb), UltraUi.argb(0, rgb));
        UltraUi.vertical(g, 0, h - depth, w, depth, UltraUi.argb(0, rgb), UltraUi.argb(a, rgb));
        UltraUi.horizontal(g, 0, 0, depth, h, UltraUi.argb(a, rgb), UltraUi.argb(0, rgb));
        UltraUi.horizontal(g, w - depth, 0, depth, h, UltraUi.argb(0, rgb), UltraUi.argb(a, rgb));
    }

    /** Draws the medallion's emblem centred at (cx, cy). */
    @FunctionalInterface
    public interface Emblem {
        /**
         * plate calls this with size 13, after setting the colour to the plate's alpha.
         */
        void draw(GuiGraphics g, float cx, float cy, float size);
    }

    /** Paints one moment plate. {@code warning} swaps the rails for stripe bands. */
    public static void plate(GuiGraphics g, Font font, Component tag, Component line,
            Component sub, int accent, int pale, float breath, float strike, long age,
            Emblem mark, boolean warning) {
        // breath is clamped to 0..1 before becoming alpha; below 6 nothing is drawn, rails
        // included.
        int a = Math.round(255 * Math.max(0, Math.min(1, breath)));
        if (a < 6) return;
        int w = g.m_280182_();
        float cx = w / 2f;
        Component line2 = UltraUi.dmz(line), sub2 = UltraUi.dmz(sub), tag2 = UltraUi.dmz(tag);
        // Each line is scaled to fit the available width.
        float maxW = Math.max(120f, w - 16f);
        float room = maxW - 70f;
        // Each scale is room over the text width, clamped: headline 0.6 to 2, chips 0.6 to 1, tag
        // 0.5 to 0.75; e.g. room 300 and a 100 px headline give 3, clamped to 2.
        float s1 = Math.max(0.6f, Math.min(2f, room / Math.max(1, font.m_92852_(line2))));
        float s2 = Math.max(0.6f, Math.min(1f, room / Math.max(1, font.m_92852_(sub2))));
        float s0 = Math.max(0.5f, Math.min(0.75f, room / Math.max(1, font.m_92852_(tag2))));
        float tw = font.m_92852_(line2) * s1;
        // The plate is the widest scaled line plus 96, at least 230 and at most maxW.
        float full = Math.min(maxW, Math.max(230f,
                Math.max(tw, Math.max(font.m_92852_(sub2) * s2, font.m_92852_(tag2) * s0)) + 96f));
        // halfW grows with strike from 0 to half of full, so the plate opens outward from the
        // centre.
        float halfW = full / 2f * Math.max(0, Math.min(1, strike));
        float minY = HEIGHT / 2f;
        float restY = g.m_280206_() * 0.25f;
        float y = HudLayout.topBand(w, Math.round(full), Math.round(HEIGHT), Math.round(restY - minY));
        float my = y + HEIGHT / 2f;

        // The rails grow outward from the plate, clamped to the HUD's free space.
        float reach = UltraUi.easeOut(age / 420f) * (cx - halfW);
        // reach eases out over 420 ms toward the space between plate and screen edge; both ends
        // are then clamped to the HUD's limits for the 8 px strip around my.
        float limit = HudLayout.rightLimit(Math.round(my - 4), Math.round(my + 4), w);
        float rightEnd = Math.min(cx + halfW + reach, limit);
        float leftEnd = Math.max(cx - halfW - reach, HudLayout.leftLimit(Math.round(my - 4), Math.round(my + 4)));
        // Warning bands run in opposite directions on the two sides; either style leaves a 3 px
        // gap next to the plate.
        if (warning) {
            float run = age * 0.03f;
            stripes(g, leftEnd, my - 4, cx - halfW - 3 - leftEnd, 8, accent, Math.round(a * 0.85f), run);
            stripes(g, cx + halfW + 3, my - 4, rightEnd - (cx + halfW + 3), 8, accent,
                    Math.round(a * 0.85f), -run);
        } else {
            rail(g, leftEnd, cx - halfW - 3, my, accent, pale, Math.round(a * 0.9f), age);
            rail(g, rightEnd, cx + halfW + 3, my, accent, pale, Math.round(a * 0.9f), age);
        }
        // Rails are drawn even before the plate appears; the plate waits until halfW reaches 6.
        if (halfW < 6) return;
        float fx = cx - halfW;
        // The pop sits in finally, so the early return for a half-open plate still restores the
        // palette.
        UltraUi.pushPalette();
        try {
            UltraUi.colours(accent, pale);
            UltraUi.banner(g, fx, y, halfW * 2, HEIGHT, a);
            if (strike < 0.98f) return; // only the plate is drawn until it has fully opened
            float ex = fx + 27;
            UltraUi.glow(g, ex, my, 30, UltraUi.argb(Math.round(a * 0.28f), accent));
            UltraUi.ring(g, ex, my, 17, 18,
                    UltraUi.argb(Math.round(a * 0.85f), pale),
                    UltraUi.argb(Math.round(a * 0.4f), accent));
            if (mark != null) {
                // The colour carries the plate's alpha only while the emblem draws and is reset to
                // opaque white afterwards so later drawing is not faded.
                g.m_280262_();
                g.m_280246_(1f, 1f, 1f, a / 255f);
                mark.draw(g, ex, my, 13);
                g.m_280262_();
                g.m_280246_(1f, 1f, 1f, 1f);
            }
            // Text centres 17 px right of screen centre, clear of the medallion at fx + 27.
            float tx = cx + 17;
            // The tag and headline fade in from 520 to 940 ms of input; chips wait until 800 ms.
            float t = UltraUi.ease((age - 520f) / 420f);
            // A zero-width chip line means there are no chips, so only the tag and headline are
            // drawn.
            boolean single = font.m_92852_(sub2) == 0;
            // A lone title sits a little lower so it stays centred on the plate.
            float stack = single ? y + 4 : y;
            scaled(g, font, tag2, tx, stack + 5, s0,
                    UltraUi.argb(Math.round(a * t), UltraUi.mix(accent, 0xFFFFFF, 0.25f)), false);
            scaled(g, font, line2, tx, stack + 14, s1,
                    UltraUi.argb(Math.round(a * t), 0xFFFFFF), true);
            if (!single) {
                // The y uses the headline scale floored at 1.2: y + 15 + 10s + (2 - s) * 3, so s1
                // 2 gives y + 35 and s1 0.8 is treated as 1.2, giving y + 29.4.
                scaled(g, font, sub2, tx, y + 15 + 10 * Math.max(s1, 1.2f) + (2 - Math.max(s1, 1.2f)) * 3, s2,
                        UltraUi.argb(Math.round(a * UltraUi.ease((age - 800f) / 400f)), 0xC9CEDA), false);
            }
            // A single glint sweeps across the headline.
            float glint = (age - 520f) / 520f;
            // The glint runs once, from 520 to 1040 ms, across the scaled headline width: a 16 px
            // strip fading in behind gx and a 6 px strip fading out ahead of it.
            if (glint > 0 && glint < 1) {
                float gx = tx - tw / 2 + tw * glint;
                int g0 = UltraUi.argb(Math.round(110f * breath), 0xFFFFFF);
                UltraUi.horizontal(g, gx - 16, stack + 12, 16, 10 * s1 + 2, g0 & 0xFFFFFF, g0);
                UltraUi.horizontal(g, gx, stack + 12, 6, 10 * s1 + 2, g0, g0 & 0xFFFFFF);
            }
        } finally {
            UltraUi.popPalette();
        }
    }
}
