/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.render.layer), which cannot be had here: the race parts layer (a mixin target). */
package com.dragonminez.client.render.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import software.bernie.geckolib.cache.object.BakedGeoModel;

public class DMZRacePartsLayer {

    /** Draws worn accessories such as Potara earrings (nothing is drawn here). */
    private void renderAccessories(PoseStack pose, AbstractClientPlayer player, BakedGeoModel model, MultiBufferSource buffers, float partialTick, int packedLight) { }
}
