/*
 * Sends the fills and outlines of scrolling lists, scrollbars and scrolled text in nine DMZ
 * screens through DmzFills. Every screen shares one list of render method names, and each screen
 * has only some of them. With require = 0 and expect = 0, names absent from a screen are skipped
 * without error. Every fill in a matched method goes to DmzFills.list, while outlines are
 * redirected only in the three list methods named on the second redirect.
 */
package com.cysator.mixin.client;

import com.cysator.client.dmzlook.DmzFills;
import com.dragonminez.client.gui.InstantTransmissionScreen;
import com.dragonminez.client.gui.MastersSkillsScreen;
import com.dragonminez.client.gui.SpacePodScreen;
import com.dragonminez.client.gui.WishesScreen;
import com.dragonminez.client.gui.character.ConfigMenuScreen;
import com.dragonminez.client.gui.character.MinigamesScreen;
import com.dragonminez.client.gui.character.PartyMenuScreen;
import com.dragonminez.client.gui.character.SkillsMenuScreen;
import com.dragonminez.client.gui.quest.QuestNPCDialogueScreen;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Scrolling lists and their scrollbars: their fills and outlines are drawn through DmzFills.
 */
@Mixin(value = {
    WishesScreen.class,
    SpacePodScreen.class,
    InstantTransmissionScreen.class,
    SkillsMenuScreen.class,
    MastersSkillsScreen.class,
    ConfigMenuScreen.class,
    MinigamesScreen.class,
    PartyMenuScreen.class,
    QuestNPCDialogueScreen.class
}, remap = false)
public abstract class DmzLookListMixin {

    // All fill calls inside these methods are redirected, including scrollbar and description
    // fills, not only list rows.
    @Redirect(method = {
        "renderWishesList", "renderPlanetList", "renderMasterList", "renderScrollbar",
        "renderSkillsList", "renderConfigsList", "renderDescription", "renderPlayerList",
        "renderQuestListSection", "renderScrollableFormatted"
    }, at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/gui/GuiGraphics;m_280509_(IIIII)V", remap = true), require = 0, expect = 0, remap = false)
    private void cysator$listFill(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        DmzFills.list(g, x1, y1, x2, y2, color);
    }

    // Only these three methods have their renderOutline calls redirected; outlines elsewhere in
    // the listed screens draw as before.
    @Redirect(method = {"renderWishesList", "renderPlanetList", "renderMasterList"}, at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/gui/GuiGraphics;m_280637_(IIIII)V", remap = true), require = 0, expect = 0, remap = false)
    private void cysator$listOutline(GuiGraphics g, int x, int y, int w, int h, int color) {
        DmzFills.listOutline(g, x, y, w, h, color);
    }
}
