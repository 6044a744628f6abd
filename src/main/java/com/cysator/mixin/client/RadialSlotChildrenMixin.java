/*
 * Extends the radial menu's slot adapter so that a wrapped SparkingRadialSlot supplies its own
 * child nodes through an added children method. It also supplies its own icon by short-circuiting
 * the adapter's icon method. Both read the shadowed slot field, and any other slot type keeps the
 * adapter's normal behaviour.
 */
package com.cysator.mixin.client;

import com.cysator.client.majin.SparkingRadialSlot;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.client.gui.utilitymenu.IUtilityMenuSlot;
import com.dragonminez.common.stats.StatsData;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a {@link SparkingRadialSlot} wrapped by the radial menu's slot adapter supply its own
 * child nodes and its own icon.
 */
@Mixin(targets = "com.dragonminez.client.gui.radial.IUtilityMenuSlotAdapter", remap = false)
public abstract class RadialSlotChildrenMixin {

    /** The slot this adapter wraps. */
    @Shadow(remap = false) @Final private IUtilityMenuSlot slot;

    /** Child nodes of a sparking slot; none for any other slot. */
    public List<RadialNode> children(StatsData data) {
        // Any other slot yields an immutable empty list, never null.
        return this.slot instanceof SparkingRadialSlot s ? s.sparkingChildren(data) : List.of();
    }

    /** A sparking slot's own icon replaces the adapter's when it has one. */
    @Inject(method = "icon", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void cysator$ownIcon(StatsData data, CallbackInfoReturnable<ResourceLocation> cir) {
        // Only sparking slots are asked; for every other slot the hook returns without touching
        // the callback.
        if (this.slot instanceof SparkingRadialSlot s) {
            ResourceLocation mine = s.sparkingIcon(data);
            // A null icon from the sparking slot lets the adapter's own icon method run as usual.
            if (mine != null) cir.setReturnValue(mine);
        }
    }
}
