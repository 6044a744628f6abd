/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.quest), which cannot be had here:
   the dialogue screen of a quest NPC (plain: it keeps which NPC and what it offers). */
package com.dragonminez.client.gui.quest;

import com.dragonminez.client.gui.character.util.ScaledScreen;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;

public class QuestNPCDialogueScreen extends ScaledScreen {
    private final String npcId;
    private final List<String> sagaQuests, sideQuests, dialogue;
    private final boolean master;
    private final int entityId;
    /** The dialogue panel's left edge, top and width, and whether the training options are shown. */
    private int panelX;
    private int panelY;
    private int panelW;
    private boolean isTrainingMode;

    public QuestNPCDialogueScreen(String npcId, List<String> sagaQuests, List<String> sideQuests, List<String> dialogue, boolean master, int entityId) {
        super(Component.m_237113_(npcId == null ? "" : npcId));
        this.npcId = npcId; this.sagaQuests = sagaQuests; this.sideQuests = sideQuests; this.dialogue = dialogue;
        this.master = master; this.entityId = entityId;
    }

    public String getNpcId() { return npcId; }
    public int getEntityId() { return entityId; }

    /** Lays the dialogue panel out across the middle of the screen and puts the NPC's buttons on it. */
    @Override
    protected void m_7856_() {
        panelW = 200;
        panelX = (getUiWidth() - panelW) / 2;
        panelY = getUiHeight() / 2;
        initButtons();
    }

    /** Puts the NPC's option buttons on the screen (the stand-in has none of its own). */
    private void initButtons() { }

    /** The quest list of the dialogue (nothing is drawn here). */
    private void renderQuestListSection(GuiGraphics graphics, int x, int y, int width, int height) { graphics.m_280509_(x, y, x + width, y + height, 0xC0000000); }
}
