/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.quest), which cannot be had here:
   a player's quest progress (accepted, completed, objective progress, tracked quest), saved as NBT. */
package com.dragonminez.common.quest;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;

public class PlayerQuestData {
    public enum QuestStatus { NOT_STARTED, ACCEPTED, SUCCESS }

    private final Set<String> accepted = new LinkedHashSet<>();
    private final Set<String> completed = new LinkedHashSet<>();
    private final Map<String, Map<Integer, Integer>> progress = new LinkedHashMap<>();
    private String trackedQuestId = "";
    private Difficulty difficulty = Difficulty.NORMAL;

    /** The key of a saga quest: "sagaId:questId". */
    public static String sagaQuestKey(String sagaId, int questId) { return sagaId + ":" + questId; }

    public void acceptQuest(String id) { accepted.add(id); }
    public boolean isQuestAccepted(String id) { return accepted.contains(id); }
    public void completeQuest(String id) { accepted.add(id); completed.add(id); }
    public boolean isQuestCompleted(String id) { return completed.contains(id); }
    public void resetQuest(String id) { accepted.remove(id); completed.remove(id); progress.remove(id); }
    public Set<String> getCompletedQuestIds() { return completed; }
    public QuestStatus getQuestStatus(String id) {
        return completed.contains(id) ? QuestStatus.SUCCESS : accepted.contains(id) ? QuestStatus.ACCEPTED : QuestStatus.NOT_STARTED;
    }
    public int getObjectiveProgress(String id, int objective) {
        Map<Integer, Integer> p = progress.get(id);
        return p == null ? 0 : p.getOrDefault(objective, 0);
    }
    public void setObjectiveProgress(String id, int objective, int value) {
        progress.computeIfAbsent(id, k -> new LinkedHashMap<>()).put(objective, value);
    }
    public String getTrackedQuestId() { return trackedQuestId; }
    public void setTrackedQuestId(String v) { trackedQuestId = v == null ? "" : v; }

    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty v) { difficulty = v == null ? Difficulty.NORMAL : v; }

    public CompoundTag serializeNBT() {
        CompoundTag t = new CompoundTag();
        CompoundTag a = new CompoundTag();
        for (String id : accepted) a.m_128379_(id, completed.contains(id));
        for (String id : completed) a.m_128379_(id, true);
        t.m_128365_("Quests", a);
        CompoundTag p = new CompoundTag();
        progress.forEach((id, m) -> { CompoundTag q = new CompoundTag(); m.forEach((i, v) -> q.m_128405_(String.valueOf(i), v)); p.m_128365_(id, q); });
        t.m_128365_("Progress", p);
        t.m_128359_("Tracked", trackedQuestId);
        t.m_128359_("Difficulty", difficulty.name());
        return t;
    }
    public void deserializeNBT(CompoundTag t) {
        accepted.clear(); completed.clear(); progress.clear();
        CompoundTag a = t.m_128469_("Quests");
        for (String id : a.m_128431_()) { accepted.add(id); if (a.m_128471_(id)) completed.add(id); }
        CompoundTag p = t.m_128469_("Progress");
        for (String id : p.m_128431_()) for (String i : p.m_128469_(id).m_128431_()) setObjectiveProgress(id, Integer.parseInt(i), p.m_128469_(id).m_128451_(i));
        trackedQuestId = t.m_128461_("Tracked");
        difficulty = t.m_128441_("Difficulty") ? Difficulty.valueOf(t.m_128461_("Difficulty")) : Difficulty.NORMAL;
    }
}
