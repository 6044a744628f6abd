/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.quest), which cannot be had here:
   a saga: an id, a name key, its quests in order and what it requires. */
package com.dragonminez.common.quest;

import java.util.ArrayList;
import java.util.List;

public class Saga {
    public record SagaRequirements(String previousSagaId) { }

    private final String id, name;
    private final List<Quest> quests = new ArrayList<>();
    private SagaRequirements requirements;

    public Saga(String id, String name, SagaRequirements requirements) { this.id = id; this.name = name; this.requirements = requirements; }

    public String getId() { return id; }
    public String getName() { return name; }
    public List<Quest> getQuests() { return quests; }
    public Quest getQuestById(int questId) { for (Quest q : quests) if (q.getId() == questId) return q; return null; }
    public SagaRequirements getRequirements() { return requirements; }
}
