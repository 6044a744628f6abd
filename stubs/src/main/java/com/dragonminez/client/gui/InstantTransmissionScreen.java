/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import com.dragonminez.common.network.ITTargetEntry;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;

public class InstantTransmissionScreen extends com.dragonminez.client.gui.character.util.ScaledScreen {
    public InstantTransmissionScreen(java.util.List<com.dragonminez.common.network.ITTargetEntry> targets, int cost) {
        super(Component.m_237113_(""));
    }

    /** The rows listed, and the chosen one (-1 for none). */
    private final List<ITTargetEntry> destinations = new ArrayList<>();
    private int selectedIndex = -1;

    /** Fills the rows from the known targets (the stand-in lists none). */
    private void loadDestinations() { }

    /** Chooses row nr. */
    private void selectDestination(int nr) { selectedIndex = nr >= 0 && nr < destinations.size() ? nr : -1; }

    /** The list's scrollbar (nothing is drawn here). */
    private void renderScrollbar(GuiGraphics graphics) { graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0000000); }
}
