/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.quest), which cannot be had here:
   a player's quest progress (accepted, completed, objective progress, tracked quest), saved as NBT. */
package com.dragonminez.common.quest;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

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

    /** Saved as the add-on reads it: questState.quests (one compound per quest: questId, status, progress),
        questState.trackedQuestId, and the difficulty. */
    public CompoundTag serializeNBT() {
        CompoundTag t = new CompoundTag();
        CompoundTag state = new CompoundTag();
        ListTag list = new ListTag();
        Set<String> ids = new LinkedHashSet<>(accepted);
        ids.addAll(completed);
        ids.addAll(progress.keySet());
        for (String id : ids) {
            CompoundTag q = new CompoundTag();
            q.m_128359_("questId", id);
            q.m_128359_("status", getQuestStatus(id).name());
            CompoundTag p = new CompoundTag();
            progress.getOrDefault(id, Map.of()).forEach((i, v) -> p.m_128405_(String.valueOf(i), v));
            q.m_128365_("progress", p);
            list.add(q);
        }
        state.m_128365_("quests", list);
        state.m_128359_("trackedQuestId", trackedQuestId);
        t.m_128365_("questState", state);
        t.m_128359_("Difficulty", difficulty.name());
        return t;
    }
    public void deserializeNBT(CompoundTag t) {
        accepted.clear(); completed.clear(); progress.clear();
        CompoundTag state = t.m_128469_("questState");
        ListTag list = state.m_128437_("quests", 10);
        for (int k = 0; k < list.size(); k++) {
            CompoundTag q = list.m_128728_(k);
            String id = q.m_128461_("questId");
            String status = q.m_128461_("status");
            if (!status.equals(QuestStatus.NOT_STARTED.name())) accepted.add(id);
            if (status.equals(QuestStatus.SUCCESS.name())) completed.add(id);
            CompoundTag p = q.m_128469_("progress");
            for (String i : p.m_128431_()) setObjectiveProgress(id, Integer.parseInt(i), p.m_128451_(i));
        }
        trackedQuestId = state.m_128461_("trackedQuestId");
        difficulty = t.m_128441_("Difficulty") ? Difficulty.valueOf(t.m_128461_("Difficulty")) : Difficulty.NORMAL;
    }
}
