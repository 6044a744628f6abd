/*
 * Sends the flat fills of the skills menu's forms tree through DmzFills: links (RGB 0x555555) to
 * formsLink, which holds the long ones back, and every other fill (grid lines, nodes, node
 * backings) to formsTree, which records the nodes. When the tree's render method returns, formsEnd
 * paints the held links between the recorded nodes and forgets them. With require = 0 a hook whose
 * target has gone is skipped without failing the others.
 */
package com.cysator.mixin.client;

import com.cysator.client.dmzlook.DmzFills;
import com.dragonminez.client.gui.character.SkillsMenuScreen;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * DMZLook — the forms tree of the skills menu ({@link SkillsMenuScreen}): its grid, its nodes and the
 * links between them are drawn through {@link DmzFills#formsTree}, {@link DmzFills#formsLink} and
 * {@link DmzFills#formsEnd}.
 */
@Mixin(value = SkillsMenuScreen.class, remap = false)
public abstract class DmzLookFormsTreeMixin {

    /**
     * Every fill of the tree. The links are told apart by their colour, so the nodes drawn after
     * them are known by the time formsEnd paints the held links.
     */
    @Redirect(method = "renderFormsTree",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;m_280509_(IIIII)V", remap = true),
            require = 0, remap = false)
    private void cysator$formsFill(GuiGraphics g, int x1, int y1, int x2, int y2, int colour) {
        if ((colour & 0xFFFFFF) == 0x555555) {
            DmzFills.formsLink(g, x1, y1, x2, y2, colour);
        } else {
            DmzFills.formsTree(g, x1, y1, x2, y2, colour);
        }
    }

    /**
     * The tree is drawn: its held links are painted over it, cut back to the nodes they join. The
     * descriptor is named so the hook only takes a tree drawn from the graphics and the mouse.
     */
    @Inject(method = "renderFormsTree(Lnet/minecraft/client/gui/GuiGraphics;II)V", at = @At("RETURN"),
            require = 0, remap = false)
    private void cysator$formsEnd(GuiGraphics g, int mouseX, int mouseY, CallbackInfo ci) {
        DmzFills.formsEnd(g);
    }
}
