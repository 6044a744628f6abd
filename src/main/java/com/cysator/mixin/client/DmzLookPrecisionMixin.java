/*
 * Replaces the precision game's drawCircle when DmzLook is on by calling DmzGames.ring with the
 * same centre, radius and colorType, then cancelling the game's own drawing. When the look is off,
 * or the ring throws, the game draws its circle as usual.
 */
package com.cysator.mixin.client;

import com.cysator.client.dmzlook.DmzGames;
import com.cysator.client.dmzlook.DmzLook;
import com.dragonminez.client.gui.character.minigames.PrecisionGameScreen;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The precision game's target is a circle rather than a box. When the look is on, DmzGames draws it
 * instead; on failure the game's own drawing goes on.
 */
@Mixin(value = PrecisionGameScreen.class, remap = false)
public abstract class DmzLookPrecisionMixin {

    @Inject(method = "drawCircle", at = @At("HEAD"), cancellable = true, require = 0)
    private void cysator$ringOfLight(GuiGraphics g, int cx, int cy, int radius, int colorType, CallbackInfo ci) {
        // With the look off, nothing is drawn here and drawCircle runs unchanged.
        if (!DmzLook.on()) return;
        try {
            DmzGames.ring(g, cx, cy, radius, colorType);
            // Cancelled only after ring returns; if it throws partway, the game's circle is drawn
            // over the partial ring.
            ci.cancel();
        } catch (RuntimeException e) {
            DmzLook.failed("the precision game's circle", e);
        }
    }
}
