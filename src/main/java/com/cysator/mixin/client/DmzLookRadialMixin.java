/*
 * Sends the utility wheel's drawing through DmzRadial. A cancellable HEAD hook offers each
 * fillSector call to DmzRadial.sector, and a redirect sends every fill in drawPanel to
 * DmzRadial.panelFill.
 */
package com.cysator.mixin.client;

import com.cysator.client.dmzlook.DmzLook;
import com.cysator.client.dmzlook.DmzRadial;
import com.dragonminez.client.gui.UtilityMenuScreen;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * DMZLook — the radial (utility wheel). While DMZLook is on, each {@code fillSector} call is handed to
 * {@link DmzRadial} with the colour the wheel asked for; when it draws the glass sector, the solid
 * wedge is skipped.
 *
 * <p>This runs on every frame of an open wheel, so a guard keeps it safe: if DMZLook fails, the solid
 * wedge draws instead.
 */
@Mixin(value = UtilityMenuScreen.class, remap = false)
public abstract class DmzLookRadialMixin {

    @Inject(method = "fillSector", at = @At("HEAD"), cancellable = true, require = 0)
    private void cysator$glassSector(GuiGraphics gfx, float cx, float cy, float rIn, float rOut,
                                      float startDeg, float endDeg, float[] color, CallbackInfo ci) {
        // With DMZLook off nothing is cancelled, so the wheel's own sector draws.
        if (!DmzLook.on()) return;
        try {
            // sector returns whether it drew. Only a true result cancels, so a false result keeps
            // the original wedge.
            if (DmzRadial.sector(gfx, DmzLook.theme(), cx, cy, rIn, rOut, startDeg, endDeg, color)) {
                ci.cancel();
            }
        } catch (RuntimeException e) {
            // ci is never cancelled on this path, so a thrown RuntimeException still leaves the
            // solid wedge to draw.
            DmzLook.failed("the radial menu", e);
        }
    }

    /**
     * The wheel's detail panel: its fills are redrawn through {@link DmzRadial#panelFill}.
     */
    @Redirect(method = "drawPanel",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;m_280509_(IIIII)V", remap = true),
            require = 0, remap = false)
    private void cysator$panelFill(GuiGraphics g, int x1, int y1, int x2, int y2, int c) {
        DmzRadial.panelFill(g, x1, y1, x2, y2, c);
    }
}
