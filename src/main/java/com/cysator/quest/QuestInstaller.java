/*
 * Copies this mod's quest, saga and sidequest JSON files from the jar into the server's
 * dragonminez folders when a server is about to start, then tidies what is there. The start
 * handler runs the install at once. If any saga folder named in the index is still missing, it
 * also hands the server to the tick handler, which checks again every 20 ticks and runs the
 * install a second time once every folder exists, or gives up after 1200 ticks. A run does the
 * following in order. It stores the saga definitions. For each saga folder it stores the jar
 * quests, deletes withdrawn own files, swaps the listed content pairs, renumbers ids in file-name
 * order and collects drifted numbers. It then stores the sidequests and rewrites dimension
 * references. The static fields trailing, trailingTicks, TOTALS and edited are shared between
 * these calls; run resets TOTALS and edited, and a server stop clears the retry.
 */
package com.cysator.quest;

import com.cysator.CysaTor;
import com.cysator.form.SparkingServerConfig;
import com.cysator.utilities.saga.SagaEdits;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cysator")
public final class QuestInstaller {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    // "our folder" -> "the saga id on DMZ's side"
    private static final Map<String, String> SAGAS = Map.ofEntries(
            Map.entry("saga_android",  "android_saga"),
            Map.entry("saga_buu",      "buu_saga"),
            Map.entry("saga_frieza",   "frieza_saga"),
            Map.entry("saga_future",   "future_saga"),
            Map.entry("saga_movies",   "movies_saga"),
            Map.entry("saga_gt",       "gt_saga"),
            Map.entry("saga_beerus",   "beerus_saga"),
            Map.entry("saga_rof",      "rof_saga"),
            Map.entry("saga_u6",       "u7vsu6_saga"),
            Map.entry("saga_black",    "black_saga"),
            Map.entry("saga_top",      "top_saga"),
            Map.entry("saga_broly",    "broly_saga"),
            Map.entry("saga_moro",     "moro_saga"),
            Map.entry("saga_granolah", "granolah_saga"),
            Map.entry("saga_godfall",  "godfall_saga"),
            Map.entry("saga_dball",    "dball_saga")
    );

    // sagas whose saga definition files are installed from our jar
    private static final Map<String, String> NEW_SAGAS = Map.ofEntries(
            Map.entry("saga_gt",       "gt_saga"),
            Map.entry("saga_beerus",   "beerus_saga"),
            Map.entry("saga_rof",      "rof_saga"),
            Map.entry("saga_u6",       "u7vsu6_saga"),
            Map.entry("saga_black",    "black_saga"),
            Map.entry("saga_top",      "top_saga"),
            Map.entry("saga_broly",    "broly_saga"),
            Map.entry("saga_moro",     "moro_saga"),
            Map.entry("saga_granolah", "granolah_saga"),
            Map.entry("saga_godfall", "godfall_saga"),
            Map.entry("saga_dball",   "dball_saga")
    );

    // folder -> file names (without .json), read once from our index.json
    private static final Map<String, List<String>> OWN_SAGAS = readIndex();

    /**
     * Runs once, during class initialisation, to fill OWN_SAGAS. It expects {"quests": {folder:
     * [file names]}}. The LinkedHashMap keeps the index order, and run processes the folders in
     * that order. If the resource is missing or unreadable, the map stays empty or keeps only the
     * folders read before the failure. With an empty map, the allMatch checks in both handlers are
     * true, so no retry is ever scheduled.
     */
    private static Map<String, List<String>> readIndex() {
        Map<String, List<String>> index = new LinkedHashMap<>();
        try (InputStream in = QuestInstaller.class.getResourceAsStream("/cysator/index.json")) {
            if (in == null) {
                CysaTor.LOGGER.error("[Quest] index.json is missing - no own sagas installed.");
                return index;
            }
            // If the "quests" key is absent, getAsJsonObject yields null and keySet throws; the
            // catch below turns that into an empty index.
            JsonObject quests = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("quests");
            for (String folder : quests.keySet()) {
                List<String> files = new ArrayList<>();
                // Every array element must be a JSON string. Any other element throws, and the
                // folders already put into the map stay in it.
                quests.getAsJsonArray(folder).forEach(e -> files.add(e.getAsString()));
                // List.copyOf makes each folder's list unmodifiable, so nothing later can add to
                // or reorder the index.
                index.put(folder, List.copyOf(files));
            }
            // For {"saga_buu":["a","b"],"saga_gt":["c"]} this logs 2 sagas and 3 quests.
            CysaTor.LOGGER.info("[Quest] Index read: {} sagas, {} quests.",
                    index.size(), index.values().stream().mapToInt(List::size).sum());
        } catch (Exception e) {
            CysaTor.LOGGER.error("[Quest] index.json is unreadable.", e);
        }
        return index;
    }

