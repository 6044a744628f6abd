/*
 * Adjusts the pair id the pair item reports for Angel earrings. A spent Angel earring always
 * reports 0, and an unspent one whose result is 0 reports a single fixed id shared by all such
 * earrings.
 */
package com.cysator.mixin;

import com.cysator.item.AngelPothala;
import com.cysator.potara.AngelPairSpent;
import com.dragonminez.common.init.item.PothalaPairItem;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives Angel earrings a fixed pair id when they have none, and no pair id once spent.
 */
@Mixin(value = PothalaPairItem.class, remap = false)
public abstract class AngelPothalaPairIdMixin {

    @Inject(method = "getPairId(Lnet/minecraft/world/item/ItemStack;)I", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private static void cysator$angelPair(ItemStack stack, CallbackInfoReturnable<Integer> cir) {
        // The hook runs at RETURN, so the original id is available through getReturnValueI.
        if (stack == null || !AngelPothala.isAngel(stack)) {
            return;
        }
        if (AngelPairSpent.is(stack)) {
            // The spent check comes first, so it overrides even a nonzero id the stack already
            // had.
            cir.setReturnValue(0);
        } else if (cir.getReturnValueI() == 0) {
            cir.setReturnValue(673505);
        }
    }
}
