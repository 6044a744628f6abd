/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui), which cannot be had here: the space pod's screen, a list of
   the destinations open to the player (as the server sent them); clicking one asks the server to fly there. */
package com.dragonminez.client.gui;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.C2S.TravelToPlanetC2S;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;

public class SpacePodScreen extends com.dragonminez.client.gui.character.util.ScaledScreen {
    private static final int TOP = 40, ROW = 14;
    private final List<SpacePodDestinationDefinition> planets = new ArrayList<>();

    public SpacePodScreen() {
        super(Component.m_237113_(""));
    }

    @Override
    protected void m_7856_() {
        planets.clear();
        for (SpacePodDestinationDefinition d : SpacePodDestinationRegistry.getClientDestinations())
            if (d.unlockRules() == null || d.unlockRules().test(f_96541_.f_91074_)) planets.add(d);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderPlanetList(graphics, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** The list of planets, one row each. */
    private void renderPlanetList(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0000000); graphics.m_280637_(0, 0, f_96543_, f_96544_, 0xFF404040);
        for (int i = 0; i < planets.size(); i++) {
            SpacePodDestinationDefinition d = planets.get(i);
            graphics.m_280430_(f_96547_, d.translate() ? Component.m_237115_(d.name()) : Component.m_237113_(d.name()), f_96543_ / 2 - 60, TOP + ROW * i, 0xFFFFFF);
        }
    }

    /** A click on a planet's row sends the pod there. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int row = (int) Math.floor((mouseY - TOP) / ROW);
        if (row < 0 || row >= planets.size()) return super.m_6375_(mouseX, mouseY, button);
        NetworkHandler.sendToServer(new TravelToPlanetC2S(planets.get(row).id()));
        f_96541_.m_91152_(null);
        return true;
    }
}
