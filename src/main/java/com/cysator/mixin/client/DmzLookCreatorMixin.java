/*
 * Redirects the GuiGraphics.fill calls inside renderProgress and renderColorPickerBackground of
 * three DMZ screens to DmzCreator, with the same corners and colour. With require = 0 and expect =
 * 0, a screen lacking either method is skipped silently, so one mixin can cover all three.
 */
package com.cysator.mixin.client;

import com.cysator.client.dmzlook.DmzCreator;
import com.dragonminez.client.gui.HairEditorScreen;
import com.dragonminez.client.gui.character.CharacterCustomizationScreen;
import com.dragonminez.client.gui.character.TechniqueCreatorScreen;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The character creator's progress bar and colour picker background, drawn through DmzCreator instead of
 * plain fills.
 */
@Mixin(value = {
    CharacterCustomizationScreen.class,
    HairEditorScreen.class,
    TechniqueCreatorScreen.class
}, remap = false)
public abstract class DmzLookCreatorMixin {

    // Every fill call in renderProgress comes here, not just one; DmzCreator receives the
    // arguments unchanged.
    @Redirect(method = "renderProgress", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/gui/GuiGraphics;m_280509_(IIIII)V", remap = true), require = 0, expect = 0, remap = false)
    private void cysator$progress(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        DmzCreator.progress(g, x1, y1, x2, y2, color);
    }

    // Every fill in renderColorPickerBackground goes to pickerBack with unchanged corners and
    // colour.
    @Redirect(method = "renderColorPickerBackground", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/gui/GuiGraphics;m_280509_(IIIII)V", remap = true), require = 0, expect = 0, remap = false)
    private void cysator$pickerBack(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        DmzCreator.pickerBack(g, x1, y1, x2, y2, color);
    }
}
