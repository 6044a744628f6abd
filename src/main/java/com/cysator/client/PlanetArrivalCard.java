/*
 * Shows a one-shot animated arrival panel on the HUD for a planet the server reports. receive
 * stores the packet and prebuilt manifest rows in static fields, and the overlay registered below
 * calls render every frame. render waits for a ready world, stamps startedAt, works out every beat
 * from the title and value lengths, fires blips as rows begin, and passes the elapsed time to
 * paint. paint measures and lays out the panel again on each frame from the same inputs, so only
 * the timestamps and the sound counter carry over between frames. The card clears itself once its
 * end time passes, after waiting too long, on dismiss, or on logout.
 */
package com.cysator.client;

import com.butterjaffa.noeabosses.client.AtmosphereTransition;
import com.cysator.UltraClientConfig;
import com.cysator.client.hud.HudDraw;
import com.cysator.client.hud.HudLayout;
import com.cysator.client.ui.UltraUi;
import com.cysator.divine.Domains;
import com.cysator.net.PlanetArrivalS2CPacket;
import com.cysator.sound.UltraSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The arrival readout shown when the server reports that the player has reached a planet.
 * It waits until a world is on screen, then plays once: the planet's disc inside a turning
 * lock reticle, a typed header with the universe, the name decoding letter by letter, a scan
 * bar, and the manifest rows typed out one after another, with blips on the beats. It then
 * holds briefly and fades out.
 */
@OnlyIn(Dist.CLIENT)
public final class PlanetArrivalCard {
    /**
     * The world must stay on screen without a break for this long before the card starts.
     */
    private static final long SETTLE_MS = 450L;
    /**
     * Measured from receipt, not from readiness: a card that has not started within this time is
     * dropped.
     */
    private static final long GIVE_UP_MS = 20_000L;
    private static final long SLIDE_MS = 280L;
    /**
     * This and the durations below are milliseconds measured from startedAt, the moment the card
     * actually starts.
     */
    private static final long HEADER_AT = 100L;
    private static final long TITLE_AT = 220L;
    private static final long CHAR_MS = 40L;
    private static final long DECODE_MS = 130L;
    private static final long BAR_MS = 420L;
    private static final long ROW_GAP_MS = 160L;
    private static final long TYPE_MS = 22L;
    private static final long HOLD_MS = 3_400L;
    private static final long FADE_MS = 700L;
    /**
     * Pool of scramble glyphs shown before each title letter settles.
     */
    private static final String GLYPHS = "0123456789ABCDEF#%&+=<>";
    private static final int SCOUTER = 0x7CFFA8;
    private static final int LABEL = 0x8FD8C6;
    /**
     * Width of the left column that holds the disc; all text starts at x + WORDS.
     */
    private static final int WORDS = 52;
    private static final int PAD = 8;
    /**
     * Vertical pitch of one manifest line, in pixels.
     */
    private static final int ROW = 9;
    private static final float SMALL = 0.7f;
    private static final float BODY = 0.8f;

    /**
     * One manifest line: its label, the value typed out after it, and the colour of that value.
     */
    private record Cell(Component label, String value, int colour) {}

    /**
     * A non-null value means a card is queued or playing; setting it to null stops all drawing at
     * once.
     */
    private static PlanetArrivalS2CPacket card;
    /**
     * Built once per packet in receive, so translation lookups are not repeated every frame.
     */
    private static List<Cell> cells = List.of();
    private static long receivedAt;
    /**
     * 0 means the world is not yet ready, or stopped being ready, so the settle wait must start
     * over.
     */
    private static long readyAt;
    /**
     * 0 means the card has not started; render uses this to tell waiting apart from playing.
     */
    private static long startedAt;
    /**
     * Index of the next row whose start has not yet been checked for a blip; it only counts
     * upward, so each row is considered once.
     */
    private static int sounded;

    private PlanetArrivalCard() {
    }

