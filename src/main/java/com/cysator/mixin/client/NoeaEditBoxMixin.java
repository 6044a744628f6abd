/*
 * Hands an edit box's border and field fills to NoeaLook.editBoxFill while a Noea screen is open
 * with the glass look on. The white and grey borders are swallowed and the black field becomes a
 * glass inset, underlined while the box has focus; any fill NoeaLook leaves alone is drawn as
 * vanilla draws it. A DragonMineZ field marked by DmzLookFieldMixin goes to DmzWidgets.fieldFill
 * first: one redirect serves both looks, as Mixin applies only one redirect to a call.
 */
package com.cysator.mixin.client;

import com.cysator.client.NoeaLook;
import com.cysator.client.dmzlook.DmzWidgets;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Edit boxes on Noea's screens are drawn as glass fields while the glass look is on.
 */
@Mixin(EditBox.class)
public abstract class NoeaEditBoxMixin {

    @Redirect(method = {"renderWidget", "m_87963_"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;m_280509_(IIIII)V"),
            require = 0)
    private void cysator$noeaField(GuiGraphics g, int x1, int y1, int x2, int y2, int argb) {
        // The cast through Object is needed because the mixin class is not itself an EditBox.
        boolean focused = ((AbstractWidget) (Object) this).m_93696_();
        if (!DmzWidgets.fieldFill(g, x1, y1, x2, y2, argb)
                && !NoeaLook.editBoxFill(g, x1, y1, x2, y2, argb, focused)) {
            g.m_280509_(x1, y1, x2, y2, argb);
        }
    }
}
