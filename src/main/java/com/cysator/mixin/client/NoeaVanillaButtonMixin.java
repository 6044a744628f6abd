/*
 * Hooks every AbstractButton, but swaps in NoeaLook.vanillaButton only when the glass look is on
 * and a NOEA screen is open at the same time.
 */
package com.cysator.mixin.client;

import com.cysator.client.NoeaLook;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Vanilla buttons shown while a NOEA screen is open are drawn as glass while the glass look
 * is on; the stock AbstractButton.renderWidget is cancelled then.
 */
@Mixin(AbstractButton.class)
public abstract class NoeaVanillaButtonMixin {

    @Inject(method = {"renderWidget", "m_87963_"}, at = @At("HEAD"), cancellable = true, require = 0)
    private void cysator$noeaGlassButton(GuiGraphics g, int mouseX, int mouseY, float partial,
                                          CallbackInfo info) {
        // If either check fails, the stock button drawing stays in place.
        if (!NoeaLook.on() || !NoeaLook.noeaScreenOpen()) {
            return;
        }
        // The cast through Object is needed because the mixin class is not itself declared as an
        // AbstractButton.
        NoeaLook.vanillaButton(g, (AbstractButton) (Object) this);
        info.cancel();
    }
}
