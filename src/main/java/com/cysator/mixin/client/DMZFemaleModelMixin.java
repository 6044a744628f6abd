/*
 * Intercepts the return of a lambda inside DMZPlayerModel's getModelResource and maps certain geo
 * paths to female ones for female characters. The check runs on the suffix of the returned path,
 * so it acts only on four known model files. Every other race, form or path is left alone.
 */
package com.cysator.mixin.client;

import com.dragonminez.common.stats.StatsData;

import java.util.Locale;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Swaps DMZ's Namekian and Frost Demon models for their female variants when
 * the character's gender is female.
 */
@Mixin(targets = "com.dragonminez.client.model.DMZPlayerModel", remap = false)
public abstract class DMZFemaleModelMixin {

    /**
     * Hooks the lambda that receives the player and stats, at RETURN, so the chosen model can be
     * replaced through the callback.
     */
    @Inject(method = "lambda$getModelResource$1", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private void cysator$female(AbstractClientPlayer player, StatsData stats,
                                 CallbackInfoReturnable<ResourceLocation> cir) {
        // Missing stats, a missing character or a null chosen model leave the result unchanged.
        if (stats == null || stats.getCharacter() == null || cir.getReturnValue() == null) {
            return;
        }
        String gender = stats.getCharacter().getGender();
        // The comparison uses a lowercase copy under Locale.ROOT, so "Female" or "FEMALE" also
        // match.
        if (gender == null || !"female".equals(gender.toLowerCase(Locale.ROOT))) {
            return;
        }

        String race = stats.getCharacter().getRaceName();
        // A null race becomes an empty string, which matches neither branch and leaves the model
        // unchanged.
        race = race == null ? "" : race.toLowerCase(Locale.ROOT);
        String path = cir.getReturnValue().m_135815_();
        String swapped = null;

        if ("namekian".equals(race)) {
            // For a Namekian, a returned path ending in races/human.geo.json becomes
            // namekian_female.
            if (path.endsWith("races/human.geo.json")) {
                swapped = "geo/entity/races/namekian_female.geo.json";
            } else if (path.endsWith("races/hbuffed.geo.json")) {
                swapped = "geo/entity/races/hbuffed_fem.geo.json";
            }
        } else if ("frostdemon".equals(race)) {
            if (path.endsWith("races/frostdemon.geo.json")) {
                swapped = "geo/entity/races/frostdemon_female.geo.json";
            } else if (path.endsWith("races/frostdemon_third.geo.json")) {
                swapped = "geo/entity/races/frostdemon_third_female.geo.json";
            }
        }

        if (swapped != null) {
            // The new location is always in the dragonminez namespace; for example, a path ending
            // in races/frostdemon.geo.json becomes
            // dragonminez:geo/entity/races/frostdemon_female.geo.json.
            cir.setReturnValue(ResourceLocation.fromNamespaceAndPath("dragonminez", swapped));
        }
    }
}
