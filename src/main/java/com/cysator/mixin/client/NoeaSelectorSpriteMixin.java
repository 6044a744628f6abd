/*
 * Lets NoeaLook take over drawing of the NOEA tournament selector's sprites. The hook runs at the
 * head of the static helper, and the stock blit still runs whenever NoeaLook.sprite returns false.
 */
package com.cysator.mixin.client;

import com.cysator.client.NoeaLook;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * NOEA's tournament selector draws its sprites through one {@code blitScaled} helper. When
 * {@link NoeaLook#sprite} draws a sprite itself, the stock blit is skipped.
 */
@Mixin(targets = "com.butterjaffa.noeabosses.client.TournamentSelectorSprites", remap = false)
public abstract class NoeaSelectorSpriteMixin {

    @Inject(method = "blitScaled",
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$glassSprite(GuiGraphics g, ResourceLocation texture, int x, int y,
                                             int width, int height, int sourceWidth, int sourceHeight,
                                             CallbackInfo info) {
        // The source width and height are not passed on; NoeaLook.sprite gets only the target
        // rectangle.
        if (NoeaLook.sprite(g, texture, x, y, width, height)) info.cancel();
    }
}
