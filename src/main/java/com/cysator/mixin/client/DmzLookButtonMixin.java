/*
 * Replaces the drawing of buttons that DmzWidgets.takes accepts: the head injector hands the
 * button and its f_93625_ to DmzWidgets.button, then cancels vanilla's renderWidget. Buttons it
 * does not take return at once and draw normally.
 */
package com.cysator.mixin.client;

import com.cysator.client.dmzlook.DmzLook;
import com.cysator.client.dmzlook.DmzWidgets;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws every button that DmzWidgets takes with DMZ's own look. On any failure this injector returns
 * without cancelling, so vanilla draws the button as it always did.
 *
 * Targeting AbstractButton is what keeps this off EditBox and sliders, which extend AbstractWidget directly.
 */
@Mixin(AbstractButton.class)
public abstract class DmzLookButtonMixin extends AbstractWidget {

    protected DmzLookButtonMixin(int x, int y, int width, int height, net.minecraft.network.chat.Component message) {
        super(x, y, width, height, message);
    }

    @Inject(method = {"renderWidget", "m_87963_"}, at = @At("HEAD"), cancellable = true, require = 0)
    private void cysator$dmzGlassButton(GuiGraphics g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        AbstractButton self = (AbstractButton) (Object) this;
        // This check sits outside the try, so an exception from takes is not caught here.
        if (!DmzWidgets.takes(self)) return;
        try {
            DmzWidgets.button(g, self, this.f_93625_);
            // Cancelled only after DmzWidgets.button returns; if it throws partway, vanilla draws
            // over whatever was already drawn.
            ci.cancel();
        } catch (RuntimeException e) {
            // Clear any tint left behind before vanilla draws the button.
            g.m_280246_(1f, 1f, 1f, 1f);
            // The failure is reported with a label naming the widget kind.
            DmzLook.failed("a plain button", e);
        }
    }
}
