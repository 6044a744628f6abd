/*
 * Offers every sprite blit made while a DragonMineZ menu is drawn with the restyle on to
 * DmzSheets.draw, from a cancellable HEAD hook on GuiGraphics' sprite blit. DmzSheets recognises the
 * menu sheets by their atlas and source rectangle and redraws the ones it knows in the menu's
 * theme; when it drew, the stock blit is cancelled, otherwise the sprite is drawn as DragonMineZ
 * asked. Blits outside a DragonMineZ menu's render pass are left alone. While a plain or machine
 * screen is drawn, the colour of every string goes through DmzWidgets.label, which lightens
 * DragonMineZ' grey labels.
 */
package com.cysator.mixin.client;

import com.cysator.client.dmzlook.DmzLook;
import com.cysator.client.dmzlook.DmzSheets;
import com.cysator.client.dmzlook.DmzWidgets;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * DMZLook — the sprite sheets of DragonMineZ' menus (panels, title plates, tabs, buttons, icons,
 * switches, the dialogue and quest panels, the machines). Every blit of a known sheet is handed to
 * {@link DmzSheets#draw}; a sprite it redraws is not drawn again.
 */
@Mixin(GuiGraphics.class)
public abstract class DmzLookBlitMixin {

    @Inject(method = {"blit(Lnet/minecraft/resources/ResourceLocation;IIIIIIIFFII)V",
            "m_280312_(Lnet/minecraft/resources/ResourceLocation;IIIIIIIFFII)V"},
            at = @At("HEAD"), cancellable = true, require = 0)
    private void cysator$sheet(ResourceLocation atlas, int x0, int x1, int y0, int y1, int z,
            int uWidth, int vHeight, float u, float v, int textureWidth, int textureHeight,
            CallbackInfo ci) {
        // Only inside a DragonMineZ menu's render pass with the restyle on; everything else blits
        // as it always did.
        if (!DmzLook.live) return;
        // The cast through Object is needed because the mixin class is not itself a GuiGraphics.
        if (DmzSheets.draw((GuiGraphics) (Object) this, atlas, x0, x1, y0, y1, z, uWidth, vHeight, u, v)) {
            ci.cancel();
        }
    }

    /** Both string sinks of GuiGraphics: the colour argument of a label drawn on a plain screen. */
    @ModifyVariable(method = {"drawString(Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)I",
            "m_280056_(Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)I",
            "drawString(Lnet/minecraft/client/gui/Font;Lnet/minecraft/util/FormattedCharSequence;IIIZ)I",
            "m_280649_(Lnet/minecraft/client/gui/Font;Lnet/minecraft/util/FormattedCharSequence;IIIZ)I"},
            at = @At("HEAD"), argsOnly = true, ordinal = 2, require = 0, remap = false)
    private int cysator$label(int colour) {
        return DmzLook.plain ? DmzWidgets.label(colour) : colour;
    }
}
