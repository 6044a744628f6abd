/*
 * Draws a HUD panel for one living entity, either the lock-on target or the one under the
 * crosshair, showing its name, distance and health. While Ki Sense is active it also shows power
 * level and ratio, and for readable players a form line and two resource bars. The overlay
 * registered on the mod bus calls render inside HudLayout.draw. render picks the target and gives
 * up for a hidden GUI, a disabled setting, missing stats, or an entity already shown by the boss
 * bar or the foe toast. It then either hands off to renderKit or draws the classic layout. Both
 * layouts size themselves from the same flags and share compact, formName and the power-ratio
 * rules.
 */
package com.cysator.client.hud;

import com.cysator.client.journal.JournalToasts;
import com.cysator.client.ui.UltraUi;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.systems.kisense.KiSenseScan;
import com.dragonminez.client.systems.kisense.KiSenseState;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PlayerRideable;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Combat-target panel: name, distance and health of the locked or looked-at
 * entity. Power level, form and the target's ki/stamina bars are only shown
 * while Ki Sense is active.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class TargetPanelHud {

    /** Width of the classic panel. */
    static final int WIDTH = 170;

    /** Farthest distance at which a looked-at entity is shown. */
    private static final int LOOK_RANGE = 48;

    private TargetPanelHud() {}

    /**
     * Overlay registration is a mod-bus event, hence this separate subscriber with bus = MOD; the
     * outer class's annotation names no bus.
     */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class TargetPanelOverlay {
        @SubscribeEvent
        public static void registerTargetPanel(RegisterGuiOverlaysEvent event) {
            // The lambda uses only the graphics and screen width, ignoring partialTick and height,
            // and runs render inside HudLayout.draw.
            event.registerAboveAll("target_panel", (gui, g, partialTick, width, height) ->
                    HudLayout.draw(g, () -> render(g, width)));
        }
    }

    // ------------------------------------------------------------------ target

    /**
     * What the panel should describe, if anything. A living lock-on target
     * takes precedence; otherwise the living entity under the crosshair within
     * {@link #LOOK_RANGE}, unless the player is riding.
     */
    private static LivingEntity target(Minecraft mc) {
        LivingEntity locked = LockOnEvent.getLockedTarget();
        // The lock-on target wins even beyond LOOK_RANGE and even while riding; the range and
        // riding checks below apply only to the crosshair entity.
        if (locked != null && locked.m_6084_() && !isRideable(mc, locked)) return locked;

        // From here only the crosshair entity is considered: it must be a LivingEntity, pass the
        // same two checks as the lock-on, and be within 48 of the player, the comparison being
        // inclusive.
        if (mc.f_91074_.m_20159_()) return null;
        Entity looked = mc.f_91076_;
        return looked instanceof LivingEntity living && living.m_6084_()
                && !isRideable(mc, living)
                && living.m_20270_(mc.f_91074_) <= LOOK_RANGE
                ? living : null;
    }

    /** The player's own mount, anything being ridden, and player-rideable entities are not targets. */
    private static boolean isRideable(Minecraft mc, LivingEntity entity) {
        // Any one of the three conditions excludes the entity; both lock-on and crosshair
        // candidates go through this test.
        return entity == mc.f_91074_.m_20202_() || entity.m_20160_()
                || entity instanceof PlayerRideable;
    }

    // ------------------------------------------------------------------ render

    private static void render(GuiGraphics g, int screenWidth) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_) return;
        if (!HudSettings.targetPanel()) return;

        LivingEntity target = target(mc);
        if (target == null) return;

        // Without the local player's stats the panel is not drawn at all.
        StatsData mine = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
        if (mine == null) return;

        // Skip targets already shown by the boss bar or the journal's foe toast.
        if (target == SagaBossBarHud.currentBoss(mc)
                || target.m_19879_() == JournalToasts.foe()) return;

        Font font = mc.f_91062_;
        boolean sensing = KiSenseState.isActive();

        // Stats are read only for player targets; for any other entity theirs is null, which rules
        // out the form line and resource bars.
        StatsData theirs = target instanceof Player tp
                ? StatsProvider.get(StatsCapability.INSTANCE, tp).orElse(null) : null;
        // A cloaked player hides power level, form and resource bars.
        boolean cloaked = target instanceof Player tp && KiSenseScan.isCloaked(tp);
        // All three must hold: Ki Sense active, target not cloaked, and its stats available.
        boolean showPlayerBars = sensing && !cloaked && theirs != null;

        // The kit style draws everything itself and returns, so none of the classic layout below
        // runs.
        if (HudDraw.kit()) { renderKit(g, mc, font, screenWidth, target, theirs, sensing,
                cloaked, showPlayerBars); return; }
        // Height is summed from the rows drawn below: 30 for name and health, 11 for the power
        // row, 14 for the bars and 10 more for a form line, so a sensed player in a form gives 30
        // + 11 + 14 + 10 = 65.
        int h = 30 + (sensing ? 11 : 0)
                + (showPlayerBars ? 14 : 0) + (showPlayerBars && formName(theirs) != null ? 10 : 0);
        // Centred horizontally: on a 427-wide screen x = (427 - 170) / 2 = 128.
        int x = (screenWidth - WIDTH) / 2;
        int y = HudLayout.top();
        // Reports the panel's bottom edge, y + h, to HudLayout before drawing.
        HudLayout.used(y + h);

        HudDraw.panel(g, x, y, WIDTH, h, 0xA0101018);

        // ---- Name + distance -------------------------------------------
        Component name = target.m_5446_();
        String distance = HudTargets.formatDistance(target.m_20270_(mc.f_91074_));
        int distW = font.m_92895_(distance);
        // The name gets a budget of WIDTH - 14 - distW, the space left after both margins and the
        // right-aligned distance; a 30-pixel distance leaves 126.
        g.m_280056_(font, font.m_92834_(name.getString(),
                WIDTH - 14 - distW), x + 5, y + 4, 0xFFFFFFFF, true);
        g.m_280056_(font, distance, x + WIDTH - 5 - distW, y + 4, 0xFFA9A9B3, true);

        // ---- Health ----------------------------------------------------
        float hp = target.m_21223_();
        // Max health is floored at 1 so the fraction can't divide by zero.
        float maxHp = Math.max(1, target.m_21233_());
        float fraction = hp / maxHp;
        // The thresholds are strict: exactly 0.5 takes the middle colour and exactly 0.25 the
        // last.
        int barColor = fraction > 0.5f ? 0xFF4FD16A : (fraction > 0.25f ? 0xFFF2C14E : 0xFFE5484D);
        HudDraw.bar(g, x + 5, y + 15, WIDTH - 10, 9, fraction, barColor);
        HudDraw.drawScaledCentered(g, font, Component.m_237113_(
                compact(hp) + " / " + compact(maxHp)), x + WIDTH / 2, y + 16, 0.75f, 0xFFFFFFFF);

        // off tracks the next row's y; the power and form rows advance it by 11 and 10, matching
        // their shares of h.
        int off = y + 28;

        // ---- BP + ratio (Ki Sense) -------------------------------------
        if (sensing) {
            drawPower(g, font, x, off, target, cloaked);
            off += 11;
        }

        // ---- Ki / stamina (players, Ki Sense) --------------------------
        if (showPlayerBars) {
            String form = formName(theirs);
            if (form != null) {
                g.m_280614_(font, Component.m_237110_("hud.cysator.target.form", form),
                        x + 5, off, 0xFFFFD166, true);
                off += 10;
            }
            // Two bars share the inner width: half = (170 - 14) / 2 = 78, the ki bar spans x + 5
            // to x + 83 and the stamina bar starts at x + 86, leaving a 3-pixel gap.
            int half = (WIDTH - 14) / 2;
            // Maximum energy and stamina are floored at 1 so a zero maximum can't divide by zero.
            float ki = theirs.getResources().getCurrentEnergy() / Math.max(1f, theirs.getMaxEnergy());
            float stamina = theirs.getResources().getCurrentStamina() / Math.max(1f, theirs.getMaxStamina());
            HudDraw.bar(g, x + 5, off, half, 6, ki, 0xFF4FA3FF);
            HudDraw.bar(g, x + 8 + half, off, half, 6, stamina, 0xFFF2C14E);
            off += 8;
        }
    }

    // ------------------------------------------------------------ Ultra kit

    /**
     * The panel in the Ultra kit style: a themed plate placed by
     * {@link HudLayout#topSlot}, a distance pill, the health bar, and the
     * power row with its ratio pill.
     */
    private static void renderKit(GuiGraphics g, Minecraft mc, Font font, int screenWidth,
                                  LivingEntity target, StatsData theirs, boolean sensing,
                                  boolean cloaked, boolean showPlayerBars) {
        // The form is resolved only when player bars are shown, so cloaked, unsensed or non-player
        // targets get no form line.
        String form = showPlayerBars ? formName(theirs) : null;
        // Kit height: 29 base, plus 11 for the power row, 10 for a form line and 9 for the bars; a
        // sensed player in a form gives 59.
        int h = 29 + (sensing ? 11 : 0)
                + (form != null ? 10 : 0) + (showPlayerBars ? 9 : 0);
        // All positions below derive from slot[0], slot[1] and the returned width slot[2], not
        // from WIDTH.
        int[] slot = HudLayout.topSlot(screenWidth, WIDTH, 140, h);
        int x = slot[0];
        int y = slot[1];
        int w = slot[2];
        int pad = 8;
        // right is the inner right edge, 6 pixels in from the plate's edge, while the left inset
        // is pad = 8.
        int right = x + w - (pad - 2);

        // The push is paired with popPalette in the finally block, so an exception while drawing
        // can't leave the palette pushed.
        UltraUi.pushPalette();
        try {
            UltraUi.plate(g, UltraUi.Theme.ULTRA, x, y, w, h);

            // Distance pill, upper right.
            Component distance = Component.m_237113_(
                    HudTargets.formatDistance(target.m_20270_(mc.f_91074_)));
            float distScale = 0.75f;
            int distW = HudDraw.pillWidth(font, distance, distScale);
            HudDraw.pill(g, font, right - distW, y + 3, distance, distScale, 0xFFC8D2E6);

            Component name = target.m_5446_();
            // The name may run from the left inset to 4 pixels before the distance pill; fitScale
            // gets that budget and a scale range of 1.0 down to 0.55.
            int nameMax = right - distW - 4 - (x + pad);
            float nameScale = HudDraw.fitScale(font, name, nameMax, 1.0f, 0.55f);
            // A shrunken name is moved down by (1 - scale) * 4, e.g. 1.8 pixels at scale 0.55.
            HudDraw.text(g, font, name, x + pad, y + 4 + (1.0f - nameScale) * 4,
                    nameScale, 0xFFFFFFFF);

            // Health bar with the value centred on it.
            float hp = target.m_21223_();
            float maxHp = Math.max(1, target.m_21233_());
            float fraction = hp / maxHp;
            int barColor = fraction > 0.5f ? 0xFF4FD16A
                    : (fraction > 0.25f ? 0xFFF2C14E : 0xFFE5484D);
            UltraUi.bar(g, x + pad, y + 15, right - (x + pad), 10, fraction, barColor);
            // The health text is centred on the midpoint of the inner span, computed as a float.
            HudDraw.outlinedCentred(g, font, Component.m_237113_(
                    compact(hp) + " / " + compact(maxHp)), (x + pad + right) / 2f, y + 17, 0.75f, 0xFFFFFFFF);

            int off = y + 28;
            if (sensing) {
                powerKit(g, font, x + pad, right, off, target, cloaked);
                off += 11;
            }
            if (form != null) {
                Component line = Component.m_237110_("hud.cysator.target.form", form);
                HudDraw.text(g, font, line, x + pad, off,
                        HudDraw.fitScale(font, line, right - (x + pad), 0.85f, 0.55f), 0xFFFFD166);
                off += 10;
            }
            if (showPlayerBars) {
                // The bars split the inner span with a gap of at least 3; the stamina bar is
                // right-aligned at right - half, so an odd span of 150 gives half = 73 and a
                // 4-pixel gap.
                int half = (right - (x + pad) - 3) / 2;
                float ki = theirs.getResources().getCurrentEnergy() / Math.max(1f, theirs.getMaxEnergy());
                float stamina = theirs.getResources().getCurrentStamina() / Math.max(1f, theirs.getMaxStamina());
                UltraUi.bar(g, x + pad, off, half, 6, ki, 0xFF4FA3FF);
                UltraUi.bar(g, right - half, off, half, 6, stamina, 0xFFF2C14E);
            }
        } finally {
            UltraUi.popPalette();
        }
    }

    /** The BP row, drawn as a legend: power left, ratio as a lozenge on the right. */
    private static void powerKit(GuiGraphics g, Font font, int left, int right, int y,
                                 LivingEntity target, boolean cloaked) {
        float bp = KiSenseScan.getEntityBP(target);
        float mine = KiSenseScan.getMyBP();
        // A non-player power level at or above Integer.MAX_VALUE counts as clamped and shows as
        // unknown; players are exempt, so only the Float.MAX_VALUE test can hide theirs.
        boolean clamp = bp >= Integer.MAX_VALUE * 1.0f && !(target instanceof Player);
        if (cloaked || bp <= 0 || clamp || bp >= Float.MAX_VALUE) {
            HudDraw.text(g, font, Component.m_237115_("hud.cysator.target.bp_unknown"),
                    left, y + 1, 0.85f, 0xFF8794AA);
            return;
        }
        // With no positive own power the ratio falls back to 1, the middle colour. Example: 3000
        // against 1500 gives 2.0, at least 1.5, so the first colour.
        float ratio = mine > 0 ? (bp / mine) : 1f;
        boolean greater = ratio >= 1.5f;
        boolean lesser = ratio <= 0.67f;
        int color = greater ? 0xFFFF6B6B : (lesser ? 0xFF74F5A2 : 0xFFFFD166);

        // Ratios of 1 or more get one decimal and smaller ones two, so 0.5 shows as ×0.50.
        String ratioText = ratio >= 1f ? String.format("×%.1f", ratio) : String.format("×%.2f", ratio);
        Component pill = Component.m_237113_(ratioText);
        float pillScale = 0.75f;
        // The pill width is measured first so the power text can be fitted into the space left of
        // it.
        int pillW = HudDraw.pillWidth(font, pill, pillScale);
        HudDraw.pill(g, font, right - pillW, y - 1, pill, pillScale, color);

        Component power = Component.m_237110_("hud.cysator.target.bp", compact(bp));
        // The power text may use the span from left to 4 pixels before the pill, scaled between
        // 0.85 and 0.55.
        float powerScale = HudDraw.fitScale(font, power, right - pillW - 4 - left, 0.85f, 0.55f);
        HudDraw.text(g, font, power, left, y + 1, powerScale, color);
    }

    /**
     * Power level (left) and the ratio against yours (right), coloured by that
     * ratio; an unreadable power level shows the unknown line instead.
     */
    static void drawPower(GuiGraphics g, Font font, int x, int y, LivingEntity target, boolean cloaked) {
        float bp = KiSenseScan.getEntityBP(target);
        float mine = KiSenseScan.getMyBP();

        // Same unknown rules as powerKit: cloaked, non-positive, clamped non-player, or
        // Float.MAX_VALUE and above.
        boolean clamp = bp >= Integer.MAX_VALUE * 1.0f && !(target instanceof Player);
        if (cloaked || bp <= 0 || clamp || bp >= Float.MAX_VALUE) {
            g.m_280614_(font, Component.m_237115_("hud.cysator.target.bp_unknown"),
                    x + 5, y, 0xFFA9A9B3, true);
            return;
        }

        // Ratio and colour follow powerKit's thresholds; only the lesser colour differs.
        float ratio = mine > 0 ? (bp / mine) : 1f;
        boolean greater = ratio >= 1.5f;
        boolean lesser = ratio <= 0.67f;
        int color = greater ? 0xFFFF6B6B : (lesser ? 0xFF7CE07C : 0xFFFFD166);

        String powerText = compact(bp);
        String ratioText = ratio >= 1f
                ? String.format("\u00D7%.1f", ratio)
                : String.format("\u00D7%.2f", ratio);

        g.m_280614_(font, Component.m_237110_("hud.cysator.target.bp", powerText),
                x + 5, y, color, true);
        // The ratio is right-aligned against the fixed WIDTH, so this row assumes the 170-wide
        // classic panel.
        g.m_280056_(font, ratioText, x + WIDTH - 5 - font.m_92895_(ratioText), y, color, true);
    }

    /**
     * The target's active form name, translated through
     * {@code race.dragonminez.<race>.form.<group>.<form>} when that key exists,
     * else the raw form id; {@code null} when no form is active.
     */
    private static String formName(StatsData data) {
        com.dragonminez.common.stats.character.Character character = data.getCharacter();
        String group = character.getActiveFormGroup();
        String form = character.getActiveForm();
        // Both group and form must be non-empty; otherwise null, which callers treat as no form
        // line and no extra height.
        if (group == null || group.isEmpty() || form == null || form.isEmpty()) return null;
        String key = "race.dragonminez." + character.getRaceName() + ".form." + group + "." + form;
        // When the key check fails, the untranslated form id is shown.
        return I18n.m_118936_(key) ? I18n.m_118938_(key, new Object[0]) : form;
    }

    /**
     * Short number form: values under 1000 are rounded whole numbers, larger
     * ones get a K/M/B/T/Qa/Qi suffix with one decimal below 100
     * ({@code 2_500_000} → {@code "2.5M"}) and none from 100 up.
     */
    static String compact(double value) {
        String[] suffixes = {"", "K", "M", "B", "T", "Qa", "Qi"};
        double v = value;
        int i = 0;
        // Divides by 1000 until the magnitude is under 1000 (under 999.5 once suffixed, which
        // would round to "1000K") or the last suffix is reached, so values past the Qi range keep
        // growing digits instead of running off the array. Trace: 2_500_000 → 2500 → 2.5 with i = 2.
        while (Math.abs(v) >= (i == 0 ? 1000.0 : 999.5) && i < suffixes.length - 1) { v /= 1000.0; i++; }
        // Below 1000 the value is rounded with no suffix, so 999.6 gives "1000".
        if (i == 0) return String.valueOf(Math.round(v));
        // From 100 up no decimal is shown: 150_000 gives "150K".
        return String.format(v >= 100.0 ? "%.0f%s" : "%.1f%s", v, suffixes[i]);
    }
}
