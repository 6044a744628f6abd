/*
 * Brackets the render and renderPanel of each listed screen. NoeaLook.beginScreen is called at the
 * head, then every fill, gradient and outline call inside is offered to NoeaLook first, falling
 * back to the GuiGraphics method only when NoeaLook declines. The first centered string in render
 * gets a back pane drawn just before it, and renderPanel's textured blits go through sparringBoard
 * in the same way. Every hook passes the screen itself along with the original arguments.
 */
package com.cysator.mixin.client;

import com.cysator.client.NoeaLook;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the fills, gradients and outlines that these NoeaBosses screens draw
 * to NoeaLook; whatever NoeaLook does not take is drawn as before.
 */
@Mixin(targets = {
        "com.butterjaffa.noeabosses.client.AlienFeaturesScreen",
        "com.butterjaffa.noeabosses.client.ArmBandFusionRequestScreen",
        "com.butterjaffa.noeabosses.client.BodyWishScreen",
        "com.butterjaffa.noeabosses.client.CommunityLinksScreen",
        "com.butterjaffa.noeabosses.client.FormAnatomyScreen",
        "com.butterjaffa.noeabosses.client.FormColorPickerScreen",
        "com.butterjaffa.noeabosses.client.FormCreatorScreen",
        "com.butterjaffa.noeabosses.client.FusionDanceScreen",
        "com.butterjaffa.noeabosses.client.FusionRenameScreen",
        "com.butterjaffa.noeabosses.client.NoeaBossConfigScreen",
        "com.butterjaffa.noeabosses.client.SparringSelectionScreen",
        "com.butterjaffa.noeabosses.client.SuperShenronWishScreen",
        "com.butterjaffa.noeabosses.client.TournamentBracketScreen",
        "com.butterjaffa.noeabosses.client.UniverseEffectsScreen",
        "com.butterjaffa.noeabosses.client.UniverseSenseScreen"
}, remap = false)
public abstract class NoeaScreenPaneMixin extends Screen {

    // Present only so the mixin can extend Screen; it is never called.
    protected NoeaScreenPaneMixin(Component title) {
        super(title);
    }

    // beginScreen runs at the head of render, m_88315_ and renderPanel alike; if a screen's render
    // also calls renderPanel, beginScreen runs once for each.
    @Inject(method = {"render", "m_88315_", "renderPanel"}, at = @At("HEAD"), require = 0, expect = 0, remap = false)
    private void cysator$beginMenu(GuiGraphics g, int mouseX, int mouseY, float partial, CallbackInfo callback) {
        NoeaLook.beginScreen(this);
    }

    // Both the named and the SRG method are listed so the hook applies in either environment.
    @Redirect(method = {"render", "m_88315_", "renderPanel"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;m_280509_(IIIII)V", remap = true),
            require = 0, expect = 0, remap = false)
    private void cysator$menuFill(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        // A true return skips the original call; false falls back to m_280509_ with unchanged
        // arguments, so the screen's own fill is kept.
        if (!NoeaLook.screenFill(this, g, x1, y1, x2, y2, color)) g.m_280509_(x1, y1, x2, y2, color);
    }

    @Redirect(method = {"render", "m_88315_", "renderPanel"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;m_280024_(IIIIII)V", remap = true),
            require = 0, expect = 0, remap = false)
    private void cysator$menuGradient(GuiGraphics g, int x1, int y1, int x2, int y2, int top, int bottom) {
        // Same contract for gradients: the top and bottom colours pass untouched to NoeaLook and,
        // on false, to m_280024_.
        if (!NoeaLook.screenGradient(this, g, x1, y1, x2, y2, top, bottom)) g.m_280024_(x1, y1, x2, y2, top, bottom);
    }

    @Redirect(method = {"render", "m_88315_", "renderPanel"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;m_280637_(IIIII)V", remap = true),
            require = 0, expect = 0, remap = false)
    private void cysator$menuOutline(GuiGraphics g, int x, int y, int width, int height, int color) {
        // Outlines are given as x, y, width and height rather than two corners, and are forwarded
        // in that form.
        if (!NoeaLook.screenOutline(this, g, x, y, width, height, color)) g.m_280637_(x, y, width, height, color);
    }

    /**
     * Draws the back pane right before the first centered string of the screen.
     */
    @Inject(method = {"render", "m_88315_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;m_280653_(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;III)V", ordinal = 0, remap = true), require = 0, expect = 0, remap = false)
    private void cysator$paneBehindDialog(GuiGraphics g, int mouseX, int mouseY, float partial, CallbackInfo callback) {
        // ordinal = 0 picks only the first drawCenteredString call in render, so a screen with
        // several centered strings gets the pane once, before the first of them; renderPanel is
        // not hooked here.
        NoeaLook.backPane(this, g);
    }

    /**
     * Lets NoeaLook replace the textures blitted by renderPanel; the rest are
     * drawn as before.
     */
    @Redirect(method = "renderPanel",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;m_280163_(Lnet/minecraft/resources/ResourceLocation;IIFFIIII)V", remap = true),
            require = 0, expect = 0, remap = false)
    private void cysator$sparringBoard(GuiGraphics g, ResourceLocation texture, int x, int y, float u, float v,
                                        int width, int height, int textureWidth, int textureHeight) {
        // Only the texture, position and size reach sparringBoard; when it declines, m_280163_ is
        // called with the original texture coordinates and texture size.
        if (!NoeaLook.sparringBoard(g, texture, x, y, width, height)) {
            g.m_280163_(texture, x, y, u, v, width, height, textureWidth, textureHeight);
        }
    }
}
