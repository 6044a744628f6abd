/*
 * Carries each player's quest progress through the quest-number moves logged by QuestProgressMap,
 * on server-side login. The last generation applied to a player is stored in the player's
 * persistent data and compared with the newest logged generation. Every newer generation is then
 * applied, oldest first. apply round-trips the quest data through NBT and rewrites ids in three
 * places: the status list, the start requirement timing keys and the tracked quest. rewrite maps a
 * single sagaId:number through one generation. The marker is set only after all generations have
 * run, so an early return or an exception leaves it unchanged.
 */
package com.cysator.quest;

import com.cysator.CysaTor;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Migrates player quest progress on login.
 *
 * <p>Progress is stored under {@code sagaId:number}. When quest numbers shift,
 * every generation from {@link QuestProgressMap} that the player has not yet
 * gone through is applied to their quest state. The last applied generation is
 * stored in the player's persisted data, so each generation is applied once.</p>
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class QuestProgressMigrator {

    private static final String PERSISTED = "PlayerPersisted";
    /**
     * Key, inside the PERSISTED compound, of the highest generation number already applied to this
     * player.
     */
    private static final String PROGRESS_KEY = "cysator_questgen";

    private QuestProgressMigrator() {
    }

    /** Runs at HIGHEST priority on login. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        try {
            // read returns generations sorted by nr, so the last element below is the newest one.
            List<QuestProgressMap.Generation> everyEntry = QuestProgressMap.read(player.f_8924_);
            if (everyEntry.isEmpty()) {
                return; // No shift in this server's history - nothing to do.
            }
            CompoundTag area = player.getPersistentData().m_128469_(PERSISTED);
            int doneUpTo = area.m_128451_(PROGRESS_KEY);
            int newest = everyEntry.get(everyEntry.size() - 1).nr();

            // Returning here keeps a player from having a generation applied twice.
            if (doneUpTo >= newest) {
                return; // Already carried to the newest numbering.
            }

            // The generations not yet applied to this player.
            List<QuestProgressMap.Generation> open = everyEntry.stream()
                .filter(gx -> gx.nr() > doneUpTo)
                .toList();

            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null) {
                return; // Not readable right now - not marked, the next login gets another try.
            }

            PlayerQuestData quests = data.getPlayerQuestData();
            int movedCount = 0;
            for (QuestProgressMap.Generation g : open) {
                // Each generation does its own full serialize and deserialize pass over the quest
                // data.
                movedCount += apply(quests, g);
            }

            // Marked only after the migration ran.
            area.m_128405_(PROGRESS_KEY, newest);
            player.getPersistentData().m_128365_(PERSISTED, area);
            if (movedCount > 0) {
                CysaTor.LOGGER.info("[Quest] Progress of {} carried to generation {} ({} entries rewritten).",
                    player.m_36316_().getName(), newest, movedCount);
            }
        } catch (Exception e) {
            CysaTor.LOGGER.error("[Quest] Progress could not be carried over: {}", e.toString());
        }
    }

    /**
     * Rewrites one player's quest state with one generation's mapping.
     *
     * @return number of rewritten status entries
     */
    private static int apply(PlayerQuestData quests, QuestProgressMap.Generation g) {
        // Edits a serialized form and loads it back at the end with deserializeNBT, so the quest
        // data changes only in that last step.
        CompoundTag status = quests.serializeNBT();
        CompoundTag questState = status.m_128469_("questState");
        // With no quest state there is nothing to rewrite, so the method returns 0 without loading
        // anything back.
        if (questState.m_128456_()) {
            return 0;
        }
        int movedCount = 0;

        // 1) The status table itself.
        ListTag entries = questState.m_128437_("quests", 10);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            String fresh = rewrite(entry.m_128461_("questId"), g);
            if (fresh != null) {
                entry.m_128359_("questId", fresh);
                // Only status entries count toward the returned total; renamed timing keys and a
                // renamed tracked quest do not.
                movedCount++;
            }
        }

        // 2) Start requirement timestamps - one per quest id.
        if (questState.m_128425_("startRequirementTimings", 10)) {
            CompoundTag previous = questState.m_128469_("startRequirementTimings");
            CompoundTag fresh = new CompoundTag();
            for (String key : previous.m_128431_()) {
                String target = rewrite(key, g);
                // Keys that do not move are copied under their old name, so no timing is lost.
                fresh.m_128365_(target != null ? target : key, previous.m_128423_(key).m_6426_());
            }
            // The rebuilt compound replaces the old one, so renamed keys leave no entries behind
            // under their old ids.
            questState.m_128365_("startRequirementTimings", fresh);
        }

        // 3) Tracked quest.
        if (questState.m_128425_("trackedQuestId", 8)) {
            String target = rewrite(questState.m_128461_("trackedQuestId"), g);
            if (target != null) {
                questState.m_128359_("trackedQuestId", target);
            }
        }

        quests.deserializeNBT(status);
        return movedCount;
    }

    /**
     * Rewrites "sagaId:number". Saga unknown to the chain, not a quest id or
     * unchanged number -> null = "leave as-is".
     */
    private static String rewrite(String questId, QuestProgressMap.Generation g) {
        if (questId == null || questId.isBlank()) {
            return null;
        }
        // The last colon is used, so everything before it counts as the saga id; colon <= 0
        // rejects ids with no colon or an empty saga part.
        int colon = questId.lastIndexOf(':');
        if (colon <= 0) {
            return null;
        }
        Map<Integer, Integer> pairList = g.assignment().get(questId.substring(0, colon));
        if (pairList == null) {
            return null;
        }
        int previous;
        try {
            previous = Integer.parseInt(questId.substring(colon + 1));
        } catch (NumberFormatException notANumber) {
            CysaTor.LOGGER.debug("[Quest] {} carries no number - not migrated.", questId);
            return null;
        }
        Integer fresh = pairList.get(previous);
        if (fresh == null || fresh == previous) {
            return null;
        }
        // Example: "sagaId:14" with pairs {14=15} becomes "sagaId:15"; the saga part, including
        // its colon, is kept as it was.
        return questId.substring(0, colon + 1) + fresh;
    }
}
