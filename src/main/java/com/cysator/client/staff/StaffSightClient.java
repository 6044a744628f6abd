/*
 * Turns staff-sight answers from the network into a HUD overlay: a glass orb with sky, stars and a
 * slowly turning island of height cells, with figures for each mark, and a text plate with health
 * and ki meters beneath. receive() stores the newest and previous answer, the last valid ground
 * grid and the timestamps in static fields; the overlay callback reads them every frame. The
 * callback closes the sight after four silent seconds or 320 ms into a close, eases the orb toward
 * a fitted place, then calls draw, which calls island and figure. The plate is measured by
 * cartouche before fitting, because the fit needs its height.
 */
package com.cysator.client.staff;

import com.cysator.client.hud.HudDraw;
import com.cysator.client.hud.HudGate;
import com.cysator.client.hud.HudLayout;
import com.cysator.client.notify.ActionBarFit;
import com.cysator.client.ui.UltraUi;
import com.cysator.net.StaffSightView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Angel's Staff sight: a miniature island inside a small glass orb, drawn on the HUD for as
 * long as {@link StaffSightView} answers keep arriving. Nothing is placed in the world.
 */
@OnlyIn(Dist.CLIENT)
public final class StaffSightClient {

    // --- the model, in stage units -----------------------------------------------------------
    /** The orb: a glass sphere, seen at a slight angle from above. */
    private static final float ORB = 39f;
    /** The outer radius of the orb's rim. */
    private static final float FRAME = 46.4f;
    /** Stage size of one ground cell. */
    private static final float CELL = 2.3f;
    /** Radius in cells of the drawn ground. */
    private static final float REACH = 15.5f;
    /** The view's tilt from above. */
    private static final double PITCH = Math.toRadians(38);

    /** The answer just received, and the one it replaced. */
    private static StaffSightView sight;
    /**
     * The previous answer, kept only so marks can glide from it; null when a gesture opens fresh,
     * which turns gliding off.
     */
    private static StaffSightView before;
    /**
     * The last accepted ground grid and its origin. They are replaced together so old ground is
     * never drawn against a new origin or with a different row length.
     */
    private static int side;
    /**
     * One signed height per cell, row-major as z * side + x, length side * side; height() treats
     * values at or below -20 as no ground.
     */
    private static byte[] heights = new byte[0];
    /** Map colour ids that paint each cell's top face. */
    private static byte[] colours = new byte[0];
    /**
     * World cell matching the grid's middle cell (side / 2); island subtracts gridX + 0.5 and
     * gridZ + 0.5 to get cell offsets, and gridY is elevation zero.
     */
    private static int gridX;
    private static int gridY;
    private static int gridZ;
    /**
     * Clock when the current gesture opened; drives the 520 ms opening growth.
     */
    private static long openedAt;
    /**
     * Zero while open; otherwise the clock at which the 320 ms close began.
     */
    private static long endedAt;
    /**
     * Clock of the last live answer; drives the four-second timeout, the 500 ms glide and the
     * countdown ring's age.
     */
    private static long receivedAt;
    /** The eased pose and the last clock the easing advanced at. */
    private static float nowX = Float.NaN;
    private static float nowY;
    private static float nowR;
    /**
     * A NaN nowX means no pose yet, so the next frame snaps to the fitted place.
     */
    private static long placedAt;

    private StaffSightClient() {}

    /** Take an answer off the wire. A dead one ends the sight instead of replacing it. */
    public static void receive(StaffSightView view) {
        // Millisecond clock, shared by every timing field.
        long now = Util.m_137550_();
        if (!view.live()) {
            // The server says the gesture ended: play the close, then let go.
            if (sight != null) endedAt = now;
            return;
        }
        // A live answer arriving while the old sight is closing restarts the opening instead of
        // gliding from the closing one.
        if (sight == null || endedAt != 0) {
            // A new gesture is starting: open it, from nothing.
            openedAt = now;
            before = null;
            // NaN makes the overlay snap to its fitted place rather than ease from the old pose.
            nowX = Float.NaN;
        } else {
            before = sight;
        }
        // Any live answer cancels a close in progress.
        endedAt = 0;
        receivedAt = now;
        // An answer without a valid grid leaves the last good one standing.
        if (view.side() > 0
                && view.heights().length == view.side() * view.side()
                && view.colours().length == view.heights().length) {
            side = view.side();
            heights = view.heights();
            colours = view.colours();
            gridX = view.gridX();
            gridY = view.gridY();
            gridZ = view.gridZ();
        }
        // Replaced on every live answer, even when its grid was rejected.
        sight = view;
    }

    /** True while a sight is open and not yet closing. */
    public static boolean watching() {
        // False during the closing animation, although showing() can still be true then.
        return sight != null && endedAt == 0;
    }

    /** Whether anything should be drawn this frame. */
    public static boolean showing() {
        Minecraft mc = Minecraft.m_91087_();
        // Also false with no local player, matching the overlay's own early return.
        return sight != null && mc.f_91074_ != null && !hiddenNow(mc);
    }

