/*
 * Tints the first colored layer drawn by renderHumanFace with the active form's third body color.
 * The injection at the start of renderHumanFace picks the color and stores it in a static field.
 * The argument hook then swaps that color into the first renderColoredLayer call in the same
 * render. The field is shared by every instance and rewritten on each face render, so the two
 * hooks rely on running in that order for one face at a time.
 */
package com.cysator.mixin;

import com.dragonminez.common.config.FormConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.BakedGeoModel;

@Mixin(targets = "com.dragonminez.client.render.layer.DMZSkinLayer", remap = false)
public class SkinLayerScleraMixin {

    /**
     * Null means no form color applies, so the original color is passed through.
     */
    private static float[] cysator$sclera;

    @Inject(method = "renderHumanFace", at = @At("HEAD"), require = 0, remap = false)
    private void cysator$remember(BakedGeoModel model, PoseStack poseStack, AbstractClientPlayer animatable,
            MultiBufferSource bufferSource, com.dragonminez.common.stats.character.Character character,
            float[] eye1, float[] eye2, float[] skin,
            float[] hair, float pt, int pl, int po, float alpha, CallbackInfo ci) {
        // A null character clears the field, so the previous face's color does not carry over.
        cysator$sclera = character == null ? null : cysator$sourceForm(character);
    }

    /**
     * The stacked form's color wins. The active form's color is used only when the stacked form
     * gives none.
     */
    private static float[] cysator$sourceForm(com.dragonminez.common.stats.character.Character c) {
        float[] sink = cysator$read(c.getActiveStackFormData());
        return sink != null ? sink : cysator$read(c.getActiveFormData());
    }

    /**
     * A form counts as having a color only when its hex string is non-empty. The RGB array then
     * comes from getRgbBodyColor3.
     */
    private static float[] cysator$read(FormConfig.FormData f) {
        if (f == null) return null;
        String hex = f.getBodyColor3();
        if (hex == null || hex.isEmpty()) return null;
        return f.getRgbBodyColor3();
    }

    /**
     * Index 5 is the float[] parameter of renderColoredLayer, and ordinal 0 limits the swap to the
     * first such call in renderHumanFace.
     */
    @ModifyArg(method = "renderHumanFace", at = @At(value = "INVOKE",
            target = "Lcom/dragonminez/client/render/layer/DMZSkinLayer;renderColoredLayer(Lsoftware/bernie/geckolib/cache/object/BakedGeoModel;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/player/AbstractClientPlayer;Lnet/minecraft/client/renderer/MultiBufferSource;Ljava/lang/String;[FFIIF)V",
            ordinal = 0), index = 5, require = 0, remap = false)
    private float[] cysator$tint(float[] white) {
        float[] own = cysator$sclera;
        return own != null ? own : white;
    }
}
