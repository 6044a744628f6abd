/*
 * Hides the "true" form from the unlocked ultra instinct stack forms unless the player owns the
 * trueultrainstinct skill at level 1 or higher. It edits the list returned by
 * TransformationsHelper.getUnlockedStackForms in place at return, leaving other groups untouched.
 */
package com.cysator.dmz.mixin;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TransformationsHelper.class, remap = false)
public abstract class StackFormUnlockMixin {

    /**
     * require = 1 makes loading fail if the method is missing, so the gate cannot be dropped
     * without notice.
     */
    @Inject(method = "getUnlockedStackForms", at = @At("RETURN"), require = 1)
    private static void cysator$trueUltraInstinctIsMerusToTeach(StatsData data, String group,
            CallbackInfoReturnable<List<FormConfig.FormData>> cir) {
        // Null inputs or a null result leave the original return value untouched.
        if (data == null || group == null || cir.getReturnValue() == null) return;
        if ("ultrainstinct".equalsIgnoreCase(group)) {
            Skill own = data.getSkills() == null ? null : data.getSkills().getSkill("trueultrainstinct");
            // A missing skill counts the same as level 0, so the form is hidden until the skill
            // reaches level 1; the name match ignores case.
            if (own == null || own.getLevel() < 1) {
                cir.getReturnValue().removeIf(f -> f != null && "true".equalsIgnoreCase(f.getName()));
            }
            return;
        }
    }
}
