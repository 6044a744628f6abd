/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.quest), which cannot be had here:
   hand in a number of an item. */
package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

public class ItemObjective extends QuestObjective {
    private final String itemId;

    public ItemObjective(String itemId, int count) { super(count); this.itemId = itemId; }

    public String getItemId() { return itemId; }
}
