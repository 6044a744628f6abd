/*
 * Appends two GeckoLib render layers to DMZPlayerRenderer at the end of its constructor:
 * FormPartsLayer first, then SceneEyesLayer.
 */
package com.cysator.mixin.client;

import com.cysator.client.cutscene.SceneEyesLayer;
import com.cysator.client.forms.FormPartsLayer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;

/**
 * Adds CysaTor's GeckoLib form-parts layer ({@link FormPartsLayer}) and the cutscene eyes layer
 * ({@link SceneEyesLayer}) to DragonMineZ's player renderer.
 *
 * <p>It hooks the <b>constructor</b>, not {@code render}: the layers are appended once per renderer
 * instance, and nothing else is touched.
 *
 * <p>{@code require = 0}: if the constructor's shape ever changes, the mixin skips quietly rather than
 * failing the mixin config.
 */
@Mixin(targets = "com.dragonminez.client.render.DMZPlayerRenderer", remap = false)
public abstract class DmzPlayerPartsLayerMixin {

    /**
     * TAIL runs after the constructor body, so the renderer is fully built before layers are
     * added. The handler's Context and GeoModel parameters must match the constructor's for the
     * injection to apply.
     */
    @Inject(method = "<init>", at = @At("TAIL"), require = 0, remap = false)
    private void cysator$formParts(EntityRendererProvider.Context ctx,
                                    GeoModel model,
                                    CallbackInfo ci) {
        // The casts go through Object because the mixin class is not a GeoRenderer at compile
        // time. At runtime, this is the DMZPlayerRenderer instance. The raw casts are what the
        // suppression covers.
        @SuppressWarnings({"unchecked", "rawtypes"})
        FormPartsLayer<?> layer = new FormPartsLayer<>((GeoRenderer) (Object) this);
        ((GeoEntityRenderer) (Object) this).addRenderLayer(layer);
        // The form-select cutscene's eyes, appended the same way as the parts layer.
        ((GeoEntityRenderer) (Object) this).addRenderLayer(new SceneEyesLayer<>((GeoRenderer) (Object) this));
    }
}
