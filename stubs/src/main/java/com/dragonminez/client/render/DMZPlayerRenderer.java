/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.render), which cannot be had here: the player renderer (a mixin target). */
package com.dragonminez.client.render;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.model.GeoModel;

public class DMZPlayerRenderer {
    /** The renderer over its model (DmzPlayerPartsLayerMixin adds its layer here). */
    public DMZPlayerRenderer(EntityRendererProvider.Context context, GeoModel<?> model) {
    }
}
