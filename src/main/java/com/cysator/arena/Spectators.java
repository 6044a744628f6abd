/*
 * Spawns a fixed crowd of motionless quest NPCs around an arena, using seat offsets and figure
 * lists from a JSON resource bundled with the mod. The layout is parsed once and cached in static
 * fields, and a server stop clears them so the next server run parses it again. The public set
 * derives the ring centre from the layout and walks the seat groups in a fixed order. It pairs the
 * i-th seat of a group with the i-th figure of the list of the same name and spawns one tagged NPC
 * per pair. The private set turns each NPC toward the centre, so it depends on the centre being
 * assigned just before.
 */
package com.cysator.arena;

import com.cysator.CysaTor;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "cysator")
public final class Spectators {

    /**
     * Tag added to every spawned spectator; set looks for it nearby to detect an existing crowd,
     * so repeated calls do not stack duplicates.
     */
    public static final String MARKER = "cysator.publikum";
    public static final String MARKER_ZENO = "cysator.zeno";

    private static final String PATH = "/data/cysator/structures/universal_arena.json";

    private static final ResourceLocation QUEST_NPC = ResourceLocation.fromNamespaceAndPath("dragonminez", "quest_npc");

    /**
     * Groups are placed in this order. A group present under "plaetze" but missing here is never
     * spawned, and only "zeno" gets special handling.
     */
    private static final List<String> GROUPS = List.of("u7", "u6", "loge", "zeno", "zuschauer");

    private static JsonObject seating;
    /**
     * Set before parsing, so a missing or malformed resource is tried only once per server run;
     * later calls return the cached null.
     */
    private static boolean hasRead;
    /**
     * Ring centre of the latest placement; the private set reads it to compute each figure's yaw.
     */
    private static BlockPos center = BlockPos.f_121853_;

    /**
     * center is always reassigned in set before any figure uses it, so clearing it to null here is
     * harmless.
     */
    @SubscribeEvent public static void serverStopped(ServerStoppedEvent event) { seating = null; hasRead = false; center = null; }
    private Spectators() {}

    /**
     * Returns the cached layout, or null when the resource is absent or unparsable; parse errors
     * are logged and never thrown.
     */
    private static JsonObject read() {
        if (hasRead) return seating;
        hasRead = true;
        try (InputStream stream = CysaTor.class.getResourceAsStream(PATH)) {
            if (stream == null) {
                CysaTor.LOGGER.warn("[Spectators] {} is missing.", PATH);
                return null;
            }
            seating = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) { CysaTor.LOGGER.error("[Spectators] Seating is unreadable.", e); }
        return seating;
    }

    public static void set(ServerLevel level, BlockPos cornerPos) {
        JsonObject layout = read(); if (layout == null) return;
        EntityType<?> variant = ForgeRegistries.ENTITY_TYPES.getValue(QUEST_NPC);
        if (variant == null) {
            CysaTor.LOGGER.warn("[Spectators] {} is not registered.", QUEST_NPC);
            return;
        }
        // The search box is the corner block grown by 300 blocks on X and Z and by 150 on Y in
        // each direction, so a crowd placed from a nearby corner still counts as present.
        AABB surroundings = new AABB(cornerPos).m_82377_(300, 150, 300);
        // Spectators already present nearby: nothing to place.
        if (!level.m_6249_((Entity) null, surroundings, e -> e.m_19880_().contains(MARKER)).isEmpty()) return;
        JsonArray ringOffset = layout.getAsJsonArray("ringmitte");
        // "ringmitte" is an [x, y, z] offset from the corner; the seat offsets below are relative
        // to this centre, not to the corner.
        center = cornerPos.m_7918_(ringOffset.get(0).getAsInt(), ringOffset.get(1).getAsInt(), ringOffset.get(2).getAsInt());
        JsonObject places = layout.getAsJsonObject("plaetze");
        int placed = 0;
        for (String group : GROUPS) {
            if (!places.has(group)) continue;
            List<FigureSpec> figures = names(layout, group);
            JsonArray slots = places.getAsJsonArray(group);
            for (int i = 0; i < slots.size(); i++) {
                // Seats beyond the figure count stay empty, and figures beyond the seat count are
                // silently ignored.
                if (i >= figures.size()) {
                    CysaTor.LOGGER.info("[Spectators] Group {} has {} markers but only {} figures - the remaining seats stay empty.", group, slots.size(), figures.size());
                    break;
                }
                JsonArray offset = slots.get(i).getAsJsonArray();
                BlockPos at = center.m_7918_(offset.get(0).getAsInt(), offset.get(1).getAsInt(), offset.get(2).getAsInt());
                // Only spawns the level accepts are counted in the logged total.
                if (set(level, variant, at, figures.get(i), "zeno".equals(group))) placed++;
            }
        }
        CysaTor.LOGGER.info("[Spectators] {} spectators placed, ring centre at {}.", placed, center);
    }

    /**
     * Each entry of the group's array at the layout root is a [key, name] pair; only the key is
     * used when spawning.
     */
    private static List<FigureSpec> names(JsonObject layout, String group) {
        List<FigureSpec> figures = new ArrayList<>();
        layout.getAsJsonArray(group).forEach(e -> {
            JsonArray pairOne = e.getAsJsonArray();
            figures.add(new FigureSpec(pairOne.get(0).getAsString(), pairOne.get(1).getAsString()));
        });
        return figures;
    }

    private static boolean set(ServerLevel level, EntityType<?> variant, BlockPos at, FigureSpec figureData, boolean isZeno) {
        if (!(variant.m_20615_(level) instanceof QuestNPCEntity npc)) return false;
        String figureKey = figureData.key();
        // All Zeno figures share one NPC id, while the others get "cysator_" plus their key; the
        // key also serves as the model id and the texture id.
        npc.setNpcId(isZeno ? "zeno" : "cysator_" + figureKey);
        npc.setNpcModel(figureKey);
        npc.setNpcTexture(figureKey);
        // Turn the figure to face the ring centre.
        float yawAngle = (float) (Mth.m_14136_(center.m_123343_() - at.m_123343_(), center.m_123341_() - at.m_123341_()) * (180.0 / Math.PI)) - 90.0F;
        // Centres the NPC on its block; head and body yaw are set next so that all three rotations
        // agree.
        npc.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, yawAngle, 0.0F);
        npc.m_5616_(yawAngle);
        npc.m_5618_(yawAngle);
        npc.m_20049_(MARKER);
        if (isZeno) npc.m_20049_(MARKER_ZENO);
        // Invulnerable, persistent, without AI and without gravity, so the figure stays exactly
        // where it was placed.
        npc.m_20331_(true);
        npc.m_21530_();
        npc.m_21557_(true);
        npc.m_20242_(true);
        com.cysator.arena.ArenaSpawnGuard.ours(npc);
        return level.m_7967_(npc);
    }

    private record FigureSpec(String key, String name) {}
}
