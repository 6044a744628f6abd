/*
 * Runs at the end of CanonicalSolarSystem's static initializer and builds a Body for each row of
 * Sanctuaries.bodies through the class's own body method. It then swaps in new BODIES and BY_ID
 * tables that include those bodies. A second hook makes isProtectedWorld answer true for any id
 * Sanctuaries recognises.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.cysator.CysaTor;
import com.cysator.divine.Sanctuaries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the sanctuaries of the gods to Dragon Block Noea's deep-space bodies and
 * marks them as protected worlds.
 */
@Mixin(value = CanonicalSolarSystem.class, remap = false)
public abstract class NoeaSanctuaryBodiesMixin {

    // Both tables are replaced after the static initializer, hence @Mutable.
    @Shadow
    @Final
    @Mutable
    private static List<CanonicalSolarSystem.Body> BODIES;

    @Shadow
    @Final
    @Mutable
    private static Map<Long, CanonicalSolarSystem.Body> BY_ID;

    @Shadow
    private static CanonicalSolarSystem.Body body(String name, double x, double y, double z, int tier,
                                                  int palette, int kind) {
        throw new AssertionError();
    }

    @Inject(method = "<clinit>", at = @At("TAIL"), require = 0, remap = false)
    private static void cysator$addSanctuaries(CallbackInfo callback) {
        try {
            // The code works on copies so the fields are reassigned only after every row has been
            // made; a failure partway leaves both original tables in place.
            final List<CanonicalSolarSystem.Body> all = new ArrayList<>(BODIES);
            final Map<Long, CanonicalSolarSystem.Body> index = new LinkedHashMap<>(BY_ID);
            int added = 0;
            for (final Object[] entry : Sanctuaries.bodies()) {
                // Each row is read as name, x, y, z, tier, palette and kind, with boxed Double and
                // Integer values. A row of any other types throws ClassCastException, which the
                // catch below handles.
                final CanonicalSolarSystem.Body made = body((String) entry[0], (Double) entry[1],
                        (Double) entry[2], (Double) entry[3], (Integer) entry[4], (Integer) entry[5],
                        (Integer) entry[6]);
                // Bodies whose id is already known are skipped.
                if (index.putIfAbsent(made.id(), made) == null) {
                    all.add(made);
                    added++;
                }
            }
            BODIES = List.copyOf(all);
            // Map.copyOf does not keep the LinkedHashMap's insertion order, and both new tables
            // are unmodifiable.
            BY_ID = Map.copyOf(index);
            CysaTor.LOGGER.info("[Sanctuary] {} worlds of the gods added to Dragon Block Noea's deep space.", added);
        } catch (final Throwable failure) {
            CysaTor.LOGGER.error("[Sanctuary] The worlds of the gods could not be added to Dragon Block Noea's deep space.", failure);
        }
    }

    @Inject(method = "isProtectedWorld", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private static void cysator$sanctuariesAreProtected(long id, CallbackInfoReturnable<Boolean> callback) {
        // Only a false answer is ever turned into true, so a world the original already protects
        // is never unprotected.
        if (!callback.getReturnValueZ() && Sanctuaries.isSanctuaryBody(id)) {
            callback.setReturnValue(true);
        }
    }
}
