/*
 * Lets UltraCombos rework the ki weapon attributes computed for a player. At every return of
 * getKiWeaponAttributes, the original result, which may be null, goes to kiCombo together with the
 * player. Whatever kiCombo returns, null included, becomes the method's result.
 */
package com.cysator.mixin;

import com.cysator.combat.UltraCombos;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.weapon.WeaponAttributes;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PlayerAttackHelper.class, remap = false)
public abstract class KiWeaponComboMixin {

    @Inject(method = "getKiWeaponAttributes",
            at = @At("RETURN"),
            cancellable = true,
            require = 0)
    private static void cysator$kiCombo(Player player, CallbackInfoReturnable<WeaponAttributes> info) {
        // setReturnValue is only allowed because the injection is marked cancellable.
        info.setReturnValue(UltraCombos.kiCombo(player, info.getReturnValue()));
    }
}
