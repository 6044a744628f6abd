/*
 * Replaces the NoeaBosses DMZ text button's widget render with NoeaLook.ownButton when both
 * NoeaLook checks pass. The mixin extends AbstractButton, like its target, so it can pass itself
 * as the widget.
 */
package com.cysator.mixin.client;

import com.cysator.client.NoeaLook;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the NoeaBosses DMZ text button in the DMZ Ultra look while that look
 * is on and a NoeaBosses screen is open.
 */
@Mixin(targets = "com.butterjaffa.noeabosses.client.DmzTextButton", remap = false)
public abstract class NoeaDmzTextButtonMixin extends AbstractButton {

    /**
     * The target's own selection supplier, read on every render to draw the selected state.
     */
    @Shadow(remap = false)
    @Final
    private BooleanSupplier selected;

    /**
     * Present only to satisfy the AbstractButton superclass; mixin constructors are not used to
     * build objects.
     */
    protected NoeaDmzTextButtonMixin(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    // Both the named and the SRG method are listed so the hook applies in either environment.
    @Inject(method = {"renderWidget", "m_87963_"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void cysator$glassButton(GuiGraphics g, int mouseX, int mouseY, float partial, CallbackInfo callback) {
        if (NoeaLook.on() && NoeaLook.noeaScreenOpen()) {
            // A null supplier is treated as not selected.
            NoeaLook.ownButton(g, this, selected != null && selected.getAsBoolean());
            callback.cancel();
        }
    }
}
