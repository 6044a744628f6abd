/*
 * Sends every fill in the render method of the two DMZ config screens through DmzFills.list with
 * unchanged arguments. Both render and m_88315_ are named so either form matches; require = 0 and
 * expect = 0 let a screen with no match load without error.
 */
package com.cysator.mixin.client;

import com.cysator.client.dmzlook.DmzFills;
import com.dragonminez.client.gui.config.DMZConfigEditScreen;
import com.dragonminez.client.gui.config.DMZModConfigScreen;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The two DMZ config screens: every fill in their render method is drawn through DmzFills.list.
 */
@Mixin(value = {
    DMZModConfigScreen.class,
    DMZConfigEditScreen.class
}, remap = false)
public abstract class DmzLookPlainListMixin {

    // This catches every fill in render, not only the scroll bar the method name suggests.
    @Redirect(method = {"render", "m_88315_"}, at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/gui/GuiGraphics;m_280509_(IIIII)V", remap = true), require = 0, expect = 0, remap = false)
    private void cysator$scrollBar(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        DmzFills.list(g, x1, y1, x2, y2, color);
    }
}
