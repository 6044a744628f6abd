/*
 * Marks the EditBox whose renderWidget is running by storing it in DmzWidgets.field, so fill
 * redirects drawn meanwhile can tell they belong to it. The head injector marks it only when
 * DmzLook.plain and DmzWidgets.takes both hold; the return injector clears the mark whenever
 * renderWidget returns normally.
 */
package com.cysator.mixin.client;

import com.cysator.client.dmzlook.DmzLook;
import com.cysator.client.dmzlook.DmzWidgets;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * An EditBox is one widget class for every kind of text field, so its class cannot tell what it is for.
 * This marks the field whose frame is being drawn, so the fill redirects can recognise it, and clears the
 * mark when drawing returns.
 */
@Mixin(EditBox.class)
public abstract class DmzLookFieldMixin {

    @Inject(method = {"renderWidget", "m_87963_"}, at = @At("HEAD"), require = 0)
    private void cysator$fieldBegins(GuiGraphics g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Both conditions must hold; otherwise field stays as it was, null after the last return.
        if (DmzLook.plain && DmzWidgets.takes((EditBox) (Object) this)) {
            DmzWidgets.field = (EditBox) (Object) this;
        }
    }

    @Inject(method = {"renderWidget", "m_87963_"}, at = @At("RETURN"), require = 0)
    private void cysator$fieldEnds(GuiGraphics g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Cleared unconditionally, even when this field was never marked.
        DmzWidgets.field = null;
    }
}
