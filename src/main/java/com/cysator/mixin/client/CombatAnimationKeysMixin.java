/*
 * After CombatAnimationResolver.reload returns, reads DMZ Ultra's own animation JSON from the
 * resource manager. Every key of its animations object is added to the resolver's AVAILABLE_RAW
 * set. Running at RETURN means whatever reload does to the set has already happened. The added ids
 * therefore stay until the next reload, when this hook adds them again.
 */
package com.cysator.mixin.client;

import com.cysator.CysaTor;
import com.dragonminez.client.animation.CombatAnimationResolver;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Folds the animation ids shipped in DMZ Ultra's combat animation file into
 * DragonMineZ's combat animation allow-list after every reload.
 */
@Mixin(value = CombatAnimationResolver.class, remap = false)
public abstract class CombatAnimationKeysMixin {

    /**
     * Bundled file whose top-level animations keys become the ids added to the allow-list.
     */
    private static final ResourceLocation OURS = ResourceLocation.fromNamespaceAndPath(
            "cysator", "animations/entity/races/ultra_combat.animation.json");

    /** DragonMineZ's allow-list of raw combat animation ids. */
    @Shadow @Final private static Set<String> AVAILABLE_RAW;

    @Inject(method = "reload", at = @At("RETURN"), require = 0)
    private static void cysator$ourSwings(ResourceManager manager, CallbackInfo info) {
        // An empty Optional means no pack provides the file, and the allow-list stays as reload
        // left it.
        Optional<Resource> resource = manager.m_213713_(OURS);
        if (resource.isEmpty()) {
            return;
        }
        try (Reader reader =
                     new InputStreamReader(resource.get().m_215507_(), StandardCharsets.UTF_8)) {
            // The root must be a JSON object; getAsJsonObject throws otherwise, and the catch
            // below turns that into a warning.
            JsonObject animations = JsonParser.parseReader(reader)
                    .getAsJsonObject().getAsJsonObject("animations");
            if (animations != null) {
                // Only the key names are taken, not the animation bodies; keys already present are
                // left as they are, since the target is a set.
                AVAILABLE_RAW.addAll(animations.keySet());
            }
        } catch (Exception failure) {
            // Any read or parse failure is logged and swallowed, so a bad file does not break the
            // resource reload.
            CysaTor.LOGGER.warn("[Combos] DMZ Ultra's swings could not be listed: {}",
                    failure.toString());
        }
    }
}
