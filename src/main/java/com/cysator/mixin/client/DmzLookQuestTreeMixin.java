/*
 * Replaces the Quest Tree screen's flat drawing with DMZLook fills. Every GuiGraphics fill or
 * renderOutline call inside the named render methods is redirected to a matching DmzFills method,
 * which gets the original arguments. No redirect sets an ordinal, so every matching call in its
 * methods is swapped. With require = 0, a redirect whose target has gone is skipped without
 * failing the others. Slanted links take a separate path: each quad is sent again through the
 * screen's own shadowed appendLineQuad, with an optional halo quad laid first.
 */
package com.cysator.mixin.client;

import com.cysator.client.dmzlook.DmzFills;
import com.cysator.client.dmzlook.DmzLook;
import com.dragonminez.client.gui.character.QuestTreeScreen;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * DMZLook — the Quest Tree screen ({@link QuestTreeScreen}). Every flat fill and outline the original
 * paints — the grid, the node plates, the navigator panel, the footer, the section boxes, the side
 * panel frame, the links, the popups and overlays — is swapped in place for the matching DMZLook fill
 * (see {@link DmzFills}).
 *
 * <p>Each slanted link is a {@code BufferBuilder} quad handed to {@code appendLineQuad}; while DMZLook
 * is on, a wider halo quad is laid under it first.
 */
@Mixin(value = QuestTreeScreen.class, remap = false)
public abstract class DmzLookQuestTreeMixin {

    /**
     * Every fill in renderBackgroundGrid goes to DmzFills.questGrid, with the colour the grid
     * asked for passed through unchanged.
     */
    @Redirect(method = "renderBackgroundGrid",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;m_280509_(IIIII)V", remap = true),
                    require = 0, remap = false)
    private void cysator$grid(GuiGraphics g, int x1, int y1, int x2, int y2, int c) {
        DmzFills.questGrid(g, x1, y1, x2, y2, c);
    }

    @Redirect(method = "renderNode",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;m_280509_(IIIII)V", remap = true),
            require = 0, remap = false)
    private void cysator$node(GuiGraphics g, int x1, int y1, int x2, int y2, int c) {
        DmzFills.questNode(g, x1, y1, x2, y2, c);
    }

    /**
     * One handler serves six methods, so any change to DmzFills.questBox reaches all of their
     * fills at once.
     */
    @Redirect(method = {"renderLeftNavigatorPanel", "renderPartyFooter", "renderTopSection",
                    "renderRewardsSection", "renderDescriptionSection", "renderObjectivesSection"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;m_280509_(IIIII)V", remap = true),
            require = 0, remap = false)
    private void cysator$box(GuiGraphics g, int x1, int y1, int x2, int y2, int c) {
        DmzFills.questBox(g, x1, y1, x2, y2, c);
    }

    /**
     * renderOutline takes a position and a size, not two corners, so questBoxOutline receives x,
     * y, width and height. renderLeftNavigatorPanel is not in this list, so its outlines keep
     * their own drawing.
     */
    @Redirect(method = {"renderPartyFooter", "renderTopSection", "renderRewardsSection",
                    "renderDescriptionSection", "renderObjectivesSection"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;m_280637_(IIIII)V", remap = true),
                    require = 0, remap = false)
    private void cysator$boxOutline(GuiGraphics g, int x, int y, int w, int h, int c) {
        DmzFills.questBoxOutline(g, x, y, w, h, c);
    }

    @Redirect(method = "renderSidePanelBackground",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;m_280509_(IIIII)V", remap = true),
            require = 0, remap = false)
    private void cysator$panelFrame(GuiGraphics g, int x1, int y1, int x2, int y2, int c) {
        DmzFills.questPanelFrame(g, x1, y1, x2, y2, c);
    }

    @Redirect(method = "renderConnections",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;m_280509_(IIIII)V", remap = true),
            require = 0, remap = false)
    private void cysator$link(GuiGraphics g, int x1, int y1, int x2, int y2, int c) {
        DmzFills.questLink(g, x1, y1, x2, y2, c);
    }

    /**
     * Slanted links are built into a BufferBuilder, not drawn with fill, so they need their own
     * redirect on appendLineQuad. The target keeps remap = false because that method is the
     * screen's own.
     */
    @Redirect(method = "renderConnections",
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/dragonminez/client/gui/character/QuestTreeScreen;"
                            + "appendLineQuad(Lcom/mojang/blaze3d/vertex/BufferBuilder;"
                            + "Lorg/joml/Matrix4f;IIIIFI)V"),
            require = 0, remap = false)
    private void cysator$slantedLink(QuestTreeScreen self, BufferBuilder buffer, Matrix4f pose,
                                      int x1, int y1, int x2, int y2, float thickness, int c) {
        // Zero means "no halo". It is used when DMZLook is off and also whenever questLinkHalo
        // returns zero, so both cases emit only the plain link.
        int halo = DmzLook.on() ? DmzFills.questLinkHalo(c) : 0;
        if (halo != 0) {
            // This quad is appended first, so the plain link appended into the same buffer
            // afterwards lies over it. It is 4 wider, so a link of thickness 2 gets a halo of
            // thickness 6.
            appendLineQuad(buffer, pose, x1, y1, x2, y2, thickness + 4f, halo);
        }
        // Always emitted with the original thickness and colour, so the link itself is unchanged
        // whether or not a halo went under it.
        appendLineQuad(buffer, pose, x1, y1, x2, y2, thickness, c);
    }

    @Shadow(remap = false)
    private void appendLineQuad(BufferBuilder buffer, Matrix4f pose, int x1, int y1, int x2, int y2, float thickness, int c) {
        // Never runs. The shadow binds calls to the screen's real appendLineQuad, and the throw
        // only gives the stub a body.
        throw new AssertionError();
    }

    @Redirect(method = {"renderInvitePopup", "renderModalButton", "renderDifficultySelectOverlay",
                    "renderConfirmOverlay"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;m_280509_(IIIII)V", remap = true),
            require = 0, remap = false)
    private void cysator$option(GuiGraphics g, int x1, int y1, int x2, int y2, int c) {
        DmzFills.questOption(g, x1, y1, x2, y2, c);
    }

    /**
     * renderConfirmOverlay has its fills swapped above but is absent here, so its outlines keep
     * their original drawing.
     */
    @Redirect(method = {"renderInvitePopup", "renderModalButton", "renderDifficultySelectOverlay"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;m_280637_(IIIII)V", remap = true),
                    require = 0, remap = false)
    private void cysator$optionOutline(GuiGraphics g, int x, int y, int w, int h, int c) {
        DmzFills.questOptionOutline(g, x, y, w, h, c);
    }
}