    // Sidequests as "category/name", the category being their folder
    private static final List<String> OWN_SIDEQUESTS = List.of(
            "collection/a_ship_for_the_stars",
            "collection/bog_what_the_scouter_missed",
            "collection/gt_readings_off_the_scale",
            "collection/gt_scrap_from_m2",
            "collection/power_for_the_workshop",
            "collection/rof_the_radar_and_the_race",
            "collection/senzu_for_the_road",
            "collection/shards_of_the_z_sword",
            "collection/the_kikono_bench",
            "collection/the_radar_rebuilt",
            "collection/top_a_seat_for_the_gods",
            "collection/top_salvage_from_the_ring",
            "collection/u6_the_super_dragon_balls",
            "combat/babidis_leftovers",
            "combat/bandits_in_the_hills",
            "combat/beyond_vegetto",
            "combat/bog_gravity_and_patience",
            "combat/frieza_rematch",
            "combat/gt_the_seeded",
            "combat/gt_what_came_through",
            "combat/nappa_alone",
            "combat/rof_holding_the_landing_zone",
            "combat/rr_tower_hunt",
            "combat/saibaman_infestation",
            "combat/the_strongest_partner",
            "combat/the_three_machines",
            "combat/the_villages_that_remain",
            "combat/top_forty_eight_minutes",
            "combat/top_ribbons_and_light",
            "combat/top_the_invisible_hunt",
            "combat/u6_the_needle",
            "errands/armor_of_the_prince",
            "errands/black_fuel_for_the_jump",
            "errands/bog_a_party_worth_attending",
            "errands/dball_the_dragon_radar",
            "errands/fuel_for_the_machine",
            "errands/gt_a_ship_that_flies",
            "errands/gt_one_last_favour",
            "errands/gt_the_bill_from_imecka",
            "errands/gt_the_cost_of_the_wish",
            "errands/rof_four_months",
            "errands/top_recruiting_the_retired",
            "errands/u6_terms_of_the_wager",
            "exploration/black_rations_underground",
            "exploration/ruins_of_west_city",
            "exploration/the_rocky_wastes",
            "movies/broly_in_the_afterlife",
            "movies/gokua_at_full_power",
            "movies/the_brothers_of_ice",
            "movies/the_slug_that_grew",
            "story/a_mothers_worry",
            "story/where_gohan_fell",
            "training/black_the_sword_regained",
            "training/dball_milk_for_the_master",
            "training/dball_senzu_from_korin",
            "training/roshis_shadow_drill",
            "training/sparring_with_piccolo",
            "training/the_fusion_drill",
            "training/top_the_code_they_kept",
            "training/top_the_spirit_bomb",
            // Broly
            "combat/broly_bardocks_last_stand",
            "collection/broly_gines_pod",
            "combat/broly_the_things_that_hunt_on_vampa",
            "errands/broly_rations_for_a_saiyan",
            "combat/broly_capsule_corp_break_in",
            "collection/broly_five_years_younger",
            "collection/broly_scouter_data",
            "combat/broly_deserters",
            "training/broly_the_rhythm_of_the_dance",
            "training/broly_vegetas_rematch",
            "exploration/broly_the_glacier_after",
            "errands/broly_a_house_in_a_capsule",
            // Godfall
            "combat/godfall_shattered_halo",
            "training/godfall_pace_of_a_god",
            "training/godfall_thread_the_needle",
            "combat/godfall_quake_line",
            // Saiyan
            "story/godfall_saiyan_1",
            "training/godfall_saiyan_2",
            "combat/godfall_saiyan_3",
            "combat/godfall_saiyan_4",
            "combat/godfall_saiyan_5",
            "combat/godfall_saiyan_6",
            // Namekian
            "story/godfall_namekian_1",
            "training/godfall_namekian_2",
            "combat/godfall_namekian_3",
            "combat/godfall_namekian_4",
            "combat/godfall_namekian_5",
            "combat/godfall_namekian_6",
            "combat/godfall_namekian_7",
            // Human
            "story/godfall_human_1",
            "training/godfall_human_2",
            "combat/godfall_human_3",
            "combat/godfall_human_4",
            "combat/godfall_human_5",
            "combat/godfall_human_6",
            "combat/godfall_human_7",
            // Bio-Android
            "story/godfall_bioandroid_1",
            "training/godfall_bioandroid_2",
            "combat/godfall_bioandroid_3",
            "combat/godfall_bioandroid_4",
            "combat/godfall_bioandroid_5",
            "combat/godfall_bioandroid_6",
            "combat/godfall_bioandroid_7",
            // Majin
            "story/godfall_majin_1",
            "training/godfall_majin_2",
            "combat/godfall_majin_3",
            "combat/godfall_majin_4",
            "combat/godfall_majin_5",
            "combat/godfall_majin_6",
            "combat/godfall_majin_7",
            // Demon
            "story/godfall_demon_1",
            "training/godfall_demon_2",
            "combat/godfall_demon_3",
            "combat/godfall_demon_4",
            "combat/godfall_demon_5",
            "combat/godfall_demon_6",
            "combat/godfall_demon_7",
            // Sphinxian
            "story/godfall_sphinxian_1",
            "training/godfall_sphinxian_2",
            "combat/godfall_sphinxian_3",
            "combat/godfall_sphinxian_4",
            "combat/godfall_sphinxian_5",
            "combat/godfall_sphinxian_6",
            "combat/godfall_sphinxian_7",
            // Tai-Mu-Jin
            "story/godfall_taimujin_1",
            "training/godfall_taimujin_2",
            "combat/godfall_taimujin_3",
            "combat/godfall_taimujin_4",
            "combat/godfall_taimujin_5",
            "combat/godfall_taimujin_6",
            "combat/godfall_taimujin_7",
            // Frost
            "story/godfall_frost_1",
            "training/godfall_frost_2",
            "combat/godfall_frost_3",
            "combat/godfall_frost_4",
            "combat/godfall_frost_5",
            "combat/godfall_frost_6",
            "combat/godfall_frost_7"
    );

