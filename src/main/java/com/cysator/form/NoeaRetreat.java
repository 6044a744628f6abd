package com.cysator.form;

import com.cysator.CysaTor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NoeaRetreat {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String RECORD = "cysator-forms.json";
    private static final String NOEA_RESOURCES = "data/noeabosses/dmz_overlay/";
    private static final String SUPER_RESOURCES = "assets/dmzsuper/forms/";

    private static final Set<String> SUPER_OWNED = Set.of("ultraego", "ultrainstinct");

    // group -> {path we installed, path the owning add-on uses}
    private static final Map<String, String[]> HANDBACK = new LinkedHashMap<>();

    // group -> file -> forms we merged into that file
    private static final Map<String, Map<String, List<String>>> MERGED_FORMS = new LinkedHashMap<>();

    // skill -> file -> number of prices to keep
    private static final Map<String, Map<String, Integer>> PRICE_LENGTHS = new LinkedHashMap<>();

    // file -> forms we added to it; the group is the file name without extension
    private static final Map<String, List<String>> OWN_ADDITIONS = new LinkedHashMap<>();

    static {
        HANDBACK.put("frostgodforms",
                new String[]{"forms/frostgodforms.json", "forms/frostgodforms.json"});
        HANDBACK.put("ultraego",
                new String[]{"forms/ultraego.json", "forms/ultraego.json"});
        HANDBACK.put("ultrainstinct",
                new String[]{"forms/ultrainstinct.json", "forms/ultrainstinct.json"});
        HANDBACK.put("friezabiodata",
                new String[]{"forms/friezabiodata.json", "forms/friezabiodata.json"});
        HANDBACK.put("beastforms",
                new String[]{"races/saiyan/forms/beastforms.json", "races/saiyan/forms/beastforms.json"});
        HANDBACK.put("godforms",
                new String[]{"races/saiyan/forms/godforms.json", "races/saiyan/forms/godforms.json"});
        HANDBACK.put("piccolobiodata",
                new String[]{"forms/piccolobiodata.json", "races/bioandroid/forms/piccolobiodata.json"});

        MERGED_FORMS.put("superforms", Map.of(
                "races/namekian/forms/superforms.json",
                List.of("golden", "awakenedgoldengiant")));

        PRICE_LENGTHS.put("superforms", Map.of(
                "races/bioandroid/character.json", 4,
                "races/namekian/character.json", 4));

        OWN_ADDITIONS.put("races/saiyan/forms/legendaryforms.json",
                List.of("ssjlegendary3", "ssjlegendary4"));
        OWN_ADDITIONS.put("races/saiyan/forms/supersaiyan.json",
                List.of("supersaiyan4fp", "supersaiyan4lb", "supersaiyan5"));
    }

    private NoeaRetreat() {
    }

    static int run(Path dmzRoot, Path configRoot) {
        int changed = 0;
        boolean restartNeeded = false;
        try {
            Path record = configRoot.resolve(RECORD);
            boolean firstTime = !Files.isRegularFile(record);
            List<String> ours = firstTime ? null : readRecord(record);

            for (Map.Entry<String, String[]> entry : HANDBACK.entrySet()) {
                if (!NoeaCompat.skip(entry.getKey())) continue;
                String ourPath = entry.getValue()[0];
                String theirPath = entry.getValue()[1];
                if (!firstTime && !ours.contains(ourPath)) continue;
                Path mine = dmzRoot.resolve(ourPath);
                if (!Files.isRegularFile(mine)) continue;

                String owner = owner(entry.getKey());
                byte[] theirs = bundledByOwner(entry.getKey(), theirPath);
                if (theirs == null) {
                    Files.delete(mine);
                    restartNeeded = true;
                    changed++;
                    CysaTor.LOGGER.warn(
                            "[Forms] Removed our {} but {} does not bundle a replacement - restart once so it can install its own.",
                            ourPath, owner);
                    continue;
                }
                if (!ourPath.equals(theirPath)) {
                    Files.delete(mine);
                }
                Path target = dmzRoot.resolve(theirPath);
                Files.createDirectories(target.getParent());
                Files.write(target, theirs);
                changed++;
                CysaTor.LOGGER.info("[Forms] Handed {} back to {}.", entry.getKey(), owner);
            }

            for (Map.Entry<String, Map<String, List<String>>> group : MERGED_FORMS.entrySet()) {
                if (!NoeaCompat.skip(group.getKey())) continue;
                for (Map.Entry<String, List<String>> file : group.getValue().entrySet()) {
                    changed += dropForms(dmzRoot.resolve(file.getKey()), file.getKey(), file.getValue());
                }
            }

            for (Map.Entry<String, Map<String, Integer>> group : PRICE_LENGTHS.entrySet()) {
                if (!NoeaCompat.skip(group.getKey())) continue;
                for (Map.Entry<String, Integer> file : group.getValue().entrySet()) {
                    changed += trimPrices(dmzRoot.resolve(file.getKey()), file.getKey(),
                            group.getKey(), file.getValue());
                }
            }

            for (Map.Entry<String, List<String>> file : OWN_ADDITIONS.entrySet()) {
                String group = java.nio.file.Path.of(file.getKey()).getFileName().toString().replace(".json", "");
                if (!NoeaCompat.skip(group)) continue;
                changed += dropForms(dmzRoot.resolve(file.getKey()), file.getKey(), file.getValue());
            }

            if (restartNeeded) {
                CysaTor.LOGGER.warn(
                        "[Forms] One restart is needed to finish handing groups over.");
            }
        } catch (Exception e) {
            CysaTor.LOGGER.error("[Forms] Retreat failed.", e);
        }
        return changed;
    }

    static Set<String> recordedFiles(Path configRoot) {
        Path record = configRoot.resolve(RECORD);
        return Files.isRegularFile(record) ? new HashSet<>(readRecord(record)) : Set.of();
    }

    static String recordedHash(Path configRoot) {
        try {
            Path record = configRoot.resolve(RECORD);
            if (!Files.isRegularFile(record)) return "";
            JsonObject root = JsonParser.parseString(
                    Files.readString(record, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement hash = root.get("bundleHash");
            return hash != null && hash.isJsonPrimitive() ? hash.getAsString() : "";
        } catch (Exception broken) {
            CysaTor.LOGGER.debug("[NoeaRetreat] recovering from {}", broken.toString());
            return "";
        }
    }

    static void remember(Path configRoot, Path dmzRoot, String bundleHash) {
        try {
            writeRecord(configRoot.resolve(RECORD), remaining(dmzRoot), bundleHash);
        } catch (Exception e) {
            CysaTor.LOGGER.debug("[Forms] Record not written: {}", e.toString());
        }
    }

    private static String owner(String group) {
        if (!NoeaCompat.weOwnForms()) return "Dragon Block Noea";
        return SUPER_OWNED.contains(group) && SparkingServerConfig.superPresent()
                ? "DragonMineZ Super" : "the other add-on";
    }

    private static byte[] bundledByOwner(String group, String name) {
        if (!NoeaCompat.weOwnForms()) return bundled(NOEA_RESOURCES + name);
        return SUPER_OWNED.contains(group) && SparkingServerConfig.superPresent()
                ? bundled(SUPER_RESOURCES + group + ".json") : null;
    }

    private static byte[] bundled(String path) {
        try (InputStream in = NoeaRetreat.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            CysaTor.LOGGER.debug("[NoeaRetreat] recovering from {}", e.toString());
            return null;
        }
    }

    private static List<String> remaining(Path dmzRoot) {
        List<String> present = new ArrayList<>();
        for (Map.Entry<String, String[]> entry : HANDBACK.entrySet()) {
            if (NoeaCompat.skip(entry.getKey())) continue;
            if (Files.isRegularFile(dmzRoot.resolve(entry.getValue()[0]))) {
                present.add(entry.getValue()[0]);
            }
        }
        for (String file : SparkingFormInstaller.bundledFiles()) {
            String group = file.substring(file.lastIndexOf('/') + 1).replace(".json", "");
            if (present.contains(file) || NoeaCompat.skip(group)) continue;
            if (Files.isRegularFile(dmzRoot.resolve(file))) {
                present.add(file);
            }
        }
        return present;
    }

    private static int dropForms(Path target, String label, List<String> forms) throws IOException {
        if (!Files.isRegularFile(target)) return 0;
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(target, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            CysaTor.LOGGER.debug("[NoeaRetreat] recovering from {}", broken.toString());
            return 0;
        }
        JsonElement all = root.get("forms");
        if (all == null || !all.isJsonObject()) return 0;
        JsonObject present = all.getAsJsonObject();
        int removed = 0;
        for (String form : forms) {
            if (present.remove(form) != null) removed++;
        }
        if (removed == 0) return 0;
        write(target, root);
        CysaTor.LOGGER.info("[Forms] Removed {} of our forms from {}.", removed, label);
        return 1;
    }

    private static int trimPrices(Path target, String label, String skill, int keep) throws IOException {
        if (!Files.isRegularFile(target)) return 0;
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(target, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            CysaTor.LOGGER.debug("[NoeaRetreat] recovering from {}", broken.toString());
            return 0;
        }
        JsonElement costs = root.get("formSkillsCosts");
        if (costs == null || !costs.isJsonObject()) return 0;
        JsonElement entry = costs.getAsJsonObject().get(skill);
        // Prices are either a plain array or an object holding a "prices" array
        JsonArray prices = null;
        if (entry != null && entry.isJsonObject()) {
            JsonElement inner = entry.getAsJsonObject().get("prices");
            if (inner != null && inner.isJsonArray()) prices = inner.getAsJsonArray();
        } else if (entry != null && entry.isJsonArray()) {
            prices = entry.getAsJsonArray();
        }
        if (prices == null || prices.size() <= keep) return 0;
        int had = prices.size();
        while (prices.size() > keep) prices.remove(prices.size() - 1);
        write(target, root);
        CysaTor.LOGGER.info("[Forms] Trimmed {} prices in {} from {} back to {}.",
                skill, label, had, keep);
        return 1;
    }

    private static List<String> readRecord(Path record) {
        List<String> out = new ArrayList<>();
        try {
            JsonObject root = JsonParser.parseString(
                    Files.readString(record, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement list = root.get("installed");
            if (list == null || !list.isJsonArray()) return out;
            for (JsonElement element : list.getAsJsonArray()) {
                if (element.isJsonPrimitive()) out.add(element.getAsString());
            }
        } catch (Exception broken) {
            CysaTor.LOGGER.debug("[NoeaRetreat] recovering from {}", broken.toString());
        }
        return out;
    }

    private static void writeRecord(Path record, List<String> installed, String bundleHash) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("comment", "Files this mod installed into config/dragonminez, "
                + "and a fingerprint of the versions it shipped. Used to hand groups back when "
                + "compatibility.noea.forms is false, and to refresh our own forms after an "
                + "update. Do not edit.");
        root.addProperty("bundleHash", bundleHash);
        JsonArray list = new JsonArray();
        for (String path : installed) list.add(path);
        root.add("installed", list);
        Files.createDirectories(record.getParent());
        Files.write(record, GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
    }

    private static void write(Path target, JsonObject root) throws IOException {
        Files.write(target, GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
    }
}
