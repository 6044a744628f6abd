/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.quest), which cannot be had here:
   talk to a quest NPC by its npc id. */
package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

public class TalkToObjective extends QuestObjective {
    private final String npcId;

    public TalkToObjective(String npcId) { super(1); this.npcId = npcId; }

    public String getNpcId() { return npcId; }
}