    // folder -> {first file, second file, title that belongs in the first file once swapped}
    private static final Map<String, List<String[]>> CONTENT_SWAP = Map.of(
            "saga_buu", Collections.singletonList(new String[]{"14_fat_buu_awakes", "15_goku_and_vegeta_clash", "dmz.quest.buu15.name"}));

    // fields that stay in their file on a swap; everything else moves with the content
    private static final List<String> STAYS_DOWN = List.of("id", "prerequisites", "requirements");

    // folder -> {file name -> fixed minimum level}
    private static final Map<String, Map<String, Integer>> LEVELS_FIXED = Map.of(
            "saga_buu", Map.of(
                    "14_fat_buu_awakes",        1780,
                    "15_goku_and_vegeta_clash", 1820));

    // Server whose saga folders were missing at start; the install is retried from the tick handler
    private static MinecraftServer trailing;
    /**
     * Counts END-phase ticks since trailing was set. It is reset to 0 whenever a retry is
     * scheduled and when the server stops.
     */
    private static int trailingTicks;

    // indices: 0 inserted, 1 renumbered, 2 removed, 3 swapped
    private static final int[] TOTALS = new int[4];

    /**
     * Opened anew by each run and read by pointAt. It stays null until the first run.
     */
    private static SagaEdits edited;

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clearing the retry here means a stopped server is never polled or installed into by a
        // later tick.
        trailing = null;
        trailingTicks = 0;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // A ServerTickEvent fires in both the START and END phases; filtering on END counts each
        // server tick once.
        if (trailing == null || event.phase != TickEvent.Phase.END) return;
        // The counter is pre-incremented, so the folder check runs on ticks 20, 40, 60 and so on.
        if (++trailingTicks % 20 != 0) return;

        Path root = trailing.m_129843_(LevelResource.f_78182_).resolve("dragonminez").resolve("quests");
        boolean allPresent = OWN_SAGAS.keySet().stream().allMatch(f -> Files.isDirectory(root.resolve(f)));
        // While folders are missing, this waits until trailingTicks reaches 1200, which is sixty
        // checks or one minute at the standard 20 ticks per second. After that it falls through
        // with allPresent false.
        if (!allPresent && trailingTicks < 1200) return;

        MinecraftServer server = trailing;
        // Clearing trailing before the install ensures this handler never runs a second install
        // for the same server. The local copy keeps the server available for run.
        trailing = null;

