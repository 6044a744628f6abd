/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.character), which cannot be had here: the skills menu:
   the techniques the player owns, a row each with the slot it is equipped in (the wheel scrolls the list); a click on one
   selects it and equips it (on the server) into the first free slot, else the selected one. */
package com.dragonminez.client.gui.character;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;
import com.dragonminez.client.util.TextUtil;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.C2S.EquipTechniqueC2S;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.TechniqueData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.Minecraft;

public class SkillsMenuScreen extends com.dragonminez.client.gui.character.util.BaseMenuScreen {
    public SkillsMenuScreen() {
        super(Component.m_237113_(""));
    }

    /** The viewer's stats and the skill picked in the list. */
    private com.dragonminez.common.stats.StatsData statsData;
    private String selectedSkill;
    /** The first row shown. */
    private int scroll;

    @Override
    protected void m_7856_() {
        Minecraft mc = Minecraft.m_91087_();
        statsData = mc.f_91074_ == null ? null : StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
    }

    private List<TechniqueData> owned() {
        return statsData == null ? List.of() : new ArrayList<>(statsData.getTechniques().getUnlockedTechniques().values());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderSkillsList(graphics, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** A row clicked: its technique is selected and equipped. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        List<TechniqueData> owned = owned();
        int row = mouseY < 10 ? -1 : (int) (mouseY - 10) / 12 + scroll;
        if (button != 0 || row < 0 || row >= owned.size()) return super.m_6375_(mouseX, mouseY, button);
        selectedSkill = owned.get(row).getId();
        NetworkHandler.sendToServer(new EquipTechniqueC2S(selectedSkill));
        return true;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        scroll = Math.max(0, Math.min(owned().size() - 1, scroll - (int) delta));
        return true;
    }

    /** The skills list: each owned technique's name (its name key, else its id) and the slot it is equipped in. */
    private void renderSkillsList(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0000000);
        List<TechniqueData> owned = owned();
        for (int i = scroll, y = 10; i < owned.size() && y + 9 <= f_96544_; i++, y += 12) {
            TechniqueData t = owned.get(i);
            TextUtil.drawStringWithBorder(graphics, f_96547_, t.getName().isEmpty() ? Component.m_237113_(t.getId()) : Component.m_237115_(t.getName()), 10, y, t.getId().equals(selectedSkill) ? 0xFFFF55 : 0xFFFFFF);
            int slot = Arrays.asList(statsData.getTechniques().getEquippedSlots()).indexOf(t.getId());
            if (slot >= 0) graphics.m_280056_(f_96547_, "[" + (slot + 1) + "]", 120, y, 0xAAAAAA, false);
        }
    }
    /** A technique's details and the forms tree (nothing is drawn here). */
    private void renderTechniqueDetails(GuiGraphics graphics, int x, int y) { graphics.m_280056_(f_96547_, String.valueOf(0), x, y, 0xFFFFFF, false); }
    private void renderFormsTree(GuiGraphics graphics, int mouseX, int mouseY) { graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0000000); }
}
