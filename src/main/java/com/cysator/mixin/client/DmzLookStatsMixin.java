/*
 * Hands the stats hexagon to DmzGlass.hexagon from a cancellable HEAD hook, passing all four point
 * arrays, the theme and DmzLook.auraColour().
 */
package com.cysator.mixin.client;

import com.cysator.client.dmzlook.DmzGlass;
import com.cysator.client.dmzlook.DmzLook;
import com.dragonminez.client.gui.character.CharacterStatsScreen;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * DMZLook — the stats screen's six-axis chart, drawn by {@code drawHexagon}. While DMZLook is on, the
 * chart is handed to {@link DmzGlass#hexagon} in the current aura colour; when that draws it, the
 * original hexagon is skipped and the hook is counted.
 *
 * <p>A guard keeps a failure in the glass chart from breaking the screen: the original hexagon draws
 * instead.
 */
@Mixin(value = CharacterStatsScreen.class, remap = false)
public abstract class DmzLookStatsMixin {

    @Inject(method = "drawHexagon", at = @At("HEAD"), cancellable = true, require = 0)
    private void cysator$glassHexagon(GuiGraphics graphics, int centerX, int centerY,
            float[] pointsX, float[] pointsY, float[] maxPointsX, float[] maxPointsY,
            CallbackInfo ci) {
        // With DMZLook off the hook does nothing, and the original hexagon draws.
        if (!DmzLook.on()) return;
        try {
            // hexagon returns whether it drew the chart. On false, neither the hit count nor the
            // cancel happens.
            if (DmzGlass.hexagon(graphics, DmzLook.theme(), centerX, centerY,
                    pointsX, pointsY, maxPointsX, maxPointsY, DmzLook.auraColour())) {
                // Counted before the cancel and only after a successful glass draw, so
                // STATS_HEXAGON hits track real replacements.
                DmzLook.hit(DmzLook.Hook.STATS_HEXAGON);
                ci.cancel();
            }
        } catch (RuntimeException e) {
            // Reached only on a RuntimeException. ci stays uncancelled, so the original body draws
            // the chart.
            DmzLook.failed("the stats hexagon", e);
        }
    }
}
