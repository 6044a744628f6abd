/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.quest), which cannot be had here:
   the dialogue screen of a quest NPC (plain: it keeps which NPC and what it offers). */
package com.dragonminez.client.gui.quest;

import com.dragonminez.client.gui.character.util.ScaledScreen;
import java.util.List;
import net.minecraft.network.chat.Component;

public class QuestNPCDialogueScreen extends ScaledScreen {
    private final String npcId;
    private final List<String> sagaQuests, sideQuests, dialogue;
    private final boolean master;
    private final int entityId;

    public QuestNPCDialogueScreen(String npcId, List<String> sagaQuests, List<String> sideQuests, List<String> dialogue, boolean master, int entityId) {
        super(Component.m_237113_(npcId == null ? "" : npcId));
        this.npcId = npcId; this.sagaQuests = sagaQuests; this.sideQuests = sideQuests; this.dialogue = dialogue;
        this.master = master; this.entityId = entityId;
    }

    public String getNpcId() { return npcId; }
    public int getEntityId() { return entityId; }
}
