/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.character), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui.character;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;
import com.dragonminez.client.util.TextUtil;

public class SkillsMenuScreen extends com.dragonminez.client.gui.character.util.BaseMenuScreen {
    public SkillsMenuScreen() {
        super(Component.m_237113_(""));
    }

    /** The viewer's stats and the skill picked in the list. */
    private com.dragonminez.common.stats.StatsData statsData;
    private String selectedSkill;

    /** The skills list, a technique's details and the forms tree (nothing is drawn here). */
    private void renderSkillsList(GuiGraphics graphics, int mouseX, int mouseY) { graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0000000); TextUtil.drawStringWithBorder(graphics, f_96547_, Component.m_237113_(selectedSkill == null ? "" : selectedSkill), 10, 10, 0xFFFFFF); }
    private void renderTechniqueDetails(GuiGraphics graphics, int x, int y) { graphics.m_280056_(f_96547_, String.valueOf(0), x, y, 0xFFFFFF, false); }
    private void renderFormsTree(GuiGraphics graphics, int mouseX, int mouseY) { graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0000000); }
}
