/* Stand-in for Minecraft (net.minecraft.client.renderer.entity), which cannot be had here: an entity's renderer (draws nothing). */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    protected float f_114477_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context == null ? null : context.m_174022_();
    }

    public abstract ResourceLocation m_5478_(T entity);

    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {}

    /**
     * Always 0 here; the game reads the level's block light at the position.
     */
    protected int m_6086_(T entity, BlockPos pos) { return 0; }

}
