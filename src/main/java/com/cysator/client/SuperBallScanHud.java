/*
 * Holds the latest Super Dragon Ball Radar snapshot from the server in static fields and draws a
 * status panel from it while the radar is held. receive stores each packet's state with a
 * timestamp, then compares it against the previous values to push a notice for a newly recovered
 * ball or for a universe change. render runs after the hotbar overlay, checks that a player and
 * world exist, that the HUD is shown, the snapshot is fresh and the radar held, then draws panel
 * inside one batch, using orb and small for each ball. ballIn lets other code ask which
 * unrecovered ball lies in a universe, and logging out clears active so old state stops drawing.
 */
package com.cysator.client;

import com.butterjaffa.noeabosses.DeepSpaceItems;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.client.DeepSpaceKeyMappings;
import com.cysator.client.hud.HudDraw;
import com.cysator.client.hud.HudLayout;
import com.cysator.client.notify.Notice;
import com.cysator.client.notify.UltraNotices;
import com.cysator.client.ui.UltraUi;
import com.cysator.net.SuperBallScanS2CPacket;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Super Dragon Ball Radar status panel: shows the player's current universe, the seven
 * balls with the universe each one lies in, which ones are recovered, and a summary line.
 * Drawn while the radar is held and the last server snapshot is fresh.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class SuperBallScanHud {
    /**
     * Panel size in unscaled units; every coordinate in panel is laid out inside this box before
     * the whole panel is scaled by s.
     */
    private static final int W = 190;
    private static final int H = 80;
    private static final int NOEA_PANEL = 128;
    private static final int STAT_BARS = 66;
    /** Snapshots older than this stop rendering. */
    private static final long FRESH_MS = 6000L;

    private static final int GOLD = 0xFFFFD187; // title and header glyph
    private static final int CYAN = 0xFF70E8DD; // codes of balls in the current universe
    private static final int TEXT = 0xFFE3F8F2; // codes of balls elsewhere
    private static final int MUTED = 0xFF8FA3B8; // footer summary
    private static final int DONE = 0xFF7FD79A; // recovered balls

    /** Star positions for the one- to seven-star balls, relative to the orb radius. */
    private static final float[][][] STARS = {
            {{0f, 0f}},
            {{-.3f, .22f}, {.3f, -.22f}},
            {{0f, -.36f}, {-.34f, .24f}, {.34f, .24f}},
            {{-.3f, -.3f}, {.3f, -.3f}, {-.3f, .3f}, {.3f, .3f}},
            {{-.36f, -.34f}, {.36f, -.34f}, {0f, 0f}, {-.36f, .34f}, {.36f, .34f}},
            {{-.4f, -.26f}, {0f, -.4f}, {.4f, -.26f}, {-.4f, .26f}, {0f, .4f}, {.4f, .26f}},
            {{0f, 0f}, {0f, -.46f}, {.4f, -.23f}, {.4f, .23f}, {0f, .46f}, {-.4f, .23f}, {-.4f, -.23f}},
    };

    /**
     * True only when the server reported an active radar with exactly seven universes, which keeps
     * every universes[star - 1] read in bounds once fresh() passes.
     */
    private static boolean active;
    private static int here = 7;
    /**
     * Stays empty until the first snapshot; fresh() is false until then, so this array is never
     * indexed while empty.
     */
    private static byte[] universes = new byte[0];
    /**
     * Bitmask where bit n (1-7) marks ball n as recovered; bit 0 is never read.
     */
    private static int recovered;
    /** Client time of the last received snapshot. */
    private static long received;

    private SuperBallScanHud() {
    }

    public static void receive(SuperBallScanS2CPacket packet) {
        // Notices only fire when a fresh snapshot was already known, so the first one stays silent.
        boolean known = fresh();
        int priorRecovered = recovered;
        int priorHere = here;
        active = packet.active() && packet.universes().length == 7;
        here = packet.here();
        universes = packet.universes();
        recovered = packet.recovered();
        // Client millisecond clock, compared against FRESH_MS in fresh().
        received = Util.m_137550_();
        if (known && active) notices(priorRecovered, priorHere);
    }

    private static void notices(int priorRecovered, int priorHere) {
        // Bits 1-7 mark the recovered balls.
        int gained = recovered & ~priorRecovered & 0xFE;
        int found = Integer.bitCount(recovered & 0xFE);
        if (gained != 0) {
            // Index of the highest set bit, so 32 gives 32 - 26 - 1 = 5; when several balls arrive
            // in one snapshot, only the highest star is named.
            int star = 32 - Integer.numberOfLeadingZeros(gained) - 1;
            // All seven recovered gives the completion notice; otherwise an objective notice shows
            // progress found / 7, for example 3 balls giving about 0.43.
            if (found >= 7) UltraNotices.push(Notice
                    .of("super_ball", 0xFFB347, UltraUi.Seal.COMPLETE, Component.m_237115_("hud.cysator.notice.balls_all"), Component.m_237115_("hud.cysator.notice.balls_all_line"))
                    .withChips(Component.m_237110_("hud.cysator.notice.balls_count", 7)).withProgress(1F).moment());
            else UltraNotices.push(Notice.of("super_ball", 0xFFB347, UltraUi.Seal.OBJECTIVE, Component.m_237115_("hud.cysator.notice.ball"), Component.m_237110_("hud.cysator.notice.ball_line", star, found))
                    .withProgress(found / 7.0F).big());
            // Returning here means one snapshot never yields both a recovery notice and a scan
            // notice.
            return;
        }
        if (here != priorHere) {
            int local = 0;
            // Counts the unrecovered balls lying in the universe just entered; no notice is pushed
            // when that count is zero.
            for (int star = 1; star <= 7; star++) if (universes[star - 1] == here && (recovered & 1 << star) == 0) local++;
            if (local > 0) UltraNotices.push(Notice.of("super_scan", 0x5FA8FF, UltraUi.Seal.INFO, Component.m_237115_("hud.cysator.super_scan.title"), Component.m_237110_(local == 1 ? "hud.cysator.notice.scan_one" : "hud.cysator.notice.scan_some", local, here)));
        }
    }

    /** Styled text when the HUD kit is on, plain text otherwise. */
    private static Component face(Component text) {
        return HudDraw.kit() ? UltraUi.dmz(text) : text;
    }

    /** Whether the last snapshot is recent enough to render. */
    private static boolean fresh() {
        // received starts at 0 and active at false, so nothing counts as fresh before the first
        // snapshot.
        return active && Util.m_137550_() - received < FRESH_MS;
    }

    /**
     * The 1-7 dragon ball still to recover in {@code universe} - 0 when no unrecovered ball
     * lies there or there is no fresh, active radar state.
     */
    public static int ballIn(int universe) {
        if (!fresh()) return 0;
        // Scans from star 1 upward, so the lowest unrecovered ball in that universe wins.
        for (int star = 1; star <= 7; star++)
            if (universes[star - 1] == universe && (recovered & 1 << star) == 0) return star;
        return 0;
    }

    /** Whether the player holds the radar in either hand. */
    private static boolean holdingRadar(Minecraft mc) {
        Item radar = DeepSpaceItems.SUPER_DRAGON_BALL_RADAR.get();
        return mc.f_91074_.m_21205_().m_150930_(radar) || mc.f_91074_.m_21206_().m_150930_(radar);
    }

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        // Drawing only after the hotbar overlay makes the panel appear once per frame, on top of
        // the hotbar.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        Minecraft mc = Minecraft.m_91087_();
        // The null checks come first because holdingRadar dereferences the player.
        if (mc.f_91074_ == null || mc.f_91073_ == null || HudLayout.hidden() || !fresh() || !holdingRadar(mc)) return;
        GuiGraphics g = event.getGuiGraphics();
        // The whole panel is drawn as one batch.
        com.cysator.client.ui.UltraUi.batch(g, () -> panel(g, mc));
    }

    private static void small(GuiGraphics g, Font font, Component text, float cx, float y, int argb) {
        // Translates to the centre point, scales by 0.75 and draws at minus half the text width,
        // so the text is centred on cx; the push/pop leaves the caller's pose unchanged.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        g.m_280614_(font, text, -font.m_92852_(text) / 2, 0, argb, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Draws one dragon ball with its stars. Recovered balls are dimmed and get a check mark;
     * unrecovered balls in the current universe get a pulsing glow and ring.
     */
    private static void orb(GuiGraphics g, float cx, float cy, float r, int star, boolean found, boolean here, float pulse) {
        if (here && !found) {
            // pulse runs from 0 to 1, so the glow alpha swings between 70 and 120 and its radius
            // between 2r and 2.25r, while the ring alpha swings between 150 and 240.
            UltraUi.glow(g, cx, cy, r * (2f + .25f * pulse), UltraUi.argb(Math.round(70 + 50 * pulse), 0x70E8DD));
            UltraUi.ring(g, cx, cy, r + 1.6f, r + 2.6f,
                    UltraUi.argb(Math.round(150 + 90 * pulse), 0x9FFFF2), UltraUi.argb(0, 0x70E8DD));
        }
        // Recovered balls use a greyed body and rim in place of the orange palette.
        int body = found ? 0xFF8C8577 : 0xFFFFD45E, rim = found ? 0xFF4E4A44 : 0xFFE0781E;
        UltraUi.ring(g, cx, cy, 0f, r, body, rim);
        UltraUi.ring(g, cx, cy, r - 1f, r, UltraUi.argb(0, rim), found ? 0xFF2F2C29 : 0xFF8A3E10);
        UltraUi.glow(g, cx - r * 0.34f, cy - r * 0.38f, r * 0.55f, UltraUi.argb(found ? 60 : 150, 0xFFFFFF));
        int speck = found ? 0xFF6B4A45 : 0xFFD0261C;
        // star must be 1-7 to index STARS; star dots are at least 1 unit wide, and r = 8.5 gives
        // 1.36.
        for (float[] at : STARS[star - 1]) UltraUi.ring(g, cx + at[0] * r, cy + at[1] * r, 0f,
                Math.max(1f, r * 0.16f), speck, speck);
        if (found) {
            UltraUi.line(g, cx - r * 0.5f, cy + r * 0.05f, cx - r * 0.12f, cy + r * 0.45f, 1.6f, DONE, DONE);
            UltraUi.line(g, cx - r * 0.12f, cy + r * 0.45f, cx + r * 0.60f, cy - r * 0.45f, 1.6f, DONE, DONE);
        }
    }

    private static void panel(GuiGraphics g, Minecraft mc) {
        Font font = mc.f_91062_;
        // Only shrinks, never enlarges: a 336x300 screen gives s = min(0.8, 1) = 0.8.
        float s = Math.min(1f, Math.min(g.m_280182_() / 420f, g.m_280206_() / 300f));
        // In deep space the panel sits higher; if that leaves too little room above,
        // it moves to the next column instead.
        boolean noea = mc.f_91073_.m_46472_().equals(DeepSpaceTravel.SPACE);
        // Example: with a height of 250, s = 0.833, so the deep space yTop is 250 - 42 - 176.7 =
        // 31.3 < 66; the code then falls back to 141.3 with x = 171.7.
        float yTop = g.m_280206_() - 42 - (noea ? 212f * s : H * s);
        float x = 10f;
        if (noea && yTop < 66f) {
            yTop = g.m_280206_() - 42 - H * s;
            x = 10f + 194f * s;
        }
        g.m_280168_().m_85836_();
        // The clamp keeps the panel at least 2 units below the top edge.
        g.m_280168_().m_252880_(x, Math.max(2f, yTop), 0);
        g.m_280168_().m_85841_(s, s, 1f);

        UltraUi.plate(g, com.cysator.client.ui.UltraUi.Theme.MULTIVERSE, 0, 0, W, H);

        // Header: diamond glyph, title and current-universe pill.
        UltraUi.line(g, 9f, 10.5f, 13f, 6.5f, 1.2f, GOLD, GOLD);
        UltraUi.line(g, 13f, 6.5f, 17f, 10.5f, 1.2f, GOLD, GOLD);
        UltraUi.line(g, 17f, 10.5f, 13f, 14.5f, 1.2f, GOLD, GOLD);
        UltraUi.line(g, 13f, 14.5f, 9f, 10.5f, 1.2f, GOLD, GOLD);
        g.m_280614_(font, face(Component.m_237115_("hud.cysator.super_scan.title")), 22, 7, GOLD, false);
        Component where = face(Component.m_237110_("hud.cysator.super_scan.you", here));
        int phW = font.m_92852_(where) + 10;
        UltraUi.horizontal(g, W - 8 - phW, 5, phW, 12, UltraUi.argb(70, 0x70E8DD), UltraUi.argb(150, 0x2C8F9A));
        g.m_280614_(font, where, W - 3 - phW, 7, 0xFFEFFFFC, false);
        UltraUi.horizontal(g, 8, 20, W - 16, 1, UltraUi.argb(190, 0xFFD187), UltraUi.argb(0, 0xFFD187));

        // The seven-ball row, spaced from the panel width.
        float pulse = 0.5f + 0.5f * (float) Math.sin(Util.m_137550_() / 380.0);
        int inHere = 0, elsewhere = 0, done = 0;
        // (190 - 30) / 6 = 26.67, placing ball centres from 15 to 175, symmetric inside the
        // 190-wide plate.
        float gap = (W - 30f) / 6f;
        for (int star = 1; star <= 7; star++) {
            float cx = 15 + (star - 1) * gap, cy = 37f, r = 8.5f;
            int u = universes[star - 1];
            boolean complete = (recovered & 1 << star) != 0;
            boolean sameUniverse = u == here;
            orb(g, cx, cy, r, star, complete, sameUniverse, pulse);

            Component code = face(complete ? Component.m_237115_("hud.cysator.super_scan.got")
                    : Component.m_237110_("hud.cysator.super_scan.short", u));
            small(g, font, code, cx, 50, complete ? DONE : sameUniverse ? CYAN : TEXT);
            // Each ball lands in exactly one count, so done + inHere + elsewhere is always 7.
            if (complete) done++;
            else if (sameUniverse) inHere++;
            else elsewhere++;
        }
        UltraUi.horizontal(g, 8, 60, W - 16, 1, UltraUi.argb(60, 0xFFFFFF), UltraUi.argb(0, 0xFFFFFF));
        // Footer summary, centred and shrunk to fit the panel width.
        Component hint = face(done == 7 ? Component.m_237115_("hud.cysator.super_scan.all") : elsewhere == 0
                ? Component.m_237115_("hud.cysator.super_scan.all_here")
                : Component.m_237110_("hud.cysator.super_scan.summary", inHere, elsewhere, DeepSpaceKeyMappings.GALAXY_MAP.m_90863_()));
        // Keeps the scaled footer within 178 units: a 300-wide hint is 225 scaled, so foot = 0.79.
        float foot = Math.min(1f, 178f / (font.m_92852_(hint) * 0.75f));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(W / 2f, 66f, 0);
        g.m_280168_().m_85841_(0.75f * foot, 0.75f * foot, 1f);
        g.m_280614_(font, hint, -font.m_92852_(hint) / 2, 0, MUTED, false);
        g.m_280168_().m_85849_();
        // The second pop matches the push that positioned and scaled the whole panel.
        g.m_280168_().m_85849_();
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Makes fresh() false, which hides the panel, makes ballIn return 0 and keeps the first
        // snapshot after the next login silent.
        active = false;
    }
}
