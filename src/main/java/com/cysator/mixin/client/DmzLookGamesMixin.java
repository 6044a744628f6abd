/*
 * Routes every fill and renderOutline call in renderGame and drawTarget of four mini-game screens
 * to DmzGames, with unchanged arguments. Both method names are listed for every screen. With
 * require = 0 and expect = 0, a screen lacking either method or either call is skipped without
 * error.
 */
package com.cysator.mixin.client;

import com.cysator.client.dmzlook.DmzGames;
import com.dragonminez.client.gui.character.minigames.ControlGameScreen;
import com.dragonminez.client.gui.character.minigames.GravityGameScreen;
import com.dragonminez.client.gui.character.minigames.MemoryGameScreen;
import com.dragonminez.client.gui.character.minigames.RythmGameScreen;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The mini-games' fills and outlines, drawn through DmzGames instead.
 */
@Mixin(value = {
    ControlGameScreen.class, GravityGameScreen.class,
    MemoryGameScreen.class, RythmGameScreen.class
}, remap = false)
public abstract class DmzLookGamesMixin {

    // A fill takes two corners, so x1, y1, x2 and y2 pass through as corners.
    @Redirect(method = {"renderGame", "drawTarget"}, at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/gui/GuiGraphics;m_280509_(IIIII)V", remap = true), require = 0, expect = 0, remap = false)
    private void cysator$gameFill(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        DmzGames.fill(g, x1, y1, x2, y2, color);
    }

    @Redirect(method = {"renderGame", "drawTarget"}, at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/gui/GuiGraphics;m_280637_(IIIII)V", remap = true), require = 0, expect = 0, remap = false)
    private void cysator$gameOutline(GuiGraphics g, int x, int y, int w, int h, int color) {
        // renderOutline takes a position plus width and height rather than two corners, and
        // DmzGames.outline receives them in that form.
        DmzGames.outline(g, x, y, w, h, color);
    }
}