    /**
     * Whether the HUD is hidden right now: the hide-GUI option, the layout's own hide, or a
     * covering screen (chat never covers).
     */
    private static boolean hiddenNow(Minecraft mc) {
        // Chat never counts as covering; any other open screen is handed to HudGate.covers.
        boolean covered = mc.f_91080_ != null && !(mc.f_91080_ instanceof ChatScreen);
        return mc.f_91066_.f_92062_ || HudLayout.hidden() || (covered && HudGate.covers(mc.f_91080_));
    }

    /**
     * Resets to no sight; side 0 makes draw skip the island until an answer with a valid grid
     * arrives.
     */
    public static void clear() {
        sight = null;
        before = null;
        side = 0; // drop the old ground so the next sight does not reuse it
        endedAt = 0;
        nowX = Float.NaN;
    }

    // --- presentation ---------------------------------------------------------------------------

    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Overlay {
        private Overlay() {}

        @SubscribeEvent
        public static void registerStaffSight(RegisterGuiOverlaysEvent event) {
            // The callback runs every frame above all other overlays and owns the sight's
            // lifetime: it times out and drops the sight itself.
            event.registerAboveAll("staff_sight", (gui, g, partial, width, height) -> {
                Minecraft mc = Minecraft.m_91087_();
                if (sight == null || mc.f_91074_ == null) return;
                long now = Util.m_137550_();
                // No answer for four seconds: close the sight.
                if (endedAt == 0 && now - receivedAt > 4000) endedAt = now;
                // After 320 ms of closing the answers are dropped, while the grid fields stay
                // until clear() or the next valid grid.
                if (endedAt != 0 && now - endedAt > 320) {
                    sight = null;
                    before = null;
                    return;
                }
                // The HUD's own hide rules apply to the island too.
                if (hiddenNow(mc)) return;

                Font f = mc.f_91062_;
                // While the HUD layout is arranging, text width is bounded by its right limit
                // instead of the screen width.
                int columns = HudLayout.arranging() ? HudLayout.rightLimit(width) : width;
                // The plate's room, inset from the edges.
                int room = Math.max(96, Math.min(columns, width) - 8);
                // Measured before fitting, since the fit reserves space for the plate's height.
                Cartouche plaque = cartouche(f, sight, room, StaffClient.said(), StaffClient.saidRefusal());
                // The island and its plate are placed together, clear of the bars and the action bar.
                int limit = HudLayout.arranging()
                        ? HudLayout.rightLimit(HudLayout.barsBottom() + 3, HudDraw.actionBarHead(height), width)
                        : width;
                // fit returns centre x, centre y and radius; plate height minus 7 is reserved
                // because the plate overlaps the rim by 7 (see from - 7 below).
                float[] place = StaffSightFit.fit(width, height, HudLayout.barsRight(), HudLayout.barsBottom(),
                        HudLayout.topReached(), limit, HudDraw.actionBarHead(height), plaque.height() - 7);
                // Ease toward the fitted place by a fixed fraction of the gap per second; a long
                // frame snaps instead of flinging.
                float dt = Math.min(0.25f, (now - placedAt) / 1000f);
                placedAt = now;
                if (Float.isNaN(nowX)) {
                    nowX = place[0];
                    nowY = place[1];
                    nowR = place[2];
                } else {
                    float follow = Math.min(1f, dt * 9f);
                    nowX += (place[0] - nowX) * follow;
                    nowY += (place[1] - nowY) * follow;
                    nowR += (place[2] - nowR) * follow;
                }
                // Opening eases from 0 to 1 over 520 ms; closing falls linearly from 1 to 0 over
                // 320 ms, e.g. 160 ms into the close gives 0.5.
                float grow = endedAt != 0 ? 1f - (now - endedAt) / 320f : UltraUi.easeOut(Math.min(1f, (now - openedAt) / 520f));
                grow = Math.max(0f, Math.min(1f, grow));
                // nowR / ORB converts the fitted radius into model units; at grow 0 the orb is
                // still 18% of full size, e.g. nowR 39 gives scale 0.18.
                float scale = nowR / ORB * (0.18f + 0.82f * grow);
                // In first person the orb opens out of a point right of the crosshair and closes back into it.
                boolean sphere = mc.f_91066_.m_92176_().m_90612_();
                // When the first-person check is false the anchor equals the pose, so the orb only
                // grows in place.
                float anchorX = sphere ? width * 0.79f : nowX;
                float anchorY = sphere ? height * 0.32f : nowY;
                // Interpolates anchor to pose by grow: at 0 it sits on the anchor, at 1 on the
                // fitted place.
                float cx = anchorX + (nowX - anchorX) * grow;
                float cy = anchorY + (nowY - anchorY) * grow;

                int hue = StaffLook.light(StaffClient.view());
                // The figures glide from the last answer to this one over half a second.
                float drift = (float) Math.min(1.0, (now - receivedAt) / 500.0);
                // Everything in draw is in model units around (0, 0); the pop before the plate
                // keeps text at screen scale.
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(cx, cy, 0);
                g.m_280168_().m_85841_(scale, scale, 1);
                draw(g, sight, before, drift, side, heights, colours, gridX, gridY, gridZ, hue, grow, now, now - receivedAt);
                g.m_280168_().m_85849_();
                // The Staff's voice fades in once the orb is mostly open.
                if (grow > 0.6f) {
                    // Fades over the last 40% of growth, e.g. grow 0.8 gives alpha 128.
                    int voice = Math.round(255 * Math.min(1f, (grow - 0.6f) / 0.4f));
                    // Screen y of the rim's outer edge; the plate starts 7 above it so it overlaps
                    // the rim.
                    int from = Math.round(cy + FRAME * scale);
                    drawCartouche(g, f, sight, plaque, Math.round(cx), from - 7, hue, voice, Math.min(limit, width));
                }
            });
        }
    }

