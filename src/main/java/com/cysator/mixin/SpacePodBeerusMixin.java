/*
 * After the space pod destination registry finishes loading, and when the config option is on, the
 * sparking_beerus destination is moved into the position of the beerus destination. Beerus is then
 * dropped. The list is rebuilt in one pass, keeping every other entry in its order, and the
 * shadowed static field is replaced with an unmodifiable copy. A warning is logged whenever no
 * beerus entry is found.
 */
package com.cysator.mixin;

import com.cysator.CysaTor;
import com.cysator.form.SparkingServerConfig;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.dragonminez.common.spacepod.SpacePodDestinationRegistry", remap = false)
public class SpacePodBeerusMixin {

    private static final String BEERUS = "beerus";

    private static final String OURS = "sparking_beerus";

    @Shadow
    private static List<SpacePodDestinationDefinition> serverDestinations;

    @Inject(method = "apply", at = @At("TAIL"), require = 0, remap = false)
    private void cysator$ownBeerusPlanet(Map<?, ?> resources, ResourceManager manager, ProfilerFiller profiler,
            CallbackInfo ci) {
        if (!SparkingServerConfig.ownBeerusPlanet()) return;

        SpacePodDestinationDefinition ours = null;
        // If several entries share our id, the last one found is used.
        for (SpacePodDestinationDefinition destination : serverDestinations) {
            if (OURS.equals(destination.id())) ours = destination;
        }

        List<SpacePodDestinationDefinition> rebuilt = new ArrayList<>();
        boolean replaced = false;
        for (SpacePodDestinationDefinition destination : serverDestinations) {
            // Skips our entry at its original position, so it appears only once in the result.
            if (ours != null && OURS.equals(destination.id())) continue;
            // Only the first beerus entry is replaced; any later duplicate is kept.
            if (BEERUS.equals(destination.id()) && !replaced) {
                replaced = true;
                // Without an entry of ours, beerus is still removed and nothing takes its place.
                if (ours != null) rebuilt.add(ours);
                CysaTor.LOGGER.info(
                        "[DestroyerPlanet] Space pod destination '{}' (dmzsuper, never unlockable) removed; ours takes its place in the list, with its landing spot.",
                        BEERUS);
                continue;
            }
            rebuilt.add(destination);
        }
        // With no beerus to replace, our entry goes to the end. For example, [a, sparking_beerus,
        // b] becomes [a, b, sparking_beerus].
        if (ours != null && !replaced) rebuilt.add(ours);

        // When neither entry exists, the loaded list is left as it was.
        if (replaced || ours != null) serverDestinations = List.copyOf(rebuilt);

        if (!replaced) {
            CysaTor.LOGGER.warn(
                    "[DestroyerPlanet] No space pod destination '{}' found - DragonMineZ may have renamed it. The planet stays unreachable.",
                    BEERUS);
        }
    }

}
