/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.character), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui.character;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;

public class SkillsMenuScreen extends com.dragonminez.client.gui.character.util.BaseMenuScreen {
    public SkillsMenuScreen() {
        super(Component.m_237113_(""));
    }

    /** The viewer's stats and the skill picked in the list. */
    private com.dragonminez.common.stats.StatsData statsData;
    private String selectedSkill;

    /** The skills list, a technique's details and the forms tree (nothing is drawn here). */
    private void renderSkillsList(GuiGraphics graphics, int mouseX, int mouseY) { }
    private void renderTechniqueDetails(GuiGraphics graphics, int x, int y) { }
    private void renderFormsTree(GuiGraphics graphics, int mouseX, int mouseY) { }
}
