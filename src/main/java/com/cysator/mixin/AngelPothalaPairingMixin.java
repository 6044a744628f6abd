/*
 * When the tick handler's left-counterpart lookup returns null for the Angel right item, this
 * return hook supplies the Angel left item instead; other items and any non-null result pass
 * through unchanged.
 */
package com.cysator.mixin;

import com.cysator.SparkingItems;
import com.dragonminez.server.events.players.TickHandler;

import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives the Angel right earring the Angel left as its counterpart when DragonMinez knows none.
 */
@Mixin(value = TickHandler.class, remap = false)
public abstract class AngelPothalaPairingMixin {

    @Inject(method = "pothalaLeftCounterpart(Lnet/minecraft/world/item/Item;)Lnet/minecraft/world/item/Item;",
            at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private static void cysator$angelLeft(Item right, CallbackInfoReturnable<Item> cir) {
        // Items are compared by identity against the registered instance, and get() is called on
        // every check, so the items must already be registered when this runs.
        if (cir.getReturnValue() == null && right != null && right == SparkingItems.ANGEL_POTHALA_RIGHT.get()) {
            cir.setReturnValue(SparkingItems.ANGEL_POTHALA_LEFT.get());
        }
    }
}
