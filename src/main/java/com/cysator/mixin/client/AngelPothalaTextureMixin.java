/*
 * Swaps DragonMineZ' yellow potara texture for the black one while an Angel is being drawn. The
 * three AngelPothala*Mixin brackets tell AngelPothalaRender whose accessory is being drawn; this
 * hook sits where the draw asks for its render type (entityCutoutNoCull, GeckoLib's default) and
 * hands back the black texture in place of the yellow one when that player is an Angel. Any other
 * texture, and any draw outside the brackets, passes through unchanged.
 */
package com.cysator.mixin.client;

import com.cysator.client.AngelPothalaRender;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Angels wear the black potara: the texture asked for inside a tracked draw is redirected.
 */
@Mixin(RenderType.class)
public abstract class AngelPothalaTextureMixin {

    /** The yellow potara of a tracked Angel becomes the black one; everything else is kept. */
    @ModifyVariable(method = "m_110458_", at = @At("HEAD"), argsOnly = true, require = 0)
    private static ResourceLocation cysator$blackForAngels(ResourceLocation texture) {
        // The suffix test comes first, so ordinary draws never look the player up.
        return AngelPothalaRender.isYellowPotara(texture) && AngelPothalaRender.isCurrentAngel()
                ? AngelPothalaRender.BLACK : texture;
    }
}
