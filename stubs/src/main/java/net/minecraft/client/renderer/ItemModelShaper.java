/* Stand-in for Minecraft (net.minecraft.client.renderer), which cannot be had here: every item has the one plain model. */
package net.minecraft.client.renderer;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

public class ItemModelShaper {
    private final BakedModel model = new BakedModel() {};

    public BakedModel m_109406_(ItemStack stack) { return model; }
}
