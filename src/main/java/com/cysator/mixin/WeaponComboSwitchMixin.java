/*
 * Runs UltraCombos' after-load step whenever DragonMineZ's weapon registry finishes loading
 * attributes, so it always follows that loading and never precedes it.
 */
package com.cysator.mixin;

import com.cysator.combat.UltraCombos;
import com.dragonminez.common.combat.logic.weapon.WeaponRegistry;

import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Calls {@link UltraCombos#afterLoad} once DragonMineZ has loaded its weapon
 * attributes.
 */
@Mixin(value = WeaponRegistry.class, remap = false)
public abstract class WeaponComboSwitchMixin {

    /**
     * RETURN fires before every return of loadAttributes, including early ones; require = 0 lets
     * the game run without it if the method is not found.
     */
    @Inject(method = "loadAttributes", at = @At("RETURN"), require = 0)
    private static void cysator$comboSwitch(ResourceManager manager, CallbackInfo info) {
        UltraCombos.afterLoad();
    }
}
