/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.init.entities.renderer), which cannot be had here: the renderer of the masters (drawing is not rebuilt). */
package com.dragonminez.client.init.entities.renderer;

import com.dragonminez.common.init.entities.MastersEntity;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class MasterEntityRenderer extends EntityRenderer<MastersEntity> {
    public MasterEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(MastersEntity entity) { return new ResourceLocation("dragonminez", "textures/entity/masters/" + entity.getMasterName() + ".png"); }
}
