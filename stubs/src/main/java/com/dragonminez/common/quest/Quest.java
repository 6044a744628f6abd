/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.quest), which cannot be had here:
   one quest of a saga (or a side quest): id, title, objectives, requirements, its TP rewards. */
package com.dragonminez.common.quest;

import com.dragonminez.common.quest.rewards.TPSReward;
import java.util.ArrayList;
import java.util.List;

public class Quest {
    public enum QuestType { SAGA, SIDE }

    private final int id;
    private final String title;
    private final QuestType type;
    private final List<QuestObjective> objectives = new ArrayList<>();
    private final List<TPSReward> rewards = new ArrayList<>();
    private QuestPrerequisites startRequirements, prerequisites;
    private boolean parallelObjectives;

    public Quest(int id, String title, QuestType type) { this.id = id; this.title = title; this.type = type; }

    public int getId() { return id; }
    public String getTitle() { return title; }
    public QuestType getType() { return type; }
    public boolean isSideQuest() { return type == QuestType.SIDE; }
    public List<QuestObjective> getObjectives() { return objectives; }
    public int getObjectiveRequired(PlayerQuestData data, String questId, int index) {
        return index >= 0 && index < objectives.size() ? objectives.get(index).getCount() : 0;
    }
    public List<TPSReward> getRewards() { return rewards; }
    public QuestPrerequisites getStartRequirements() { return startRequirements; }
    public void setStartRequirements(QuestPrerequisites v) { startRequirements = v; }
    public QuestPrerequisites getPrerequisites() { return prerequisites; }
    public void setPrerequisites(QuestPrerequisites v) { prerequisites = v; }
    public boolean isParallelObjectives() { return parallelObjectives; }
    public void setParallelObjectives(boolean v) { parallelObjectives = v; }
}
