/*
 * Wraps the sagas entity renderer so that the model is drawn uniformly scaled by a ratio fixed at
 * construction. The scale is applied inside a matching pair of pose-stack calls around the parent
 * render, so it does not carry over to later draws.
 */
package com.cysator.client;

import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;

public class SizeRenderer extends DBSagasRenderer<DBSagasEntity> {

    private final float ratio;

    public SizeRenderer(EntityRendererProvider.Context ctx, float ratio) {
        super(ctx);
        this.ratio = ratio;
    }

    @Override
    public void render(DBSagasEntity subject, float yawAngle, float subImage, PoseStack stack, MultiBufferSource scratch, int lightEngine) {
        stack.m_85836_();
        // The same factor on all three axes keeps the model's proportions; 1 leaves it unchanged.
        stack.m_85841_(ratio, ratio, ratio);
        super.render(subject, yawAngle, subImage, stack, scratch, lightEngine);
        stack.m_85849_();
    }

    @Override
    public void m_7392_(Entity entity, float yaw, float partialTick, PoseStack stack, MultiBufferSource source, int packedLight) {
        // Calls through the base Entity signature get the same scaling; the entity must be a
        // DBSagasEntity for the cast to succeed.
        render((DBSagasEntity) entity, yaw, partialTick, stack, source, packedLight);
    }
}
