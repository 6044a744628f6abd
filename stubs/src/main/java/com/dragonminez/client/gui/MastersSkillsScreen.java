/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;
import com.dragonminez.client.util.TextUtil;

public class MastersSkillsScreen extends com.dragonminez.client.gui.character.util.ScaledScreen {
    public MastersSkillsScreen(String master, Screen parent) {
        super(Component.m_237113_(""));
    }

    /** The viewer's stats and the skill picked in the list. */
    private com.dragonminez.common.stats.StatsData statsData;
    private String selectedSkill;

    /** The master's list, its skills and a ki technique's details (nothing is drawn here). */
    private void renderMasterList(GuiGraphics graphics, int mouseX, int mouseY) { graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0000000); graphics.m_280637_(0, 0, f_96543_, f_96544_, 0xFF404040); }
    private void renderSkillsList(GuiGraphics graphics, int mouseX, int mouseY) { graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0000000); TextUtil.drawStringWithBorder(graphics, f_96547_, Component.m_237113_(selectedSkill == null ? "" : selectedSkill), 10, 10, 0xFFFFFF); }
    private void renderKiTechniqueDetails(GuiGraphics graphics, int x, int y) { graphics.m_280056_(f_96547_, String.valueOf(0), x, y, 0xFFFFFF, false); }
}
