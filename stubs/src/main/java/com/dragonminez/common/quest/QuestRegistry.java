/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.quest), which cannot be had here:
   the sagas and side quests known on the server (read from the world's dragonminez folder) and,
   after the sync, on the client; and the saga quests an NPC gives a player. */
package com.dragonminez.common.quest;

import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;

public class QuestRegistry {
    private static final Map<String, Saga> SAGAS = new LinkedHashMap<>();
    private static final Map<String, Quest> QUESTS = new LinkedHashMap<>();
    private static final Map<String, Saga> CLIENT_SAGAS = new LinkedHashMap<>();
    private static final Map<String, Quest> CLIENT_QUESTS = new LinkedHashMap<>();

    /** Reads the quest files under <world>/dragonminez: sagas/<id>.json (id, name, requirements.previousSaga,
        questFolder) with their quests in quests/<questFolder>/*.json, and side quests in sidequests/<category>/*.json. */
    public static synchronized void loadAll(MinecraftServer server) {
        Path root = server.m_129843_(LevelResource.f_78182_).resolve("dragonminez");
        writeOwnSagas(root);
        SAGAS.clear();
        QUESTS.clear();
        for (Path file : jsonFiles(root.resolve("sagas"))) {
            JsonObject m = read(file);
            if (m == null || !m.has("id")) continue;
            String id = m.get("id").getAsString();
            String prev = m.has("requirements") && m.get("requirements").isJsonObject() && m.getAsJsonObject("requirements").has("previousSaga")
                    ? m.getAsJsonObject("requirements").get("previousSaga").getAsString() : "";
            Saga saga = new Saga(id, m.has("name") ? m.get("name").getAsString() : id, prev.isEmpty() ? null : new Saga.SagaRequirements(prev));
            String folder = m.has("questFolder") ? m.get("questFolder").getAsString() : id;
            List<Quest> quests = new ArrayList<>();
            for (Path q : jsonFiles(root.resolve("quests").resolve(folder))) {
                JsonObject json = read(q);
                if (json != null) quests.add(QuestParser.parseQuest(json));
            }
            quests.sort(Comparator.comparingInt(Quest::getId));
            saga.getQuests().addAll(quests);
            SAGAS.put(id, saga);
        }
        Path side = root.resolve("sidequests");
        if (Files.isDirectory(side)) {
            try (Stream<Path> dirs = Files.list(side)) {
                for (Path dir : dirs.filter(Files::isDirectory).sorted().toList()) {
                    for (Path q : jsonFiles(dir)) {
                        JsonObject json = read(q);
                        if (json != null && json.has("id")) QUESTS.put(json.get("id").getAsString(), QuestParser.parseQuest(json));
                    }
                }
            } catch (IOException ignored) { }
        }
    }

    /** DragonMineZ's own sagas: id, quest folder, previous saga and number of quests (the highest the add-on names). */
    private static final String[][] OWN_SAGAS = {{"saiyan_saga", "saga_saiyan", "", "10"}, {"frieza_saga", "saga_frieza", "saiyan_saga", "16"},
            {"android_saga", "saga_android", "frieza_saga", "13"}, {"future_saga", "saga_future", "android_saga", "1"},
            {"buu_saga", "saga_buu", "android_saga", "35"}, {"movies_saga", "saga_movies", "buu_saga", "1"}};

    /** Writes DragonMineZ's own sagas into the world's folder at its first start, as DragonMineZ creates them: each
        saga's file and its quests (plain: a title and a talk to Roshi), each file only when it is absent. */
    private static void writeOwnSagas(Path root) {
        for (String[] own : OWN_SAGAS) {
            JsonObject saga = new JsonObject();
            saga.addProperty("id", own[0]);
            saga.addProperty("name", "dmz.saga." + own[0]);
            JsonObject requirements = new JsonObject();
            requirements.addProperty("previousSaga", own[2]);
            saga.add("requirements", requirements);
            saga.addProperty("questFolder", own[1]);
            write(root.resolve("sagas").resolve(own[0] + ".json"), saga);
            String name = own[0].substring(0, own[0].indexOf('_'));
            for (int n = 1; n <= Integer.parseInt(own[3]); n++) {
                JsonObject quest = JsonParser.parseString("{\"type\":\"SAGA\",\"objectives\":[{\"type\":\"TALK_TO\",\"npcId\":\"master_roshi\"}]}").getAsJsonObject();
                quest.addProperty("id", n);
                quest.addProperty("title", Character.toUpperCase(name.charAt(0)) + name.substring(1) + " Saga " + n);
                write(root.resolve("quests").resolve(own[1]).resolve(String.format("%02d_%s_%d.json", n, name, n)), quest);
            }
        }
    }

    private static void write(Path file, JsonObject json) {
        try {
            if (Files.exists(file)) return;
            Files.createDirectories(file.getParent());
            Files.writeString(file, json.toString(), StandardCharsets.UTF_8);
        } catch (IOException ignored) { }
    }

    private static List<Path> jsonFiles(Path dir) {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.toString().endsWith(".json")).sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    private static JsonObject read(Path file) {
        try {
            JsonElement e = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The saga quests a quest NPC or master (by its npc id) gives the player: in each saga open to the player (none before
        it, or the one before finished to its last quest), the first quest not completed, unless it is accepted or names
        another NPC to talk to. */
    public static List<String> offeredBy(Player player, String npcId) {
        PlayerQuestData data = StatsProvider.get(StatsCapability.INSTANCE, player).map(StatsData::getPlayerQuestData).orElse(null);
        List<String> out = new ArrayList<>();
        for (Saga saga : data == null ? List.<Saga>of() : SAGAS.values()) {
            Saga before = saga.getRequirements() == null ? null : SAGAS.get(saga.getRequirements().previousSagaId());
            if (before != null && !before.getQuests().isEmpty() && !data.isQuestCompleted(
                    PlayerQuestData.sagaQuestKey(before.getId(), before.getQuests().get(before.getQuests().size() - 1).getId()))) continue;
            for (Quest quest : saga.getQuests()) {
                String key = PlayerQuestData.sagaQuestKey(saga.getId(), quest.getId());
                if (data.isQuestCompleted(key)) continue;
                if (!data.isQuestAccepted(key) && quest.getObjectives().stream().noneMatch(o -> o instanceof TalkToObjective t
                        && !npcId.equals(t.getNpcId()) && !("master_" + npcId).equals(t.getNpcId()))) out.add(key);
                break;
            }
        }
        return out;
    }

    public static void registerSaga(Saga saga) { SAGAS.put(saga.getId(), saga); }
    public static void registerQuest(String id, Quest quest) { QUESTS.put(id, quest); }
    public static Map<String, Saga> getAllSagas() { return SAGAS; }
    public static Map<String, Quest> getAllQuests() { return QUESTS; }
    public static Saga getSaga(String id) { return SAGAS.get(id); }

    /** What the client got from the server's SyncQuestRegistryS2C. */
    public static void setClientData(Map<String, Saga> sagas, Map<String, Quest> quests) {
        CLIENT_SAGAS.clear(); CLIENT_SAGAS.putAll(sagas);
        CLIENT_QUESTS.clear(); CLIENT_QUESTS.putAll(quests);
    }
    public static Map<String, Saga> getClientSagas() { return CLIENT_SAGAS; }
    public static Saga getClientSaga(String id) { return CLIENT_SAGAS.get(id); }
    /** A quest by its key: a side quest id, or "sagaId:questNumber". */
    public static Quest getClientQuest(String key) {
        if (key == null) return null;
        Quest q = CLIENT_QUESTS.get(key);
        int colon = key.indexOf(':');
        if (q != null || colon < 0) return q;
        Saga s = CLIENT_SAGAS.get(key.substring(0, colon));
        try { return s == null ? null : s.getQuestById(Integer.parseInt(key.substring(colon + 1))); } catch (NumberFormatException e) { return null; }
    }
}
