/*
 * Redirects NoeaUi's static panel helper to NoeaLook.panel while the glass look is on, passing
 * along the same position, size and accent.
 */
package com.cysator.mixin.client;

import com.butterjaffa.noeabosses.client.NoeaUi;
import com.cysator.client.NoeaLook;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Panels drawn through NoeaUi.panel are drawn as glass while the glass look is on. */
@Mixin(value = NoeaUi.class, remap = false)
public abstract class NoeaUiPanelMixin {

    @Inject(method = "panel",
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$glassPanel(GuiGraphics g, int x, int y, int w, int h, int accent,
                                            CallbackInfo info) {
        // With the look off nothing is cancelled, so the stock panel is drawn. require = 0 lets
        // the mixin load even if panel is absent.
        if (NoeaLook.on()) {
            NoeaLook.panel(g, x, y, w, h, accent);
            info.cancel();
        }
    }
}
