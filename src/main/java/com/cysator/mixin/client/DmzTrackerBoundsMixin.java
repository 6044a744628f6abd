/*
 * Records the tracker panel's corner each time its background is drawn, then paints that same
 * fill, so the panel looks unchanged.
 */
package com.cysator.mixin.client;

import com.cysator.client.hud.DmzTrackerBounds;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Delivers TrackedQuestHUD's painted panel position to {@link DmzTrackerBounds}, via one redirect on
 * the {@code renderPanel} helper that records the panel's left edge (x1) and bottom edge (y2) and then
 * draws the fill unchanged. {@code require = 0} — if the helper's shape ever drifts, nothing is
 * recorded; the tracker still draws.
 */
@Mixin(targets = "com.dragonminez.client.gui.hud.TrackedQuestHUD", remap = false)
public abstract class DmzTrackerBoundsMixin {

    // Redirect the FIRST fill in renderPanel — the panel background. A redirect records on every path
    // where the background is drawn; the other fill calls stay untouched.
    @Redirect(method = "renderPanel", require = 0, remap = false,
            at = @At(value = "INVOKE", ordinal = 0, remap = true,
                     target = "Lnet/minecraft/client/gui/GuiGraphics;m_280509_(IIIII)V"))
    private static void cysator$panelBounds(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        // Recorded before the draw, on every frame the background is painted. Only x1 and y2 are
        // kept; the top and right edges are dropped.
        DmzTrackerBounds.record(x1, y2);
        // The fill is issued again with untouched arguments, since a redirect replaces the
        // original call and the background would otherwise vanish. The handler is static because
        // renderPanel is.
        g.m_280509_(x1, y1, x2, y2, color);
    }
}
