/* Stand-in for GeckoLib (software.bernie.geckolib.util), which cannot be had here: matrix helpers for bones; drawing is not rebuilt, so the pose only moves by the bone's position. */
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;

import software.bernie.geckolib.cache.object.GeoBone;

public final class RenderUtils {
    private RenderUtils() {}

    public static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
        poseStack.m_252880_(-bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f);
    }
}
