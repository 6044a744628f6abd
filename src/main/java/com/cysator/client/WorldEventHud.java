/*
 * Turns world-event packets into timed on-screen moments on the client: an opening alert plate, a
 * top tracker with wave pips and a kill-count bar, a ribbon for each new wave, and a result plate
 * followed by a queued notice card. receive() writes everything into static fields, chiefly the
 * start stamps alertAt, ribbonAt and resultAt, where zero means "not running". render(), run after
 * the hotbar overlay, compares those stamps with the clock to decide what is visible and how far
 * each animation has got. Two drawing paths read the same state: the hand-drawn
 * plate/tracker/ribbon helpers here, and the kit versions that hand framing to UltraUi, HudDraw
 * and MomentBanner.
 */
package com.cysator.client;

import com.cysator.client.cinema.CinemaSound;
import com.cysator.client.hud.HudLayout;
import com.cysator.client.notify.MomentBanner;
import com.cysator.net.WorldEventS2CPacket;
import com.cysator.sound.UltraSounds;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import static com.cysator.client.ui.UltraUi.argb;

/**
 * HUD for world events — the cinematic alert plate when an event starts, a slim wave tracker up
 * top while it rolls, a short ribbon for each new wave, and the result plate when it ends.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class WorldEventHud {

    /**
     * Lifetimes of the three moments, in the same units as the clock reading `now`; render() and
     * plateUp() treat a moment as live only while now minus its stamp is below its limit.
     */
    private static final long ALERT_MS = 3600;
    private static final long RIBBON_MS = 1900;
    private static final long RESULT_MS = 4200;

    /** Accent per kind: invasion, raid, outbreak, ambush. */
    private static final int[] ACCENT = {0xB884FF, 0xFF5340, 0x8BE34F, 0x4FE3FF};
    /**
     * Secondary colour per kind, indexed like ACCENT; ACCENT, SECOND and KEYS must stay the same
     * length because receive() clamps kind against KEYS and then all three are indexed with it.
     */
    private static final int[] SECOND = {0xF2E6FF, 0xFFC9A8, 0xE4FFC2, 0xD6FBFF};

    /**
     * Fragments formatted into translation keys by name() and line(), e.g. index 1 gives
     * "event.cysator.raid.name"; kind 3 takes the ambush keys with a universe argument instead,
     * so index 3 is not read there.
     */
    private static final String[] KEYS = {"invasion", "raid", "outbreak", "ambush"};

    /**
     * True only between a phase 0–2 packet and an end, unknown phase or logout; the tracker and
     * the wave ribbon draw only while it holds.
     */
    private static boolean active;
    /**
     * Always a valid index into ACCENT, SECOND and KEYS, since every assignment comes from the
     * clamped value in receive().
     */
    private static int kind;
    private static int universe;
    /**
     * Wave number as sent; zero or less makes the tracker show the incoming label, and pip i
     * counts as reached when i < wave.
     */
    private static int wave;
    /**
     * Never below 1 once set() has run, so the pip loop and the final-wave test have a positive
     * count.
     */
    private static int waves;
    private static int left;
    /**
     * Kept at least as large as left by set(), so shownLeft / total starts at or below 1.
     */
    private static int total;
    /**
     * Start stamps of the alert, ribbon and result moments; zero means the moment is not running,
     * which is why every visibility test checks for zero before subtracting.
     */
    private static long alertAt;
    private static long ribbonAt;
    private static long resultAt;
    private static boolean won;
    /**
     * Reward amount; the result plate counts it up and the notice card adds a chip only when it is
     * above zero.
     */
    private static int reward;
    /**
     * Eased copy of left: each drawn frame moves it a fifth of the way toward left, so the bar
     * slides instead of jumping; e.g. from 0 toward 10 it reads 2, 3.6, 4.88. Reset to 0 on a new
     * event or wave so the bar refills from empty.
     */
    private static float shownLeft;
    /** When to raise the result card, shortly before the result plate ends. */
    private static long cardAt;

    /**
     * Only static members; never instantiated.
     */
    private WorldEventHud() {
    }

    /**
     * Applies one server update. Phase 0 starts an event, 1 reports a wave, 2 refreshes counts, 3
     * and 4 end it as won or lost, and any other value stops it quietly.
     */
    public static void receive(WorldEventS2CPacket packet) {
        // One clock read so every stamp set by this packet shares the same value.
        long now = Util.m_137550_();
        // Clamps the kind into 0..3; e.g. 7 becomes 3 and -1 becomes 0, keeping every array lookup
        // in range.
        int k = Math.max(0, Math.min(KEYS.length - 1, packet.kind()));
        switch (packet.phase()) {
            // Start: the alert stamp is set, and any ribbon or result left from an earlier event
            // is cleared so it cannot draw over the new alert.
            case 0 -> {
                set(packet, k);
                alertAt = now;
                ribbonAt = 0;
                resultAt = 0;
                shownLeft = 0;
            }
            case 1 -> {
                // Read before set() overwrites wave. A repeat packet for the same wave only
                // refreshes counts without replaying ribbon and sound, while a wave seen when not
                // yet active (e.g. joining mid-event) counts as new.
                boolean fresh = !active || packet.wave() != wave;
                set(packet, k);
                if (fresh) {
                    ribbonAt = now;
                    shownLeft = 0;
                    CinemaSound.ui(UltraSounds.EVENT_WAVE, 1.0f, 0.9f);
                }
            }
            // Count refresh only: no stamps change, so no animation restarts.
            case 2 -> set(packet, k);
            // End of event; set() is not called, so wave, waves and left keep their last values
            // while the result plate shows.
            case 3, 4 -> {
                kind = k;
                universe = packet.universe();
                active = false;
                won = packet.phase() == 3;
                reward = packet.reward();
                resultAt = now;
                // Alert and ribbon are cleared so the result plate alone holds the centre.
                alertAt = 0;
                ribbonAt = 0;
                CinemaSound.ui(won ? UltraSounds.EVENT_VICTORY : UltraSounds.EVENT_OVER, 1.0f, 0.9f);
                // The card is due 700 units before the result plate ends, e.g. 3500 after resultAt
                // with RESULT_MS at 4200; render() raises it once that time passes.
                cardAt = now + RESULT_MS - 700;
            }
            // Unknown phases end the event without a result; resultAt and cardAt are left alone,
            // so a pending result plate and card still run out.
            default -> {
                active = false;
                alertAt = 0;
                ribbonAt = 0;
            }
        }
    }

    /** Whether an alert or result plate currently holds the centre of the screen. */
    public static boolean plateUp() {
        // Same window tests render() uses for its alert and result flags, but it ignores whether
        // the HUD is hidden.
        long now = Util.m_137550_();
        return (alertAt != 0 && now - alertAt < ALERT_MS) || (resultAt != 0 && now - resultAt < RESULT_MS);
    }

    /**
     * Builds the notice raised at cardAt. A win gets the COMPLETE seal and, when reward is
     * positive, a reward chip formatted with grouping separators in the root locale (12500 becomes
     * "12,500"); a loss gets the INFO seal with the withdrew line. Both are pushed through
     * UltraNotices with quiet().
     */
    private static void resultCard() {
        Component what = name();
        if (won) {
            com.cysator.client.notify.Notice card = com.cysator.client.notify.Notice.of(
                    "world_event", 0xFFD35A, com.cysator.client.ui.UltraUi.Seal.COMPLETE,
                    Component.m_237115_("event.cysator.hud.cleared"), what).quiet();
            if (reward > 0) {
                card = card.withChips(Component.m_237110_("event.cysator.hud.reward", String.format(java.util.Locale.ROOT, "%,d", reward)));
            }
            com.cysator.client.notify.UltraNotices.push(card);
        } else {
            com.cysator.client.notify.UltraNotices.push(com.cysator.client.notify.Notice.of(
                            "world_event", 0x95A1B8, com.cysator.client.ui.UltraUi.Seal.INFO,
                            Component.m_237115_("event.cysator.hud.over"),
                            Component.m_237110_("event.cysator.withdrew", what))
                    .quiet());
        }
    }

    /**
     * Copies the running-event fields from a packet and marks the event active. Floors: waves
     * becomes at least 1, and total is raised to left when left is larger, e.g. total 0 with left
     * 12 gives total 12.
     */
    private static void set(WorldEventS2CPacket packet, int k) {
        active = true;
        kind = k;
        universe = packet.universe();
        wave = packet.wave();
        waves = Math.max(1, packet.waves());
        left = packet.left();
        total = Math.max(packet.total(), packet.left());
    }

    private static Component name() {
        // Ambush names carry the universe number as an argument; the other kinds use a plain key
        // built from KEYS.
        return kind == 3
                ? Component.m_237110_("event.cysator.ambush.name", universe)
                : Component.m_237115_("event.cysator.%s.name".formatted(KEYS[kind]));
    }

    private static Component line() {
        // Same split as name(), for the sub-line under the alert title.
        return kind == 3
                ? Component.m_237110_("event.cysator.ambush.line", universe)
                : Component.m_237115_("event.cysator.%s.line".formatted(KEYS[kind]));
    }

    // --- motion ---------------------------------------------------------------------------

    private static float clamp(float v) {
        // Limits to 0..1 so eased timings hold at their ends before a phase starts and after it
        // finishes.
        return Math.max(0f, Math.min(1f, v));
    }

    /**
     * Smoothstep 3t² − 2t³ on the clamped input: 0 gives 0, 0.5 gives 0.5, 1 gives 1. Callers pass
     * (age − start) / length, getting 0 before start and 1 after start + length.
     */
    private static float ease(float t) {
        t = clamp(t);
        return t * t * (3f - 2f * t);
    }

    /**
     * Cubic ease-out 1 − (1 − t)³, fast at first and settling; t = 0.5 gives 0.875.
     */
    private static float easeOut(float t) {
        t = 1f - clamp(t);
        return 1f - t * t * t;
    }

    // --- drawing helpers ------------------------------------------------------------------

    private static Component spaced(String text) {
        // Puts one space between every pair of characters, so "RAID" becomes "R A I D"; an empty
        // string gives an empty component.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (i > 0) {
                out.append(' ');
            }
            out.append(text.charAt(i) == ' ' ? ' ' : text.charAt(i));
        }
        return Component.m_237113_(out.toString());
    }

    /** Draws the emblem for an event kind, built from lines and rings. */
    private static void emblem(GuiGraphics g, int kind, float cx, float cy, float s, int colour, int alpha) {
        // Full-strength and one-third-strength versions of the colour; the rings and ground line
        // use soft for their inner or far ends.
        int c = argb(alpha, colour);
        int soft = argb(alpha / 3, colour);
        // Stroke width is 13% of s with a floor of 1; shapes reach out to about 0.9 × s from the
        // centre, so s acts as a half-size.
        float w = Math.max(1f, s * 0.13f);
        switch (kind) {
            case 0 -> {
                // A ring with three rising chevrons above it.
                com.cysator.client.ui.UltraUi.ring(g, cx, cy + s * 0.18f, s * 0.50f, s * 0.62f, c, c);
                com.cysator.client.ui.UltraUi.ring(g, cx, cy + s * 0.18f, 0, s * 0.24f, c, soft);
                // Chevrons stack upward and narrow: i = 0 sits at cy − 0.5s with half-width 0.5s,
                // i = 2 at cy − 0.98s with half-width 0.24s.
                for (int i = 0; i < 3; i++) {
                    float y = cy - s * (0.5f + i * 0.24f);
                    float half = s * (0.5f - i * 0.13f);
                    com.cysator.client.ui.UltraUi.line(g, cx - half, y - s * 0.16f, cx, y, w, c, c);
                    com.cysator.client.ui.UltraUi.line(g, cx, y, cx + half, y - s * 0.16f, w, c, c);
                }
            }
            case 1 -> {
                // A spiked ring around a lightning bolt.
                com.cysator.client.ui.UltraUi.ring(g, cx, cy, s * 0.42f, s * 0.60f, c, c);
                // Eight spikes at 45° steps, running from radius 0.58s to 0.90s with a stroke 1.5
                // times the normal width.
                for (int i = 0; i < 8; i++) {
                    double a = Math.PI * 2 * i / 8;
                    com.cysator.client.ui.UltraUi.line(g, cx + (float) Math.cos(a) * s * 0.58f,
                            cy + (float) Math.sin(a) * s * 0.58f,
                            cx + (float) Math.cos(a) * s * 0.90f, cy + (float) Math.sin(a) * s * 0.90f, w * 1.5f, c, c);
                }
                // Three joined segments form the bolt's zigzag from top right to bottom left.
                com.cysator.client.ui.UltraUi.line(g, cx + s * 0.12f, cy - s * 0.34f, cx - s * 0.14f, cy + s * 0.02f, w, c, c);
                com.cysator.client.ui.UltraUi.line(g, cx - s * 0.14f, cy + s * 0.02f, cx + s * 0.14f, cy - s * 0.02f, w, c, c);
                com.cysator.client.ui.UltraUi.line(g, cx + s * 0.14f, cy - s * 0.02f, cx - s * 0.12f, cy + s * 0.34f, w, c, c);
            }
            case 2 -> {
                // A stem rising from a dot on a ground line, forking into two bent branches.
                com.cysator.client.ui.UltraUi.line(g, cx - s * 0.80f, cy + s * 0.55f, cx + s * 0.80f, cy + s * 0.55f, w, c, soft);
                com.cysator.client.ui.UltraUi.ring(g, cx, cy + s * 0.55f, 0, s * 0.20f, c, c);
                com.cysator.client.ui.UltraUi.line(g, cx, cy + s * 0.50f, cx, cy - s * 0.20f, w, c, c);
                com.cysator.client.ui.UltraUi.line(g, cx, cy - s * 0.10f, cx - s * 0.55f, cy - s * 0.55f, w, c, c);
                com.cysator.client.ui.UltraUi.line(g, cx - s * 0.55f, cy - s * 0.55f, cx - s * 0.30f, cy - s * 0.85f, w, c, c);
                com.cysator.client.ui.UltraUi.line(g, cx, cy - s * 0.10f, cx + s * 0.55f, cy - s * 0.55f, w, c, c);
                com.cysator.client.ui.UltraUi.line(g, cx + s * 0.55f, cy - s * 0.55f, cx + s * 0.30f, cy - s * 0.85f, w, c, c);
            }
            // Any kind other than 0–2 lands here, including kind 3.
            default -> {
                // Ambush: a diamond within a diamond around a centre dot.
                com.cysator.client.ui.UltraUi.line(g, cx, cy - s * 0.9f, cx + s * 0.9f, cy, w, c, c);
                com.cysator.client.ui.UltraUi.line(g, cx + s * 0.9f, cy, cx, cy + s * 0.9f, w, c, c);
                com.cysator.client.ui.UltraUi.line(g, cx, cy + s * 0.9f, cx - s * 0.9f, cy, w, c, c);
                com.cysator.client.ui.UltraUi.line(g, cx - s * 0.9f, cy, cx, cy - s * 0.9f, w, c, c);
                com.cysator.client.ui.UltraUi.line(g, cx - s * 0.5f, cy, cx, cy - s * 0.26f, w, c, c);
                com.cysator.client.ui.UltraUi.line(g, cx, cy - s * 0.26f, cx + s * 0.5f, cy, w, c, c);
                com.cysator.client.ui.UltraUi.line(g, cx + s * 0.5f, cy, cx, cy + s * 0.26f, w, c, c);
                com.cysator.client.ui.UltraUi.line(g, cx, cy + s * 0.26f, cx - s * 0.5f, cy, w, c, c);
                com.cysator.client.ui.UltraUi.ring(g, cx, cy, 0, s * 0.14f, c, c);
            }
        }
    }

    /** A hazard band: dark course, marching stripes, bright edge lines. */
    private static void stripes(GuiGraphics g, float x, float y, float w, float h, int colour, int alpha, float run) {
        // A width of 2 or less is skipped; plate() passes reach − 3, which is that small or
        // negative early in the open-out.
        if (w <= 2) {
            return;
        }
        int bright = argb(alpha, colour);
        int dark = argb(Math.round(alpha * 0.85f), 0x08080C);
        com.cysator.client.ui.UltraUi.vertical(g, x, y, w, h, dark, dark);
        // The stripe period is 2.2 band heights, and each bright stripe fills half of one period.
        float step = h * 2.2f;
        // Double modulo keeps shift in [0, step) even for the negative run of the right-hand band,
        // e.g. step 17.6 and run −5 give 12.6, so both bands march in opposite directions.
        float shift = ((run % step) + step) % step;
        // Starting one period left of x draws the stripe that is partly cut off at the left edge;
        // from and to clip every stripe to the band.
        for (float at = x - step + shift; at < x + w; at += step) {
            float from = Math.max(x, at);
            float to = Math.min(x + w, at + step * 0.5f);
            // Slivers half a unit wide or less are not drawn.
            if (to - from > 0.5f) {
                com.cysator.client.ui.UltraUi.vertical(g, from, y + 1, to - from, h - 2, bright,
                        argb(Math.round(alpha * 0.7f), colour));
            }
        }
        // Edge lines bracket the course.
        com.cysator.client.ui.UltraUi.vertical(g, x, y, w, 1, bright, bright);
        com.cysator.client.ui.UltraUi.vertical(g, x, y + h - 1, w, 1, bright, bright);
    }

    private static void scaled(GuiGraphics g, Font font, Component text, float centreX, float y,
                               float scale, int colour, boolean shadow) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(centreX, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        // The offset is half the unscaled width because scaling applies after it, which keeps the
        // scaled text centred on centreX.
        g.m_280614_(font, text, -font.m_92852_(text) / 2, 0, colour, shadow);
        g.m_280168_().m_85849_();
    }

    // --- the plate ------------------------------------------------------------------------

    /**
     * One cinematic card used for the alert and the result — a stenciled name, a thin line
     * beneath, and an accent glint that runs across the title. {@code open} animates the
     * open-out; {@code shown} fades the whole thing.
     */
    private static void plate(GuiGraphics g, Font font, Component tag, Component title, Component under,
                              int accent, int second, float shown, float open, long age, int kind) {
        int width = g.m_280182_();
        float cx = width / 2f;
        // The plate is centred horizontally and sits a quarter of the way down the screen.
        float cy = g.m_280206_() * 0.25f;
        Component big = com.cysator.client.ui.UltraUi.dmz(title);
        float titleScale = 2f;
        float titleWidth = font.m_92852_(big) * titleScale;
        // Shrinks the title from scale 2 in steps of 0.1 until it fits within width − 150 or scale
        // reaches about 1; e.g. a 150-wide title on a 400-wide screen stops at 1.6 (240 ≤ 250).
        while (titleWidth > width - 150f && titleScale > 1.0f) {
            titleScale -= 0.1f;
            titleWidth = font.m_92852_(big) * titleScale;
        }
        // At least 230 wide, otherwise the wider of title and sub-line plus 96 for the emblem and
        // padding.
        float w = Math.max(230f, Math.max(titleWidth, font.m_92852_(under)) + 96f);
        // Half-width grows with open, so the body unfolds from the centre outward.
        float half = (w / 2f) * open;
        float h = 50f;
        int alpha = Math.round(255 * shown);
        // Nearly invisible frames are skipped entirely.
        if (alpha < 6) {
            return;
        }

        // Hazard stripes run out to either side.
        float run = age * 0.03f;
        float band = 8f;
        // Each band's length grows from 0 to the gap between the screen edge and the plate's side
        // over the first 420 units of age, so the stripes end up reaching the screen edges.
        float reach = easeOut(age / 420f) * (cx - half);
        stripes(g, cx - half - reach, cy - 4, reach - 3, band, accent, Math.round(alpha * 0.85f), run);
        stripes(g, cx + half + 3, cy - 4, reach - 3, band, accent, Math.round(alpha * 0.85f), -run);

        // The body waits until the half-width is at least 6, so a sliver is never drawn.
        if (half < 6) {
            return;
        }
        float x = cx - half;
        float y = cy - h / 2f;

        // Body — dark, lifted at the top for depth.
        com.cysator.client.ui.UltraUi.vertical(g, x, y, half * 2, h, argb(Math.round(alpha * 0.9f), 0x161420),
                argb(Math.round(alpha * 0.93f), 0x07070B));
        // Frame: fading top line, accent base and sides.
        com.cysator.client.ui.UltraUi.horizontal(g, x, y, half, 1, argb(0, second), argb(alpha, second));
        com.cysator.client.ui.UltraUi.horizontal(g, cx, y, half, 1, argb(alpha, second), argb(0, second));
        com.cysator.client.ui.UltraUi.horizontal(g, x, y + h - 2, half, 2, argb(alpha / 4, accent), argb(alpha, accent));
        com.cysator.client.ui.UltraUi.horizontal(g, cx, y + h - 2, half, 2, argb(alpha, accent), argb(alpha / 4, accent));
        com.cysator.client.ui.UltraUi.vertical(g, x, y, 2, h, argb(alpha, accent), argb(alpha / 3, accent));
        com.cysator.client.ui.UltraUi.vertical(g, x + half * 2 - 2, y, 2, h, argb(alpha, accent), argb(alpha / 3, accent));
        // Emblem, text and glint appear only once the plate is almost fully open.
        if (open < 0.98f) {
            return;
        }

        // The emblem sits on the left over a soft glow.
        float ex = x + 26;
        com.cysator.client.ui.UltraUi.glow(g, ex, cy, 30f, argb(Math.round(alpha * 0.28f), accent));
        emblem(g, kind, ex, cy, 13f, second, alpha);

        // Text is centred 18 right of the plate centre to clear the emblem that sits 26 in from
        // the left edge.
        float textCentre = cx + 18;
        // Tag and title fade in together; the line beneath follows.
        float typed = ease((age - 520f) / 420f);
        int ink = argb(Math.round(alpha * typed), 0xFFFFFF);
        scaled(g, font, tag, textCentre, y + 5, 0.75f, argb(Math.round(alpha * typed), accent), false);
        scaled(g, font, big, textCentre, y + 14, titleScale, ink, true);
        // Its y uses titleScale, so a shrunk title pulls the sub-line up with it.
        scaled(g, font, under, textCentre, y + 15 + 10 * titleScale, 1f,
                argb(Math.round(alpha * ease((age - 800f) / 400f)), 0xC9CEDA), false);

        // The glint — a bright sweep drawn once across the title.
        float glint = (age - 520f) / 520f;
        if (glint > 0 && glint < 1) {
            float gx = textCentre - titleWidth / 2f + titleWidth * glint;
            com.cysator.client.ui.UltraUi.horizontal(g, gx - 16, y + 12, 16, 10 * titleScale + 2,
                    argb(0, 0xFFFFFF), argb(Math.round(110 * shown), 0xFFFFFF));
            com.cysator.client.ui.UltraUi.horizontal(g, gx, y + 12, 6, 10 * titleScale + 2,
                    argb(Math.round(110 * shown), 0xFFFFFF), argb(0, 0xFFFFFF));
        }
    }

    /** The edge wash. */
    private static void edges(GuiGraphics g, int colour, float strength) {
        // Faint strengths draw nothing. Otherwise four gradients run inward from the screen edges,
        // each 16% of the screen height deep, with alpha up to 120 × strength at the edge.
        if (strength <= 0.01f) {
            return;
        }
        int w = g.m_280182_();
        int h = g.m_280206_();
        int a = Math.round(120 * strength);
        float depth = h * 0.16f;
        com.cysator.client.ui.UltraUi.vertical(g, 0, 0, w, depth, argb(a, colour), argb(0, colour));
        com.cysator.client.ui.UltraUi.vertical(g, 0, h - depth, w, depth, argb(0, colour), argb(a, colour));
        com.cysator.client.ui.UltraUi.horizontal(g, 0, 0, depth, h, argb(a, colour), argb(0, colour));
        com.cysator.client.ui.UltraUi.horizontal(g, w - depth, 0, depth, h, argb(0, colour), argb(a, colour));
    }

    // --- the tracker ----------------------------------------------------------------------

    private static void tracker(GuiGraphics g, Font font, float shown) {
        // Top tracker: frame, emblem and name, one pip per wave, and a bar for enemies left. shown
        // drives both fade and slide-in.
        int accent = ACCENT[kind];
        int second = SECOND[kind];
        int alpha = Math.round(255 * shown);
        if (alpha < 6) {
            return;
        }
        // The name is fitted to 150 so it stays clear of the pips on the right.
        Component title = com.cysator.client.ui.UltraUi.fit(font, name(), 150);
        int w = 236;
        int h = 28;
        float x = (g.m_280182_() - w) / 2f;
        // Slides down from y = −7 to y = 5 as shown goes from 0 to 1.
        float y = 5 - (1 - shown) * 12;
        // Reports the tracker's bottom edge to HudLayout.used on every drawn frame.
        com.cysator.client.hud.HudLayout.used(Math.round(y + h));

        // Frame.
        com.cysator.client.ui.UltraUi.vertical(g, x, y, w, h, argb(Math.round(alpha * 0.84f), 0x15131E),
                argb(Math.round(alpha * 0.9f), 0x07070B));
        com.cysator.client.ui.UltraUi.horizontal(g, x, y, w / 2f, 1, argb(0, second), argb(Math.round(alpha * 0.8f), second));
        com.cysator.client.ui.UltraUi.horizontal(g, x + w / 2f, y, w / 2f, 1, argb(Math.round(alpha * 0.8f), second), argb(0, second));
        com.cysator.client.ui.UltraUi.vertical(g, x, y, 2, h, argb(alpha, accent), argb(alpha / 3, accent));
        com.cysator.client.ui.UltraUi.vertical(g, x + w - 2, y, 2, h, argb(alpha, accent), argb(alpha / 3, accent));

        // Emblem + name.
        emblem(g, kind, x + 14, y + 12, 7, second, alpha);
        g.m_280614_(font, title, Math.round(x + 27), Math.round(y + 4), argb(alpha, 0xFFFFFF), false);

        // Wave pips.
        float pulse = 0.5f + 0.5f * (float) Math.sin(Util.m_137550_() / 260.0);
        for (int i = 0; i < waves; i++) {
            // Pips are right-aligned 11 apart, the last 12 in from the right edge; with waves = 3
            // and w = 236 they sit at x + 202, x + 213 and x + 224.
            float px = x + w - 12f - (waves - 1 - i) * 11f;
            float py = y + 8;
            boolean come = i < wave;
            // With wave = 2, pips 0 and 1 are reached and filled, and pip 1 is the current one
            // that gets the glow and a white centre.
            boolean now = i == wave - 1;
            int c = argb(alpha, come ? accent : 0x4A4A58);
            if (now) {
                com.cysator.client.ui.UltraUi.glow(g, px, py, 7f + 2f * pulse, argb(Math.round(alpha * 0.45f), accent));
            }
            float r = come ? 3.6f : 2.8f;
            com.cysator.client.ui.UltraUi.line(g, px, py - r, px + r, py, 1.2f, c, c);
            com.cysator.client.ui.UltraUi.line(g, px + r, py, px, py + r, 1.2f, c, c);
            com.cysator.client.ui.UltraUi.line(g, px, py + r, px - r, py, 1.2f, c, c);
            com.cysator.client.ui.UltraUi.line(g, px - r, py, px, py - r, 1.2f, c, c);
            if (come) {
                com.cysator.client.ui.UltraUi.ring(g, px, py, 0, 1.7f, argb(alpha, now ? 0xFFFFFF : accent), argb(alpha, accent));
            }
        }

        // Left-to-kill bar.
        float bx = x + 27;
        // The bar starts after the emblem and leaves 44 on the right for the count text, giving
        // 165 with w = 236.
        float bw = w - 27 - 44;
        float by = y + 18;
        // A total of zero or less gives an empty bar instead of dividing by zero.
        float fraction = total <= 0 ? 0 : clamp(shownLeft / total);
        com.cysator.client.ui.UltraUi.vertical(g, bx, by, bw, 4, argb(Math.round(alpha * 0.9f), 0x000000),
                argb(Math.round(alpha * 0.9f), 0x1B1B24));
        if (fraction > 0) {
            com.cysator.client.ui.UltraUi.horizontal(g, bx + 1, by + 1, (bw - 2) * fraction, 2,
                    argb(alpha, accent), argb(alpha, second));
        }
        // Before the first wave the label reads incoming in the accent colour; afterwards it shows
        // the left count.
        Component count = wave <= 0 ? Component.m_237115_("event.cysator.hud.incoming")
                : Component.m_237110_("event.cysator.hud.left", left);
        scaled(g, font, count, x + w - 23, by - 1.5f, 0.75f, argb(alpha, wave <= 0 ? accent : 0xDADDE6), false);
    }

    /** The wave ribbon, drawn near the top of the screen. */
    private static void ribbon(GuiGraphics g, Font font, long age) {
        // Fades in over 160 and out from 1500 to 1900, which is RIBBON_MS, so it is gone as the
        // ribbon window closes.
        float shown = Math.min(ease(age / 160f), 1f - ease((age - 1500f) / 400f));
        int accent = ACCENT[kind];
        int alpha = Math.round(255 * shown);
        // Reached or passed the last wave, which switches to the final-wave text and white
        // lettering.
        boolean last = wave >= waves;
        Component text = com.cysator.client.ui.UltraUi.dmz(Component.m_237110_(
                last ? "event.cysator.hud.final_wave" : "event.cysator.hud.wave", wave, waves));
        float scale = 1.5f;
        float tw = font.m_92852_(text) * scale;
        // Slides in from 60 right of centre, settling over 260 units of age.
        float cx = g.m_280182_() / 2f + (1 - easeOut(age / 260f)) * 60f;
        float cy = g.m_280206_() * 0.22f;
        // Bars fade out to either side.
        float half = tw / 2f + 26;
        com.cysator.client.ui.UltraUi.horizontal(g, cx - half, cy - 2, half, 20, argb(0, 0x0A0A10),
                argb(Math.round(alpha * 0.85f), 0x0A0A10));
        com.cysator.client.ui.UltraUi.horizontal(g, cx, cy - 2, half, 20,
                argb(Math.round(alpha * 0.85f), 0x0A0A10), argb(0, 0x0A0A10));
        com.cysator.client.ui.UltraUi.horizontal(g, cx - half, cy + 17, half, 1.5f, argb(0, accent), argb(alpha, accent));
        com.cysator.client.ui.UltraUi.horizontal(g, cx, cy + 17, half, 1.5f, argb(alpha, accent), argb(0, accent));
        scaled(g, font, text, cx, cy + 1, scale, argb(alpha, last ? 0xFFFFFF : SECOND[kind]), true);
    }

    @SubscribeEvent
    public static void loggingOut(net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        active = false;
        alertAt = 0;
        ribbonAt = 0;
        resultAt = 0;
        cardAt = 0;
    }

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        // Runs once per frame, after the hotbar overlay, so the HUD draws above the hotbar.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Nothing draws unless mc.f_91074_ and mc.f_91073_ are both set.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        long now = Util.m_137550_();
        {
            // The result card is raised even while the HUD is hidden.
            if (cardAt != 0 && now >= cardAt) {
                // Zeroed before the call so the card is raised exactly once.
                cardAt = 0;
                resultCard();
            }
            if (HudLayout.hidden()) {
                return;
            }

            // Each flag is true only while its stamp is set and its lifetime has not run out.
            boolean alert = alertAt != 0 && now - alertAt < ALERT_MS;
            boolean wave = ribbonAt != 0 && now - ribbonAt < RIBBON_MS;
            boolean result = resultAt != 0 && now - resultAt < RESULT_MS;

            // The ribbon alone cannot keep drawing, because it also needs active.
            if (!active && !alert && !result) {
                return;
            }

            GuiGraphics g = event.getGuiGraphics();
            Font font = mc.f_91062_;
            // Eased only while something is drawn and the HUD is shown, so the bar catches up per
            // frame rather than per unit of time.
            shownLeft += (left - shownLeft) * 0.20f;

            // Exactly one style draws per frame; the kit path returns before the classic batch.
            if (com.cysator.client.hud.HudDraw.kit()) {
                renderKit(g, font, now, alert, wave, result);
                return;
            }
            com.cysator.client.ui.UltraUi.batch(g, () -> {
            if (active) {
                // The tracker eases in as the alert plate fades out.
                float in = alert ? ease((now - alertAt - 2600f) / 600f) : 1f;
                tracker(g, font, in);
            }

            if (alert) {
                long age = now - alertAt;
                // Fades in over 180 and out from 3100 to 3600; the plate opens from 220 to 600.
                float shown = Math.min(ease(age / 180f), 1f - ease((age - 3100f) / 500f));
                float open = easeOut((age - 220f) / 380f);
                // Edge-light pulses over the front half of the alert.
                float pulse = (float) Math.max(0, Math.sin(age / 380.0 * Math.PI)) * (1f - age / (float) ALERT_MS);
                edges(g, ACCENT[kind], pulse * shown);
                // Uppercased in the root locale so the result does not change with the player's
                // locale, then letter-spaced.
                Component tag = spaced(Component.m_237115_(kind == 3
                        ? "event.cysator.hud.tag_ambush" : "event.cysator.hud.tag").getString().toUpperCase(Locale.ROOT));
                plate(g, font, tag, name(), line(), ACCENT[kind], SECOND[kind], shown, open, age, kind);
            } else if (result) {
                long age = now - resultAt;
                // Fades in over 180 and out from 3600 to 4200, ending exactly at RESULT_MS.
                float shown = Math.min(ease(age / 180f), 1f - ease((age - 3600f) / 600f));
                float open = easeOut((age - 120f) / 340f);
                int accent = won ? 0xFFD35A : 0x8D93A5;
                int second = won ? 0xFFF4CF : 0xD4D8E2;
                Component tag = spaced(Component.m_237115_(
                        won ? "event.cysator.hud.cleared" : "event.cysator.hud.over").getString().toUpperCase(Locale.ROOT));
                // The reward counts up from 0 between age 700 and 1800; with reward 1000 at age
                // 1250 the eased value is 0.5, showing 500.
                int counted = Math.round(reward * ease((age - 700f) / 1100f));
                Component under = won
                        ? Component.m_237110_("event.cysator.hud.reward", String.format(java.util.Locale.ROOT, "%,d", counted))
                        : Component.m_237115_("event.cysator.hud.withdrew");
                if (won) {
                    // On a win the edges flash with half-period 500 at 70% strength, weakening
                    // toward RESULT_MS.
                    float p = (float) Math.max(0, Math.sin(age / 500.0 * Math.PI)) * (1f - age / (float) RESULT_MS);
                    edges(g, accent, p * 0.7f * shown);
                }
                plate(g, font, tag, name(), under, accent, second, shown, open, age, kind);
            } else if (wave && active) {
                ribbon(g, font, now - ribbonAt);
            }
            });
        }
    }

    // --- the kit versions ------------------------------------------------------------------

    private static void trackerKit(GuiGraphics g, Font font, float shown) {
        // Kit-styled tracker placed in a slot from HudLayout.topSlot, read as x, y and width;
        // shown slides it down and fades it.
        int accent = ACCENT[kind];
        int second = SECOND[kind];
        int h = 28;
        int[] slot = com.cysator.client.hud.HudLayout.topSlot(g.m_280182_(), 236, 160, h);
        int x = slot[0], w = slot[2], y = Math.round(slot[1] - (1 - shown) * 12);
        // Returns before any drawing, so the colour reset at the end is only needed once drawing
        // has begun.
        if (shown < 0.03f) return;
        g.m_280262_();
        // Everything up to the closing m_280246_ call is drawn with shown as its last factor; that
        // call puts back 1 so later HUD drawing is not dimmed.
        g.m_280246_(1, 1, 1, shown);
        // The palette set by colours() is popped in finally, so it is restored even if drawing
        // throws.
        com.cysator.client.ui.UltraUi.pushPalette();
        try {
        com.cysator.client.ui.UltraUi.colours(accent, second);
        com.cysator.client.ui.UltraUi.batch(g, () -> {
        com.cysator.client.ui.UltraUi.plate(g, x, y, w, h);
        emblem(g, kind, x + 16, y + 13, 7, second, 255);
        float pulse = 0.5f + 0.5f * (float) Math.sin(Util.m_137550_() / 260.0);
        for (int i = 0; i < waves; i++) {
            // Same pip layout as the classic tracker, shifted one further in and one lower to suit
            // the kit frame.
            float px = x + w - 13f - (waves - 1 - i) * 11f, py = y + 9;
            boolean come = i < wave, now = i == wave - 1;
            int c = argb(255, come ? accent : 0x4A4A58);
            if (now) com.cysator.client.ui.UltraUi.glow(g, px, py, 7f + 2f * pulse, argb(115, accent));
            float r = come ? 3.6f : 2.8f;
            com.cysator.client.ui.UltraUi.line(g, px, py - r, px + r, py, 1.2f, c, c);
            com.cysator.client.ui.UltraUi.line(g, px + r, py, px, py + r, 1.2f, c, c);
            com.cysator.client.ui.UltraUi.line(g, px, py + r, px - r, py, 1.2f, c, c);
            com.cysator.client.ui.UltraUi.line(g, px - r, py, px, py - r, 1.2f, c, c);
            if (come) com.cysator.client.ui.UltraUi.ring(g, px, py, 0, 1.7f, argb(255, now ? 0xFFFFFF : accent), argb(255, accent));
        }
        // Name fit to whatever the pips leave, never over them.
        int nameRoom = w - 29 - 12 - waves * 11;
        Component title = name();
        com.cysator.client.hud.HudDraw.text(g, font, title, x + 29, y + 4,
                com.cysator.client.hud.HudDraw.fitScale(font, title, nameRoom, 1.0f, 0.6f), 0xFFFFFFFF);
        Component count = wave <= 0 ? Component.m_237115_("event.cysator.hud.incoming")
                : Component.m_237110_("event.cysator.hud.left", left);
        // The bar is sized after measuring the count at 0.75 scale, so bar and right-aligned count
        // never overlap.
        int countWidth = com.cysator.client.hud.HudDraw.width(font, count, 0.75f);
        float fraction = total <= 0 ? 0 : clamp(shownLeft / total);
        com.cysator.client.ui.UltraUi.bar(g, x + 29, y + 17, w - 29 - 7 - countWidth - 5, 6, fraction, 0xFF000000 | accent);
        com.cysator.client.hud.HudDraw.textRight(g, font, count, x + w - 7, y + 17, 0.75f,
                wave <= 0 ? 0xFF000000 | accent : 0xFFDADDE6);
        });
        } finally {
        com.cysator.client.ui.UltraUi.popPalette();
        }
        g.m_280262_();
        g.m_280246_(1, 1, 1, 1);
    }

    private static void ribbonKit(GuiGraphics g, Font font, long age) {
        // Same fade-in and fade-out timing as the classic ribbon.
        float shown = Math.min(ease(age / 160f), 1f - ease((age - 1500f) / 400f));
        int alpha = Math.round(255 * shown);
        if (alpha < 6) return;
        boolean last = wave >= waves;
        Component text = com.cysator.client.ui.UltraUi.dmz(Component.m_237110_(
                last ? "event.cysator.hud.final_wave" : "event.cysator.hud.wave", wave, waves));
        float middle = g.m_280182_() / 2f, limit = com.cysator.client.hud.HudLayout.rightLimit(g.m_280182_());
        // Fit both the room at the centre and the slot clearance either side.
        float room = Math.max(60f, Math.min(g.m_280182_() - 80f, 2f * (limit - middle) - 44));
        // The scale fits the text to room, between 0.6 and 1.5; the floor of 1 on the width avoids
        // dividing by zero for empty text. E.g. room 200 with a 100-wide text gives 2, capped to
        // 1.5.
        float scale = Math.max(0.6f, Math.min(1.5f, room / Math.max(1, font.m_92852_(text))));
        float half = font.m_92852_(text) * scale / 2f + 20;
        // The slide-in offset is at most 40 and never pushes the right end closer than 3 to the
        // limit; with no clearance it is 0.
        float cx = middle + Math.min((1 - easeOut(age / 260f)) * 40f, Math.max(0, limit - 3 - middle - half));
        float height = 9f * scale + 9;
        // HudLayout.topBand receives the banner's width and height and a preferred y at 22% of the
        // screen height minus 2; 2 is added to its result.
        float cy = com.cysator.client.hud.HudLayout.topBand(g.m_280182_(), Math.round(half * 2), Math.round(height),
                Math.round(g.m_280206_() * 0.22f) - 2) + 2f;
        com.cysator.client.ui.UltraUi.pushPalette();
        try {
        com.cysator.client.ui.UltraUi.colours(ACCENT[kind], SECOND[kind]);
        com.cysator.client.ui.UltraUi.banner(g, cx - half, cy - 2, half * 2, height, alpha);
        scaled(g, font, text, cx, cy + 2.5f, scale,
                argb(alpha, last ? 0xFFFFFF : SECOND[kind]), true);
        } finally {
        com.cysator.client.ui.UltraUi.popPalette();
        }
    }

    /** Kit-styled rendering: the tracker, then the alert, result or wave moment in one batch. */
    private static void renderKit(GuiGraphics g, Font font, long now, boolean alert, boolean wave, boolean result) {
        if (active) {
            // Same timing as the classic path: hidden until alert age 2600, fully in by 3200.
            trackerKit(g, font, alert ? ease((now - alertAt - 2600f) / 600f) : 1f);
        }
        com.cysator.client.ui.UltraUi.batch(g, () -> {
            if (alert) {
                long age = now - alertAt;
                float shown = Math.min(ease(age / 180f), 1f - ease((age - 3100f) / 500f));
                float open = easeOut((age - 220f) / 380f);
                // Same edge flash as the classic alert: positive sine halves of 380, fading toward
                // ALERT_MS.
                float p = (float) Math.max(0, Math.sin(age / 380.0 * Math.PI)) * (1f - age / (float) ALERT_MS);
                MomentBanner.edges(g, ACCENT[kind], p * shown);
                Component tag = MomentBanner.spaced(Component.m_237115_(kind == 3
                        ? "event.cysator.hud.tag_ambush" : "event.cysator.hud.tag").getString().toUpperCase(Locale.ROOT));
                // k pins the kind the emblem callback uses to the value read here.
                int k = kind;
                MomentBanner.plate(g, font, tag, name(), line(), ACCENT[kind], SECOND[kind], shown, open, age,
                        (gg, cx, cy, s) -> {
                            emblem(gg, k, cx, cy, s, SECOND[k], 255);
                        }, true);
            } else if (result) {
                long age = now - resultAt;
                // Same fade and open timings as the classic result plate.
                float shown = Math.min(ease(age / 180f), 1f - ease((age - 3600f) / 600f));
                float open = easeOut((age - 120f) / 340f);
                int accent = won ? 0xFFD35A : 0x8D93A5;
                int second = won ? 0xFFF4CF : 0xD4D8E2;
                Component tag = MomentBanner.spaced(Component.m_237115_(won
                        ? "event.cysator.hud.cleared" : "event.cysator.hud.over").getString().toUpperCase(Locale.ROOT));
                // Same count-up as the classic result: 0 at age 700, the full reward by 1800.
                int counted = Math.round(reward * ease((age - 700f) / 1100f));
                Component under = won
                        ? Component.m_237110_("event.cysator.hud.reward",
                                String.format(java.util.Locale.ROOT, "%,d", counted))
                        : Component.m_237115_("event.cysator.hud.withdrew");
                if (won) {
                    float p = (float) Math.max(0, Math.sin(age / 500.0 * Math.PI)) * (1f - age / (float) RESULT_MS);
                    MomentBanner.edges(g, accent, p * 0.7f * shown);
                }
                // Copied for the emblem callback, as in the alert branch.
                int k = kind;
                MomentBanner.plate(g, font, tag, name(), under, accent, second, shown, open, age,
                        (gg, cx, cy, s) -> emblem(gg, k, cx, cy, s, second, 255), false);
            } else if (wave && active) {
                // Reached only when neither plate is up and the event is active, as in the classic
                // path.
                ribbonKit(g, font, now - ribbonAt);
            }
        });
    }
}
