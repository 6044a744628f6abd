/* Stand-in for Minecraft (net.minecraft.client.renderer.entity), which cannot be had here: draws no items. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.ItemModelShaper;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemRenderer {
    private final ItemModelShaper shaper = new ItemModelShaper();

    public ItemModelShaper m_115103_() { return shaper; }

    /**
     * The model argument is ignored; the game draws its quads for the display context.
     */
    public void m_115143_(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose, MultiBufferSource buffers,
                          int light, int overlay, BakedModel model) {}
}
