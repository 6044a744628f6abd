/*
 * Draws a slanted health bar for the mob that the tracked kill objective names, and announces its
 * defeat when it dies. A client overlay registered above the vanilla boss bar calls render each
 * frame. render finds the nearest matching living mob, updates the shared static state (tracked
 * entity id, lagging damage trail, timestamps), picks a screen spot that avoids the quest tracker
 * and DMZ panels, then hands off to one of two drawing styles: a float-precision kit look or an
 * older pixel-row look. Both styles return the bottom y they drew to, which render reports to
 * HudLayout.
 */
package com.cysator.client.hud;

import com.cysator.client.notify.Notice;
import com.cysator.client.notify.UltraNotices;
import com.cysator.client.ui.UltraUi;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * An RPG-style boss bar for the tracked saga boss, registered <b>above the vanilla boss event bar</b>
 * overlay.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class SagaBossBarHud {

    /**
     * Used twice: as the half-size of the search box around the player and as the strict upper
     * limit on distance. A mob in a corner of the box but more than 96 blocks away is therefore
     * ignored.
     */
    private static final double RANGE = 96.0;
    // Bar geometry. The DMZ panels reach x=216 and y=52, so the bar prefers to start right of
    // that block.
    private static final int WIDTH = 196, BAR_HEIGHT = 11, SLANT = 6;
    private static final int DMZ_HUD_RIGHT = 216, DMZ_HUD_BOTTOM = 52; // layout-aware placement
    private static final int GOLD = 0xFFE3B341, GOLD_DARK = 0xFF7A5A12;
    private static final int RED_TOP = 0xFFF0473B, RED_BOTTOM = 0xFF8C1610, TRAIL = 0xFFFFE3B8;

    /**
     * Entity id of the boss shown last frame; -1 means none. A change of id restarts the trail and
     * the rise-in animation.
     */
    private static int bossId = -1;
    /**
     * Share of the bar covered by the pale damage trail. It drains toward the real health share
     * after a hit.
     */
    private static float trailing = 1.0f;
    /**
     * Time of the previous drawn frame, used to scale the trail's drain by elapsed time.
     */
    private static long lastFrame;
    /**
     * Time the current boss was first drawn, which drives the 400 ms rise-in.
     */
    private static long appearedAt;

    private SagaBossBarHud() {}

    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class SagaBossBarOverlay {
        @SubscribeEvent
        public static void registerSagaBossBar(RegisterGuiOverlaysEvent event) {
            // The lambda gets the screen width and passes it to render. HudLayout.draw wraps the
            // call so the bar takes part in the shared HUD layout.
            event.registerAbove(VanillaGuiOverlay.BOSS_EVENT_PROGRESS.id(), "saga_boss_bar",
                    (gui, g, partialTick, width, height) -> HudLayout.draw(g,
                            () -> render(g, width)));
        }
    }

    /** The tracked objective's mob: the nearest living match within range of the player. */
    static LivingEntity currentBoss(Minecraft mc) {
        // Returns null unless an objective with an entity id exists and both the player and the
        // level are loaded.
        KillObjective objective = DamagePreview.trackedBoss();
        if (objective == null || objective.getEntityId() == null || mc.f_91074_ == null || mc.f_91073_ == null) return null;
        // If the id cannot be parsed, wanted is null and the loop below matches nothing.
        ResourceLocation wanted = ResourceLocation.m_135820_(objective.getEntityId());
        LivingEntity best = null;
        double bestDistance = RANGE;
        // The query only returns entities that pass the alive test, so dead mobs never become the
        // boss.
        for (LivingEntity e : mc.f_91073_.m_6443_(LivingEntity.class,
                mc.f_91074_.m_20191_().m_82400_(RANGE), LivingEntity::m_6084_)) {
            if (wanted == null || !wanted.equals(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()))) continue;
            double d = e.m_20270_(mc.f_91074_);
            // The strict comparison keeps the first mob found when two are at equal distance.
            if (d < bestDistance) { best = e; bestDistance = d; }
        }
        return best;
    }

    private static void render(GuiGraphics g, int screenWidth) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn when there is no local player or when the checked option flag is set.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        LivingEntity boss = currentBoss(mc);
        // With no boss in range, the previous id is checked once. If that entity can still be
        // looked up and is dying, a large "boss down" notice is pushed, naming the saga when one
        // resolves. Setting bossId to -1 afterwards stops the notice from repeating on later
        // frames.
        if (boss == null) {
            if (bossId != -1 && mc.f_91073_ != null) {
                Entity was = mc.f_91073_.m_6815_(bossId);
                if (was instanceof LivingEntity fallen && fallen.m_21224_()) {
                    Component saga = sagaTitle(mc);
                    UltraNotices.push(Notice.of("saga_boss", 0xFFD35A,
                            UltraUi.Seal.COMPLETE, Component.m_237115_("hud.cysator.notice.boss_down"),
                            saga == null ? fallen.m_5446_()
                                    : Component.m_237110_("hud.cysator.notice.boss_of",
                                            fallen.m_5446_(), saga)).big());
                }
            }
            bossId = -1;
            return;
        }
        // Fetched again so the transform marker can read its trigger share.
        KillObjective objective = DamagePreview.trackedBoss();

        // Max health is floored at 1 to avoid dividing by zero, and the result is clamped. For
        // example, 30 health out of 120 gives 0.25.
        float fraction = Mth.m_14036_(boss.m_21223_() / Math.max(1f, boss.m_21233_()), 0f, 1f);
        long now = System.currentTimeMillis();
        // A new boss snaps the trail to the current share. Otherwise the trail drains 0.35 of the
        // bar per second and never drops below the health share. For example, with the trail at
        // 0.8, health at 0.5 and 100 ms since the last frame, the trail becomes 0.765. Healing
        // snaps the trail up to match.
        if (boss.m_19879_() != bossId) { bossId = boss.m_19879_(); trailing = fraction; appearedAt = now; }
        else if (trailing > fraction) trailing = Math.max(fraction, trailing - ((now - lastFrame) / 1000f) * 0.35f);
        else trailing = fraction;
        lastFrame = now;

        Font font = mc.f_91062_;
        // Left edge and bottom of the quest tracker, widened to the DMZ tracker's bounds
        // when that one is shown.
        int trackerLeft = HudSettings.trackerMode() == HudSettings.TrackerMode.OFF
                ? screenWidth - 4 : screenWidth - 150 - 10;
        // A value of zero or less means the tracker has no known bottom, and the overlap push
        // further down is skipped.
        int trackerBottom = QuestTrackerHud.lastBottom;
        if (DmzTrackerBounds.visible()) {
            trackerLeft = Math.min(trackerLeft, DmzTrackerBounds.left() - 6);
            trackerBottom = Math.max(trackerBottom, DmzTrackerBounds.bottom());
        }
        // Three spots, best-first: the kit's top slot, an open track right of the DMZ panels,
        // else centred on screen, pushed below the tracker if the two would overlap.
        int x, y;
        // Example of the second case: a screen 854 wide with the tracker on gives trackerLeft =
        // 694. The open track is 478 ≥ 196, so x = 216 + 141 = 357. On a screen 400 wide the bar
        // centres at x = 102. Its right edge at 298 passes trackerLeft 240, so it drops to 4 px
        // below the tracker.
        if (HudDraw.kit()) {
            int[] slot = HudLayout.topSlot(screenWidth, 200, 43);
            x = slot[0] + 2;
            y = slot[1] + 1; // the gold label sits just above the bar; label + frame ≈ 43 tall
        } else if (trackerLeft - DMZ_HUD_RIGHT >= WIDTH) {
            x = DMZ_HUD_RIGHT + (trackerLeft - DMZ_HUD_RIGHT - WIDTH) / 2;
            y = HudLayout.top();
        } else {
            x = (screenWidth - WIDTH) / 2;
            y = Math.max(HudLayout.top(), DMZ_HUD_BOTTOM);
            if (x + WIDTH > trackerLeft && trackerBottom > 0) y = Math.max(y, trackerBottom + 4);
        }

        // easeOutQuad rise on spawn
        float appear = Mth.m_14036_((now - appearedAt) / 400f, 0f, 1f);
        // An ease-out curve. After 200 ms, appear = 0.5 and ease = 0.75, so the bar sits 3.5 px
        // above its final spot. At first appearance it starts 14 px above.
        float ease = 1f - (1f - appear) * (1f - appear);
        // The pose pushed here must be popped after drawing, or the upward shift would carry into
        // later overlays.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, (1f - ease) * -14f, 0);

        int bottom = HudDraw.kit()
                ? drawKit(g, mc, font, boss, objective, fraction, x, y, now)
                : drawOld(g, mc, font, boss, objective, fraction, x, y, now);
        g.m_280168_().m_85849_();
        // Hands the drawn bottom edge to HudLayout.
        HudLayout.used(bottom);
    }

    // ── Kit look ────────────────────────────────────────────────────────────
    // Float-precision slanted shapes: centred name between two ◆ pips, a gold rim, a dark
    // inset and a glossy red fill.

    /** Slanted parallelogram filled to {@code share} of the track, top-to-bottom gradient. */
    private static void slant(GuiGraphics g, float x, float y, float w, float h,
                              float share, int top, int bottom) {
        // The top edge starts SLANT px right of the bottom edge, so only w − SLANT is the fillable
        // length. For example, share 0.5 on the 196-wide bar fills 95 px. A share of zero draws
        // nothing.
        float filled = (w - SLANT) * Mth.m_14036_(share, 0f, 1f);
        if (filled <= 0f) return;
        UltraUi.shape(g,
                x + SLANT, y, top,
                x + SLANT + filled, y, top,
                x + filled, y + h, bottom,
                x, y + h, bottom);
    }

    /** Thin slanted line across the bar at {@code share} of the track. */
    private static void slantLine(GuiGraphics g, float x, float y, float w, float h,
                                  float share, float thick, int colour) {
        // The share is not clamped here; callers pass values already in 0..1.
        float at = (w - SLANT) * share;
        UltraUi.line(g, x + SLANT + at, y, x + at, y + h, thick, colour, colour);
    }

    /** A ◆ pip, light on the upper-left edges and dark on the lower-right ones. */
    private static void diamond(GuiGraphics g, float cx, float cy, float r, int light, int dark) {
        UltraUi.shape(g,
                cx, cy - r, light,
                cx + r, cy, dark,
                cx, cy + r, dark,
                cx - r, cy, light);
    }

    /** Returns the {@code y} just below what was drawn. */
    private static int drawKit(GuiGraphics g, Minecraft mc, Font font, LivingEntity boss,
                               KillObjective objective, float fraction, int x, int y, long now) {
        // Name centred over the bar (bar centre x+98), flanked by ◆ pips —
        // shrunk to fit 168 px so long names don't clip the corners.
        Component name = Component.m_237113_(boss.m_5446_().getString().toUpperCase(Locale.ROOT));
        // The name must fit within 168 px, which leaves 14 px on each side for the pips.
        float nameScale = HudDraw.fitScale(font, name, WIDTH - 28, 1f, 0.6f);
        float nameWidth = UltraUi.width(font, name) * nameScale;
        float middle = x + WIDTH / 2f;
        g.m_280168_().m_85836_();
        // Dropping the text by (1 − scale) × 4 keeps a shrunk name near the vertical centre of the
        // pips. At scale 0.6 the shift is 1.6 px.
        g.m_280168_().m_252880_(middle, y + (1f - nameScale) * 4f, 0);
        g.m_280168_().m_85841_(nameScale, nameScale, 1f);
        UltraUi.centered(g, font, name, 0, 0, GOLD);
        // The pips are placed 8 px beyond the scaled name's half-width, so they always hug the
        // name whatever its length.
        g.m_280168_().m_85849_();           // pips stay full size around the centred name
        diamond(g, middle - nameWidth / 2f - 8f, y + 4f, 3f, 0xFFFF8A7A, 0xFFE8483C);
        diamond(g, middle + nameWidth / 2f + 8f, y + 4f, 3f, 0xFFFF8A7A, 0xFFE8483C);

        // Saga attribution (soft cream), then the frame box: bright rim → inset → track.
        Component saga = sagaName(mc);
        // The bar sits 11 px under the name, plus 6 more when a saga line is shown.
        int barY = y + 11;
        if (saga != null) {
            HudDraw.outlinedCentred(g, font, saga, middle, y + 10f, 0.65f, 0xFFD9C7A3);
            barY += 6;
        }
        int rim = GOLD;
        if (fraction < 0.25f) {
            // sin(now / 140) is remapped to 0..1, which gives one pulse about every 880 ms.
            float beat = (Mth.m_14031_(now / 140.0f) + 1f) * 0.5f;
            rim = lerpColor(GOLD, 0xFFFF3B2F, beat);   // pulses toward red below 25%
        }
        // Layers are painted back to front. Later fills cover earlier ones, so the red fill hides
        // the trail except for the part the boss has just lost.
        slant(g, x - 2, barY - 2, WIDTH + 4, BAR_HEIGHT + 4, 1f, 0xFF000000 | UltraUi.mix(rim, 0xFFFFFF, 0.45f),
                0xFF000000 | UltraUi.mix(rim, 0x000000, 0.35f));
        slant(g, x - 1, barY - 1, WIDTH + 2, BAR_HEIGHT + 2, 1f, 0xFF3A2A0A, 0xFF1A1204); // glossy bezel
        slant(g, x, barY, WIDTH, BAR_HEIGHT, 1f, 0xFF1A0A0C, 0xFF0A0506);                 // inset well
        slant(g, x, barY, WIDTH, BAR_HEIGHT, trailing, TRAIL, 0xFFE0B98A);                 // damage shadow
        slant(g, x, barY, WIDTH, BAR_HEIGHT, fraction, RED_TOP, RED_BOTTOM);               // the fight
        // Glossy sheen: a bright upper band and a bright line at the fill's edge.
        float filled = (WIDTH - SLANT) * fraction;
        if (filled > 0f) {
            // The sheen runs from 8% to 46% of the bar height. Each edge is shifted by SLANT × (1
            // − t) so the band follows the slant, and it fades from partial white to clear.
            float t0 = 0.08f, t1 = 0.46f;
            UltraUi.shape(g,
                    x + SLANT * (1f - t0), barY + BAR_HEIGHT * t0, 0x70FFFFFF,
                    x + SLANT * (1f - t0) + filled, barY + BAR_HEIGHT * t0, 0x70FFFFFF,
                    x + SLANT * (1f - t1) + filled, barY + BAR_HEIGHT * t1, 0x00FFFFFF,
                    x + SLANT * (1f - t1), barY + BAR_HEIGHT * t1, 0x00FFFFFF);
            // No edge line is drawn at full health, where the edge would sit on the bar's end.
            if (fraction < 1f) slantLine(g, x, barY, WIDTH, BAR_HEIGHT, fraction, 1.6f, 0xE0FFFFFF);
        }
        // Nine dividers marking tenths of the bar.
        for (int i = 1; i < 10; i++) slantLine(g, x, barY, WIDTH, BAR_HEIGHT, i / 10f, 1f, 0x58000000);
        // Marker at the health share where the boss transforms; bright until it is reached.
        if (objective != null && objective.isCanTransform() && objective.getTransformTriggerPercent() != null) {
            float at = objective.getTransformTriggerPercent().floatValue();
            // The marker stays bright while health is above the trigger share and dims once it is
            // reached. SLANT / 2 puts the diamond at the slanted line's mid-height. For example,
            // at = 0.5 gives mx = x + 3 + 95.
            boolean pending = fraction > at;
            int marker = pending ? 0xFFFFD166 : 0x60FFD166;
            slantLine(g, x, barY, WIDTH, BAR_HEIGHT, at, 1.4f, marker);
            float mx = x + SLANT / 2f + (WIDTH - SLANT) * at, my = barY + BAR_HEIGHT / 2f;
            diamond(g, mx, my, 4.2f, pending ? 0xE0140A04 : 0x60140A04, pending ? 0xE0140A04 : 0x60140A04);
            diamond(g, mx, my, 3f, pending ? 0xFFFFFFFF : 0x80FFD166, pending ? 0xFFFFD166 : 0x80FFD166);
        }

        // Two-column readout: compact HP left (pale), percent right (red below 25%).
        int textY = barY + BAR_HEIGHT + 4;
        Component numbers = Component.m_237113_(TargetPanelHud.compact(boss.m_21223_())
                + " / " + TargetPanelHud.compact(boss.m_21233_()));
        Component percent = Component.m_237113_(Math.round(fraction * 100f) + "%");
        UltraUi.pushPalette();
        // The try/finally pops the palette even if drawing throws, so the gold colours never leak
        // into other HUD elements.
        try {
            UltraUi.colours(0xE3B341, 0xFFE9A8);
            HudDraw.pill(g, font, x, textY, numbers, 0.75f, 0xFFF2E8D4);
            // The percent pill is right-aligned to the end of the bar's bottom edge, x + WIDTH −
            // SLANT, minus its own width.
            HudDraw.pill(g, font, x + WIDTH - SLANT - HudDraw.pillWidth(font, percent, 0.75f),
                    textY, percent, 0.75f, fraction < 0.25f ? 0xFFFF6B6B : GOLD);
        } finally {
            UltraUi.popPalette();
        }
        return textY + 10;
    }

    /** The tracked quest's saga name; null when none can be resolved. */
    private static Component sagaTitle(Minecraft mc) {
        // The saga id is the tracked quest id up to its first colon. For example, "abc:def" looks
        // up saga "abc". An id without a colon gives null, as does a missing player stat set. Only
        // the defeat notice uses this version.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
        String questId = stats == null ? null : stats.getPlayerQuestData().getTrackedQuestId();
        int colon = questId == null ? -1 : questId.indexOf(':');
        com.dragonminez.common.quest.Saga saga = colon < 0 ? null
                : QuestRegistry.getClientSaga(questId.substring(0, colon));
        return saga == null ? null : Component.m_237115_(saga.getName());
    }

    // ── Old look ────────────────────────────────────────────────────────────

    private static int drawOld(GuiGraphics g, Minecraft mc, Font font, LivingEntity boss,
                               KillObjective objective, float fraction, int x, int y, long now) {
        // Name: "◆ NAME ◆", bold gold name between red marks.
        Component name = Component.m_237113_("◆ ")
                .m_130938_(s -> s.m_178520_(0xE8483C))
                .m_7220_(Component.m_237113_(boss.m_5446_().getString().toUpperCase())
                        .m_130938_(s -> s.m_178520_(0xE3B341).m_131136_(true)))
                .m_7220_(Component.m_237113_(" ◆").m_130938_(s -> s.m_178520_(0xE8483C)));
        // Centred in whole pixels from the styled name's measured width, then drawn with a shadow.
        g.m_280614_(font, name, x + (WIDTH - font.m_92852_(name)) / 2, y, 0xFFFFFFFF, true);

        // Saga name in soft cream.
        Component saga = sagaName(mc);
        int barY = y + 11;
        if (saga != null) {
            HudDraw.drawScaledCentered(g, font, saga, x + WIDTH / 2, y + 10, 0.65f, 0xFFD9C7A3);
            barY += 6;
        }

        // Panel frame (gold, pulsing red below 25%), inset, trail + fill, segments.
        int frame = GOLD;
        if (fraction < 0.25f) {
            float beat = (Mth.m_14031_(now / 140.0f) + 1f) * 0.5f;
            frame = lerpColor(GOLD, 0xFFFF3B2F, beat);
        }
        slanted(g, x - 2, barY - 2, WIDTH + 4, BAR_HEIGHT + 4, frame);          // frame
        slanted(g, x - 1, barY - 1, WIDTH + 2, BAR_HEIGHT + 2, GOLD_DARK);      // inner bezel
        slanted(g, x, barY, WIDTH, BAR_HEIGHT, 0xFF14080A);                     // dark track
        slantedPart(g, x, barY, WIDTH, BAR_HEIGHT, trailing, TRAIL, TRAIL);     // damage trail
        slantedPart(g, x, barY, WIDTH, BAR_HEIGHT, fraction, RED_TOP, RED_BOTTOM);     // the fight
        // Rounded to whole pixels so the shine matches the row fills drawn by slantedPart.
        int filled = Math.round((WIDTH - SLANT) * fraction);
        if (filled > 0) g.m_280509_(x + SLANT, barY, x + SLANT + filled, barY + 1, 0x60FFFFFF); // inner shine
        for (int i = 1; i < 10; i++) {                                                  // 10 segments
            int tx = x + Math.round((WIDTH - SLANT) * (i / 10f));
            slantedLine(g, tx, barY, BAR_HEIGHT, 0x50000000);
        }
        if (objective != null && objective.isCanTransform() && objective.getTransformTriggerPercent() != null) {
            float at = objective.getTransformTriggerPercent().floatValue();
            // mx is where the top row of the marker line sits. The line starts at mx − SLANT
            // because slantedLine adds up to SLANT px toward the top row.
            int mx = x + SLANT + Math.round((WIDTH - SLANT) * at);          // marker rides the slant
            boolean pending = fraction > at;
            slantedLine(g, mx - SLANT, barY, BAR_HEIGHT, pending ? 0xFFFFD166 : 0x60FFD166);
            // In this look the ◆ is drawn as text 7 px above the bar, not on it.
            HudDraw.drawScaledCentered(g, font, Component.m_237113_("◆"), mx, barY - 7, 0.8f,
                    pending ? 0xFFFFD166 : 0x80FFD166);
        }

        // Two-column readout: compact HP left (pale), percent right (red below 25%).
        int textY = barY + BAR_HEIGHT + 4;
        String numbers = TargetPanelHud.compact(boss.m_21223_()) + " / " + TargetPanelHud.compact(boss.m_21233_());
        String percent = Math.round(fraction * 100f) + "%";
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + SLANT, textY, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        g.m_280056_(font, numbers, 0, 0, 0xFFE8E0D0, true);
        g.m_280168_().m_85849_();
        g.m_280168_().m_85836_();
        // Drawing at minus the string width after the scale right-aligns the percent to x + WIDTH
        // − 2.
        g.m_280168_().m_252880_(x + WIDTH - 2, textY, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        g.m_280056_(font, percent, -font.m_92895_(percent), 0, fraction < 0.25f ? 0xFFFF6B6B : GOLD, true);
        g.m_280168_().m_85849_();

        // This look returns 8 px below the readout, where the kit look returns 10.
        return textY + 8;
    }

    /** The tracked quest's saga name followed by the boss suffix; null when none can be resolved. */
    private static Component sagaName(Minecraft mc) {
        // Same saga lookup as sagaTitle, but a translated suffix is added for the line under the
        // boss name.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
        String questId = stats == null ? null : stats.getPlayerQuestData().getTrackedQuestId();
        int colon = questId == null ? -1 : questId.indexOf(':');
        Saga saga = colon < 0 ? null : QuestRegistry.getClientSaga(questId.substring(0, colon));
        return saga == null ? null : Component.m_237115_(saga.getName())
                .m_7220_(Component.m_237115_("hud.cysator.boss.suffix"));
    }

    // ── Slanted-bar fills (the top row sits SLANT px right of the bottom row) ──────────

    /** Solid slanted rectangle. */
    private static void slanted(GuiGraphics g, int x, int y, int w, int h, int argb) {
        for (int row = 0; row < h; row++) {
            // The row offset falls linearly from SLANT on the top row to 0 on the bottom row. With
            // h = 11, rows 0, 5 and 10 get 6, 3 and 0. Math.max(1, h − 1) avoids dividing by zero
            // when h is 1.
            int off = Math.round(SLANT * (h - 1 - row) / (float) Math.max(1, h - 1));
            // Every row is w − SLANT wide, so the full shape spans w px.
            g.m_280509_(x + off, y + row, x + off + w - SLANT, y + row + 1, argb);
        }
    }

    /** Slanted rectangle filled to {@code fraction} of the track, vertical two-tone. */
    private static void slantedPart(GuiGraphics g, int x, int y, int w, int h,
                                    float fraction, int top, int bottom) {
        // The fill length is clamped and rounded. A share of zero or less returns before any row
        // is drawn.
        int filled = Math.round((w - SLANT) * Mth.m_14036_(fraction, 0f, 1f));
        if (filled <= 0) return;
        for (int row = 0; row < h; row++) {
            int off = Math.round(SLANT * (h - 1 - row) / (float) Math.max(1, h - 1));
            // Each row gets its own colour between top and bottom, which builds the vertical
            // gradient one pixel row at a time.
            g.m_280509_(x + off, y + row, x + off + filled, y + row + 1,
                    lerpColor(top, bottom, row / (float) Math.max(1, h - 1)));
        }
    }

    /** Vertical slanted line (segment divider), 1px wide. */
    private static void slantedLine(GuiGraphics g, int x, int y, int h, int argb) {
        // Uses the same per-row offset as slanted, so dividers line up with the bar's edges.
        for (int row = 0; row < h; row++) {
            int off = Math.round(SLANT * (h - 1 - row) / (float) Math.max(1, h - 1));
            g.m_280509_(x + off, y + row, x + off + 1, y + row + 1, argb);
        }
    }

    /** Per-channel ARGB interpolation from {@code a} to {@code b}. */
    private static int lerpColor(int a, int b, float t) {
        // Alpha is read with an unsigned shift so opaque colours do not sign-extend. For example,
        // halfway from GOLD to 0xFFFF3B2F the red channel is 227 + 28 × 0.5 = 241.
        int aa = (a >>> 24), ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24), br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return (Math.round(aa + (ba - aa) * t) << 24) | (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8) | Math.round(ab + (bb - ab) * t);
    }
}
