/*
 * Watches the return of DeepSpaceCommands.summonShenron(ServerPlayer, String) and, when the result
 * is positive, adds one DRAGON progress to the calling player's Journal missions. The hook only
 * observes and never cancels, so the command's result stays as Noea returned it.
 */
package com.cysator.mixin;

import com.cysator.CysaTor;
import com.cysator.journal.Journal;
import com.cysator.journal.Missions;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Counts a summoning of Shenron toward the Journal's missions.
 * <p>
 * A positive return from {@code summonShenron(ServerPlayer, String)} is a
 * dragon that came; the credit goes to the player who called.
 */
@Mixin(targets = "com.butterjaffa.noeabosses.DeepSpaceCommands", remap = false)
public abstract class NoeaShenronMixin {

    @Inject(method = "summonShenron(Lnet/minecraft/server/level/ServerPlayer;Ljava/lang/String;)I",
            at = @At("RETURN"), require = 0, remap = false)
    private static void cysator$dragonCalled(net.minecraft.server.level.ServerPlayer player, String deity,
                                              CallbackInfoReturnable<Integer> cir) {
        // A null boxed result, or one of zero or less, counts as no dragon; for example, a return
        // of 0 leaves the missions as they were. The null test comes before the comparison, so
        // unboxing never meets a null.
        if (player == null || cir.getReturnValue() == null || cir.getReturnValue() <= 0) return;
        try {
            // A RuntimeException from the Journal is logged as a warning and swallowed, so a
            // failure to count never breaks the summon itself.
            Journal.progress(player, Missions.Trigger.DRAGON, 1L);
        } catch (RuntimeException failure) {
            CysaTor.LOGGER.warn("[Journal] Super Shenron's coming could not be counted: {}", failure.toString());
        }
    }
}
