/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.quest), which cannot be had here:
   one objective of a quest (how many are needed). */
package com.dragonminez.common.quest;

public class QuestObjective {
    private final int count;

    public QuestObjective(int count) { this.count = count; }

    public int getCount() { return count; }
}
