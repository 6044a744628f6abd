/*
 * Lets a server config switch turn off the form mastery requirements in TransformationsHelper.
 * Both injections run at the head of their target. When
 * SparkingServerConfig.waiveMasteryRequisites() is true they force a true result and skip the
 * original check; otherwise the original logic runs unchanged.
 */
package com.cysator.dmz.mixin;

import com.cysator.form.SparkingServerConfig;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TransformationsHelper.class, remap = false)
public abstract class FormMasteryWaiverMixin {

    /**
     * With require = 0 a missing target method is not an error, so a changed helper silently drops
     * the waiver instead of failing to load.
     */
    @Inject(method = "meetsMasteryRequisite", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$boughtIsUsable(StatsData stats, FormConfig.FormData form,
                                                CallbackInfoReturnable<Boolean> cir) {
        if (SparkingServerConfig.waiveMasteryRequisites()) cir.setReturnValue(true);
    }

    /**
     * The stack flag and race are ignored here; the waiver answers true for every form whenever
     * the switch is on.
     */
    @Inject(method = "meetsFreeTransformMasteryFor", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$boughtIsListed(StatsData stats, String race, FormConfig.FormData form,
                                                boolean stack,
                                                CallbackInfoReturnable<Boolean> cir) {
        if (SparkingServerConfig.waiveMasteryRequisites()) cir.setReturnValue(true);
    }
}
