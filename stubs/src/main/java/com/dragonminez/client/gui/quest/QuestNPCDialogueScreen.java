/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.quest), which cannot be had here:
   the dialogue screen of a quest NPC (plain: it keeps which NPC and what it offers, and offers to accept its quests). */
package com.dragonminez.client.gui.quest;

import com.dragonminez.client.gui.buttons.TexturedTextButton;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.C2S.AcceptQuestC2S;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import java.util.ArrayList;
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

    /** Lays out the dialogue panel (the middle half of the screen, from its upper third) and puts the NPC's buttons on it. */
    @Override
    protected void m_7856_() {
        panelW = getUiWidth() / 2;
        panelX = getUiWidth() / 4;
        panelY = getUiHeight() / 3;
        initButtons();
    }

    /** Puts the NPC's option buttons on the panel: an accept for each quest it offers, which accepts and tracks the quest
     *  (on the server) and closes the dialogue. */
    private void initButtons() {
        List<String> offered = new ArrayList<>(sagaQuests);
        offered.addAll(sideQuests);
        for (int i = 0; i < offered.size(); i++) {
            String key = offered.get(i);
            Quest quest = QuestRegistry.getClientQuest(key);
            m_142416_(new TexturedTextButton.Builder().position(panelX + 8, panelY + 8 + 24 * i).size(panelW - 16, 20)
                    .message(Component.m_237110_("gui.dragonminez.quest.accept", Component.m_237115_(quest == null ? key : quest.getTitle())))
                    .onPress(b -> { NetworkHandler.sendToServer(new AcceptQuestC2S(key)); m_7379_(); }).build());
        }
    }

    /** The quest list of the dialogue (nothing is drawn here). */
    private void renderQuestListSection(GuiGraphics graphics, int x, int y, int width, int height) { graphics.m_280509_(x, y, x + width, y + height, 0xC0000000); }
}
