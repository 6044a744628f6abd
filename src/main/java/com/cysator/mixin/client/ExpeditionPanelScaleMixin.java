/*
 * Brackets three static deep-space HUD panel methods with PlanetHud calls: an "in" call at HEAD
 * and an "out" call at RETURN. Whatever PlanetHud does before a panel's body is therefore paired
 * with a call after it. The handlers are static because their targets are.
 */
package com.cysator.mixin.client;

import com.butterjaffa.noeabosses.entity.DeepSpaceAsteroidEntity;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.client.conquest.PlanetHud;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Frames the pack's deep-space HUD panels through {@link PlanetHud}. Each panel method
 * ({@code drawSurfacePanel}, {@code drawPanel}, {@code drawAsteroidPanel}) is bracketed by a HEAD and
 * a RETURN hook; the surface panel can be skipped entirely when {@link PlanetHud#surfaceIn} takes it
 * over.
 *
 * <p>{@code remap = false}: the target methods are the pack's own, not Minecraft's.
 */
@Mixin(targets = "com.butterjaffa.noeabosses.client.DeepSpaceTargetHud", remap = false)
public abstract class ExpeditionPanelScaleMixin {

    // ───── Surface panel ─────
    @Inject(method = "drawSurfacePanel", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void cysator$surfaceIn(GuiGraphics g, Font font, CallbackInfo ci) {
        // A true result from surfaceIn cancels the whole panel. A cancel at HEAD returns before
        // any of the method's own return points, so surfaceOut does not run on that path.
        if (PlanetHud.surfaceIn(g, font)) ci.cancel();
    }

    @Inject(method = "drawSurfacePanel", at = @At("RETURN"), remap = false, require = 0)
    private static void cysator$surfaceOut(GuiGraphics g, Font font, CallbackInfo ci) {
        // Runs at each return point of an uncancelled drawSurfacePanel, pairing with the surfaceIn
        // call at its head.
        PlanetHud.surfaceOut(g);
    }

    // ───── Deep-space targeted celestial body ─────
    @Inject(method = "drawPanel", at = @At("HEAD"), remap = false, require = 0)
    private static void cysator$targetIn(GuiGraphics g, Font font, DeepSpacePlanetEntity planet,
                                          double yaw, double pitch, boolean scanning, CallbackInfo ci) {
        // The planet panel passes 118 here and the asteroid panel passes 76. Neither hook can
        // cancel, so each spaceIn is followed by spaceOut when the method returns.
        PlanetHud.spaceIn(g, 118);
    }

    @Inject(method = "drawPanel", at = @At("RETURN"), remap = false, require = 0)
    private static void cysator$targetOut(GuiGraphics g, Font font, DeepSpacePlanetEntity planet,
                                           double yaw, double pitch, boolean scanning, CallbackInfo ci) {
        PlanetHud.spaceOut(g);
    }

    // ───── Deep-space asteroid ─────
    @Inject(method = "drawAsteroidPanel", at = @At("HEAD"), remap = false, require = 0)
    private static void cysator$objectIn(GuiGraphics g, Font font, DeepSpaceAsteroidEntity asteroid,
                                          double yaw, CallbackInfo ci) {
        PlanetHud.spaceIn(g, 76);
    }

    @Inject(method = "drawAsteroidPanel", at = @At("RETURN"), remap = false, require = 0)
    private static void cysator$objectOut(GuiGraphics g, Font font, DeepSpaceAsteroidEntity asteroid,
                                           double yaw, CallbackInfo ci) {
        PlanetHud.spaceOut(g);
    }
}
