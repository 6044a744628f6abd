/*
 * Answers a player's request for where a named NPC stands and sends an NpcLocationS2CPacket back.
 * answer throttles requests per player, lower-cases the name and calls locate. locate tries its
 * sources in a fixed order and stops at the first hit. Placement lookups and home-structure
 * lookups both go through nearestStructure, which caches chunk-generator searches. LAST_REQUEST
 * and STRUCTURE_CACHE are static maps shared by all players and cleared when the server stops. The
 * placements.json read here is the file NpcInstaller writes.
 */
package com.cysator.quest;

import com.butterjaffa.noeabosses.CapsuleCorpSavedData;
import com.cysator.CysaTor;
import com.cysator.net.NpcLocationS2CPacket;
import com.cysator.net.UltraNetwork;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Pair;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Answers "where is master X" on a player's request and sends the result back.
 *
 * <p>Resolution order: a live master entity → a matching entry in the world's
 * placements.json → a cached home structure → Bulma's Capsule Corp → unknown.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class NpcLocator {

    /** Structure search radius: 100 chunks each side. */
    private static final int SEARCH_RADIUS_CHUNKS = 100;

    /**
     * Minimum gap between two answered requests from the same player.
     */
    private static final long REQUEST_COOLDOWN_MS = 2000L;

    /** Home structure for masters that stand *inside* it - found live, then reused. */
    private static final Map<String, String> HOME_STRUCTURE = Map.ofEntries(
            Map.entry("vegeta", "vegeta_pod"), Map.entry("goku", "goku_house"),
            Map.entry("gohan", "goku_house"), Map.entry("chi_chi", "goku_house"),
            Map.entry("goten", "goku_house"), Map.entry("roshi", "roshi_house"),
            Map.entry("krillin", "roshi_house"), Map.entry("yamcha", "yamcha_house"),
            Map.entry("piccolo", "piccolo_house"), Map.entry("trunks", "trunks_ship"),
            Map.entry("dende", "kamilookout"), Map.entry("popo", "kamilookout"),
            Map.entry("karin", "kamilookout"), Map.entry("gero", "gero_lab"),
            Map.entry("babidi", "babidi"), Map.entry("guru", "elder_guru"));

    /**
     * Time of each player's last accepted request, keyed by UUID; entries stay until the server
     * stops.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new HashMap<>();

    /** Structure searches are expensive; results are cached briefly per dimension, structure and region. */
    private static final Map<String, Cached> STRUCTURE_CACHE = new HashMap<>();
    /**
     * Five minutes. Misses are cached too, as a null pos, so an absent structure is not searched
     * again within that window.
     */
    private static final long CACHE_MS = 5 * 60 * 1000L;

    private NpcLocator() {
    }

    /**
     * pos is null when the search found nothing.
     */
    private record Cached(BlockPos pos, long at) {}

    private record Found(ResourceKey<Level> dimension, BlockPos pos) {}

    /** Locates {@code rawNpcId} for {@code player} and sends the answer back (possibly unknown). */
    public static void answer(ServerPlayer player, String rawNpcId) {
        // For example, a request at 10000 ms followed by one at 11500 ms is dropped, because 1500
        // is less than 2000, and no packet is sent for it. A request at 12000 ms is answered. The
        // timestamp is stored before the lookup, so a failed lookup still starts the cooldown.
        long now = System.currentTimeMillis();
        Long last = LAST_REQUEST.get(player.m_20148_());
        if (last != null && now - last < REQUEST_COOLDOWN_MS) {
            return; // repeated requests within the cooldown don't multiply the world scans
        }
        LAST_REQUEST.put(player.m_20148_(), now);

        // Lower-cased with Locale.ROOT so the HOME_STRUCTURE keys and the "bulma" check match
        // whatever case the client sent.
        String npc = rawNpcId.toLowerCase(Locale.ROOT);
        Found found = null;
        try {
            found = locate(player, npc);
        } catch (RuntimeException failure) {
            // A runtime failure is logged only at debug level; the player still gets an unknown
            // answer.
            CysaTor.LOGGER.debug("[Tracker] Could not locate NPC {}: {}", npc, failure.toString());
        }
        // An unknown answer carries false, an empty dimension and zero coordinates; a found answer
        // sends the dimension key as a resource location string.
        UltraNetwork.toPlayer(player, found == null
                ? new NpcLocationS2CPacket(npc, false, "", 0, 0, 0)
                : new NpcLocationS2CPacket(npc, true,
                        found.dimension().m_135782_().toString(),
                        found.pos().m_123341_(), found.pos().m_123342_(), found.pos().m_123343_()));
    }

    /**
     * Server-side lookup for one NPC; null when its position is unknown.
     */
    private static Found locate(ServerPlayer player, String npc) {
        ServerLevel level = player.m_284548_();

        // 1. A live master entity in the player's level is exact.
        for (MastersEntity e : level.m_143280_(EntityTypeTest.m_156916_(MastersEntity.class),
                m -> matches(m, npc))) {
            // The first matching entity in iteration order wins, and only entities in the player's
            // current level are checked.
            return new Found(level.m_46472_(), e.m_20183_());
        }

        // 2. A matching entry in the world's own copy of placements.json, not the jar source.
        Found placed = fromPlacements(player, npc);
        if (placed != null) {
            return placed;
        }

        // 3. A cached/known home structure.
        String structure = HOME_STRUCTURE.get(npc);
        // Searches the player's current level, starting from the player's position.
        if (structure != null) {
            BlockPos pos = nearestStructure(level, ResourceLocation.fromNamespaceAndPath("dragonminez", structure),
                    player.m_20183_());
            if (pos != null) {
                return new Found(level.m_46472_(), pos);
            }
        }

        // 4. Bulma has no placement entry - point at the overworld Capsule Corp recorded in
        //    CapsuleCorpSavedData, once it has been built.
        if ("bulma".equals(npc)) {
            // Both the saved position and the built flag must be set. Otherwise the lookup falls
            // through to null.
            ServerLevel overworld = player.m_20194_().m_129783_();
            BlockPos capsuleCorp = CapsuleCorpSavedData.get(overworld).getPosition();
            if (capsuleCorp != null && CapsuleCorpSavedData.get(overworld).isBuilt()) {
                // Reported under Level.f_46428_ whichever level the player is in.
                return new Found(Level.f_46428_, capsuleCorp);
            }
        }
        // Null means unknown; answer turns it into a not-found packet.
        return null;
    }

    /** An NPC only counts as found when it is that NPC - a query for "guru" must not hit a trunks. */
    private static boolean matches(MastersEntity e, String npc) {
        // Any of three checks suffices: the quest NPC id, the master name or the entity type path.
        if ((Object) e instanceof QuestNPCEntity quest && npc.equalsIgnoreCase(quest.getNpcId())) {
            return true;
        }
        if (npc.equalsIgnoreCase(e.getMasterName())) {
            return true;
        }
        // Entities that are exactly master_<name> (or <name>) only - no fuzzy correspondences,
        // otherwise there will be trunks where we were looking for a roshi.
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        // Only the type path is compared, not its namespace. For npc "roshi", master_roshi and
        // roshi match, and master_trunks does not.
        return type != null && (type.m_135815_().equals("master_" + npc) || type.m_135815_().equals(npc));
    }

    /**
     * Finds {@code npc} in the world's live {@code placements.json} and resolves where it would
     * actually spawn - preferring a placement in the player's own dimension, else any other one.
     */
    private static Found fromPlacements(ServerPlayer player, String npc) {
        // The same file NpcInstaller writes, so its resolved dmz_structure entries appear here
        // with absolute coordinates.
        Path file = player.m_20194_().m_129843_(LevelResource.f_78182_)
                .resolve("dragonminez").resolve("npcs").resolve("placements.json");
        // No file, unreadable JSON or no placements array all return null, so locate moves on to
        // the next source.
        if (!Files.isRegularFile(file)) return null;
        JsonArray placements;
        try {
            placements = JsonParser
                    .parseString(Files.readString(file, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("placements");
        } catch (Exception e) {
            return null;
        }
        if (placements == null) return null;

        // Remembers a match in another dimension; a later match elsewhere overwrites an earlier
        // one.
        Found elsewhere = null;
        for (JsonElement element : placements) {
            if (!element.isJsonObject()) continue;
            JsonObject p = element.getAsJsonObject();
            // An absent enabled field counts as enabled.
            if (p.has("enabled") && !p.get("enabled").getAsBoolean()) continue;
            if (!placementIsNpc(p, npc)) continue;

            // A missing dimension defaults to minecraft:overworld.
            ResourceLocation dimId = ResourceLocation.m_135820_(
                    p.has("dimension") ? p.get("dimension").getAsString() : "minecraft:overworld");
            if (dimId == null) continue;
            ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_, dimId);
            ServerLevel level = player.m_20194_().m_129880_(dim);
            // Placements in a dimension the server does not have are skipped.
            if (level == null) continue;

            // In the player's own dimension the search starts at the player; elsewhere it starts
            // at the position m_220360_ returns for that level.
            BlockPos pos = placementPos(level, p,
                    dim == player.m_9236_().m_46472_() ? player.m_20183_() : level.m_220360_());
            if (pos == null) continue; // e.g. structure not found in this world

            // A hit in the player's own dimension returns at once, ahead of any match in another
            // dimension.
            if (dim == player.m_9236_().m_46472_()) {
                return new Found(dim, pos); // best: the player's dimension
            }
            elsewhere = new Found(dim, pos); // remember, but keep looking for the player's dimension
        }
        return elsewhere;
    }

    /** Is this placements.json entry our NPC (by its npc_id, id or entity type)? */
    private static boolean placementIsNpc(JsonObject p, String npc) {
        // For npc "roshi", any of these match: npc_id "Roshi", id "master_roshi", id "npc_roshi"
        // or entity "dragonminez:master_roshi". All comparisons ignore case except the entity
        // suffix.
        String npcId = p.has("npc_id") && !p.get("npc_id").isJsonNull() ? p.get("npc_id").getAsString() : "";
        String id = p.has("id") ? p.get("id").getAsString() : "";
        String entity = p.has("entity") ? p.get("entity").getAsString() : "";
        return npc.equalsIgnoreCase(npcId)
                || id.equalsIgnoreCase("master_" + npc)
                || id.equalsIgnoreCase("npc_" + npc)
                || entity.endsWith(":master_" + npc);
    }

    /** Resolves a placement's position: structure wins, else coords. */
    private static BlockPos placementPos(ServerLevel level, JsonObject p, BlockPos searchFrom) {
        // A non-blank structure takes precedence and its coordinates are ignored. A name without a
        // colon goes into the dragonminez namespace, so "goku_house" becomes
        // dragonminez:goku_house.
        if (p.has("structure") && !p.get("structure").isJsonNull() && !p.get("structure").getAsString().isBlank()) {
            String s = p.get("structure").getAsString();
            ResourceLocation id = s.contains(":") ? ResourceLocation.m_135820_(s)
                    : ResourceLocation.fromNamespaceAndPath("dragonminez", s);
            return id == null ? null : nearestStructure(level, id, searchFrom);
        }
        // Missing coordinates default to 0, 64, 0.
        double x = p.has("x") ? p.get("x").getAsDouble() : 0;
        double y = p.has("y") ? p.get("y").getAsDouble() : 64;
        double z = p.has("z") ? p.get("z").getAsDouble() : 0;
        // x and z become offsets from spawn, while y is replaced outright. For example, x 10 with
        // a spawn x of 200 gives 210, whatever y the entry held.
        if (p.has("relative_to_spawn") && p.get("relative_to_spawn").getAsBoolean()) {
            BlockPos spawn = level.m_220360_();
            x += spawn.m_123341_();
            z += spawn.m_123343_();
            y = spawn.m_123342_();
        }
        BlockPos pos = BlockPos.m_274561_(x, y, z);
        // Snapped to the MOTION_BLOCKING_NO_LEAVES heightmap only when m_46805_ holds for the
        // position; otherwise the raw position is returned.
        if (p.has("surface") && p.get("surface").getAsBoolean() && level.m_46805_(pos)) {
            pos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos);
        }
        return pos;
    }

    /** Nearest structure of the given id via the chunk generator, cached per 512-block region. */
    private static BlockPos nearestStructure(ServerLevel level, ResourceLocation id, BlockPos from) {
        // The key combines dimension, structure id and the 512-block region of the start point.
        // Shifting right by 9 maps x 0 to 511 to region 0 and x 1000 to 1, and the arithmetic
        // shift maps x -1 to -1.
        String key = level.m_46472_().m_135782_() + "|" + id + "|" + (from.m_123341_() >> 9) + "," + (from.m_123343_() >> 9);
        long now = System.currentTimeMillis();
        Cached cached = STRUCTURE_CACHE.get(key);
        // Entries younger than five minutes are returned as they are, including cached misses.
        if (cached != null && now - cached.at() < CACHE_MS) {
            return cached.pos();
        }

        var registry = level.m_9598_().m_175515_(Registries.f_256944_);
        // An id that is not in the structure registry gives a null holder and so a null result,
        // which is still cached.
        Holder<Structure> holder = registry.m_203636_(ResourceKey.m_135785_(Registries.f_256944_, id)).orElse(null);
        BlockPos result = null;
        if (holder != null) {
            // Searches up to SEARCH_RADIUS_CHUNKS from the start point; only the position half of
            // the returned pair is kept.
            Pair<BlockPos, Holder<Structure>> hit = level.m_7726_().m_8481_().m_223037_(
                    level, HolderSet.m_205809_(holder), from, SEARCH_RADIUS_CHUNKS, false);
            result = hit == null ? null : hit.getFirst();
        }
        // Stored even when null, so a miss is not searched again until the entry expires.
        STRUCTURE_CACHE.put(key, new Cached(result, now));
        return result;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clearing both maps keeps a later server start in the same process from reusing old
        // cooldowns or positions.
        LAST_REQUEST.clear();
        STRUCTURE_CACHE.clear();
    }
}
