/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.init.entities.renderer.ki), which cannot be had here: the renderer of a ki explosion (drawing is not rebuilt). */
package com.dragonminez.client.init.entities.renderer.ki;

import com.dragonminez.common.init.entities.ki.KiExplosionVisualEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class KiExplosionVisualRenderer extends EntityRenderer<KiExplosionVisualEntity> {
    public KiExplosionVisualRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(KiExplosionVisualEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        render(entity, yaw, partialTick, pose, buffers, light);
    }

    /** Draws the explosion sphere (nothing is drawn here). */
    public void render(KiExplosionVisualEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) { }

    @Override
    public ResourceLocation m_5478_(KiExplosionVisualEntity entity) { return new ResourceLocation("dragonminez", "textures/entity/ki/explosion.png"); }
}
