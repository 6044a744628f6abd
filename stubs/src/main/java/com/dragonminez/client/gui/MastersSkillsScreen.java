/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;

public class MastersSkillsScreen extends com.dragonminez.client.gui.character.util.ScaledScreen {
    public MastersSkillsScreen(String master, Screen parent) {
        super(Component.m_237113_(""));
    }

    /** The viewer's stats and the skill picked in the list. */
    private com.dragonminez.common.stats.StatsData statsData;
    private String selectedSkill;

    /** The master's list, its skills and a ki technique's details (nothing is drawn here). */
    private void renderMasterList(GuiGraphics graphics, int mouseX, int mouseY) { }
    private void renderSkillsList(GuiGraphics graphics, int mouseX, int mouseY) { }
    private void renderKiTechniqueDetails(GuiGraphics graphics, int x, int y) { }
}
