/*
 * Redirects String.valueOf(int) inside SkillsMenuScreen.renderTechniqueDetails. The text is then
 * built by DamagePreview.text from the original number, the stats owned for the selected
 * technique, and whether that technique heals.
 */
package com.cysator.mixin.client;

import com.cysator.client.hud.DamagePreview;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.TechniqueData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Replaces the damage number in the skills panel with the preview text for the selected technique.
 */
@Mixin(targets = "com.dragonminez.client.gui.character.SkillsMenuScreen", remap = false)
public abstract class SkillsDamagePreviewMixin {

    @Shadow private StatsData statsData;
    @Shadow private String selectedSkill;

    /**
     * A redirect with no ordinal catches every String.valueOf(int) call in renderTechniqueDetails,
     * so every int turned into text there goes through DamagePreview.text.
     */
    @Redirect(
            method = "renderTechniqueDetails",
            at = @At(value = "INVOKE", target = "Ljava/lang/String;valueOf(I)Ljava/lang/String;"),
            require = 0, remap = false)
    private String cysator$damageText(int shown) {
        // Looks the selected skill up among the unlocked techniques. With no stats, or no match,
        // the technique is null and is passed on as null.
        TechniqueData tech = statsData == null
                ? null : statsData.getTechniques().getUnlockedTechniques().get(selectedSkill);
        // heal is true only for a KiAttackData whose effective utility is HEAL; any other
        // technique type, or null, counts as not healing.
        boolean heal = tech instanceof KiAttackData ki && ki.getEffectiveUtility() == KiAttackData.Utility.HEAL;
        return DamagePreview.text(shown, DamagePreview.owned(statsData, tech), heal);
    }
}
