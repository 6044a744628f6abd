/*
 * Runs after CanonicalSolarSystem's static initializer has filled BODIES and BY_ID. When
 * VegetaWorld.enabledAtStart() holds, each row from VegetaWorld.bodies() is built into a Body by
 * Noea's factory and entered into copies of the map and list unless its id is taken. Both fields
 * are then reassigned to immutable copies, and VegetaWorld.wasAdded() is told when Planet Vegeta's
 * id is present. A second hook makes isProtectedWorld answer true for Vegeta's bodies.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.cysator.CysaTor;
import com.cysator.vegeta.VegetaWorld;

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
 * Gives Planet Vegeta and its moon their seats in Noea's deep-space table,
 * and marks them as protected worlds.
 * <p>
 * Noea builds one body list and one lookup map and freezes both. At the
 * tail of {@code <clinit>} this mixin copies them, appends the bodies from
 * {@link VegetaWorld#bodies()} whose ids are still free, and replaces them
 * with immutable copies.
 */
@Mixin(value = CanonicalSolarSystem.class, remap = false)
public abstract class NoeaVegetaBodiesMixin {

    @Shadow
    @Final
    @Mutable
    private static List<CanonicalSolarSystem.Body> BODIES;

    /**
     * Kept in step with BODIES: a body is appended to the list only when its id was newly put into
     * this map.
     */
    @Shadow
    @Final
    @Mutable
    private static Map<Long, CanonicalSolarSystem.Body> BY_ID;

    /**
     * Shadow of Noea's body factory. Calls bind to the target's method, so this throwing body
     * never runs.
     */
    @Shadow
    private static CanonicalSolarSystem.Body body(String name, double x, double y, double z,
                                                  int tier, int palette, int feature) {
        throw new AssertionError();
    }

    /**
     * At TAIL, Noea has already set both fields, so the copies below start from its full table.
     */
    @Inject(method = "<clinit>", at = @At("TAIL"), require = 0, remap = false)
    private static void cysator$addPlanetVegeta(CallbackInfo ci) {
        // Any Throwable is caught and logged as an error. A throw escaping a static initializer
        // would otherwise fail the loading of CanonicalSolarSystem itself.
        try {
            if (!VegetaWorld.enabledAtStart()) {
                CysaTor.LOGGER.info("[Vegeta] Planet Vegeta is switched off (vegeta.enabled): it is not added to deep space.");
                return;
            }
            List<CanonicalSolarSystem.Body> all = new ArrayList<>(BODIES);
            // LinkedHashMap keeps the order of the copy while rows are added, though the
            // Map.copyOf result below promises no iteration order.
            Map<Long, CanonicalSolarSystem.Body> index = new LinkedHashMap<>(BY_ID);
            int added = 0;
            // Each row must hold a String, three Doubles and three Integers, in that order. A
            // wrong type or a null throws ClassCastException or NullPointerException, which the
            // catch below logs.
            for (Object[] row : VegetaWorld.bodies()) {
                CanonicalSolarSystem.Body made = body((String) row[0], (Double) row[1], (Double) row[2],
                        (Double) row[3], (Integer) row[4], (Integer) row[5], (Integer) row[6]);
                // putIfAbsent returns null only when the id was free; only then does the body also
                // go into the list. A duplicate of Noea's id or a repeated row is skipped in both.
                if (index.putIfAbsent(made.id(), made) == null) {
                    all.add(made);
                    added++;
                }
            }
            // Both fields are reassigned only after every row has been built, so a throw in the
            // loop leaves Noea's original table in place.
            BODIES = List.copyOf(all);
            BY_ID = Map.copyOf(index);
            // wasAdded is called whenever Planet Vegeta's id is in the map, including when Noea
            // already held a body with that id and nothing was appended.
            if (index.containsKey(VegetaWorld.planetId())) {
                VegetaWorld.wasAdded();
            }
            // added counts only appended bodies. For example, with two rows of which one id is
            // already present, the log says 1.
            CysaTor.LOGGER.info("[Vegeta] Planet Vegeta and its moon added to Dragon Block Noea's deep space ({} new bodies).", added);
        } catch (Throwable failure) {
            CysaTor.LOGGER.error("[Vegeta] Planet Vegeta could not be added to Dragon Block Noea's deep space.", failure);
        }
    }

    /** Reports Planet Vegeta's bodies as protected worlds. */
    @Inject(method = "isProtectedWorld", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private static void cysator$planetVegetaIsProtected(long id, CallbackInfoReturnable<Boolean> cir) {
        // A true from Noea is left standing; VegetaWorld.isBody is consulted only when Noea said
        // false.
        if (cir.getReturnValueZ()) {
            return;
        }
        if (VegetaWorld.isBody(id)) {
            cir.setReturnValue(true);
        }
    }
}
