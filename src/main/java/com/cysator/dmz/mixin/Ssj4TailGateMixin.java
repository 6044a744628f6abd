/*
 * Lets certain Super Saiyan 4 and 5 forms keep running without a Saiyan tail. It redirects every
 * isHasSaiyanTail call inside TickHandler.handleActiveFormDrains, so the drain logic sees a tail
 * whenever the real tail exists or the active form is one of the tailless ids.
 */
package com.cysator.dmz.mixin;

import com.dragonminez.server.events.players.TickHandler;

import java.util.Locale;
import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = TickHandler.class, remap = false)
public abstract class Ssj4TailGateMixin {

    /**
     * Compared against the lowercased active form id, so these entries must stay lowercase.
     */
    private static final Set<String> CYSATOR$TAILLESS =
            Set.of("supersaiyan4fp", "supersaiyan4lb", "supersaiyan5");

    @Redirect(
            method = "handleActiveFormDrains",
            at = @At(value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Character;isHasSaiyanTail()Z"),
            remap = false,
            require = 0
    )
    private static boolean cysator$ourSsj4NeedsNoTail(com.dragonminez.common.stats.character.Character character) {
        // The real tail check comes first, so players with a tail see the original behaviour; for
        // example, a tailless player in "SuperSaiyan4FP" still reports true.
        if (character.isHasSaiyanTail()) return true;
        String active = character.getActiveForm();
        return active != null && CYSATOR$TAILLESS.contains(active.toLowerCase(Locale.ROOT));
    }
}
