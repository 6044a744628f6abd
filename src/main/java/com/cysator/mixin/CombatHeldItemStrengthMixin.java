/*
 * Redirects the weapon-attribute lookup inside CombatEvent's living-hurt lambda so that held items
 * with no registered attributes can borrow the dragonminez:fist attributes. A stack that already
 * has attributes is always passed through unchanged. The fallback applies only while
 * SparkingServerConfig.heldItemsUseStrength() is true; otherwise the lookup returns null exactly
 * as the original would.
 */
package com.cysator.mixin;

import com.cysator.form.SparkingServerConfig;
import com.dragonminez.common.combat.logic.weapon.WeaponRegistry;
import com.dragonminez.common.combat.weapon.WeaponAttributes;
import com.dragonminez.server.events.players.combat.CombatEvent;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = CombatEvent.class, remap = false)
public abstract class CombatHeldItemStrengthMixin {

    private static final ResourceLocation FIST = ResourceLocation.fromNamespaceAndPath("dragonminez", "fist");

    // Items without weapon attributes hit like a bare fist when the server option is enabled.
    @Redirect(method = "lambda$onLivingHurt$3",
            at = @At(value = "INVOKE",
                    target = "Lcom/dragonminez/common/combat/logic/weapon/WeaponRegistry;getAttributes(Lnet/minecraft/world/item/ItemStack;)Lcom/dragonminez/common/combat/weapon/WeaponAttributes;"),
            require = 0)
    private static WeaponAttributes cysator$heldItemsHitWithStrength(ItemStack stack) {
        // The stack's own lookup runs first, so the server option can never override a registered
        // weapon.
        WeaponAttributes attributes = WeaponRegistry.getAttributes(stack);
        return attributes != null
                ? attributes
                : (SparkingServerConfig.heldItemsUseStrength() ?
                        WeaponRegistry.getAttributes(FIST) : null);
    }
}
