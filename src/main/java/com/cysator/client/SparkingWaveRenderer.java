/*
 * Draws the wave entity as an open prism of side quads along local +z, with the DMZ ki 3D shader
 * supplying the color. m_7392_ works out the orientation and per-frame values immediately. It then
 * queues drawOne on PlayerEffectQueue, so the geometry is drawn later, outside the entity pass.
 * drawOne sets the shader uniforms and blend/depth state, emits one quad per side through
 * cornerAt, and then restores depth writing and blending.
 */
package com.cysator.client;

import com.cysator.technique.SparkingWaveEntity;
import com.dragonminez.client.render.shader.DMZShaders;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Renders the {@link SparkingWaveEntity} as a polygonal prism with the DMZ ki 3D shader, colored by
 * the entity's core, border and outline colors. Shape 1 gives four sides, any other shape eight.
 */
public class SparkingWaveRenderer extends EntityRenderer<SparkingWaveEntity> {
    /**
     * The prism runs from z 0 to z LENGTH in the pose space captured for the wave.
     */
    private static final float LENGTH = 6.0f;

    public SparkingWaveRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(SparkingWaveEntity entity) {
        return new ResourceLocation("dragonminez", "textures/entity/ki/wave_core.png");
    }

    @Override
    public void m_7392_(SparkingWaveEntity entity, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        ShaderInstance shader = DMZShaders.ki3dShader;
        // Without the shader loaded, nothing is queued and the inherited render is skipped as
        // well.
        if (shader == null) return;

        poseStack.m_85836_();
        float entityYaw;
        float entityPitch;
        // Follow the owner's facing when there is one.
        if (entity.m_19749_() != null) {
            // With an owner, yaw and pitch come from partialTicks and the owner's f_19859_ /
            // m_146908_ pair (f_19860_ / m_146909_ for pitch); otherwise the wave's own fields are
            // used.
            entityYaw = Mth.m_14189_(partialTicks, entity.m_19749_().f_19859_, entity.m_19749_().m_146908_());
            entityPitch = Mth.m_14179_(partialTicks, entity.m_19749_().f_19860_, entity.m_19749_().m_146909_());
        } else {
            entityYaw = Mth.m_14189_(partialTicks, entity.f_19859_, entity.m_146908_());
            entityPitch = Mth.m_14179_(partialTicks, entity.f_19860_, entity.m_146909_());
        }
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entityYaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(entityPitch));
        // The matrix is copied before the pop because the queued draw runs after this pose stack
        // has moved on. The lambda ignores the poseMatrix the queue passes it and uses only this
        // copy.
        Matrix4f pose = new Matrix4f(poseStack.m_85850_().m_252922_());
        poseStack.m_85849_();

        // The floor keeps the prism visible at any size: size 0 gives radius 0.05, and size 2
        // gives 1.0.
        float radius = Math.max(0.05f, entity.getSize() * 0.5f);
        int sides = entity.getShape() == 1 ? 4 : 8;
        float[] coreColor = entity.getRgbColorMain();
        float[] borderColor = entity.getRgbColorBorder();
        float[] outlineColor = entity.getRgbColorOutline();
        // The shader time grows by 0.05 per tick; tick count 40 at partialTicks 0.5 gives 2.025.
        float time = (entity.f_19797_ + partialTicks) * 0.05f;

        PlayerEffectQueue.addKiAttack((poseMatrix, buffer) -> SparkingWaveRenderer.drawOne(pose, shader, radius, sides, coreColor, borderColor, outlineColor, time, packedLight));
        super.m_7392_(entity, yaw, partialTicks, poseStack, bufferSource, packedLight);
    }

    /**
     * The c1, c2 and c3 arrays are read at indices 0 to 2, so each must hold at least three
     * floats.
     */
    private static void drawOne(Matrix4f p, ShaderInstance shader, float radius, int sides, float[] c1, float[] c2, float[] c3, float time, int light) {
        shader.m_173356_("colorCore").m_5889_(c1[0], c1[1], c1[2]);
        shader.m_173356_("colorBorder").m_5889_(c2[0], c2[1], c2[2]);
        shader.m_173356_("colorOutline").m_5889_(c3[0], c3[1], c3[2]);
        shader.m_173356_("alphaMult").m_5985_(1.0f);
        shader.m_173356_("globalAlpha").m_5985_(1.0f);
        shader.m_173356_("time").m_5985_(time);
        shader.m_173356_("shapeMode").m_5985_(1.0f);
        shader.m_173356_("localPosMode").m_5985_(1.0f);
        // zCut and zCutFar are set to -1 and 7, one unit beyond each end of the 0 to 6 z-range
        // covered by the sides.
        shader.m_173356_("zCut").m_5985_(-1.0f);
        shader.m_173356_("zCutFar").m_5985_(LENGTH + 1.0f);

        RenderSystem.setShader(() -> shader);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Depth writing is turned off for the draw and turned back on only after tess.m_85914_().
        // Skipping that restore would leave depth writes disabled for whatever renders next.
        RenderSystem.depthMask(false);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buffer = tess.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        // Side i spans angles from i to i + 1 of sides equal steps; with 8 sides, side 0 covers 0
        // to 45 degrees. Its normal points at the midpoint, 22.5 degrees. Only side quads are
        // emitted, so both ends stay open.
        for (int i = 0; i < sides; i++) {
            double a0 = (Math.PI * 2.0 * i) / sides;
            double a1 = (Math.PI * 2.0 * (i + 1)) / sides;
            float x0 = (float) (Math.cos(a0) * radius), y0 = (float) (Math.sin(a0) * radius);
            float x1 = (float) (Math.cos(a1) * radius), y1 = (float) (Math.sin(a1) * radius);
            float nx = (float) Math.cos((a0 + a1) * 0.5), ny = (float) Math.sin((a0 + a1) * 0.5);
            // The corners go near-start, near-end, far-end, far-start, with u following the angle
            // and v following z.
            cornerAt(buffer, p, x0, y0, 0, 0, 0, nx, ny, light);
            cornerAt(buffer, p, x1, y1, 0, 1, 0, nx, ny, light);
            cornerAt(buffer, p, x1, y1, LENGTH, 1, 1, nx, ny, light);
            cornerAt(buffer, p, x0, y0, LENGTH, 0, 1, nx, ny, light);
        }
        tess.m_85914_();

        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    private static void cornerAt(BufferBuilder buffer, Matrix4f m, float x, float y, float z, float u, float v, float nx, float ny, int light) {
        // Vertex color is always opaque white, so the three colors reach the shader only through
        // the uniforms set in drawOne. The normal has no z part because every side runs parallel
        // to the z axis.
        buffer.m_252986_(m, x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v).m_7122_(0, 10).m_85969_(light).m_5601_(nx, ny, 0.0F).m_5752_();
    }

    @Override
    protected int m_6086_(SparkingWaveEntity entity, BlockPos pos) {
        // The result depends on neither the entity nor the position.
        return Mth.m_14045_(15, 0, 15);
    }
}
