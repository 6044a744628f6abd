/*
 * Puts a DMZLook text plate behind the race screen's info lines by running each info method twice
 * per draw. A HEAD hook sets a measuring flag and calls the same method again through its shadow.
 * In that nested call, the line redirect records positions instead of drawing, and the nested HEAD
 * hook returns at once because the flag is set. Once the band is known, the plate is drawn. The
 * outer call then draws its lines through the same redirect.
 */
package com.cysator.mixin.client;

import com.cysator.client.dmzlook.DmzCreator;
import com.cysator.client.dmzlook.DmzLook;
import com.dragonminez.client.gui.character.RaceSelectionScreen;
import com.dragonminez.client.util.TextUtil;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * DMZLook — the race-select info text. The race screen draws its lines with
 * {@code TextUtil.drawCenteredStringWithBorder} inside {@code renderRaceInfo} and
 * {@code renderRacialInfo}. The DMZLook text plate belongs behind those lines and sized to them.
 *
 * <p>So at the head of each method, the method is first run in a measuring pass: every line is
 * turned into a measurement — its y, and the x of its centre — instead of being drawn. The text plate
 * is then laid behind that band, and the method goes on to draw the real lines over it. A failure in
 * either step is reported and leaves the text as it was.
 */
@Mixin(value = RaceSelectionScreen.class, remap = false)
public abstract class DmzLookRaceMixin {

    /**
     * Shared by the HEAD hook and the line redirect; it is true only while the nested measuring
     * call runs.
     */
    @Unique private boolean cysator$measuring;
    @Unique private int cysator$top;
    @Unique private int cysator$bottom;
    @Unique private int cysator$centre;

    @Shadow(remap = false)
    private void renderRaceInfo(GuiGraphics graphics) { throw new AssertionError(); }

    @Shadow(remap = false)
    private void renderRacialInfo(GuiGraphics graphics) { throw new AssertionError(); }

    @Inject(method = "renderRaceInfo", at = @At("HEAD"), require = 0)
    private void cysator$racePlate(GuiGraphics graphics, CallbackInfo ci) { cysator$plate(graphics, true); }

    @Inject(method = "renderRacialInfo", at = @At("HEAD"), require = 0)
    private void cysator$abilityPlate(GuiGraphics graphics, CallbackInfo ci) { cysator$plate(graphics, false); }

    @Unique
    private void cysator$plate(GuiGraphics graphics, boolean race) {
        if (cysator$measuring || !DmzLook.on()) return;
        cysator$measuring = true;
        // These start values are replaced by any real line: top falls to the smallest y and bottom
        // rises to the largest. Lines at y 40, 52 and 64 give top 40 and bottom 64.
        cysator$top = Integer.MAX_VALUE;
        cysator$bottom = Integer.MIN_VALUE;
        try {
            if (race) renderRaceInfo(graphics); else renderRacialInfo(graphics);
        } catch (RuntimeException e) {
            DmzLook.failed("the race screen's text", e);
            // Resetting top marks the measurement as unusable, so the check below skips the plate
            // even if some lines were recorded before the failure.
            cysator$top = Integer.MAX_VALUE;
        } finally {
            // Cleared in finally, so a failure cannot leave the screen stuck in measuring mode,
            // where every later line would be swallowed.
            cysator$measuring = false;
        }
        // No plate is drawn when no line was measured (top still at its start value) or when the
        // measuring pass failed.
        if (cysator$top == Integer.MAX_VALUE || cysator$bottom < cysator$top) return;
        try {
            DmzCreator.textPlate(graphics, DmzLook.theme(), cysator$centre, cysator$top, cysator$bottom);
        } catch (RuntimeException e) {
            DmzLook.failed("the race screen's plates", e);
        }
    }

    @Redirect(method = {"renderRaceInfo", "renderRacialInfo"},
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/dragonminez/client/util/TextUtil;drawCenteredStringWithBorder("
                            + "Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;"
                            + "Lnet/minecraft/network/chat/Component;III)V"),
            require = 0, remap = false)
    private void cysator$line(GuiGraphics graphics, Font font, Component text, int centreX, int y, int colour) {
        if (cysator$measuring) {
            // Overwritten on every line, so the plate uses the centre of the last line measured.
            cysator$centre = centreX;
            cysator$top = Math.min(cysator$top, y);
            cysator$bottom = Math.max(cysator$bottom, y);
            return;
        }
        TextUtil.drawCenteredStringWithBorder(graphics, font, text, centreX, y, colour);
    }
}
