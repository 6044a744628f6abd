/* Stand-in for GeckoLib (software.bernie.geckolib.renderer), which cannot be had here: the renderer of a GeckoLib entity, with its model, layers and scale; drawing is not rebuilt, so render does nothing.
   It is an EntityRenderer of Entity, so that subclasses may override m_7392_(Entity, ...) as the mod's renderers do. */
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<Entity> implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected float scaleWidth = 1.0F;
    protected float scaleHeight = 1.0F;
    protected T animatable;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() { return model; }

    public T getAnimatable() { return animatable; }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }

    public GeoEntityRenderer<T> withScale(float width, float height) {
        scaleWidth = width;
        scaleHeight = height;
        return this;
    }

    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight) {
        // Only records the entity; GeckoLib's render also draws the model and its layers, so here
        // nothing is drawn and no render layer is called.
        this.animatable = entity;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void m_7392_(Entity entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        render((T) entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @SuppressWarnings("unchecked")
    @Override
    public ResourceLocation m_5478_(Entity entity) {
        return model.getTextureResource((T) entity);
    }
}
