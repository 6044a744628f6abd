/* Stand-in for Minecraft (net.minecraft.client.gui.screens), which cannot be had here: the game menu, with a button back to the game. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.m_237115_(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void m_7856_() {
        // Only Return to Game is added here; the game's menu also has Options, Statistics and quit
        // buttons.
        if (showPauseMenu)
            m_142416_(Button.m_253074_(Component.m_237115_("menu.returnToGame"), b -> f_96541_.m_91152_(null))
                    .m_252987_(f_96543_ / 2 - 102, f_96544_ / 4 + 24 - 16, 204, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (showPauseMenu) g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 40, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
