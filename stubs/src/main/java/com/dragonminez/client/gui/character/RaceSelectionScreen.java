/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.character), which cannot be had here: the character
 * creator's race selection, a plain screen with a button per loaded race; taking one makes the player's character of
 * that race (sent to the server, as the creator does when it is done). */
package com.dragonminez.client.gui.character;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.C2S.CreateCharacterC2S;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;

public class RaceSelectionScreen extends com.dragonminez.client.gui.character.util.ScaledScreen {
    /** The character being made: the client player's own. */
    private final Character character;

    public RaceSelectionScreen(Character character) {
        super(Component.m_237113_(""));
        this.character = character;
    }

    /** One button per loaded race, named after it; clicking one shows that race and takes it. */
    @Override
    protected void m_7856_() {
        List<String> races = getAvailableRaces();
        for (int i = 0; i < races.size(); i++) {
            int index = i;
            String race = races.get(i);
            m_142416_(Button.m_253074_(Component.m_237113_(race.substring(0, 1).toUpperCase(Locale.ROOT) + race.substring(1)),
                    b -> { selectedRaceIndex = index; selectRace(); }).m_252987_(f_96543_ / 2 - 50, 20 + 22 * i, 100, 20).m_253136_());
        }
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

    /** Takes the shown race: the character gets its defaults and is sent to the server as made; the screen closes. */
    private void selectRace() {
        List<String> races = getAvailableRaces();
        if (selectedRaceIndex >= races.size()) return;
        applyRaceDefaults(races.get(selectedRaceIndex));
        NetworkHandler.sendToServer(new CreateCharacterC2S(character));
        f_96541_.m_91152_(null);
    }

    /** Puts a race and its default looks (from its race config) on the character. */
    private void applyRaceDefaults(String race) {
        character.setRace(race);
        RaceCharacterConfig look = ConfigManager.getRaceCharacter(race);
        if (look == null) return;
        if (look.getDefaultBodyType() != null) character.setBodyType(look.getDefaultBodyType());
        if (look.getDefaultHairType() != null) character.setHairId(look.getDefaultHairType());
        if (look.getDefaultEyesType() != null) character.setEyesType(look.getDefaultEyesType());
        if (look.getDefaultNoseType() != null) character.setNoseType(look.getDefaultNoseType());
        if (look.getDefaultMouthType() != null) character.setMouthType(look.getDefaultMouthType());
        if (look.getDefaultTattooType() != null) character.setTattooType(look.getDefaultTattooType());
        character.setBodyColor(look.getDefaultBodyColor());
        character.setBodyColor2(look.getDefaultBodyColor2());
        character.setBodyColor3(look.getDefaultBodyColor3());
        character.setHairColor(look.getDefaultHairColor());
        character.setEye1Color(look.getDefaultEye1Color());
        character.setEye2Color(look.getDefaultEye2Color());
        character.setAuraColor(look.getDefaultAuraColor());
        character.setHasSaiyanTail(Boolean.TRUE.equals(look.getHasSaiyanTail()));
    }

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