    /** The Staff's voice beneath the orb: the wrapped line, then health and ki meters. */
    public static void drawCartouche(GuiGraphics g, Font f, StaffSightView view, Cartouche plaque, int cx, int from, int hue, int alpha, int limit) {
        // Slide left so the plate stays inside the limit.
        cx = ActionBarFit.slipLeft(cx, plaque.width(), limit - 3) + plaque.width() / 2;
        // The push and pop keep the Angel theme and colours from leaking into other HUD drawing.
        UltraUi.pushPalette();
        UltraUi.theme(UltraUi.Theme.ANGEL);
        UltraUi.colours(hue, 0x7FD4FF);
        // The glass tops out at alpha 234 so it stays slightly see-through.
        UltraUi.glass(g, cx - plaque.width() / 2, from, plaque.width(), plaque.height(), 3.5f, alpha * 234 / 255);
        UltraUi.popPalette();
        // Below alpha 25 only the glass is drawn; text and meters are skipped.
        if (alpha <= 24) return;
        // Text starts 5 below the plate top and steps 10 per wrapped line, matching the height
        // cartouche measured.
        int y = from + 5;
        for (FormattedCharSequence line : plaque.lines()) {
            g.m_280649_(f, line, cx - f.m_92724_(line) / 2, y, (alpha << 24) | 0xFFFFFF, true);
            y += 10;
        }
        // Two meters side by side.
        int half = (plaque.width() - 14 - 6) / 2;
        // Health above 0.5 is green, above 0.25 amber, else red.
        int hp = view.health() > 0.5f ? 0x5BE08A : (view.health() > 0.25f ? 0xF2C14E : 0xFF6B6B);
        meter(g, f, "gui.cysator.angel_staff.sight_health", view.health(), hp, cx - plaque.width() / 2 + 7, y + 1, half, alpha);
        meter(g, f, "gui.cysator.angel_staff.sight_ki", view.ki(), 0x38C8FF, cx - plaque.width() / 2 + 7 + half + 6, y + 1, half, alpha);
    }

    /** One small labelled meter: a label, a trough, the fill. */
    private static void meter(GuiGraphics g, Font f, String key, float share, int colour, int x, int y, int w, int alpha) {
        Component label = Component.m_237115_(key);
        // Label width at 0.75 scale plus a 3 gap, rounded up so the bar never overlaps the label.
        int lw = (int) Math.ceil(f.m_92852_(label) * 0.75f) + 3;
        // The label is drawn under its own translate and scale so its text is three-quarters size.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1);
        g.m_280614_(f, label, 0, 0, (alpha << 24) | 0x95A1B8, false);
        g.m_280168_().m_85849_();
        int bx = x + lw;
        // The bar keeps at least 8 width even when the label eats the whole meter.
        int bw = Math.max(8, w - lw);
        UltraUi.batch(g, () -> {
            UltraUi.vertical(g, bx, y + 1, bw, 4, UltraUi.argb(alpha * 208 / 255, 0x05070D),
                    UltraUi.argb(alpha * 208 / 255, 0x10141E));
            // Share is clamped to 0..1; the fill sits 1 inside the 4-high trough and is 2 high.
            float fill = Math.max(0f, Math.min(1f, share));
            // Fills under 0.2 of a unit are skipped rather than drawn as a sliver.
            if (fill * (bw - 2) > 0.2f) {
                UltraUi.vertical(g, bx + 1, y + 2, fill * (bw - 2), 2,
                        UltraUi.argb(alpha, UltraUi.mix(colour, 0xFFFFFF, 0.45f)), UltraUi.argb(alpha, colour));
            }
        });
    }

    /** A measured plate: its size and its wrapped lines. */
    public record Cartouche(int width, int height, List<FormattedCharSequence> lines) {}

    /**
     * Equals the 7 by which the plate overlaps the rim and by which its height is reduced when
     * fitting.
     */
    public static final int CARTOUCHE_LAP = 7;

