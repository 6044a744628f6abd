/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.render.layer), which cannot be had here: the skin layer (a mixin target). */
package com.dragonminez.client.render.layer;

import com.dragonminez.common.stats.character.Character;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import software.bernie.geckolib.cache.object.BakedGeoModel;

public class DMZSkinLayer {

    /** Draws a human face: the white of the eyes first, then eyes, skin and hair tints (nothing is drawn here). */
    private void renderHumanFace(BakedGeoModel model, PoseStack pose, AbstractClientPlayer player, MultiBufferSource buffers, Character character,
                                 float[] eye1, float[] eye2, float[] skin, float[] hair, float partialTick, int packedLight, int packedOverlay, float alpha) {
        renderColoredLayer(model, pose, player, buffers, "sclera", new float[] {1.0F, 1.0F, 1.0F}, partialTick, packedLight, packedOverlay, alpha);
    }

    /** Draws one part of the face in a colour (nothing is drawn here). */
    private void renderColoredLayer(BakedGeoModel model, PoseStack pose, AbstractClientPlayer player, MultiBufferSource buffers, String part,
                                    float[] color, float partialTick, int packedLight, int packedOverlay, float alpha) { }
}
