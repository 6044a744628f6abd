/*
 * Rewrites the permanent flag passed into committedSession. When the method is POTARA and a
 * non-null host wears an Angel pair, the flag becomes true and AngelFusionState.begin marks the
 * host; every other session keeps the flag as given.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.FusionMethod;
import com.cysator.CysaTor;
import com.cysator.item.AngelPothala;
import com.cysator.potara.AngelFusionState;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Makes a Potara fusion session permanent when its leader wears the Angel Potara,
 * and marks the leader as Angel-fused.
 */
@Mixin(targets = "com.butterjaffa.noeabosses.FusionLifecycleService", remap = false)
public abstract class AngelPothalaSessionMixin {

    /**
     * ordinal = 0 with argsOnly picks the first boolean parameter, permanent, not synced.
     */
    @ModifyVariable(method = "committedSession(Lcom/butterjaffa/noeabosses/FusionMethod;Lnet/minecraft/server/level/ServerPlayer;Ljava/util/List;JZ)Lcom/butterjaffa/noeabosses/FusionSessionSavedData$Session;",
            at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 0, remap = false)
    private static boolean cysator$angelLasts(boolean permanent,
            FusionMethod method, ServerPlayer host, List<?> members, long expiresGameTime, boolean synced) {
        try {
            // A session that is already permanent is left alone, and begin is not called for it.
            if (permanent || method != FusionMethod.POTARA || host == null || !AngelPothala.isWornAngel(host)) {
                return permanent;
            }
            AngelFusionState.begin(host);
            return true;
        } catch (RuntimeException | LinkageError skipped) {
            CysaTor.LOGGER.warn("[Angel Pothala] The fusion could not be made lasting: {}", skipped.toString());
            return permanent;
        }
    }
}
