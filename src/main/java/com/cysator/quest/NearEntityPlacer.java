/*
 * Places configured NPCs around an anchor entity some time after the anchor joins a server level.
 * anchorAppeared looks up the NPC entries for the anchor's type id through NpcInstaller.nearEntity
 * and queues one job per entry, due SETTLE_TICKS later. At the end of each server level tick,
 * settle drains the jobs that are due and hands them to place. place either refreshes an NPC
 * already carrying the entry's placement id or creates a new one at the anchor-relative offset.
 * The queue is a static deque shared by all levels.
 */
package com.cysator.quest;

import com.cysator.CysaTor;
import com.cysator.EntitySweep;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Places NPCs next to another entity once that entity has joined a server
 * level.
 *
 * <p>Each NPC's offset is stored relative to the anchor's recorded position and
 * yaw; it is rotated by the anchor's current yaw in quarter turns. An NPC that
 * already exists with the same placement id is refreshed instead of placed
 * again.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class NearEntityPlacer {

    private static final String QUEST_NPC = "dragonminez:quest_npc";

    /** Ticks to wait after the anchor joined before placing. */
    private static final int SETTLE_TICKS = 100;

    /**
     * Holds live level and anchor references; dueAt is compared against the ticking level's time
     * in settle.
     */
    private record Pending(ServerLevel level, Entity anchor, JsonObject npc, long dueAt) {}

    private static final Deque<Pending> WAITING = new ArrayDeque<>();

    private NearEntityPlacer() {}

    @SubscribeEvent
    public static void anchorAppeared(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getLevel() instanceof ServerLevel level)) return;

        Entity entity = event.getEntity();
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (id == null) return;
        String anchorId = id.toString();

        for (JsonObject npc : NpcInstaller.nearEntity(anchorId)) {
            // Every join queues again, including an anchor that rejoins. place then finds the
            // earlier NPC through its placement id and refreshes it instead of placing a second
            // one.
            WAITING.add(new Pending(level, entity, npc, level.m_46467_() + SETTLE_TICKS));
        }
    }

    @SubscribeEvent
    public static void settle(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel)) return;
        if (WAITING.isEmpty()) return;
        long now = event.level.m_46467_();

        // Each queued job is looked at once per tick; jobs not yet due go back in.
        int rotations = WAITING.size();
        // The size is taken before the loop, so jobs put back during this pass are not polled
        // again in the same tick, and the loop always ends.
        while (rotations-- > 0) {
            Pending due = WAITING.poll();
            if (due == null) return;
            if (due.dueAt() > now) {
                WAITING.add(due);
                continue;
            }
            // A job whose anchor fails either check is dropped without a retry.
            if (!due.anchor().m_6084_() || due.anchor().m_213877_()) continue;
            try {
                place(due.level(), due.anchor(), due.npc());
            } catch (Exception e) {
                CysaTor.LOGGER.error("[NPC] {} could not be placed.",
                        due.npc().get("id").getAsString(), e);
            }
        }
    }

    private static void place(ServerLevel level, Entity anchor, JsonObject npc) {
        String id = npc.get("id").getAsString();

        // An NPC already carrying this placement id is only refreshed.
        Entity existing = findExisting(level, anchor, id);
        if (existing != null) {
            refresh(existing, npc);
            return;
        }

        // The entity key is optional and falls back to the quest NPC type.
        String typeId = npc.has("entity") ? npc.get("entity").getAsString() : QUEST_NPC;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.parse(typeId));
        if (type == null) {
            CysaTor.LOGGER.error("[NPC] {} is unknown - {} stays out.", typeId, id);
            return;
        }

        Entity npcEntity = type.m_20615_(level);
        if (npcEntity == null) return;

        double[] anchorNbt = triple(npc.get("anchor_nbt"));
        double anchorYaw = npc.get("anchor_yaw").getAsDouble();
        // The difference between the anchor's current yaw and its recorded yaw is rounded to whole
        // quarter turns. Example: recorded yaw 0, current yaw 90 gives 1 turn.
        int quarterTurns = quarterTurns(anchor.m_146908_() - anchorYaw);

        double dx = npc.get("x").getAsDouble() - anchorNbt[0];
        double dy = npc.get("y").getAsDouble() - anchorNbt[1];
        double dz = npc.get("z").getAsDouble() - anchorNbt[2];

        // Continuing the example, an offset of dx = 2, dz = 0 turns into (0, 2). The NPC stands 2
        // blocks along z from the anchor, and its yaw gains 90 degrees.
        double[] turned = spin(dx, dz, quarterTurns);
        double x = anchor.m_20185_() + turned[0];
        // Only the horizontal offset is rotated; the height difference is applied as recorded.
        double y = anchor.m_20186_() + dy;
        double z = anchor.m_20189_() + turned[1];
        float yaw = (npc.has("yaw") ? npc.get("yaw").getAsFloat() : 0.0F) + quarterTurns * 90.0F;

        npcEntity.m_7678_(x, y, z, yaw, 0.0F);
        npcEntity.m_5616_(yaw);
        npcEntity.m_5618_(yaw);

        if (npcEntity instanceof QuestNPCEntity questNpc) {
            questNpc.setNpcId(npc.get("npc_id").getAsString());
            questNpc.setNpcModel(npc.get("model").getAsString());
            questNpc.setNpcTexture(npc.get("texture").getAsString());
            // The home position is the placed x and z, so it follows the rotated spot.
            questNpc.setHomePosition(x, z);
        }
        if (npcEntity instanceof Mob mob) {
            // Keep it from despawning.
            mob.m_21530_();
        }

        // Marks the entity so it is found again instead of placed twice.
        npcEntity.getPersistentData().m_128359_("dmz_npc_placement_id", id);

        if (level.m_7967_(npcEntity)) {
            CysaTor.LOGGER.info("[NPC] {} placed next to {} at {}, {}, {}.", id,
                    ForgeRegistries.ENTITY_TYPES.getKey(anchor.m_6095_()),
                    Math.round(x), Math.round(y), Math.round(z));
        } else {
            CysaTor.LOGGER.warn("[NPC] {} could not be added to the world.", id);
        }
    }

    private static double[] triple(JsonElement element) {
        JsonArray a = element.getAsJsonArray();
        return new double[] {a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
    }

    /**
     * Normalises to the range [0, 360) and rounds to the nearest quarter. Examples: -100 becomes
     * 260 and gives 3; 350 rounds to 4, and % 4 turns that into 0.
     */
    private static int quarterTurns(double degrees) {
        double d = degrees % 360.0;
        if (d < 0.0) d += 360.0;
        return (int) Math.round(d / 90.0) % 4;
    }

    /** Rotates an (x, z) offset by the given number of quarter turns. */
    private static double[] spin(double x, double z, int quarterTurns) {
        // Each case turns the offset 90 degrees further than the one before; any other value
        // leaves it unchanged.
        return switch (quarterTurns) {
            case 1 -> new double[] {-z, x};
            case 2 -> new double[] {-x, -z};
            case 3 -> new double[] {z, -x};
            default -> new double[] {x, z};
        };
    }

    /** Brings an already placed quest NPC's model and texture up to date. */
    private static void refresh(Entity existing, JsonObject npc) {
        // Entities that are not quest NPCs are left untouched on refresh.
        if (!(existing instanceof QuestNPCEntity questNpc)) return;
        String model = npc.get("model").getAsString();
        String texture = npc.get("texture").getAsString();
        if (!model.equals(questNpc.getNpcModel()) || !texture.equals(questNpc.getNpcTexture())) {
            questNpc.setNpcModel(model);
            questNpc.setNpcTexture(texture);
            CysaTor.LOGGER.info("[NPC] {} switched to model {} / texture {}.",
                    npc.get("id").getAsString(), model, texture);
        }
    }

    /**
     * Finds the entity in this level carrying the placement id. The first one
     * found is kept; any further copies are discarded.
     */
    private static Entity findExisting(ServerLevel level, Entity anchor, String id) {
        // Scans every entity of the level for a matching placement id. The first match in the
        // collected order survives, and all later matches are discarded through EntitySweep.
        List<Entity> mine = EntitySweep.collect(level.m_8583_(),
                e -> id.equals(e.getPersistentData().m_128461_("dmz_npc_placement_id")));
        if (mine.isEmpty()) return null;
        Entity keep = mine.get(0);
        int cleaned = EntitySweep.discard(mine.subList(1, mine.size()));
        if (cleaned > 0) {
            CysaTor.LOGGER.warn("[NPC] removed {} duplicate(s) of {}.", cleaned, id);
        }
        return keep;
    }
}
