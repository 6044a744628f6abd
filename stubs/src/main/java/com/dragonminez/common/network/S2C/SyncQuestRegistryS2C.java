/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.S2C), which cannot be had here: sends the server's sagas and quests to the client's quest registry. */
package com.dragonminez.common.network.S2C;

import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.quest.objectives.ItemObjective;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncQuestRegistryS2C {
    private final Map<String, Saga> sagas;
    private final Map<String, Quest> quests;

    public SyncQuestRegistryS2C(Map<String, Saga> sagas, Map<String, Quest> quests) {
        this.sagas = sagas;
        this.quests = quests;
    }

    public SyncQuestRegistryS2C(FriendlyByteBuf buf) {
        sagas = new LinkedHashMap<>();
        int n = buf.m_130242_();
        for (int i = 0; i < n; i++) {
            String id = buf.m_130277_(), name = buf.m_130277_();
            String prev = buf.readBoolean() ? buf.m_130277_() : null;
            Saga saga = new Saga(id, name, prev == null ? null : new Saga.SagaRequirements(prev));
            int q = buf.m_130242_();
            for (int j = 0; j < q; j++) saga.getQuests().add(readQuest(buf));
            sagas.put(id, saga);
        }
        quests = new LinkedHashMap<>();
        n = buf.m_130242_();
        for (int i = 0; i < n; i++) quests.put(buf.m_130277_(), readQuest(buf));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(sagas.size());
        for (Saga s : sagas.values()) {
            buf.m_130070_(s.getId()); buf.m_130070_(s.getName() == null ? "" : s.getName());
            String prev = s.getRequirements() == null ? null : s.getRequirements().previousSagaId();
            buf.writeBoolean(prev != null);
            if (prev != null) buf.m_130070_(prev);
            buf.m_130130_(s.getQuests().size());
            for (Quest q : s.getQuests()) writeQuest(buf, q);
        }
        buf.m_130130_(quests.size());
        quests.forEach((k, q) -> { buf.m_130070_(k); writeQuest(buf, q); });
    }

    private static void writeQuest(FriendlyByteBuf buf, Quest q) {
        buf.m_130130_(q.getId()); buf.m_130070_(q.getTitle() == null ? "" : q.getTitle()); buf.m_130068_(q.getType());
        buf.writeBoolean(q.isParallelObjectives());
        buf.m_130130_(q.getObjectives().size());
        for (QuestObjective o : q.getObjectives()) {
            if (o instanceof KillObjective k) {
                buf.m_130130_(1); buf.m_130070_(String.valueOf(k.getEntityId())); buf.writeBoolean(k.isTag()); buf.m_130130_(k.getCount());
                buf.writeDouble(k.getHealth()); buf.writeBoolean(k.isCanTransform());
                buf.writeBoolean(k.getTransformTriggerPercent() != null);
                if (k.getTransformTriggerPercent() != null) buf.writeDouble(k.getTransformTriggerPercent());
            } else if (o instanceof TalkToObjective t) {
                buf.m_130130_(2); buf.m_130070_(String.valueOf(t.getNpcId()));
            } else if (o instanceof ItemObjective i) {
                buf.m_130130_(3); buf.m_130070_(String.valueOf(i.getItemId())); buf.m_130130_(i.getCount());
            } else {
                buf.m_130130_(0); buf.m_130130_(o.getCount());
            }
        }
    }

    private static Quest readQuest(FriendlyByteBuf buf) {
        Quest q = new Quest(buf.m_130242_(), buf.m_130277_(), buf.m_130066_(Quest.QuestType.class));
        q.setParallelObjectives(buf.readBoolean());
        int n = buf.m_130242_();
        for (int i = 0; i < n; i++) {
            switch (buf.m_130242_()) {
                case 1 -> {
                    String e = buf.m_130277_(); boolean tag = buf.readBoolean(); int count = buf.m_130242_();
                    double health = buf.readDouble(); boolean transform = buf.readBoolean();
                    Double at = buf.readBoolean() ? buf.readDouble() : null;
                    q.getObjectives().add(new KillObjective(e, tag, count, health, transform, at));
                }
                case 2 -> q.getObjectives().add(new TalkToObjective(buf.m_130277_()));
                case 3 -> { String item = buf.m_130277_(); q.getObjectives().add(new ItemObjective(item, buf.m_130242_())); }
                default -> q.getObjectives().add(new QuestObjective(buf.m_130242_()));
            }
        }
        return q;
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> QuestRegistry.setClientData(sagas, quests));
        context.get().setPacketHandled(true);
    }
}
