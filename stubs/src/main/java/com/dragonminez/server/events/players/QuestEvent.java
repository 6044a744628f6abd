/* Stand-in for the game mod DragonMineZ (com.dragonminez.server.events.players), which cannot be had here: how play moves a
   player's saga quests on, in its plainest form. A kill counts toward the KILL objectives, a talk with an NPC meets the
   TALK_TO objectives that name it, and a saga quest whose objectives are all met is finished. Accepting a saga quest brings
   its KILL objectives' foes, tagged with the quest they belong to. */
package com.dragonminez.server.events.players;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestUnlocks;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.function.Predicate;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class QuestEvent {
    /** A player's kill (the death's causing entity) raises the matching KILL objective of each saga quest the player has
     *  accepted and not completed; a foe tagged with dmz_quest_owner counts only for that owner. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        LivingEntity victim = event.getEntity();
        CompoundTag data = victim.getPersistentData();
        if (data.m_128441_("dmz_quest_owner") && !player.m_20149_().equals(data.m_128461_("dmz_quest_owner"))) return;
        ResourceLocation type = EntityType.m_20613_(victim.m_6095_());
        advance(player, o -> o instanceof KillObjective kill && kill.getEntityId() != null && (kill.isTag()
                ? ForgeRegistries.ENTITY_TYPES.tags().getTag(TagKey.m_203882_(Registries.f_256939_, new ResourceLocation(kill.getEntityId()))).contains(victim.m_6095_())
                : type != null && type.toString().equals(kill.getEntityId())));
    }

    /** A talk with a quest NPC or master (its npc id) meets the TALK_TO objectives that name it, as "roshi" or "master_roshi". */
    public static void talkedTo(ServerPlayer player, String npcId) {
        advance(player, o -> o instanceof TalkToObjective t && (npcId.equals(t.getNpcId()) || ("master_" + npcId).equals(t.getNpcId())));
    }

    /** Raises by one each objective that matches and is not met yet (only the first unmet one of a quest whose objectives
     *  come in turn), finishes each quest whose objectives are then all met, and tells the client. */
    private static void advance(ServerPlayer player, Predicate<QuestObjective> matches) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return;
        PlayerQuestData data = stats.getPlayerQuestData();
        boolean moved = false, finished = false;
        for (Saga saga : QuestRegistry.getAllSagas().values()) {
            for (Quest quest : saga.getQuests()) {
                String key = PlayerQuestData.sagaQuestKey(saga.getId(), quest.getId());
                if (!data.isQuestAccepted(key) || data.isQuestCompleted(key) || quest.getObjectives().isEmpty()) continue;
                boolean allMet = true;
                for (int i = 0; i < quest.getObjectives().size(); i++) {
                    int needed = quest.getObjectiveRequired(data, key, i);
                    int progress = data.getObjectiveProgress(key, i);
                    if (progress >= needed) continue;
                    if (matches.test(quest.getObjectives().get(i))) {
                        data.setObjectiveProgress(key, i, ++progress);
                        moved = true;
                    }
                    if (progress < needed) allMet = false;
                    if (!quest.isParallelObjectives()) {
                        allMet &= i == quest.getObjectives().size() - 1;
                        break;
                    }
                }
                if (allMet) {
                    QuestUnlocks.complete(player, saga, quest);
                    finished = true;
                }
            }
        }
        if (moved && !finished) NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
    }

    /** Accepting a saga quest: each KILL objective of an entity that gives a health brings its foes (its count) three blocks
     *  before the player, with that health, the melee damage as their attack, the player as their target, and the quest
     *  in their persistent data (dmz_saga_id, dmz_quest_owner, dmz_quest_key, dmz_quest_hp/melee/ki). */
    public static void spawnFoes(ServerPlayer player, String questKey) {
        int colon = questKey.indexOf(':');
        Saga saga = colon < 0 ? null : QuestRegistry.getSaga(questKey.substring(0, colon));
        Quest quest;
        try { quest = saga == null ? null : saga.getQuestById(Integer.parseInt(questKey.substring(colon + 1))); } catch (NumberFormatException e) { return; }
        if (quest == null) return;
        Vec3 look = player.m_20154_();
        for (QuestObjective objective : quest.getObjectives()) {
            if (!(objective instanceof KillObjective kill) || kill.isTag() || kill.getHealth() <= 0 || kill.getEntityId() == null) continue;
            EntityType<?> type = EntityType.m_20632_(kill.getEntityId()).orElse(null);
            for (int n = 0; type != null && n < kill.getCount(); n++) {
                Entity made = type.m_20615_(player.m_284548_());
                if (!(made instanceof LivingEntity foe)) return;
                foe.m_7678_(player.m_20185_() + look.f_82479_ * 3 + n, player.m_20186_(), player.m_20189_() + look.f_82481_ * 3, player.m_146908_() + 180, 0);
                CompoundTag tags = foe.getPersistentData();
                tags.m_128359_("dmz_saga_id", saga.getId());
                tags.m_128359_("dmz_quest_owner", player.m_20149_());
                tags.m_128359_("dmz_quest_key", questKey);
                tags.m_128347_("dmz_quest_hp", kill.getHealth());
                tags.m_128347_("dmz_quest_melee", kill.getMeleeDamage());
                tags.m_128347_("dmz_quest_ki", kill.getKiDamage());
                foe.m_21051_(Attributes.f_22276_).m_22100_(kill.getHealth());
                foe.m_21153_((float) kill.getHealth());
                if (foe.m_21051_(Attributes.f_22281_) != null) foe.m_21051_(Attributes.f_22281_).m_22100_(kill.getMeleeDamage());
                if (foe instanceof Mob mob) mob.m_6710_(player);
                player.m_284548_().m_7967_(foe);
            }
        }
    }
}
