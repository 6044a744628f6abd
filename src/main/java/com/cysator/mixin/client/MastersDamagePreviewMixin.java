/*
 * Redirects every String.valueOf(int) call inside the skill screen's ki and strike technique
 * detail renders, so the number text becomes DamagePreview text built from the screen's stats and
 * its selected technique.
 */
package com.cysator.mixin.client;

import com.cysator.client.hud.DamagePreview;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.stats.techniques.TechniqueData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The skill screen draws a flat damage text for each attack. That text is
 * replaced with the offered damage preview for the selected technique.
 */
@Mixin(targets = "com.dragonminez.client.gui.MastersSkillsScreen", remap = false)
public abstract class MastersDamagePreviewMixin {

    @Shadow private StatsData statsData;
    @Shadow private String selectedSkill;

    @Redirect(
            method = {"renderKiTechniqueDetails", "renderStrikeTechniqueDetails"},
            at = @At(value = "INVOKE", target = "Ljava/lang/String;valueOf(I)Ljava/lang/String;"),
            require = 0,
            remap = false)
    private String cysator$damageText(int shown) {
        // The ki registry is checked first and the strike registry second; if neither holds the
        // selected skill, tech stays null and is passed on as null.
        TechniqueData tech = PredefinedTechniques.REGISTRY.get(this.selectedSkill);
        if (tech == null) tech = PredefinedTechniques.STRIKE_REGISTRY.get(this.selectedSkill);
        // Heal is true only for a ki attack whose utility is HEAL; a strike technique or a null
        // tech gives false.
        boolean heal = tech instanceof KiAttackData ki
                && ki.getUtility() == KiAttackData.Utility.HEAL;
        return DamagePreview.text(shown, DamagePreview.offered(this.statsData, tech), heal);
    }
}
