/*
 * Saga renderer for Cast fighters that serves a `CastModel` and sizes each draw. A fixed `ratio`,
 * given at construction, scales the whole pose. The look's scale, or 1 without a look, goes into
 * the parent's `scaleWidth` and `scaleHeight`. Both adjustments are undone after every draw, so
 * nothing carries over to the next entity.
 */
package com.cysator.client.cast;

import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib.model.GeoModel;

/**
 * Dragon Minez's saga renderer drawing a Cast fighter with its {@link CastModel}, scaled by the look's size.
 *
 * A ratio other than 1 scales the whole pose on top of that.
 */
@OnlyIn(Dist.CLIENT)
public class CastRenderer extends DBSagasRenderer<DBSagasEntity> {
    /**
     * Fixed per renderer instance. Exactly 1 skips the pose push and pop entirely.
     */
    private final float ratio;
    private CastModel cast;

    public CastRenderer(EntityRendererProvider.Context ctx, float ratio) {
        super(ctx);
        this.ratio = ratio;
    }

    @Override
    public GeoModel<DBSagasEntity> getGeoModel() {
        // Created on first request and reused, so one renderer always hands out the same model
        // instance.
        if (cast == null) cast = new CastModel();
        return cast;
    }

    @Override
    public void render(DBSagasEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        CastLooks.Look look = CastLooks.of(entity);
        // A fighter without a usable look, or with the toggle off, is drawn at scale 1.
        float divine = look == null ? 1f : look.scale();
        boolean trimmed = ratio != 1f;
        if (trimmed) {
            poseStack.m_85836_();
            poseStack.m_85841_(ratio, ratio, ratio);
        }
        // These parent fields are shared by every entity this renderer draws, so they are set just
        // before the parent render and reset in the `finally` below.
        scaleWidth = divine;
        scaleHeight = divine;
        // The `finally` restores scale 1 and pops the pushed pose even if the parent render
        // throws, keeping the pose stack balanced for whatever draws next.
        try {
            super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        } finally {
            scaleWidth = 1f;
            scaleHeight = 1f;
            if (trimmed) poseStack.m_85849_();
        }
    }

    @Override
    public void m_7392_(Entity entity, float entityYaw,
                float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Routes the generic entry point through the overload above so the look scale and ratio
        // apply. It assumes only `DBSagasEntity` instances are passed; any other entity fails the
        // cast.
        render((DBSagasEntity) entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }
}
