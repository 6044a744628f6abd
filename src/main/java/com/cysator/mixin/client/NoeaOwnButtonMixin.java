/*
 * Takes over the widget render of the two listed NoeaBosses button classes while NoeaLook is on,
 * drawing them through NoeaLook.ownButton and cancelling the original.
 */
package com.cysator.mixin.client;

import com.cysator.client.NoeaLook;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the own buttons of these NoeaBosses screens in the DMZ Ultra look
 * while that look is on.
 */
@Mixin(targets = {
        "com.butterjaffa.noeabosses.client.AlienFeaturesScreen$Option",
        "com.butterjaffa.noeabosses.client.TournamentBracketScreen$StyledButton"
}, remap = false)
public abstract class NoeaOwnButtonMixin extends AbstractButton {

    // Needed to compile against AbstractButton; mixin constructors are never run.
    protected NoeaOwnButtonMixin(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    // Both the named and the SRG method are listed so the hook applies in either environment.
    @Inject(method = {"renderWidget", "m_87963_"}, at = @At("HEAD"), cancellable = true, require = 0, expect = 0, remap = false)
    private void cysator$glassButton(GuiGraphics g, int mouseX, int mouseY, float partial, CallbackInfo callback) {
        if (NoeaLook.on()) {
            // Unlike the DMZ text button, these buttons are always drawn unselected, and no check
            // for an open NoeaBosses screen is made.
            NoeaLook.ownButton(g, this, false);
            callback.cancel();
        }
    }
}
