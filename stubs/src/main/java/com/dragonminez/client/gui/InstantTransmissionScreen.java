/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui), which cannot be had here: the Instant Transmission screen, a
   row per target; a click selects one and, when it is a place to go, asks the server to go there. */
package com.dragonminez.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import com.dragonminez.common.network.ITTargetEntry;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.C2S.InstantTransmissionTravelC2S;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;

public class InstantTransmissionScreen extends com.dragonminez.client.gui.character.util.ScaledScreen {
    private static final int TOP = 40, ROW = 14;
    private final List<ITTargetEntry> targets;

    public InstantTransmissionScreen(java.util.List<com.dragonminez.common.network.ITTargetEntry> targets, int cost) {
        super(Component.m_237113_(""));
        this.targets = targets;
    }

    /** The rows listed, and the chosen one (-1 for none). */
    private final List<ITTargetEntry> destinations = new ArrayList<>();
    private int selectedIndex = -1;

    @Override
    protected void m_7856_() { loadDestinations(); }

    /** Fills the rows from the known targets. */
    private void loadDestinations() { destinations.clear(); destinations.addAll(targets); selectedIndex = -1; }

    /** Chooses row nr. */
    private void selectDestination(int nr) { selectedIndex = nr >= 0 && nr < destinations.size() ? nr : -1; }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderScrollbar(graphics);
        for (int i = 0; i < destinations.size(); i++)
            graphics.m_280488_(f_96547_, destinations.get(i).getName(), f_96543_ / 2 - 60, TOP + ROW * i, destinations.get(i).isAvailable() ? 0xFFFFFF : 0x808080);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** A click on a row selects it; a target chosen (not a row that opens others) is gone to. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int row = (int) Math.floor((mouseY - TOP) / ROW);
        if (row < 0 || row >= destinations.size()) return super.m_6375_(mouseX, mouseY, button);
        selectDestination(row);
        if (selectedIndex == row && destinations.get(row).isAvailable()) {
            NetworkHandler.sendToServer(new InstantTransmissionTravelC2S(destinations.get(row).getType(), destinations.get(row).getId()));
            f_96541_.m_91152_(null);
        }
        return true;
    }

    /** The list's scrollbar (nothing is drawn here). */
    private void renderScrollbar(GuiGraphics graphics) { graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0000000); }
}
