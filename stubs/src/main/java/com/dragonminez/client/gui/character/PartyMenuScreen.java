/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.character), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui.character;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;

public class PartyMenuScreen extends com.dragonminez.client.gui.character.util.BaseMenuScreen {
    public PartyMenuScreen() {
        super(Component.m_237113_(""));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        initActionButtons();
    }

    /** Puts the party's action buttons on the panel (the stand-in has none of its own). */
    private void initActionButtons() { }

    /** Moves the panel's widgets when it slides by offsetX. */
    private void updatePanelWidgetOffsets(int offsetX) { }

    /** The list of party's players (nothing is drawn here). */
    private void renderPlayerList(GuiGraphics graphics, int mouseX, int mouseY) { graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0000000); }
}
