/*
 * Hooks DragonMineZ's race loading so this mod's races, genders, forms and skills are registered
 * first, each time that loading runs. The calls are plain static setup methods made in a fixed
 * order inside one injection.
 */
package com.cysator.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Adds the Taimujin and Angel races, their genders, extra forms and skills before
 * DragonMineZ loads its races.
 */
@Mixin(targets = "com.dragonminez.common.config.ConfigManager", remap = false, priority = 2000)
public abstract class TaimujinRaceMixin {

    /**
     * HEAD runs this before any of loadAllRaces' own code; require = 0 lets the game start without
     * it if the method is not found.
     */
    @Inject(method = "loadAllRaces", at = @At("HEAD"), require = 0, remap = false)
    private static void cysator$installTaimujin(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        com.cysator.race.TaimujinRace.installMissing();
        com.cysator.race.AngelRace.installMissing();
        com.cysator.race.RaceGenders.install();
        com.cysator.form.RaceExtraForms.install();
        com.cysator.form.RaceExtraForms.registerSkills();
        com.cysator.race.TimeSkipSkill.register();
        com.cysator.skill.UltraSkills.register();
        com.cysator.form.TrueUltraInstinct.installForm();
        com.cysator.form.TrueUltraInstinct.registerSkill();
        com.cysator.moro.ForcedSpiritFission.registerSkill();
    }
}
