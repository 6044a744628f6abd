/*
 * Reroutes the List.of call in CanonicalSolarSystem's static initializer through
 * cysator$addVampa. Noea's array is copied into a growable list, the two planets are built with
 * Noea's own body factory, each is appended only if its id is new, and an immutable copy is handed
 * back as the list Noea keeps.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Gives Planet Vampa and Planet Cereal a body in Noea's canonical solar
 * system.
 * <p>
 * {@link CanonicalSolarSystem}'s body list is built once by a
 * {@code List.of} call in its static initializer. That call is redirected:
 * each planet is appended unless a body with its id is already there, and
 * the whole is sealed again as an immutable list.
 */
@Mixin(value = CanonicalSolarSystem.class, remap = false)
public abstract class NoeaVampaPlanetMixin {

    /**
     * Shadow of Noea's body factory. Calls bind to the target's method, so this throwing body only
     * satisfies the compiler.
     */
    @Shadow
    private static CanonicalSolarSystem.Body body(String canonicalName, double rawX, double rawY, double rawZ,
                                                  int tier, int theme, int kind) {
        throw new AssertionError();
    }

    /**
     * The target matches the varargs List.of call in <clinit>. Without an ordinal, every matching
     * call in the initializer is routed through this method.
     */
    @Redirect(method = "<clinit>", at = @At(value = "INVOKE",
            target = "Ljava/util/List;of([Ljava/lang/Object;)Ljava/util/List;"),
            require = 0, remap = false)
    private static List<Object> cysator$addVampa(Object[] bodies) {
        // List.of(bodies) gives an immutable list; wrapping it in an ArrayList makes it growable
        // for the appends below.
        List<Object> all = new ArrayList<>(List.of(bodies));

        // ---- Planet Vampa -------------------------------------------------
        CanonicalSolarSystem.Body vampa
                = body("Planet Vampa", -2350.0, 140.0, -1650.0, 6, 3, 0);
        // Duplicate check by id: if a body with Vampa's id is already in the list, Vampa is not
        // added a second time.
        boolean taken = all.stream().anyMatch(entry ->
                entry instanceof CanonicalSolarSystem.Body here && here.id() == vampa.id());
        if (!taken) {
            all.add(vampa);
        }

        // ---- Planet Cereal ------------------------------------------------
        CanonicalSolarSystem.Body cereal
                = body("Planet Cereal", 2300.0, 110.0, -1500.0, 6, 2, 0);
        // Same id check for Cereal. It runs after Vampa may have been appended, so it also guards
        // against Cereal sharing Vampa's id.
        boolean taken2 = all.stream().anyMatch(entry ->
                entry instanceof CanonicalSolarSystem.Body here && here.id() == cereal.id());
        if (!taken2) {
            all.add(cereal);
        }

        // Sealed once more, as Noea's own list is.
        return List.copyOf(all);
    }
}