        // The install is repeated only when every folder has appeared. On timeout only a warning
        // is logged, and the missing folders keep nothing from the jar until the next start.
        if (allPresent)
            {CysaTor.LOGGER.info("[Quest] DragonMineZ has created its sagas - installing our extensions now.");
                run(server);}
        else
            CysaTor.LOGGER.warn("[Quest] DragonMineZ never created some sagas - our extensions for them stay out until the next start.");
    }

    // Runs at highest priority; if some saga folders do not exist yet,
    // the install is repeated from the tick handler once they appear.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // HIGHEST priority makes this handler run before listeners of the same event registered at
        // lower priorities.
        MinecraftServer server = event.getServer();
        Path questRoot = server.m_129843_(LevelResource.f_78182_).resolve("dragonminez").resolve("quests");
        // This check happens before run. run itself creates the folders listed in NEW_SAGAS, so if
        // only those were missing, the tick handler finds everything present at tick 20 and
        // installs a second time.
        boolean allPresent = OWN_SAGAS.keySet().stream().allMatch(f -> Files.isDirectory(questRoot.resolve(f)));
        if (!allPresent) {
            trailing = server;
            trailingTicks = 0;
        }

        // The install runs even when folders are missing: present folders and all sidequests are
        // handled now, and process skips absent folders with a warning.
        run(server);
    }

    private static void run(MinecraftServer server) {
        // Resetting TOTALS makes the summary at the end report this run only.
        Arrays.fill(TOTALS, 0);
        Path root = server.m_129843_(LevelResource.f_78182_).resolve("dragonminez").resolve("quests");
        Path ownFolder = server.m_129843_(LevelResource.f_78182_).resolve("cysator");
        // Both helpers are opened from the server's cysator folder. Every store call below goes
        // through status, which is persisted only at the end of the run.
        edited = SagaEdits.open(ownFolder);
        JarStamp status = JarStamp.load(ownFolder);

        // Saga definition files of the new sagas come from the jar
        Path sagaFolder = root.resolveSibling("sagas");
        // For saga_gt, for example, this copies the jar's /cysator/sagas/gt_saga.json to
        // sagas/gt_saga.json under the key "sagas/gt_saga". It also creates the saga's quest
        // folder, so process can fill that folder in this same run. A failure is logged for that
        // saga only, and the loop goes on.
        NEW_SAGAS.forEach((folder, sagaId) -> {
            try {
                Files.createDirectories(root.resolve(folder));
                Files.createDirectories(sagaFolder);
                if (status.store("/cysator/sagas/" + sagaId + ".json", sagaFolder.resolve(sagaId + ".json"), "sagas/" + sagaId))
                    {CysaTor.LOGGER.info("[Quest] Saga {} created.", sagaId);}
            } catch (Exception e) {
                CysaTor.LOGGER.error("[Quest] Saga {} cannot be created: {}", sagaId, e.toString());
            }
        });

        // saga id -> {expected number -> current id}
        Map<String, Map<Integer, Integer>> stand = new LinkedHashMap<>();
        OWN_SAGAS.forEach((folder, files) -> {
            try {
                // When edited.locked is true, the folder is left as it is (no insert, swap or
                // renumber), but its numbers are still checked below.
                if (!edited.locked(folder))
                    process(root.resolve(folder), folder, files, status); // insert, swap, renumber
                Map<Integer, Integer> jetzt = reconcile(root.resolve(folder), folder, files); // numbers that drifted
                // Sagas with no drifted numbers are left out, so stand holds only sagas that need
                // a number mapping.
                if (!jetzt.isEmpty())
                    stand.put(SAGAS.get(folder), jetzt);
            } catch (Exception e) {
                CysaTor.LOGGER.error("[Quest] {} failed: {}", folder, e.toString());
            }
        });
        // Always called, even when stand is empty.
        QuestProgressMap.record(server, stand);

        Path sidequests = root.resolveSibling("sidequests");
        int removed = 0;
        // Yields the categories in first-seen order: collection, combat, errands, exploration,
        // movies, story, training. Every OWN_SIDEQUESTS entry must contain '/'. Otherwise indexOf
        // returns -1, substring throws, and the rest of run is skipped, including status.persist.
        for (String category : OWN_SIDEQUESTS.stream().map(s -> s.substring(0, s.indexOf('/'))).distinct().toList()) {
            // For category "combat", the entry "combat/nappa_alone" becomes "nappa_alone", which
            // removeOwnFiles then treats as "nappa_alone.json".
            List<String> should = OWN_SIDEQUESTS.stream().filter(s -> s.startsWith(category + "/")).map(s -> s.substring(category.length() + 1)).toList();
            removed += removeOwnFiles(sidequests.resolve(category), "sidequests/" + category, should);
        }
        if (removed > 0) {
            CysaTor.LOGGER.info("[Quest] {} withdrawn sidequests removed.", removed);
        }
        int inserted = 0;
        // Each sidequest is stored on its own, so one failure does not stop the others. Only
        // stores that report true are counted as inserted.
        for (String s : OWN_SIDEQUESTS) {
            try {
                if (storeSidequest(s, sidequests, status))
                    inserted++;
            } catch (Exception e) {
                CysaTor.LOGGER.error("[Quest] Sidequest {} failed: {}", s, e.toString());
            }
        }
        if (inserted > 0) {
            CysaTor.LOGGER.info("[Quest] {} own sidequests inserted.", inserted);
        }

        SidequestAnchor.fix(root, sidequests, ownFolder);

        // Quests lead to whichever Beerus planet is active.
        pointAtActiveBeerusPlanet(root, sidequests);
        // Quests lead to whichever Tournament of Power arena is active.
        pointAtActiveNullRealm(root, sidequests);

        // The stamps are saved only after every store call of this run has gone through status.
        status.persist();
        // TOTALS is filled only by process, so saga definitions and sidequests never appear in
        // this line.
        if (TOTALS[0] + TOTALS[1] + TOTALS[2] + TOTALS[3] > 0)
            {CysaTor.LOGGER.info("[Quest] {} quests inserted, {} renumbered, {} outdated removed, {} pairs swapped.",
                    TOTALS[0], TOTALS[1], TOTALS[2], TOTALS[3]);}
    }

    /**
     * Each literal includes its JSON quotes. A replacement therefore matches only a complete
     * string value, never a longer identifier that merely begins with the same text.
     */
    private static final String OWN_BEERUS_PLANET = "\"cysator:beerus_planet\"";
    private static final String SHARED_BEERUS_PLANET = "\"dmzsuper:beerus_planet\"";

    private static void pointAtActiveBeerusPlanet(Path root, Path sidequests) {
        // Each call rewrites in one direction only. Flipping the switch and restarting moves every
        // reference back the other way.
        boolean ours = SparkingServerConfig.ownBeerusPlanet();
        // Ours switched on: references to the shared planet are rewritten to ours.
        // Switched off: references to ours are rewritten to the shared planet.
        pointAt(root, sidequests,
                ours ? SHARED_BEERUS_PLANET : OWN_BEERUS_PLANET,
                ours ? OWN_BEERUS_PLANET : SHARED_BEERUS_PLANET,
                ours ? "our Beerus planet" : "Dragon Block Noea's Beerus planet");
    }

    // Our Null Realm or Dragon Block Noea's Tournament of Power arena, whichever is switched on
    private static final String OWN_NULL_REALM = "\"cysator:null_realm\"";
    /**
     * Quoted for the same reason as the Beerus planet strings above.
     */
    private static final String NOEA_NULL_REALM = "\"noeabosses:tournament_of_power\"";

    private static void pointAtActiveNullRealm(Path root, Path sidequests) {
        boolean ours = SparkingServerConfig.ownNullRealm();
        // When ownNullRealm is true, "noeabosses:tournament_of_power" becomes
        // "cysator:null_realm" in every matching file. When it is false, the opposite replacement
        // runs.
        pointAt(root, sidequests, ours ? NOEA_NULL_REALM : OWN_NULL_REALM,
                ours ? OWN_NULL_REALM : NOEA_NULL_REALM,
                ours ? "our Null Realm" : "Dragon Block Noea's Tournament of Power arena");
    }

    // Replaces every occurrence of one dimension reference with another in our saga and sidequest folders.
    private static void pointAt(Path root, Path sidequests, String from, String to, String where) {
        // The folders are every saga folder from the index plus each sidequest category folder.
        // Files.list is not recursive, so subfolders are not searched.
        List<Path> folders = new ArrayList<>();
        OWN_SAGAS.keySet().forEach(f -> folders.add(root.resolve(f)));
        OWN_SIDEQUESTS.stream().map(s -> s.substring(0, s.indexOf('/'))).distinct().forEach(c -> folders.add(sidequests.resolve(c)));
        int moved = 0;
        for (Path folder : folders) {
            // Folders that do not exist yet are skipped silently.
            if (!Files.isDirectory(folder)) continue;
            try (Stream<Path> entries = Files.list(folder)) {
                for (Path f : entries.filter(x -> x.toString().endsWith(".json")).toList()) {
                    // An edited quest keeps its places.
                    if (edited != null && edited.keepsPlaces(folder.getFileName().toString(), f.getFileName().toString())) {
                        continue;
                    }
                    String content = Files.readString(f, StandardCharsets.UTF_8);
                    // Files without the reference are never rewritten, so moved counts only files
                    // that actually changed.
                    if (!content.contains(from)) continue;
                    // This is a plain text replacement of every occurrence, not a JSON edit, so
                    // the file's formatting stays as it was.
                    Files.writeString(f, content.replace(from, to), StandardCharsets.UTF_8);
                    moved++;
                }
            } catch (Exception e) {
                // An error ends the work on the current folder only; files already rewritten there
                // stay rewritten, and later folders are still handled.
                CysaTor.LOGGER.error("[Quest] References to {} in {} could not be updated: {}", where, folder, e.toString());
            }
        }
        if (moved > 0) {
            CysaTor.LOGGER.info("[Quest] {} quest(s) now lead to {}.", moved, where);
        }
    }

    // Removes our own quest files that are no longer included
    // Only files containing "quest.cysator." count as ours; all others are left alone.
    private static int removeOwnFiles(Path target, String folder, List<String> fileNames) {
        // A missing folder means nothing to clean up, and the result is 0.
        if (!Files.isDirectory(target)) {
            return 0;
        }
        // Names are compared with ".json" added when absent. "nappa_alone" becomes
        // "nappa_alone.json", and "x.json" stays as it is.
        Set<String> should = new HashSet<>();
        for (String name : fileNames) {
            should.add(name.endsWith(".json") ? name : name + ".json");
        }
        int removed = 0;
        try (Stream<Path> entries = Files.list(target)) {
            for (Path f : entries.toList()) {
                String name = f.getFileName().toString();
                // Only JSON files absent from the list are removal candidates. Listed and non-JSON
                // files are never read here.
                if (!name.endsWith(".json") || should.contains(name)) continue;

                String content;
                try {
                    content = Files.readString(f, StandardCharsets.UTF_8);
                } catch (Exception e) {
                    // An unreadable file is skipped, never deleted.
                    CysaTor.LOGGER.warn("[QuestInstaller] recovering from {}", e.toString());
                    continue;
                }
                // A file is deleted only if its text contains the marker. A file with the same
                // kind of name but without the marker survives even when it is not listed.
                if (content.contains("quest.cysator.")) {
                    try {
                        Files.delete(f);
                        removed++;
                        CysaTor.LOGGER.info("[Quest] {}/{} removed - no longer present in the jar.", folder, name);
                    } catch (Exception e) {
                        CysaTor.LOGGER.warn("[Quest] {}/{} could not be removed: {}", folder, name, e.toString());
                    }
                }
            }
        } catch (Exception e) {
            CysaTor.LOGGER.warn("[Quest] {} could not be cleaned up: {}", folder, e.toString());
        }
        return removed;
    }

    /** Places the quest files from the jar among the DMZ quests and renumbers everything in a line. */
    // Result: old id -> new id of the renumbered quests
    private static Map<Integer, Integer> process(Path target, String folder, List<String> fileNames,
                                                 JarStamp status) throws Exception {
        // No jar quests are stored into a folder that does not exist yet. The empty result leaves
        // TOTALS untouched for this folder.
        if (!Files.isDirectory(target)) {
            CysaTor.LOGGER.warn("[Quest] {} does not exist yet - DMZ creates the quests on start. It will apply next time.", target);
            return Map.of();
        }

        int removed = 0;
        int copied = 0;
        // Quests are stored before the cleanup, so a name listed in the index is both written and
        // protected from removal.
        for (String name : fileNames) {
            if (storeQuest(folder, name, target, status))
                {copied++;}
        }
        removed += removeOwnFiles(target, folder, fileNames);

        // Swap before renumbering: the swap keeps its ids, the renumbering then trusts them
        int swapped = 0;
        // Only saga_buu has a pair in CONTENT_SWAP; other folders skip this loop.
        for (String[] pairOne : CONTENT_SWAP.getOrDefault(folder, List.of()))
            {if (swapContents(target, pairOne[0], pairOne[1], pairOne[2])) {swapped++;}}

        Map<Integer, Integer> moved = new LinkedHashMap<>();
        // renumber fills moved with old id to new id for every quest whose id changed. Its own
        // result counts rewritten files.
        int renumbered = renumber(target, folder, moved);
        if (swapped > 0)
            {CysaTor.LOGGER.debug("[Quest] {}: {} quest pair(s) swapped.", folder, swapped);}

        if (removed + copied + renumbered > 0)
            {CysaTor.LOGGER.debug("[Quest] {}: {} inserted, {} renumbered, {} outdated removed.",
                    folder, copied, renumbered, removed);}
        // These totals add up across all folders of the run and are reported once at the end of
        // run.
        TOTALS[0] += copied;
        TOTALS[1] += renumbered;
        TOTALS[2] += removed;
        TOTALS[3] += swapped;
        return moved;
    }


    // Swaps the contents of two quest files; the fields in STAYS_DOWN stay in their file.
    // Result: true when the swap has been made
    private static boolean swapContents(Path target, String firstFile, String secondFile, String titleOfFirst)
            throws Exception {
        Path firstPath = target.resolve(firstFile + ".json");
        Path secondPath = target.resolve(secondFile + ".json");
        // Both files must exist, otherwise nothing is swapped.
        if (!Files.isRegularFile(firstPath) || !Files.isRegularFile(secondPath))
            {return false;}

        JsonObject firstEntry = JsonParser.parseString(Files.readString(firstPath)).getAsJsonObject();
        JsonObject secondEntry = JsonParser.parseString(Files.readString(secondPath)).getAsJsonObject();

        // A first file that already carries the target title means the swap was made on an earlier
        // start. Returning false here makes the swap happen once rather than flip back and forth
        // on each start.
        if (titleOfFirst.equals(text(firstEntry, "title")))
            {return false;} // already swapped
        if (!titleOfFirst.equals(text(secondEntry, "title")))
            {CysaTor.LOGGER.warn("[Quest] Swap skipped: '{}' is in neither of the two files. Did DMZ change the quest?", titleOfFirst);
            return false;}
        // Each new object takes its values from the other file's keys, so a field present in only
        // one file would have no value to copy. Identical field sets are therefore required.
        if (!firstEntry.keySet().equals(secondEntry.keySet()))
            {CysaTor.LOGGER.warn("[Quest] Swap skipped: {} and {} no longer carry the same fields. Did DMZ change the quest format?",
                    firstFile, secondFile);
            return false;}

        JsonObject newFirst = new JsonObject();
        JsonObject newSecond = new JsonObject();
        // The first file keeps its own id, prerequisites and requirements and takes every other
        // field from the second, and the same holds the other way round. For saga_buu,
        // 14_fat_buu_awakes thus receives the title dmz.quest.buu15.name. deepCopy keeps the two
        // new trees from sharing elements. Field order follows the file being built.
        for (String field : firstEntry.keySet()) {
            newFirst.add(field, (STAYS_DOWN.contains(field) ? firstEntry : secondEntry).get(field).deepCopy());
        }
        for (String field : secondEntry.keySet()) {
            newSecond.add(field, (STAYS_DOWN.contains(field) ? secondEntry : firstEntry).get(field).deepCopy());
        }
        Files.writeString(firstPath, GSON.toJson(newFirst), StandardCharsets.UTF_8);
        Files.writeString(secondPath, GSON.toJson(newSecond), StandardCharsets.UTF_8);
        return true;
    }

    /**
     * For "combat/nappa_alone", this copies the jar's /cysator/sidequests/combat/nappa_alone.json
     * to sidequests/combat/nappa_alone.json under the key "sidequests/combat/nappa_alone". It
     * returns whatever status.store reports.
     */
    private static boolean storeSidequest(String path, Path sidequests, JarStamp status)
            throws Exception {
        return status.store("/cysator/sidequests/" + path + ".json", sidequests.resolve(path + ".json"),
                "sidequests/" + path);
    }

    /**
     * For folder saga_buu and name 14_fat_buu_awakes, this copies the jar's
     * /cysator/quests/saga_buu/14_fat_buu_awakes.json into the target folder under the key
     * "quests/saga_buu/14_fat_buu_awakes".
     */
    private static boolean storeQuest(String folder, String name, Path target, JarStamp status)
            throws Exception {
        return status.store("/cysator/quests/" + folder + "/" + name + ".json", target.resolve(name + ".json"),
                "quests/" + folder + "/" + name);
    }

    // Numbers the saga's quests in file order without gaps; changed ids are reported in movedOut.
    // Also points each quest's saga prerequisite at the quest before it.
    private static int renumber(Path target, String folder, Map<Integer, Integer> movedOut) throws Exception {
        // The saga id is needed to match the saga's own SAGA_QUEST prerequisites in
        // setPredecessor.
        String sagaId = SAGAS.get(folder);
        // With 1 as the limit, only ids of 0 or below keep their value; all others are renumbered
        // from 1.
        int fromNumber = 1; // ids below this keep their number
        List<Path> files;
        try (Stream<Path> s = Files.list(target)) {
            // Sorting compares path strings, so file names must keep their numeric prefixes in an
            // order that sorts correctly. For example, "10_a.json" comes before "9_b.json".
            files = s.filter(p -> p.toString().endsWith(".json")).sorted().toList();
        }

        // Read everything first, assigning the new ids in file order
        List<JsonObject> contentList = new ArrayList<>();
        Map<Integer, Integer> oldToNew = new LinkedHashMap<>();
        int nextFree = 1;
        for (Path p : files) {
            JsonObject d;
            try {
                d = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
            } catch (Exception e) {
                CysaTor.LOGGER.warn("[Quest] {} is unreadable - it keeps its number and everything after it may shift.",
                        p.getFileName());
                // The null placeholder keeps contentList aligned index by index with files for the
                // second pass.
                contentList.add(null);
                continue;
            }
            contentList.add(d);
            // Every readable file must have a numeric "id". A missing one throws out of renumber
            // and process, and the folder-level catch in run logs it.
            int previous = d.get("id").getAsInt();
            // Files whose ids in order are 1, 2, 5, 3 get the ids 1, 2, 3, 4. movedOut then holds
            // 5→3 and 3→4, and nextFree ends at 5.
            int fresh = previous < fromNumber ? previous : nextFree;
            // If two files carry the same old id, the later put wins, and both files receive that
            // later number in the second pass.
            oldToNew.put(previous, fresh);
            if (previous != fresh)
                movedOut.put(previous, fresh);
            nextFree = Math.max(nextFree, fresh) + 1;
        }

        int changed = 0;
        Integer predecessor = null;
        for (int i = 0; i < files.size(); i++) {
            JsonObject d = contentList.get(i);
            if (d == null) continue;
            // The copy taken before any edits lets the check at the end of the loop write only
            // files that really changed.
            JsonObject before = d.deepCopy();
            int fresh = oldToNew.get(d.get("id").getAsInt());
            d.addProperty("id", fresh);

            // The level belongs to the file, not to the content swapped into it
            Integer fixedLevel = LEVELS_FIXED.getOrDefault(folder, Map.of())
                    .get(files.get(i).getFileName().toString().replace(".json", ""));
            if (fixedLevel != null)
                setLevel(d, fixedLevel);
            // The first readable file gets no predecessor. Each later file points at the new id of
            // the readable file before it; with ids 1, 2, 3, the third file's prerequisite is set
            // to questId 2.
            if (predecessor != null)
                setPredecessor(d, sagaId, predecessor);

            // The count includes files changed only by a level or prerequisite fix, not only files
            // whose id changed.
            if (!d.equals(before)) {
                Files.writeString(files.get(i), GSON.toJson(d), StandardCharsets.UTF_8);
                changed++;
            }
            // Unreadable files never become a predecessor, so the chain skips over them.
            predecessor = fresh;
        }
        return changed;
    }

    // Collects quests whose id differs from the number in their file name
    // or from the id of the same quest in our jar.
    private static Map<Integer, Integer> reconcile(Path target, String folder, List<String> fileNames)
            throws Exception {
        Map<Integer, Integer> drifted = new LinkedHashMap<>(); // expected No. -> id
        if (!Files.isDirectory(target))
            return drifted;

        // a) number in the file name vs. id in the file
        try (Stream<Path> s = Files.list(target)) {
            for (Path p : s.filter(px -> px.toString().endsWith(".json")).toList()) {
                String name = p.getFileName().toString();
                // The pattern needs leading digits followed by an underscore.
                // "14_fat_buu_awakes.json" gives 14, and a name such as "intro.json" is skipped.
                Matcher match = Pattern.compile("^(\\d+)_").matcher(name);
                if (!match.find())
                    continue;
                try {
                    int fromName = Integer.parseInt(match.group(1));
                    int inTheFile = JsonParser.parseString(Files.readString(p)).getAsJsonObject().get("id")
                            .getAsInt();
                    // The map key is the expected number and the value is the id actually found.
                    // For example, "14_x.json" with id 15 gives 14→15.
                    if (fromName != inTheFile)
                        drifted.put(fromName, inTheFile);
                } catch (Exception ignored) {
                    CysaTor.LOGGER.warn("[Quests] {} has no readable id - number check skipped.", p.getFileName());
                }
            }
        }

        // b) id in our jar vs. id in the world
        for (String name : fileNames) {
            Path file = target.resolve(name + ".json");
            if (!Files.isRegularFile(file))
                continue;
            try (InputStream in = QuestInstaller.class
                    .getResourceAsStream("/cysator/quests/" + folder + "/" + name + ".json")) {
                if (in == null)
                    continue;
                int fromJar = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject().get("id").getAsInt();
                int inLevel = JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("id").getAsInt();
                // The key here is the jar id. A pair found by check (a) under the same number is
                // overwritten by this later result.
                if (fromJar != inLevel)
                    drifted.put(fromJar, inLevel);
            } catch (Exception ignored) {
                CysaTor.LOGGER.warn("[QuestInstaller] recovering from {}", ignored.toString());
            }
        }
        return drifted;
    }

    // Sets minLevel of the first LEVEL requirement
    private static void setLevel(JsonObject quest, int level) {
        // If requirements, conditions or a LEVEL condition is missing, the quest is left
        // unchanged.
        JsonObject startAt = quest.getAsJsonObject("requirements");
        if (startAt == null)
            return;
        JsonArray entries = startAt.getAsJsonArray("conditions");
        if (entries == null)
            return;
        for (JsonElement e : entries) {
            if (!e.isJsonObject())
                continue;
            JsonObject c = e.getAsJsonObject();
            if ("LEVEL".equals(text(c, "type"))) {
                // Only the first LEVEL condition is set. Any later LEVEL conditions keep their
                // minLevel.
                c.addProperty("minLevel", level);
                return;
            }
        }
    }

    // Points the first SAGA_QUEST prerequisite of this saga at the given quest number
    private static void setPredecessor(JsonObject quest, String sagaId, int number) {
        JsonObject ahead = quest.getAsJsonObject("prerequisites");
        if (ahead == null)
            return;
        JsonArray entries = ahead.getAsJsonArray("conditions");
        if (entries == null)
            return;
        for (JsonElement e : entries) {
            if (!e.isJsonObject())
                continue;
            JsonObject c = e.getAsJsonObject();
            // Only a prerequisite naming this saga's id matches, so SAGA_QUEST conditions that
            // point into other sagas are never touched.
            if ("SAGA_QUEST".equals(text(c, "type")) && sagaId.equals(text(c, "sagaId"))) {
                // Only the first matching condition is changed, and the loop ends there.
                c.addProperty("questId", number);
                return;
            }
        }
    }

    /**
     * Returns null when the key is absent or holds JSON null. The callers put the literal first in
     * their equals checks, so a null result simply compares as unequal.
     */
    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /**
     * The private constructor blocks instances; everything here is static and driven by the event
     * handlers.
     */
    private QuestInstaller() {}
}