    /** Measures the plate for whichever line speaks: the Staff's words, or the watched name and world. */
    public static Cartouche cartouche(Font f, StaffSightView view, int limit, Component speaking, boolean refusal) {
        Component line;
        // A spoken line is copied and recoloured: pale red for a refusal, white otherwise.
        if (speaking != null) {
            line = speaking.m_6881_().m_130948_(Style.f_131099_
                    .m_178520_(refusal ? 0xFFC9C9 : 0xFFFFFF));
        } else {
            // Nothing said: name the watched player and the world they are in.
            line = Component.m_237113_(view.name())
                    .m_130948_(Style.f_131099_.m_178520_(0xFFD35A))
                    .m_7220_(Component.m_237113_("  "))
                    .m_7220_(Component.m_237110_("gui.cysator.angel_staff.sight_on", view.world())
                            .m_130948_(Style.f_131099_.m_178520_(0x95A1B8)));
        }
        // The plate fits its line: at least 124 wide, never wider than the room.
        int pw = Math.max(124, Math.min(limit, f.m_92852_(line) + 18));
        // Wrapping at plate width minus 14 leaves 7 of padding on each side.
        List<FormattedCharSequence> lines = UltraUi.wrap(f, line, pw - 14);
        // 5 top margin, 10 per line, 9 for the meter row and 3 below; one line gives 27.
        return new Cartouche(pw, 5 + lines.size() * 10 + 9 + 3, lines);
    }

    /**
     * Deterministic integer mix giving a value in 0..1; overflow in the multiplications wraps and
     * is part of the mixing. Equal inputs always give the same value, so stars and cell grain
     * never flicker.
     */
    private static float hash(int a, int b) {
        int h = a * 374761393 + b * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65535f;
    }

