/*
 * Replaces the master text screen's speech plate, which is drawn through a Tesselator rather than
 * fill. A head injector on render keeps the current GuiGraphics, because the redirected Tesselator
 * end call gives no access to it. When DmzLook is on and a GuiGraphics is known, the redirect
 * discards the queued vertices and calls DmzMasters.speechPlate instead; otherwise it draws the
 * vertices as before.
 */
package com.cysator.mixin.client;

import com.cysator.client.dmzlook.DmzLook;
import com.cysator.client.dmzlook.DmzMasters;
import com.dragonminez.client.gui.MasterTextScreen;
import com.mojang.blaze3d.vertex.Tesselator;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The master text screen draws its speech plate with a tessellator rather than fill(), so the plate is
 * replaced at the one call that draws it: end(). When the look is on, the queued vertices are discarded
 * and DmzMasters draws the plate instead.
 */
@Mixin(value = MasterTextScreen.class, remap = false)
public abstract class DmzLookMasterTextMixin extends Screen {

    protected DmzLookMasterTextMixin(net.minecraft.network.chat.Component title) { super(title); }

    /**
     * The master's name is passed to DmzMasters.speechPlate.
     */
    @Shadow(remap = false) @Final private String masterName;

    /**
     * Holds the GuiGraphics from the latest render call; it stays null until render has run once.
     */
    @Unique private GuiGraphics cysator$graphics;

    @Inject(method = {"render", "m_88315_"}, at = @At("HEAD"), require = 0)
    private void cysator$noteGraphics(GuiGraphics g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        this.cysator$graphics = g;
    }

    @Redirect(method = {"render", "m_88315_"}, at = @At(value = "INVOKE",
        target = "Lcom/mojang/blaze3d/vertex/Tesselator;m_85914_()V", remap = true), require = 0, remap = false)
    private void cysator$speechPlate(Tesselator tesselator) {
        GuiGraphics g = this.cysator$graphics;
        // With no GuiGraphics yet or the look off, m_85914_ draws the queued plate as before.
        if (g == null || !DmzLook.on()) {
            tesselator.m_85914_();
            return;
        }
        // Finish the buffer and release it without drawing.
        tesselator.m_85915_().m_231175_().m_231200_();
        try {
            // Passes f_96547_, masterName, f_96543_ and f_96544_ to DmzMasters.speechPlate.
            DmzMasters.speechPlate(g, this.f_96547_, this.masterName, this.f_96543_, this.f_96544_);
        } catch (RuntimeException e) {
            // The vertices were already discarded above, so on failure that frame has no plate at
            // all.
            DmzLook.failed("a master's speech box", e);
        }
    }
}
