/*
 * Every INTERVAL ticks, on each server level with at least one player, sweep scans the level's
 * entities and reduces each duplicate key to a single survivor. Removals are gathered first and
 * applied afterwards. keyOf builds the key from a placement id that starts with OURS, or from type
 * and block position for NPC types picked out by isNpcType. The static reported flag makes the
 * summary line appear once for all levels together.
 */
package com.cysator.quest;

import com.cysator.CysaTor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Removes duplicate NPCs from a level.
 *
 * <p>Two entities count as duplicates when they carry the same cysator_
 * placement id, or when they are NPC types of DragonMinez or this mod standing
 * on the same block. Of each pair the one with the lower entity id stays.
 * Runs every 100 ticks per level while players are present.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class NpcDuplicates {

    private static final String OURS = "cysator_";
    private static final int INTERVAL = 100;

    /**
     * Shared by all levels, so only the first sweep anywhere logs the summary.
     */
    private static boolean reported;

    private NpcDuplicates() {}

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        if (level.m_46467_() % INTERVAL != 0) return;
        if (level.m_6907_().isEmpty()) return;      // only with players present
        sweep(level);
    }

    public static void sweep(ServerLevel level) {
        Map<String, Entity> kept = new HashMap<>();
        List<Entity> remove = new ArrayList<>();
        int ours = 0;

        // Duplicates are only gathered here and discarded in the second loop, so entities are not
        // removed while the level's entity collection is being iterated.
        for (Entity entity : level.m_8583_()) {
            if (entity == null || entity.m_213877_()) continue;
            String key = keyOf(entity);
            if (key == null) continue;

            // Counts every keyed entity, including the copies that are about to be removed;
            // kept.size() is the number of distinct keys.
            ours++;
            Entity first = kept.get(key);
            if (first == null) {
                kept.put(key, entity);
                continue;
            }
            // The lower entity id counts as the older one and stays.
            Entity older = first.m_19879_() <= entity.m_19879_() ? first : entity;
            Entity younger = older == first ? entity : first;
            kept.put(key, older);
            remove.add(younger);
        }

        int killed = 0;
        for (Entity e : remove) {
            // Skips entities already removed, so killed counts only this sweep's removals.
            if (e == null || e.m_213877_()) continue;
            e.m_146870_();
            killed++;
        }
        if (killed > 0) {
            CysaTor.LOGGER.info("[NPC] {} duplicate NPC(s) removed in {}.", killed, level.m_46472_().m_135782_());
        }
        // Reported once, as a sign that the check runs.
        if (!reported) {
            reported = true;
            CysaTor.LOGGER.info("[NPC] Duplicate check running: {} placed NPCs loaded, {} distinct, {} removed.",
                    ours, kept.size(), killed);
        }
    }

    /**
     * The duplicate key: the placement id for NPCs placed by this mod, otherwise
     * type and block position for NPC types; null for everything else.
     */
    private static String keyOf(Entity entity) {
        String id = entity.getPersistentData().m_128461_("dmz_npc_placement_id");
        // Placement ids without the cysator_ prefix fall through to the type and position key.
        if (!id.isEmpty() && id.startsWith(OURS)) return "id:" + id;

        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (type == null || !isNpcType(type)) return null;

        BlockPos pos = entity.m_20183_();
        // Example key: "at:dragonminez:quest_npc@10,64,-3". Two NPCs of different types on the
        // same block therefore do not count as duplicates.
        return "at:" + type + "@" + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    /** Quest NPCs and master_ NPCs of DragonMinez or this mod. */
    private static boolean isNpcType(ResourceLocation type) {
        // Only these two namespaces count, and within them only master_ paths and quest_npc.
        if (!"dragonminez".equals(type.m_135827_()) && !"cysator".equals(type.m_135827_())) return false;
        String path = type.m_135815_();
        return path.startsWith("master_") || path.equals("quest_npc");
    }
}
