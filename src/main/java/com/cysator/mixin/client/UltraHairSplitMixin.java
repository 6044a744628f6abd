/*
 * Wraps HairRenderer.render with HEAD and RETURN hooks that set and then clear a thread-local
 * ultra flag, based on the character's active form group. While the flag is set, two redirects in
 * render and fillInterpolatedRgb make every strand report a custom colour. They also replace the
 * strand's colour with one of two fixed RGB triples chosen from its id. Outside that window both
 * redirects return the strand's own values.
 */
package com.cysator.mixin.client;

import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairStrand;
import com.dragonminez.common.stats.StatsData;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Colours hair strands white and violet while the player's active form group is the ultra forms group.
 */
@Mixin(targets = "com.dragonminez.client.render.hair.HairRenderer", remap = false)
public abstract class UltraHairSplitMixin {

    /**
     * Compared case-insensitively with the character's active form group.
     */
    private static final String GROUP = "ultraforms";
    private static final float[] WHITE = {1.0f, 1.0f, 1.0f};
    /**
     * RGB components in the 0 to 1 range, the same form getRgbColor returns.
     */
    private static final float[] VIOLET = {0.608f, 0.357f, 1.0f};

    /**
     * Kept per thread so a render on one thread never sees another thread's flag. The initial
     * false means the redirects have no effect when reached outside render.
     */
    private static final ThreadLocal<Boolean> ULTRA = ThreadLocal.withInitial(() -> false);

    @Inject(method = "render", at = @At("HEAD"), require = 0, remap = false)
    private static void cysator$begin(PoseStack pose, MultiBufferSource buffer, CustomHair hair,
                                       CustomHair fade, float width,
                                       com.dragonminez.common.stats.character.Character character,
                                       StatsData stats, AbstractClientPlayer player, float[] colorA,
                                       float[] colorB, boolean shadow, boolean glow, float alpha,
                                       int light, int overlay, float x, float y, float z,
                                       CallbackInfo ci) {
        // A null character leaves the flag false, so the hair keeps its usual colours.
        ULTRA.set(character != null && GROUP.equalsIgnoreCase(character.getActiveFormGroup()));
    }

    @Inject(method = "render", at = @At("RETURN"), require = 0, remap = false)
    private static void cysator$end(PoseStack pose, MultiBufferSource buffer, CustomHair hair,
                                     CustomHair fade, float width,
                                     com.dragonminez.common.stats.character.Character character,
                                     StatsData stats, AbstractClientPlayer player, float[] colorA,
                                     float[] colorB, boolean shadow, boolean glow, float alpha,
                                     int light, int overlay, float x, float y, float z,
                                     CallbackInfo ci) {
        // Cleared on return so later calls into fillInterpolatedRgb that do not pass through
        // render's HEAD hook see false.
        ULTRA.set(false);
    }

    /** While ultra is active, every strand counts as custom coloured. */
    @Redirect(
            method = {"render", "fillInterpolatedRgb"},
            at = @At(value = "INVOKE", target = "Lcom/dragonminez/common/hair/HairStrand;hasCustomColor()Z"),
            require = 0, remap = false)
    private static boolean cysator$hasColour(HairStrand strand) {
        // While the flag is set, this returns true without asking the strand, so the strand's own
        // custom-colour setting only counts outside ultra.
        return ULTRA.get() || strand.hasCustomColor();
    }

    /** Strand ids in the 200s are white, in the 300s violet; other strands alternate in pairs of slots. */
    @Redirect(
            method = {"render", "fillInterpolatedRgb"},
            at = @At(value = "INVOKE", target = "Lcom/dragonminez/common/hair/HairStrand;getRgbColor()[F"),
            require = 0, remap = false)
    private static float[] cysator$colour(HairStrand strand) {
        // Outside ultra, the strand's own colour is returned unchanged.
        if (!ULTRA.get()) return strand.getRgbColor();
        int id = strand.getId();
        // The hundreds digit picks the face and the remainder picks the slot. For example, id 215
        // gives face 2, which is white, and id 342 gives face 3, which is violet.
        int face = id / 100;
        int slot = id % 100;
        if (face == 2) return WHITE;
        if (face == 3) return VIOLET;
        // For other faces the slot alternates in pairs: slots 0 and 1 are white, 2 and 3 are
        // violet, and so on. For example, id 106 gives slot 6, and 6 % 4 = 2 makes it violet,
        // while id 5 gives 5 % 4 = 1, which makes it white.
        return slot % 4 < 2 ? WHITE : VIOLET;
    }
}
