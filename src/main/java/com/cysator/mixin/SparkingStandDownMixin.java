/*
 * Cancels install, registerEnemyTechniques and registerCatalog at their start in each listed
 * class, so none of their bodies run. Because require = 0, a method name that a class does not
 * have is skipped instead of failing.
 */
package com.cysator.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = {
        "com.yami.dmzsparking.form.FormInstaller",
        "com.yami.dmzsparking.entity.EntityStatsInstaller",
        "com.yami.dmzsparking.technique.EnemyTechniqueRegistry",
        "com.yami.dmzsparking.technique.TechniqueCatalog",
        "com.yami.dmzsparking.technique.SkillsInstaller"
}, remap = false)
public abstract class SparkingStandDownMixin {

    @Inject(method = {"install", "registerEnemyTechniques", "registerCatalog"},
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void cysator$alreadyDone(CallbackInfo info) {
        info.cancel();
    }
}