    /**
     * The orb, its sky and stars, the island, the rim and the countdown ring, all drawn inside one
     * {@link UltraUi#batch} around the current pose.
     */
    public static void draw(GuiGraphics g, StaffSightView view, StaffSightView earlier, float moved,
                            int side, byte[] heights, byte[] colours, int gridX, int gridY, int gridZ,
                            int hue, float grow, long now, long age) {
        UltraUi.pushPalette();
        UltraUi.theme(UltraUi.Theme.ANGEL);
        // Alpha runs ahead of growth and is full once grow reaches about 0.71.
        int a = Math.round(255 * Math.max(0f, Math.min(1f, grow * 1.4f)));
        UltraUi.batch(g, () -> {
            // A soft glow behind the whole orb, tinted by the Staff's light.
            UltraUi.glow(g, 0, 0, 62.4f, UltraUi.argb(a * 56 / 255, hue));

            // The orb's dark glass.
            UltraUi.round(g, 0, 0, 0, 40f, UltraUi.argb(a * 246 / 255, UltraUi.mix(0x0C1230, hue, 0.08f)),
                    UltraUi.argb(a * 250 / 255, 0x04050C));

            {
                // The sky: zenith to haze down to the horizon, then the haze fading out below it,
                // clipped to the sphere.
                int zenith = UltraUi.mix(0x070A1C, hue, 0.10f), horizon = UltraUi.mix(0x1A2350, hue, 0.46f);
                // ground is the horizon's y in model units (y grows downward); the haze fades over
                // the 18 below it.
                float ground = -12f, soft = 18f;
                // Sky is painted in 2-unit strips from near the top of the orb down to y 6.
                for (float y = -38f; y < ground + soft; y += 2f) {
                    float y1 = Math.min(ground + soft, y + 2f);
                    // Using the strip end farther from centre gives the narrower chord, so no
                    // strip pokes outside the 38.5 circle: y -38 to -36 gives a half-width of
                    // about 6.2.
                    float nearest = Math.max(y * y, y1 * y1);
                    float r = (float) Math.sqrt(Math.max(0f, 38.5f * 38.5f - nearest));
                    if (r <= 0.5f) continue;
                    int c0, c1;
                    // Above the horizon t runs from near 0 at the top to 1 at the horizon;
                    // squaring it keeps the upper sky dark longer.
                    if (y1 <= ground) {
                        float t0 = (y + ORB) / (ground + ORB), t1 = (y1 + ORB) / (ground + ORB);
                        c0 = UltraUi.argb(a * 224 / 255, UltraUi.mix(zenith, horizon, t0 * t0));
                        c1 = UltraUi.argb(a * 224 / 255, UltraUi.mix(zenith, horizon, t1 * t1));
                    } else {
                        // Below the horizon the haze colour stays and only its alpha falls,
                        // squared, from full at ground to zero at ground + soft.
                        float t0 = Math.max(0f, 1f - (y - ground) / soft), t1 = Math.max(0f, 1f - (y1 - ground) / soft);
                        c0 = UltraUi.argb(Math.round(a * 224 / 255 * t0 * t0), horizon);
                        c1 = UltraUi.argb(Math.round(a * 224 / 255 * t1 * t1), horizon);
                    }
                    UltraUi.vertical(g, -r, y, 2f * r, y1 - y, c0, c1);
                }
                // Slowly orbiting, twinkling stars in the upper half.
                for (int i = 0; i < 16; i++) {
                    // Each star gets a fixed start angle and turns at one radian per 9 to 14
                    // seconds, both from hash of its index.
                    double home = hash(i, 7) * Math.PI * 2, drift = now / (9000.0 + 5000.0 * hash(i, 3));
                    float orbit = (0.18f + 0.74f * hash(i, 11)) * (ORB - 3f);
                    // The negated absolute sine keeps every star above the centre, flattened by
                    // 0.9 and lifted 2.
                    float x = (float) Math.cos(home + drift) * orbit, y = -Math.abs((float) Math.sin(home + drift)) * orbit * 0.90f - 2f;
                    // Twinkle runs about -0.1 to 1, so star alpha stays between about 20% and 75%.
                    float tw = 0.45f + 0.55f * (float) Math.sin(now / (260.0 + 240.0 * hash(i, 5)) + i);
                    UltraUi.glow(g, x, y, 0.90f + 0.90f * hash(i, 13), UltraUi.argb(Math.round(a * (0.25f + 0.50f * tw) * grow), UltraUi.mix(hue, 0xFFFFFF, 0.6f)));
                }
            }

            // The island, over a soft shadow.
            if (side > 0 && grow > 0.05f) {
                UltraUi.arc(g, 0, 9f, 0, 0, 37.075996f, 23.529f,
                        0, Math.PI * 2, UltraUi.argb(a * 144 / 255, 0x000000), 0x000000);
                island(g, view, earlier, moved, side, heights, colours, gridX, gridY, gridZ,
                        0, 5f, grow, now, a);
            }

            // Light on the glass: a fixed sheen, a glint sweeping the upper rim, a shade below.
            StaffGlyphs.arc(g, 0, 0, 24.18f, 37f, Math.PI * 1.08, Math.PI * 1.62,
                    0xFFFFFF, UltraUi.argb(a * 44 / 255, 0xFFFFFF));
            // The glint sweeps from 1.05 pi to 1.95 pi every 7 seconds, then jumps back.
            double glintAngle = Math.PI * 1.05 + (now % 7000L) / 7000.0 * Math.PI * 0.90;
            StaffGlyphs.arc(g, 0, 0, 33.54f, 37.5f, glintAngle, glintAngle + 0.22,
                    0xFFFFFF, UltraUi.argb(a * 48 / 255, 0xFFFFFF));
            StaffGlyphs.arc(g, 0, 0, 31.2f, 38f, Math.PI * 0.20, Math.PI * 0.80,
                    0x000000, UltraUi.argb(a * 80 / 255, 0x000000));

            // The rim: a dark band carrying two bright rings.
            UltraUi.round(g, 0, 0, ORB, ORB + 7f, UltraUi.argb(a, 0x05070D), UltraUi.argb(a, 0x0B0E18));
            UltraUi.round(g, 0, 0, ORB + 2f, ORB + 4f, UltraUi.argb(a, 0xE8F2FF), UltraUi.argb(a, 0x98B0D6));
            UltraUi.round(g, 0, 0, ORB + 4f, ORB + 5.5f, UltraUi.argb(a, 0x98B0D6), UltraUi.argb(a, 0x56698C));
            // Fine ticks around the rim.
            for (int i = 0; i < 48; i++) {
                double seam = i * Math.PI * 2 / 48;
                StaffGlyphs.arc(g, 0, 0, ORB + 2.4f, ORB + 3.4f, seam - 0.008, seam + 0.008,
                        UltraUi.argb(a * 112 / 255, 0x56698C), UltraUi.argb(a * 112 / 255, 0x56698C));
            }
            // Four gold studs on the diagonals, each with darker edges.
            for (int i = 0; i < 4; i++) {
                // Studs sit on the four diagonals; the two extra arcs paint 0.03-radian dark edges
                // on each.
                double a0 = Math.PI / 4 + i * Math.PI / 2;
                StaffGlyphs.arc(g, 0, 0, ORB + 1.4f, ORB + 6.1f, a0 - 0.13, a0 + 0.13,
                        UltraUi.argb(a, 0xFFF1B4), UltraUi.argb(a, 0xBB8626));
                StaffGlyphs.arc(g, 0, 0, ORB + 1.4f, ORB + 6.1f, a0 - 0.13, a0 - 0.10,
                        UltraUi.argb(a, 0x7F5417), UltraUi.argb(a, 0x4C2D0C));
                StaffGlyphs.arc(g, 0, 0, ORB + 1.4f, ORB + 6.1f, a0 + 0.10, a0 + 0.13,
                        UltraUi.argb(a, 0x7F5417), UltraUi.argb(a, 0x4C2D0C));
            }
            // The time left, as a ring that empties clockwise from the top.
            float life = Math.max(0f, Math.min(1f, (view.ticksLeft() - age / 50f) / 400f));
            // Near-empty rings are not drawn.
            if (life > 0.004f) {
                StaffGlyphs.arc(g, 0, 0, ORB + 6f, ORB + 7.4f, -Math.PI / 2, -Math.PI / 2 + Math.PI * 2 * life,
                        UltraUi.argb(a, UltraUi.mix(hue, 0xFFFFFF, 0.55f)), UltraUi.argb(a * 160 / 255, hue));
            }
        });

        UltraUi.popPalette();
    }

