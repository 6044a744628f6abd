/*
 * Sends the flat fills of DragonMineZ' sliders (the hair editor's colour sliders and the
 * over-the-shoulder camera's axis sliders) through DmzFills.slider, which tells the frame, the
 * groove, the knob and its core apart by size and colour and draws them as a themed track. Fills it
 * does not know are drawn as they were. With require = 0 a hook whose target has gone is skipped.
 */
package com.cysator.mixin.client;

import com.cysator.client.dmzlook.DmzFills;
import com.dragonminez.client.gui.HairEditorScreen;
import com.dragonminez.client.gui.config.OverShoulderCameraScreen;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * DMZLook — sliders: every fill of a slider's drawing goes to {@link DmzFills#slider}.
 */
@Mixin(value = {HairEditorScreen.class, OverShoulderCameraScreen.class}, remap = false)
public abstract class DmzLookSliderMixin {

    @Redirect(method = "renderSlider",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;m_280509_(IIIII)V", remap = true),
            require = 0, expect = 0, remap = false)
    private void cysator$sliderFill(GuiGraphics g, int x1, int y1, int x2, int y2, int colour) {
        DmzFills.slider(g, x1, y1, x2, y2, colour);
    }
}
