/*
 * Filters this mod's mixins during loading. shouldApplyMixin first drops a mixin whose required
 * mod in NEEDS_MOD is absent, then drops any YIELD_TO_NOEA mixin when noeabosses is present.
 * Presence is read from FMLLoader's loading mod list, and only the noeabosses answer is cached.
 * The remaining plugin hooks do nothing or return null.
 */
package com.cysator;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Decides which of our mixins apply: some yield to noeabosses and are skipped
 * when it is loaded, others apply only when a specific mod is loaded.
 */
public final class NoeaPriorityMixinPlugin implements IMixinConfigPlugin {

    private static final String NOEA = "noeabosses";

    /** Mixins that stand down when noeabosses is loaded. */
    private static final Set<String> YIELD_TO_NOEA = Set.of(
            "com.cysator.dmz.mixin.client.FlightAuraMixin",
            "com.cysator.mixin.FlightAuraLatchMixin",
            "com.cysator.mixin.FirstPersonAuraLatchMixin",
            "com.cysator.dmz.mixin.client.GiantCameraMixin",
            "com.cysator.mixin.LockOnAcquireMixin");

    /** Mixins that apply only when the mapped mod is loaded. */
    private static final Map<String, String> NEEDS_MOD = Map.of(
            "com.cysator.mixin.LockedTransformationsMixin", "dmzlockedtransformations",
            "com.cysator.mixin.SparkingStandDownMixin", "dmzsparking",
            "com.cysator.mixin.client.DialogueDedupeMixin", "dmzsparking",
            "com.cysator.mixin.RevampLevelGateMixin", "dmzrevamp");

    private static boolean present(String modId) {
        // A null mod list counts as absent, so at that point every required mod reads as missing.
        return FMLLoader.getLoadingModList() != null
                && FMLLoader.getLoadingModList().getModFileById(modId) != null;
    }

    /** Cached after the first lookup. */
    private static Boolean noeaPresent;

    public static boolean noeaPresent() {
        // The first call fixes the answer for the rest of the run; if the mod list was still null
        // at that moment, false stays cached.
        if (noeaPresent == null) noeaPresent = present(NOEA);
        return noeaPresent;
    }

    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        String needed = NEEDS_MOD.get(mixinClassName);
        // For example, LockedTransformationsMixin is skipped when dmzlockedtransformations is
        // absent; a mixin with no entry gets null here and passes this check.
        if (needed != null && !present(needed)) return false;
        // A mixin in neither collection always applies, while FlightAuraLatchMixin applies only
        // when noeabosses is missing.
        return !YIELD_TO_NOEA.contains(mixinClassName) || !noeaPresent();
    }

    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    /**
     * Returning null adds no mixins beyond those listed in the mixin config.
     */
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
