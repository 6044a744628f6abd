/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.character), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui.character;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.config.ConfigManager;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;

public class RaceSelectionScreen extends com.dragonminez.client.gui.character.util.ScaledScreen {
    public RaceSelectionScreen(Character character) {
        super(Component.m_237113_(""));
    }

    /** The race shown in the carousel. */
    private int selectedRaceIndex;

    /** The player model's turn, the carousel's slide and the panorama's fade-in. */
    private float playerRotation;
    private float carouselAnim;
    private float panoramaFade;

    /** The races offered: those loaded from the race configs. */
    private List<String> getAvailableRaces() { return ConfigManager.getLoadedRaces(); }

    private void previousRace() { int n = getAvailableRaces().size(); if (n > 0) selectedRaceIndex = (selectedRaceIndex - 1 + n) % n; }

    private void nextRace() { int n = getAvailableRaces().size(); if (n > 0) selectedRaceIndex = (selectedRaceIndex + 1) % n; }

    /** Takes the shown race. */
    private void selectRace() {
        List<String> races = getAvailableRaces();
        if (selectedRaceIndex < races.size()) applyRaceDefaults(races.get(selectedRaceIndex));
    }

    /** Puts a race's default looks on the character (the stand-in keeps no character). */
    private void applyRaceDefaults(String race) { }

    /** The panorama, the player model and the race and racial-ability plates (nothing is drawn here). */
    private void renderPanorama(GuiGraphics graphics, float partialTick) { }
    private void renderPlayerModel(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY) { }
    private void renderRaceInfo(GuiGraphics graphics) { com.dragonminez.client.util.TextUtil.drawCenteredStringWithBorder(graphics, f_96547_, Component.m_237119_(), f_96543_ / 2, 10, 0xFFFFFF); }
    private void renderRacialInfo(GuiGraphics graphics) { com.dragonminez.client.util.TextUtil.drawCenteredStringWithBorder(graphics, f_96547_, Component.m_237119_(), f_96543_ / 2, 30, 0xFFFFFF); }

    /** The screen's own drawing and input: the race plates, then the widgets; input goes to the widgets. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderRaceInfo(graphics);
        renderRacialInfo(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) { return super.m_6375_(mouseX, mouseY, button); }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) { return super.m_6348_(mouseX, mouseY, button); }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { return super.m_7979_(mouseX, mouseY, button, dragX, dragY); }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) { return super.m_7933_(key, scan, modifiers); }
}