    /** Queues a card from the server. It waits until the world is on screen before playing. */
    public static void receive(PlanetArrivalS2CPacket packet) {
        // When the option is off the packet is ignored and any card already playing keeps going.
        if (!UltraClientConfig.planetArrivalCard()) {
            return;
        }
        // A new packet replaces any card in flight and resets all timestamps, so its timeline
        // starts again from the wait.
        card = packet;
        cells = cells(packet);
        receivedAt = Util.m_137550_();
        readyAt = 0L;
        startedAt = 0L;
        sounded = 0;
    }

    /** True while a card has been handed over and not yet finished. */
    public static boolean pending() {
        return card != null;
    }

    /**
     * The timestamps are left as they are; the next receive resets them.
     */
    public static void dismiss() {
        card = null;
    }

    /**
     * The manifest rows, in display order. Empty fields are skipped; a protected world shows
     * the protected notice in place of its rule.
     */
    private static List<Cell> cells(PlanetArrivalS2CPacket p) {
        // Rows come out in this order: world, tier, terrain, gravity, weather, life, rule. Tier
        // and gravity are always present, so the list is never empty.
        List<Cell> out = new ArrayList<>();
        if (!p.type().isEmpty()) {
            out.add(cell("world", p.type(), 0xFFFFFFFF));
        }
        out.add(cell("tier", String.valueOf(p.tier()), 0xFFFFFFFF));
        if (!p.terrain().isEmpty()) {
            out.add(cell("terrain", named("hud.cysator.arrival.terrain." + p.terrain(), p.terrain()), 0xFFFFFFFF));
        }
        // Anything below 0.999 counts as low. For example 0.5 is formatted with the root locale as
        // "0.50" and drawn in the low-gravity colour; 1.0 or above shows the standard text.
        boolean low = p.gravity() < 0.999f;
        out.add(cell("gravity", low
            ? I18n.m_118938_("hud.cysator.arrival.gravity_low", String.format(Locale.ROOT, "%.2f", p.gravity()))
            : I18n.m_118938_("hud.cysator.arrival.gravity_standard"), low ? 0xFFB8E4FF : 0xFFFFFFFF));
        if (!p.weather().isEmpty()) {
            out.add(cell("weather", named("hud.cysator.arrival.weather." + p.weather(), p.weather()),
                "clear".equals(p.weather()) ? 0xFFFFFFFF : 0xFFFFC266));
        }
        if (!p.life().isEmpty()) {
            out.add(cell("life", p.life(), 0xFFFFFFFF));
        }
        if (p.protectedWorld()) {
            out.add(cell("rule", I18n.m_118938_("hud.cysator.arrival.protected"), 0xFF8CF0A0));
        } else if (!p.rule().isEmpty()) {
            // The server colour is ORed with full alpha, so an RGB value sent without alpha still
            // draws opaque.
            out.add(cell("rule", p.rule(), 0xFF000000 | p.ruleColour()));
        }
        return out;
    }

    private static Cell cell(String label, String value, int colour) {
        // The value is stripped here, so the typing time and the layout widths both use the
        // stripped length.
        return new Cell(Component.m_237115_("hud.cysator.arrival." + label), value.strip(), colour);
    }

    /**
     * The translated name for a server-sent tag, or the raw tag with its first letter
     * capitalised when this client has no translation for it.
     */
    private static String named(String key, String raw) {
        // raw must not be empty, because substring(0, 1) would throw; the callers check this
        // first. A tag "rocky" with no translation shows as "Rocky".
        return I18n.m_118936_(key) ? I18n.m_118938_(key)
            : raw.substring(0, 1).toUpperCase(Locale.ROOT) + raw.substring(1);
    }

