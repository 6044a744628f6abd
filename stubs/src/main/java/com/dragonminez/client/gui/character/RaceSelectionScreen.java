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
    private void renderRaceInfo(GuiGraphics graphics) { }
    private void renderRacialInfo(GuiGraphics graphics) { }
}