    /**
     * Returns Integer.MIN_VALUE outside the grid, outside the REACH circle around the middle cell,
     * or for the no-ground marker; otherwise clamps to -7..9. With side 31, cell (0, 15) is kept,
     * cell (0, 0) is dropped.
     */
    private static int height(byte[] heights, int side, int x, int z) {
        if (x < 0 || z < 0 || x >= side || z >= side) return Integer.MIN_VALUE;
        int c = side / 2;
        if ((x - c) * (x - c) + (z - c) * (z - c) > REACH * REACH) return Integer.MIN_VALUE;
        int h = heights[z * side + x];
        return h <= -20 ? Integer.MIN_VALUE : Math.max(-7, Math.min(9, h));
    }

    /**
     * Scales each channel by factor, capped at 255, and puts alpha in the top byte; alpha is
     * expected in 0..255.
     */
    private static int shade(int rgb, float factor, int alpha) {
        int red = Math.min(255, Math.round(((rgb >> 16) & 0xFF) * factor));
        int green = Math.min(255, Math.round(((rgb >> 8) & 0xFF) * factor));
        int blue = Math.min(255, Math.round((rgb & 0xFF) * factor));
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    private static float mixed(float before, float now, float t) {
        return before + (now - before) * t;
    }

    /**
     * The island: the ground grid, turning slowly, with each mark standing on its cell. Between
     * answers {@code moved} glides every mark from where the last answer put it to where this
     * one does.
     */
    private static void island(GuiGraphics g, StaffSightView view, StaffSightView earlier, float moved,
                               int side, byte[] heights, byte[] colours, int gridX, int gridY, int gridZ,
                               float cx, float cy, float grow, long now, int a) {
        // The turntable: one turn a minute, seen from above at PITCH.
        double spin = (now % 60000) / 60000.0 * (Math.PI * 2);
        float cosW = (float) Math.cos(spin), sinW = (float) Math.sin(spin);
        // sin 38 degrees, about 0.62, flattens depth; cos 38 degrees, about 0.79, scales heights.
        float pitch = (float) Math.sin(PITCH), rise = (float) Math.cos(PITCH);
        // Cells grow from 55% to 100% of CELL as the orb opens.
        float s = CELL * (0.55f + 0.45f * grow);
        int c = side / 2;
        // Marks only glide when both answers list the same kinds in the same order.
        boolean stepwise = earlier != null && earlier.marks().size() == view.marks().size();
        if (stepwise) {
            for (int i = 0; i < view.marks().size(); i++) {
                stepwise &= earlier.marks().get(i).kind() == view.marks().get(i).kind();
            }
        }
        float t = stepwise ? moved : 1f;
        double posX = stepwise ? earlier.x() + (view.x() - earlier.x()) * t : view.x();
        double posY = stepwise ? earlier.y() + (view.y() - earlier.y()) * t : view.y();
        double posZ = stepwise ? earlier.z() + (view.z() - earlier.z()) * t : view.z();
        float posCellX = (float) (posX - (gridX + 0.5)), posCellZ = (float) (posZ - (gridZ + 0.5)),
                posElev = (float) (posY - gridY);
        int n = view.marks().size();
        // Each mark's position in cell units relative to the grid's middle, and its clamped
        // elevation.
        float[] exX = new float[n], exY = new float[n], exZ = new float[n];
        // Which marks stand on which cell, so each is drawn right after the ground beneath it.
        List<List<Integer>> cells = new ArrayList<>(side * side);
        for (int i = 0; i < side * side; i++) cells.add(null);
        for (int i = 0; i < n; i++) {
            StaffSightView.Mark mark = view.marks().get(i);
            StaffSightView.Mark old = stepwise ? earlier.marks().get(i) : mark;
            // The old absolute position is the earlier centre plus the earlier offsets; at t 1, or
            // without gliding, the mix gives the new position.
            double ax = stepwise ? earlier.x() + old.dx() : view.x() + mark.dx();
            double az = stepwise ? earlier.z() + old.dz() : view.z() + mark.dz();
            double ay = stepwise ? earlier.y() + old.dy() : view.y() + mark.dy();
            exX[i] = mixed((float) (ax - gridX - 0.5), (float) (view.x() + mark.dx() - gridX - 0.5), t);
            exZ[i] = mixed((float) (az - gridZ - 0.5), (float) (view.z() + mark.dz() - gridZ - 0.5), t);
            // Elevation uses the same -7..9 clamp as the ground so figures stand on their cell.
            exY[i] = Math.max(-7f, Math.min(9f, mixed((float) (ay - gridY), (float) (view.y() + mark.dy() - gridY), t)));
            // A mark whose rounded cell has no drawn ground is not bucketed and so is never drawn.
            int ix = Math.round(exX[i]) + c, iz = Math.round(exZ[i]) + c;
            if (height(heights, side, ix, iz) != Integer.MIN_VALUE) {
                List<Integer> here = cells.get(iz * side + ix);
                if (here == null) {
                    here = new ArrayList<>(2);
                    cells.set(iz * side + ix, here);
                }
                here.add(i);
            }
        }

        // Back to front, so nearer cells paint over farther ones.
        int stepX = sinW >= 0 ? 1 : -1, stepZ = cosW >= 0 ? 1 : -1;
        // Radius of the glass interior arc that caps how high any corner may rise.
        float limit = 42f;
        for (int lap = 0; lap < side; lap++) {
            int z = stepZ > 0 ? lap : side - 1 - lap;
            for (int walk = 0; walk < side; walk++) {
                int x = stepX > 0 ? walk : side - 1 - walk;
                int h = height(heights, side, x, z);
                if (h == Integer.MIN_VALUE) continue;
                // The colour id is read unsigned; a map colour whose rgb is 0 is drawn mid grey.
                int map = colours[z * side + x] & 255, rgb = MapColor.m_284175_(map).f_283871_;
                if (rgb == 0) rgb = 0x707070;
                // r is 1 at REACH.
                float dx = x - c, dz = z - c, r = (float) Math.sqrt(dx * dx + dz * dz) / REACH;
                // Cells darken toward the edge of the ground.
                float dusk = r < 0.72f ? 1f : Math.max(0.42f, 1f - (r - 0.72f) / 0.28f * 0.58f);
                // Seeded by world cell, so each cell's grain stays put as new grids arrive.
                float grain = 0.94f + 0.12f * hash(gridX + x, gridZ + z);
                float[] px = new float[4], py = new float[4];
                // Corners 0 to 3 run (-,-), (+,-), (+,+), (-,+); each is rotated by the turn,
                // flattened by pitch and lifted by height.
                for (int corner = 0; corner < 4; corner++) {
                    float ix = dx + (corner == 1 || corner == 2 ? 0.5f : -0.5f), iz = dz + (corner >= 2 ? 0.5f : -0.5f);
                    px[corner] = cx + (ix * cosW - iz * sinW) * s;
                    py[corner] = cy + (ix * sinW + iz * cosW) * s * pitch - h * s * rise;
                    // Nothing rises above the inside of the glass.
                    float across = px[corner] - cx;
                    // The arc's top is 5 above centre; clamping y keeps high ground under the
                    // glass.
                    float rim = cy - 5f - (float) Math.sqrt(Math.max(0f, limit * limit - across * across));
                    py[corner] = Math.max(py[corner], rim);
                }
                // Walls on the sides facing the eye, down to the lower neighbour or to the foot.
                int besideX = height(heights, side, x + stepX, z), besideZ = height(heights, side, x, z + stepZ);
                // One below the lowest clamped height, so walls at the ground's edge reach just
                // under the lowest cells.
                int foot = -8;
                if (besideX < h) {
                    // Height 3 beside 1 drops 2 cells; beside nothing it drops to the foot, 11
                    // cells.
                    float drop = (h - Math.max(foot, besideX == Integer.MIN_VALUE ? foot : besideX)) * s * rise;
                    // The x face uses corners 1 and 2 when stepping forward, else 0 and 3; the z
                    // face below uses 3 and 2, else 0 and 1.
                    int c0 = stepX > 0 ? 1 : 0, c1 = stepX > 0 ? 2 : 3;
                    int wall = shade(rgb, 0.58f * dusk * grain, a), low = shade(rgb, 0.3f * dusk, a);
                    UltraUi.shape(g, px[c0], py[c0], wall, px[c1], py[c1], wall, px[c1], py[c1] + drop, low,
                            px[c0], py[c0] + drop, low);
                }
                if (besideZ < h) {
                    float drop = (h - Math.max(foot, besideZ == Integer.MIN_VALUE ? foot : besideZ)) * s * rise;
                    int c0 = stepZ > 0 ? 3 : 0, c1 = stepZ > 0 ? 2 : 1;
                    int wall = shade(rgb, 0.74f * dusk * grain, a), low = shade(rgb, 0.4f * dusk, a);
                    UltraUi.shape(g, px[c0], py[c0], wall, px[c1], py[c1], wall, px[c1], py[c1] + drop, low,
                            px[c0], py[c0] + drop, low);
                }
                // Higher tops are brighter: height 9 gives 1.13 before dusk and grain.
                int top = shade(rgb, (0.86f + 0.03f * h) * dusk * grain, a);
                UltraUi.shape(g, px[0], py[0], top, px[1], py[1], top, px[2], py[2], top, px[3], py[3], top);

                // Marks are drawn right after their cell so later, nearer cells can cover them.
                List<Integer> occupants = cells.get(z * side + x);
                if (occupants != null) for (int occupant : occupants) {
                    float sx = cx + (exX[occupant] * cosW - exZ[occupant] * sinW) * s;
                    float sy = cy + (exX[occupant] * sinW + exZ[occupant] * cosW) * s * pitch - exY[occupant] * s * rise;
                    // Offsetting the clock by index keeps figures from breathing and pulsing in
                    // step.
                    figure(g, view.marks().get(occupant), sx, sy, s * rise, view.yaw(), cosW, sinW, pitch, s, now + occupant * 137L, a);
                }
            }
        }
    }

    /** One mark on the island: a ground shadow, a body and a head, coloured by its kind. */
    private static void figure(GuiGraphics g, StaffSightView.Mark mark, float x, float y, float up,
                               float yaw, float cosW, float sinW, float pitch, float s, long now, int a) {
        // Kinds 2 and 4 share red; unknown kinds fall to pale grey.
        int colour = switch (mark.kind()) {
            case 0 -> 0xFFD35A;
            case 1 -> 0x74F5A2;
            case 2, 4 -> 0xFF5A5A;
            default -> 0xC9D2E4;
        };
        boolean visitor = mark.kind() == 4;
        boolean avatar = mark.kind() == 0;

        // Body height is clamped to 3..9 and visitors are a quarter taller; height 1.8 at full
        // growth gives about 4.9.
        float body = Math.max(3.0f, Math.min(9.0f, mark.height() * up * 1.5f)) * (visitor ? 1.25f : 1f);
        float breadth = visitor ? 2.2f : mark.kind() == 3 ? 1.2f : 1.6f;

        // The ground shadow.
        UltraUi.arc(g, x, y, 0, 0, breadth * 1.3f, breadth * 1.3f * pitch, 0, Math.PI * 2,
                UltraUi.argb(a * 128 / 255, 0x000000), 0);

        // The watched player: a fading wedge toward its heading and a pulsing ring.
        if (avatar) {
            double heading = Math.toRadians(yaw);
            // Heading on the ground from yaw as (-sin, cos), then rotated and flattened like the
            // cells, 3.2 cells long.
            float facingX = (float) -Math.sin(heading), facingZ = (float) Math.cos(heading);
            float tipX = x + (facingX * cosW - facingZ * sinW) * s * 3.2f, tipY = y + (facingX * sinW + facingZ * cosW) * s * pitch * 3.2f;
            // A perpendicular 0.35 of the wedge's length sets its half-width at the base.
            float normalX = -(tipY - y) * 0.35f, normalY = (tipX - x) * 0.35f * pitch;
            // Both tip vertices coincide, making a triangle that fades to transparent at the tip.
            UltraUi.shape(g, x + normalX, y + normalY, UltraUi.argb(a * 144 / 255, colour), tipX, tipY, UltraUi.argb(0, colour),
                    tipX, tipY, UltraUi.argb(0, colour), x - normalX, y - normalY, UltraUi.argb(a * 144 / 255, colour));
            // The halo radius pulses between 1.8 and 4.2.
            float halo = 3.0f + 1.2f * (float) Math.sin(now / 300.0);
            UltraUi.arc(g, x, y, halo, halo * pitch, halo + 0.8f, (halo + 0.8f) * pitch, 0, Math.PI * 2, UltraUi.argb(a * 192 / 255, colour), UltraUi.argb(0, colour));
        }

        // A slight breathing in height.
        float breath = 0.25f * (float) Math.sin(now / 420.0);
        body += breath;
        // The glow sits at the top of the body, after the breathing is added.
        if (visitor || avatar) UltraUi.glow(g, x, y - body, visitor ? 6.0f : 5.0f, UltraUi.argb(a * 112 / 255, colour));

        // The body, darker at the feet.
        UltraUi.shape(g, x - breadth / 2, y, UltraUi.argb(a, UltraUi.mix(colour, 0x000000, 0.45f)),
                x + breadth / 2, y, UltraUi.argb(a, UltraUi.mix(colour, 0x000000, 0.45f)),
                x + breadth / 2, y - body, UltraUi.argb(a, colour),
                x - breadth / 2, y - body, UltraUi.argb(a, colour));
        // The head: a diamond with a white tip.
        float head = breadth * 0.75f;
        // Head vertices: white tip above, half-white sides, body colour at the bottom point.
        UltraUi.shape(g, x, y - body - head * 1.6f, UltraUi.argb(a, 0xFFFFFF),
                x + head, y - body - head * 0.6f, UltraUi.argb(a, UltraUi.mix(colour, 0xFFFFFF, 0.50f)),
                x, y - body + head * 0.4f, UltraUi.argb(a, colour),
                x - head, y - body - head * 0.6f, UltraUi.argb(a, UltraUi.mix(colour, 0xFFFFFF, 0.50f)));
    }

}