    /**
     * True when a world and player exist, no screen is open and no atmosphere transition is
     * running, so the card does not play behind a menu.
     */
    private static boolean worldOnScreen(Minecraft mc) {
        // If any check fails, render clears readyAt, so the settle delay starts over.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null) {
            return false;
        }
        // Any Throwable from the transition check counts as no transition running, so a failure
        // there never holds the card back.
        try {
            return !AtmosphereTransition.active();
        } catch (Throwable missing) {
            return true;
        }
    }

    private static void blip(float pitch, float volume) {
        // Pitch only picks the sound: 1.8 at the start gives the blip, and 2.0 on the rows gives
        // the type sound. Volume is doubled before it is passed on.
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
            pitch >= 1.9f ? UltraSounds.SCOUTER_TYPE.get() : UltraSounds.SCOUTER_BLIP.get(), 1.0f, volume * 2.0f));
    }

    /** Cubic ease-out over a clamped 0..1 input. */
    private static float ease(float x) {
        // For example x = 0.5 gives 1 - 0.125 = 0.875; inputs outside 0..1 give exactly 0 or 1.
        float clamped = Math.max(0, Math.min(1, x));
        return 1 - (1 - clamped) * (1 - clamped) * (1 - clamped);
    }

    /** Packs a 0..1 alpha over an opaque RGB. */
    private static int argb(float alpha, int rgb) {
        // Alpha is clamped and then truncated: 1.0 gives 255 and 0.5 gives 127.
        return ((int) (Math.max(0, Math.min(1, alpha)) * 255) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Linear blend per channel: t = 0 returns rgb and t = 1 returns with. Alpha bits are dropped.
     * A channel of 0 mixed toward 255 at 0.35 gives (int) 89.25 = 89.
     */
    private static int mix(int rgb, int with, float t) {
        int r = (int) (((rgb >> 16) & 0xFF) + (((with >> 16) & 0xFF) - ((rgb >> 16) & 0xFF)) * t);
        int gr = (int) (((rgb >> 8) & 0xFF) + (((with >> 8) & 0xFF) - ((rgb >> 8) & 0xFF)) * t);
        int b = (int) ((rgb & 0xFF) + ((with & 0xFF) - (rgb & 0xFF)) * t);
        return (r << 16) | (gr << 8) | b;
    }

    /**
     * Called every frame by the overlay. The null check skips the batch call entirely when no card
     * is pending.
     */
    static void render(GuiGraphics g, int width, int height) {
        if (card == null) {
            return;
        }
        UltraUi.batch(g, () -> renderCard(g, width, height));
    }

    private static void renderCard(GuiGraphics g, int width, int height) {
        // Read once into a local, so the frame works on a single packet even though the static
        // field may be cleared further down.
        PlanetArrivalS2CPacket p = card;
        if (p == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        long now = Util.m_137550_();
        if (startedAt == 0L) {
            // This limit also applies if the world was ready for a moment and then was not.
            if (now - receivedAt > GIVE_UP_MS) {
                card = null; // never reached a ready world; do not ambush the player later
                return;
            }
            // Any frame without a ready world resets readyAt, so the settle time must be
            // continuous.
            if (!worldOnScreen(mc)) {
                readyAt = 0L;
                return;
            }
            if (readyAt == 0L) {
                readyAt = now;
            }
            if (now - readyAt < SETTLE_MS) {
                return;
            }
            // Once this is set, later frames skip the whole waiting block.
            startedAt = now;
            blip(1.8f, 0.4f);
        }
        Font font = mc.f_91062_;
        String title = p.name().toUpperCase(Locale.ROOT);
        // For a 6-letter name: 220 + 5 * 40 + 130 = 550 ms. The last letter appears at 420 and
        // settles at 550, and the bar then ends at 970.
        long titleDone = TITLE_AT + (long) Math.max(0, title.length() - 1) * CHAR_MS + DECODE_MS;
        long barDone = titleDone + BAR_MS;
        // Recomputed every frame from fixed lengths, so the schedule never shifts while the card
        // plays.
        long[] rowStart = new long[cells.size()];
        long revealed = barDone;
        for (int i = 0; i < cells.size(); i++) {
            // Rows start 60 ms after the bar and 160 ms apart. With barDone 970, row 0 starts at
            // 1030, and a 10-character value finishes typing at 1250. revealed keeps the latest
            // finish.
            rowStart[i] = barDone + 60L + i * ROW_GAP_MS;
            revealed = Math.max(revealed, rowStart[i] + (long) cells.get(i).value().length() * TYPE_MS);
        }
        // After the last value finishes typing, the card holds for 3400 ms and then fades for 700
        // ms.
        long end = revealed + HOLD_MS + FADE_MS;
        long t = now - startedAt;
        if (t >= end) {
            card = null;
            return;
        }
        // A while loop rather than an if, so a slow frame catches up on every row it passed, and
        // each of those rows is still counted once.
        while (sounded < cells.size() && t >= rowStart[sounded]) {
            if (sounded % 2 == 0) {
                blip(2.0f, 0.16f); // a blip on every other row
            }
            sounded++;
        }
        if (mc.f_91066_.f_92062_) {
            return; // timing and sounds keep running while the HUD is hidden
        }
        paint(g, font, p, cells, width, t, titleDone, rowStart, end);
    }

    private static void paint(GuiGraphics g, Font font, PlanetArrivalS2CPacket p, List<Cell> cells,
                              int width, long t, long titleDone, long[] rowStart, long end) {
        String title = p.name().toUpperCase(Locale.ROOT);
        // Rises from 0 to 1 over the final FADE_MS before end.
        float fading = t > end - FADE_MS ? (t - (end - FADE_MS)) / (float) FADE_MS : 0f;
        // During the slide-in the fade never applies, because end is always far beyond SLIDE_MS.
        float alpha = t < SLIDE_MS ? ease(t / (float) SLIDE_MS) : 1f - fading;
        int colour = p.colour() & 0xFFFFFF;
        int light = mix(colour, 0xFFFFFF, 0.35f);
        int dark = mix(colour, 0x000000, 0.45f);
        // Measure the card before placing it, keeping it within the space the HUD layout allows.
        int cap = Math.min(width - PAD, Math.max(170, Math.min(300, HudLayout.rightLimit(width) - PAD)));
        // Content width to the right of the disc column, never below 60; for example a cap of 300
        // gives 240.
        int room = Math.max(60, cap - WORDS - PAD);
        Component header = Component.m_237115_("hud.cysator.arrival.header");
        // The universe's title shares the header line, scaled down to fit beside it.
        int headerW = HudDraw.width(font, header, SMALL);
        Component universe = Domains.plainTitle(p.universe());
        if (headerW + 10 + HudDraw.width(font, universe, SMALL) > room) {
            // Too long for the slot it has: fall back to the short universe label.
            universe = Component.m_237110_("hud.cysator.arrival.universe", p.universe());
        }
        // universeW is measured at the scale fitScale returns, so the panel width and the
        // right-aligned text agree.
        float universeScale = HudDraw.fitScale(font, universe, Math.max(20, room - headerW - 10), SMALL, 0.45f);
        int universeW = HudDraw.width(font, universe, universeScale);
        Component badge = Component.m_237115_("hud.cysator.arrival.first");
        int badgeW = p.first() ? HudDraw.pillWidth(font, badge, SMALL) : 0;
        int rawTitle = 0;
        // Each letter plus a 1 px gap, measured with the real letters. This matches how far the
        // drawing loop advances the pen.
        for (int i = 0; i < title.length(); i++) {
            rawTitle += font.m_92852_(UltraUi.dmz(String.valueOf(title.charAt(i)))) + 1;
        }
        // Clamped to 0.55–1.4. With room 240, no badge and rawTitle 120, the ratio of 2.0 clamps
        // to 1.4, giving titleW 168 and titleH round(12.6) = 13.
        float scale = Math.max(0.55f, Math.min(1.4f, (room - (badgeW > 0 ? badgeW + 6 : 0)) / (float) Math.max(1, rawTitle)));
        int titleW = Math.round(rawTitle * scale);
        int titleH = Math.round(9f * scale);
        // Lay the manifest out before sizing the panel: cells flow left to right and wrap onto
        // a new line when the next one would not fit, and each value is scaled down to fit the room.
        int count = cells.size();
        int[] cellX = new int[count];
        int[] cellRow = new int[count];
        int[] cellLabel = new int[count];
        float[] cellScale = new float[count];
        int at = 0;
        int line = 0;
        int flowW = 0;
        for (int i = 0; i < count; i++) {
            Cell c = cells.get(i);
            Component whole = Component.m_237113_(c.value());
            cellLabel[i] = HudDraw.width(font, c.label(), SMALL);
            // The value is scaled to fit the room left after its label and the 4 px gap.
            cellScale[i] = HudDraw.fitScale(font, whole, Math.max(20, room - cellLabel[i] - 4), BODY, 0.4f);
            int cellW = cellLabel[i] + 4 + HudDraw.width(font, whole, cellScale[i]);
            // at > 0 ensures the first cell on a line is always placed there, even if it
            // overflows.
            if (at > 0 && at + cellW > room) {
                line++;
                at = 0;
            }
            cellX[i] = at;
            cellRow[i] = line;
            flowW = Math.max(flowW, at + cellW);
            // Cells on the same line are separated by 12 px.
            at += cellW + 12;
        }
        // No cells means no rows, so the height then comes from the title and the 52 px floor.
        int rows = count == 0 ? 0 : line + 1;
        // The widest of title plus badge, manifest flow, and header plus universe, never less than
        // 96.
        int contentW = Math.max(96, Math.max(Math.max(titleW + (badgeW > 0 ? badgeW + 6 : 0), flowW), headerW + 10 + universeW));
        int w = WORDS + contentW + PAD;
        int headerY = 4;
        int titleY = 12;
        int barY = titleY + titleH + 2;
        int rowsY = barY + 6;
        // The 52 px floor leaves room for the disc, which is centred 26 px down with a radius of
        // 10 plus the reticle.
        int h = Math.max(52, rowsY + rows * ROW + 4);
        int[] slot = HudLayout.topSlot(width, w, h);
        if (alpha < 0.04f) {
            return;
        }
        int x = slot[0];
        // Drops in from 8 px above during the slide-in and rises up to 4 px while fading.
        int y = slot[1] - Math.round(t < SLIDE_MS ? (1f - ease(t / (float) SLIDE_MS)) * 8f : 4f * fading);
        int cx = x + WORDS;

        // The palette is popped in finally, so the planet colours cannot leak into later UI draws.
        UltraUi.pushPalette();
        try {
        UltraUi.colours(colour, mix(colour, 0xFFFFFF, 0.55f)); // the panel wears the planet's colour
        UltraUi.banner(g, x, y, w, h, Math.round(alpha * 255f));
        } finally {
            UltraUi.popPalette();
        }

        // The planet's disc: dark side, bright north-west, held inside a slowly turning reticle.
        int ex = x + WORDS / 2;
        int ey = y + 26;
        int r = 10;
        UltraUi.glow(g, ex, ey, 22.0f, argb(alpha * 0.25f, colour));
        // Draws the disc one row at a time. half is the circle's half-width at dy and is 0 at the
        // poles, which are skipped. split moves right for upper rows, so the terminator runs
        // diagonally and the top-left is lit.
        for (int dy = -r; dy <= r; dy++) {
            int half = (int) Math.round(Math.sqrt(r * r - dy * dy));
            if (half <= 0) {
                continue;
            }
            int split = ex + half / 3 - dy / 3;
            int row = ey + dy;
            // Rows above -r / 3 (integer -3) use the light tint.
            g.m_280509_(ex - half, row, Math.max(ex - half, split), row + 1, argb(alpha, dy < -r / 3 ? light : colour));
            g.m_280509_(Math.max(ex - half, split), row, ex + half, row + 1, argb(alpha, dark));
            // Single darker pixels on both edges of each row form the rim.
            g.m_280509_(ex - half, row, ex - half + 1, row + 1, argb(alpha, mix(colour, 0x000000, 0.6f)));
            g.m_280509_(ex + half - 1, row, ex + half, row + 1, argb(alpha, mix(colour, 0x000000, 0.7f)));
        }
        // lock reaches 1 at 650 ms, shrinking the reticle radius from 18 to 14. spin turns 0.15
        // degrees per millisecond.
        float lock = ease(Math.min(1f, t / 650f));
        double reach = r + 4 + 4f * (1f - lock);
        double spin = Math.toRadians(t * 0.15);
        int reticle = argb(alpha * (0.5f + 0.5f * lock), SCOUTER);
        for (int k = 0; k < 3; k++) {
            for (int deg = 0; deg < 50; deg += 4) { // three short arcs with real gaps, the reticle
                double a = spin + Math.toRadians(k * 120 + deg);
                int px = ex + (int) Math.round(Math.cos(a) * reach);
                int py = ey + (int) Math.round(Math.sin(a) * reach);
                g.m_280509_(px, py, px + 1, py + 1, reticle);
            }
        }
        // Once locked, tick is 17, and each tick is a 3 px stroke.
        int tick = (int) Math.round(reach) + 3; // tick marks at the N/E/S/W points
        g.m_280509_(ex, ey - tick - 2, ex + 1, ey - tick + 1, reticle);
        g.m_280509_(ex, ey + tick - 1, ex + 1, ey + tick + 2, reticle);
        g.m_280509_(ex - tick - 2, ey, ex - tick + 1, ey + 1, reticle);
        g.m_280509_(ex + tick - 1, ey, ex + tick + 2, ey + 1, reticle);

        // Header, typed out, with the universe it answers for dimly after it.
        if (t >= HEADER_AT) {
            String whole = header.getString();
            // 12 ms per character, with at least one character showing from HEADER_AT onward.
            int chars = (int) Math.min(whole.length(), (t - HEADER_AT) / 12L + 1);
            HudDraw.text(g, font, Component.m_237113_(whole.substring(0, chars)), cx, y + headerY, SMALL,
                argb(alpha, mix(colour, 0xFFFFFF, 0.6f)));
            if (chars >= whole.length()) {
                // The universe fades in over 260 ms, starting once the header is fully typed.
                float in = ease((t - HEADER_AT - (long) whole.length() * 12L) / 260f);
                // Right-aligned on the banner's own edge at the header's line
                HudDraw.textRight(g, font, universe, x + w - PAD, y + headerY + (SMALL - universeScale) * 4f, universeScale,
                    argb(alpha * in, 0xC9CEDA));
            }
        }

        // First-visit badge, level with the title.
        if (p.first() && t >= titleDone) {
            UltraUi.pushPalette();
            try {
            UltraUi.colours(0xFFD35A, 0xFFF4CF);
            g.m_280262_();
            g.m_280246_(1f, 1f, 1f, alpha);
            HudDraw.pill(g, font, x + w - PAD - badgeW, y + titleY + (titleH - 10) / 2, badge, SMALL,
                t < titleDone + 120L ? 0xFFFFFFFF : 0xFFFFD700);
            g.m_280262_();
            g.m_280246_(1f, 1f, 1f, 1f);
            } finally {
                UltraUi.popPalette();
            }
        }

        // The name, one letter at a time: scrambled glyphs settle into the real letter,
        // which flashes white and then turns gold.
        g.m_280168_().m_85836_();
        // Translated and scaled once, so letter positions use unscaled pen units that match
        // rawTitle.
        g.m_280168_().m_252880_(cx, y + titleY, 0.0f);
        g.m_280168_().m_85841_(scale, scale, 1f);
        int pen = 0;
        for (int i = 0; i < title.length(); i++) {
            long appear = TITLE_AT + (long) i * CHAR_MS;
            if (t < appear) {
                break;
            }
            String real = String.valueOf(title.charAt(i));
            // Blank characters settle at once, so spaces never show a scramble glyph.
            boolean settled = t >= appear + DECODE_MS || real.isBlank();
            String shown = settled ? real
                : String.valueOf(GLYPHS.charAt((int) ((t / 45L + i * 7L) % GLYPHS.length())));
            Component c = UltraUi.dmz(shown);
            // Scrambled letters use SCOUTER, then white for 90 ms after settling, then gold.
            int ink = !settled ? SCOUTER : t < appear + DECODE_MS + 90L ? 0xFFFFFF : 0xFFD700;
            if (alpha > 0.03f) {
                // The shadow is offset 1 px in the dark tint and drawn before the letter.
                g.m_280614_(font, c, pen + 1, 1, argb(alpha * 0.9f, dark), false);
                g.m_280614_(font, c, pen, 0, argb(alpha, ink), false);
            }
            // The pen advances by the real letter's width even while scrambled, so letters never
            // shift when they settle.
            pen += font.m_92852_(UltraUi.dmz(real)) + 1;
        }
        g.m_280168_().m_85849_();

        // The scan bar sweeps left to right under the name as it firms, then holds.
        int barW = contentW;
        // Stays at 0 until titleDone and reaches 1 BAR_MS later.
        float fill = Math.max(0f, Math.min(1f, (t - titleDone) / (float) BAR_MS));
        int filled = Math.round(barW * fill);
        // Segments of 6 px with 1 px gaps; the last one is cut off at barW.
        for (int sx = 0; sx < barW; sx += 7) {
            int end1 = Math.min(barW, sx + 6);
            boolean lit = sx < filled;
            g.m_280509_(cx + sx, y + barY, cx + end1, y + barY + 2,
                argb(alpha * (lit ? 1f : 0.25f), lit ? light : colour));
        }
        // The white sweep head shows only while the bar is filling.
        if (fill > 0 && fill < 1) {
            g.m_280509_(cx + filled, y + barY - 1, cx + filled + 1, y + barY + 3, argb(alpha, 0xFFFFFF));
        }

        // The manifest, typed out row by row, each value in its own colour. A blinking "_"
        // follows a value while it is still being typed.
        for (int i = 0; i < cells.size() && t >= rowStart[i]; i++) {
            Cell c = cells.get(i);
            int rx = cx + cellX[i];
            int ry = y + rowsY + cellRow[i] * ROW;
            HudDraw.text(g, font, c.label(), rx, ry + (BODY - SMALL) * 4f, SMALL, argb(alpha, LABEL));
            float valueScale = cellScale[i];
            // At least one character once the row starts, then one more every TYPE_MS.
            int chars = (int) Math.min(c.value().length(), (t - rowStart[i]) / TYPE_MS + 1);
            Component value = Component.m_237113_(c.value().substring(0, chars));
            int vx = rx + cellLabel[i] + 4;
            HudDraw.text(g, font, value, vx, ry + (BODY - valueScale) * 4f, valueScale, argb(alpha, c.colour()));
            // The cursor blinks on a 240 ms cycle and sits just past the typed text at the value's
            // scale.
            if (chars < c.value().length() && (t / 120L) % 2 == 0) {
                HudDraw.text(g, font, Component.m_237113_("_"), vx + UltraUi.width(font, value) * valueScale, ry, valueScale,
                    argb(alpha, SCOUTER));
            }
        }
    }

    /** Registers the card as a GUI overlay above the boss bars, on the client only. */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class PlanetArrivalCardRegistration {
        private PlanetArrivalCardRegistration() {
        }

        /**
         * The overlay registration event is delivered on the mod bus, which is why this subscriber
         * names Bus.MOD.
         */
        @SubscribeEvent
        public static void registerPlanetArrivalCard(RegisterGuiOverlaysEvent event) {
            // Layered above the boss bars, and skipped entirely while HudLayout reports hidden.
            event.registerAbove(VanillaGuiOverlay.BOSS_EVENT_PROGRESS.id(), "planet_arrival", (gui, g, partial, width, height) -> {
                if (!HudLayout.hidden()) {
                    PlanetArrivalCard.render(g, width, height);
                }
            });
        }
    }

    /**
     * No bus is named, so this subscriber listens on the default game bus, where logout events
     * arrive.
     */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
    public static final class PlanetArrivalCardEvents {
        private PlanetArrivalCardEvents() {
        }

        @SubscribeEvent
        public static void clearPlanetArrivalCard(ClientPlayerNetworkEvent.LoggingOut event) {
            card = null; // a queued arrival must not ambush the next world the player enters
        }
    }
}
