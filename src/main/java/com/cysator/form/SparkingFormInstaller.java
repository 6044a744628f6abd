/*
 * Brings a config tree under dmzRoot in line with form files bundled on the class path. Missing
 * bundled files are copied in, existing ones get our forms or fields merged, known form lines are
 * repaired, retired skills and files are removed and form skill prices are filled in. The public
 * install first stores refreshOwn and ownedFiles in static fields that installMissing reads, then
 * runs every step in a fixed order. Each step reads one JSON file, edits the parsed tree and
 * writes it back only when something changed. Written files are counted in a MutableResult, and
 * the profile migration at the end adds its own counts to the returned Result.
 */
package com.cysator.form;

import com.cysator.CysaTor;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Installs the bundled form config overlay into the DMZ config folder and
 * repairs, merges and prices the forms it ships.
 */
public final class SparkingFormInstaller {

    /**
     * Pretty printing writes every file with the "key": value spacing that the raw text
     * replacements in repairMajinMimic search for.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Prefix for every class path lookup in readResource; for example "forms/ultraego.json" is
     * read from "data/cysator/dmz_config_overlay/forms/ultraego.json".
     */
    private static final String RESOURCE_ROOT = "data/cysator/dmz_config_overlay/";

    /**
     * Paths are relative both to RESOURCE_ROOT and to the config root. This order is the order in
     * which bundleHash feeds bytes into the digest, so reordering entries changes the hash even
     * when no file changes.
     */
    private static final String[] BUNDLED = {
            "forms/frostgodforms.json",
            "forms/ultraego.json",
            "forms/ultrainstinct.json",
            "forms/friezabiodata.json",
            "forms/piccolobiodata.json",
            "races/saiyan/forms/beastforms.json",
            "races/saiyan/forms/godforms.json",
            "races/saiyan/forms/evildivineforms.json",
            "races/namekian/forms/divineforms.json",
            "races/bioandroid/forms/cellmax.json",
            "races/bioandroid/forms/biogodforms.json",
    };

    /**
     * Whether files we already own get missing fields of our bundled forms
     * merged into them.
     */
    private static boolean refresh;

    /**
     * Bundled files recorded as ours; an existing file not in this set is
     * taken over and our forms are merged into it.
     */
    private static Set<String> owned = Set.of();

    /**
     * Mastery gained per hit dealt, per hit received and every five seconds,
     * restored on forms whose rates were all zeroed.
     */
    private static final double[] DMZ_MASTERY_RATES = {0.04, 0.04, 0.006};

    /**
     * The form fields holding the mastery rates, in the order of the rate arrays.
     */
    private static final String[] MASTERY_RATE_FIELDS = {"masteryPerHitDealt",
            "masteryPerHitReceived", "passiveMasteryEveryFiveSeconds"};

    /**
     * Mastery on the preceding form that the second form of a repaired line needs.
     */
    public static final double BLACK_GATE = 25.0;

    /**
     * Only static members, so no instance is ever created.
     */
    private SparkingFormInstaller() {
    }

    /**
     * Bundled files in install order.
     */
    public static List<String> bundledFiles() {
        // Returns an unmodifiable list, so callers cannot alter BUNDLED through it.
        return List.of(BUNDLED);
    }

    /**
     * First 16 hex digits of a SHA-256 over every bundled file, or an empty
     * string when it cannot be computed.
     */
    static String bundleHash(ClassLoader loader) {
        // Any failure, including a bundled file missing from the class path, lands in the catch
        // below, so a partial hash is never returned.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String relative : BUNDLED) {
                // The files are hashed as one continuous byte stream, with no separators between
                // them.
                digest.update(readResource(loader, relative));
            }
            StringBuilder out = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes exactly two lowercase hex digits: a byte of -1 prints as "ff"
                // and 10 as "0a". The full 32-byte digest therefore gives 64 characters.
                out.append(String.format("%02x", b));
            }
            // Keeps the first 16 of the 64 characters, which are the first 8 digest bytes.
            return out.substring(0, 16);
        } catch (Exception unreadable) {
            CysaTor.LOGGER.warn("[SparkingFormInstaller] recovering from {}", unreadable.toString());
            return "";
        }
    }

    /**
     * Installs with the configured balance profile.
     */
    static Result install(Path dmzRoot, ClassLoader loader, boolean refreshOwn, Set<String> ownedFiles)
            throws IOException {
        // Delegates to the five-argument install, passing the profile returned by
        // SparkingServerConfig.balanceProfile().
        return install(dmzRoot, loader, refreshOwn, ownedFiles, SparkingServerConfig.balanceProfile());
    }

    /**
     * Installs missing bundled files, merges our forms into existing ones,
     * repairs known form lines, back-fills prices and applies the balance profile.
     */
    public static Result install(Path dmzRoot, ClassLoader loader, boolean refreshOwn, Set<String> ownedFiles,
                                 String profile) throws IOException {
        // installMissing reads these statics for the rest of this run. They must be set before the
        // first installMissing call, and they keep their values after install returns.
        refresh = refreshOwn;
        owned = ownedFiles;
        MutableResult result = new MutableResult();

        // Groups installed in this block exist before the repairs below run. piccolobiodata and
        // divineforms are only installed further down, so on a fresh tree their repairs find no
        // file and return without doing anything.
        if (!NoeaCompat.skip("frostgodforms")) {
            installMissing(loader, "forms/frostgodforms.json", dmzRoot.resolve("forms/frostgodforms.json"), result);
        }
        if (!NoeaCompat.skip("ultraego")) {
            installMissing(loader, "forms/ultraego.json", dmzRoot.resolve("forms/ultraego.json"), result);
        }
        if (!NoeaCompat.skip("ultrainstinct")) {
            installMissing(loader, "forms/ultrainstinct.json", dmzRoot.resolve("forms/ultrainstinct.json"), result);
        }
        if (!NoeaCompat.skip("beastforms")) {
            installMissing(loader, "races/saiyan/forms/beastforms.json", dmzRoot.resolve("races/saiyan/forms/beastforms.json"), result);
        }
        if (!NoeaCompat.skip("godforms")) {
            installMissing(loader, "races/saiyan/forms/godforms.json", dmzRoot.resolve("races/saiyan/forms/godforms.json"), result);
        }
        if (!NoeaCompat.skip("evildivineforms")) {
            installMissing(loader, "races/saiyan/forms/evildivineforms.json", dmzRoot.resolve("races/saiyan/forms/evildivineforms.json"), result);
        }
        if (!NoeaCompat.skip("friezabiodata")) {
            installMissing(loader, "forms/friezabiodata.json", dmzRoot.resolve("forms/friezabiodata.json"), result);
        }

        // Each pair: the second form's gate is moved to BLACK_GATE only while it
        // still stands at one of the listed earlier values.
        if (!NoeaCompat.skip("frostgodforms")) {
            repairGoldBlackLine(dmzRoot.resolve("forms/frostgodforms.json"), "golden", "black", new double[]{49.2, 0.0}, result);
        }
        if (!NoeaCompat.skip("friezabiodata")) {
            repairGoldBlackLine(dmzRoot.resolve("forms/friezabiodata.json"), "goldenbioandroid", "blackbioandroid", new double[]{39.6, 0.0}, result);
        }
        if (!NoeaCompat.skip("piccolobiodata")) {
            repairGoldBlackLine(dmzRoot.resolve("forms/piccolobiodata.json"), "orangebioandroid", "orangegiantbioandroid", new double[]{42.0, 0.0}, result);
        }
        if (!NoeaCompat.skip("ultrainstinct")) {
            repairGoldBlackLine(dmzRoot.resolve("forms/ultrainstinct.json"), "sign", "mastered", new double[]{23.5, 0.0}, result);
        }
        if (!NoeaCompat.skip("ultraego")) {
            repairGoldBlackLine(dmzRoot.resolve("forms/ultraego.json"), "sign", "mastered", new double[]{23.5, 0.0}, result);
        }
        // The four calls run in sequence on one file, each reading what the previous one wrote.
        // Every form of the chain whose gate still holds its listed value ends up gated at
        // BLACK_GATE.
        if (!NoeaCompat.skip("divineforms")) {
            Path divine = dmzRoot.resolve("races/namekian/forms/divineforms.json");
            repairGoldBlackLine(divine, "supernamekian", "potentialunleashed", new double[]{30.0, 0.0}, result);
            repairGoldBlackLine(divine, "potentialunleashed", "golden", new double[]{34.8, 0.0}, result);
            repairGoldBlackLine(divine, "golden", "awakenedgoldengiant", new double[]{44.4, 0.0}, result);
            repairGoldBlackLine(divine, "awakenedgoldengiant", "supernamekiangod", new double[]{52.0, 0.0}, result);
        }
        // When Noea provides the frost god forms, only their zeroed mastery rates are patched.
        if (NoeaCompat.skip("frostgodforms")) {
            repairNoeaMastery(dmzRoot.resolve("forms/frostgodforms.json"), List.of("golden", "black"), result);
        }

        // Runs regardless of NoeaCompat. The method itself returns early when the mimic file is
        // absent.
        repairMajinMimic(dmzRoot.resolve("races/majin/forms/mimicforms.json"), result);

        // Whatever count KaiokenX100.install returns is added to the merged form file count.
        result.merged += KaiokenX100.install(dmzRoot);

        // Drops the "namekiandivine" price entry on every run. Once it is gone, later runs find
        // nothing and write nothing.
        retireFormSkill(dmzRoot.resolve("races/namekian/character.json"), "namekiandivine", result);

        if (!NoeaCompat.skip("piccolobiodata")) {
            // Runs before piccolobiodata.json is installed at its current location below, so the
            // old copy and its price key are removed first.
            retirePreviousLocation(dmzRoot, result);
        }

        if (!NoeaCompat.skip("piccolobiodata")) {
            installMissing(loader, "forms/piccolobiodata.json", dmzRoot.resolve("forms/piccolobiodata.json"), result);
        }

        if (!NoeaCompat.skip("superforms")) {
            installMissing(loader, "races/namekian/forms/divineforms.json", dmzRoot.resolve("races/namekian/forms/divineforms.json"), result);
        }

        if (!NoeaCompat.skip("bioevolution")) {
            // retireCellMax reads cellmax.json without checking that it exists. Installing it
            // first is what gives the moved form somewhere to go.
            installMissing(loader, "races/bioandroid/forms/cellmax.json", dmzRoot.resolve("races/bioandroid/forms/cellmax.json"), result);
            retireCellMax(dmzRoot, result);
            ensureCellMaxPrice(dmzRoot.resolve("races/bioandroid/character.json"), result);
        }

        // Unlike the other groups, this file is installed with no NoeaCompat gate.
        installMissing(loader, "races/bioandroid/forms/biogodforms.json", dmzRoot.resolve("races/bioandroid/forms/biogodforms.json"), result);
        // Runs after the install above, so a freshly copied file is compared with the bundle as
        // well; a fresh copy gives it nothing to change.
        migrateGodLineFirstShape(loader, dmzRoot, result);
        // Two default levels. For example, a bare array [160000] becomes
        // {"prices":[160000,1000000],"buyFromMaster":false}.
        ensurePrices(dmzRoot.resolve("races/bioandroid/character.json"), "godforms", false, List.of(160000, 1000000), result);
        if (!NoeaCompat.skip("frostgodforms")) {
            // Adds both evolution form ids to the incompatibleWith lists of golden and black,
            // unless they are already there.
            patchIncompatible(dmzRoot.resolve("forms/frostgodforms.json"), List.of("golden", "black"), List.of("evolutionforms.second", "evolutionforms.third"), result);
        }
        if (!NoeaCompat.skip("superforms")) {
            ensurePrices(dmzRoot.resolve("races/bioandroid/character.json"), "superforms", false, List.of(26000, 57000, 88000, 125000), result);
        }

        if (!NoeaCompat.skip("superforms")) {
            ensurePrices(dmzRoot.resolve("races/namekian/character.json"), "superforms", false,
                    List.of(23000, 47000, 78000, 117000, 220000), result);
        }

        Path saiyan = dmzRoot.resolve("races/saiyan/character.json");
        if (!NoeaCompat.skip("legendaryforms")) {
            // The -1 defaults pad missing levels with -1 but never replace an unusable value,
            // because ensurePrices only substitutes non-negative defaults. For example, an empty
            // entry becomes [-1,-1,-1,1500000,5000000].
            ensurePrices(saiyan, "legendaryforms", false, List.of(-1, -1, -1, 1500000, 5000000), result);
        }
        if (!NoeaCompat.skip("superforms")) {
            ensurePrices(saiyan, "superforms", false,
                    List.of(13000, 21000, 31000, 42000, 52000, 65000, 78000, 104000, 150000, 250000), result);
        }
        if (!NoeaCompat.skip("godforms")) {
            ensurePrices(saiyan, "godforms", false, List.of(80000, 160000, 320000, 1000000), result);
        }
        if (!NoeaCompat.skip("godforms")) {
            ensurePrices(dmzRoot.resolve("races/namekian/character.json"), "godforms", false, List.of(80000, 160000, 320000, 1000000), result);
        }
        if (!NoeaCompat.skip("evildivineforms")) {
            ensurePrices(saiyan, "evildivineforms", false, List.of(200000, 400000, 800000, 1500000), result);
        }
        if (!NoeaCompat.skip("beastforms")) {
            // The only group here priced with buyFromMaster true. That flag is applied only when
            // the entry has no buyFromMaster yet.
            ensurePrices(saiyan, "beastforms", true, List.of(650000), result);
        }

        // Runs last, so it sees every file the steps above installed or changed. Its counts go
        // straight into the Result and never into MutableResult.
        FormProfileMigration.Result migrated = FormProfileMigration.apply(dmzRoot, loader, profile);

        return new Result(result.installed, result.merged, result.characters, migrated.updated(), migrated.editedNames());
    }

    private static void installMissing(ClassLoader loader, String relativePath, Path target,
                                       MutableResult result) throws IOException {
        // There are three cases. If the file is present and either refresh is set or it is not in
        // owned, it is merged through refreshInto and the method stops. If it is present, owned
        // and refresh is off, nothing happens. If it is absent, the bundled bytes are copied as
        // they are.
        if (Files.isRegularFile(target)) {
            // A file we did not record as ours is taken over and merged into.
            boolean takeOver = !owned.contains(relativePath);
            if (refresh || takeOver) {
                if (refreshInto(loader, relativePath, target, null)) {
                    // Counted only when refreshInto actually wrote the file. A merge that found
                    // nothing missing counts nothing.
                    result.merged++;
                }
                if (takeOver) {
                    // quietUnreadable also lowers this takeover message to debug level.
                    if (quietUnreadable) {
                        CysaTor.LOGGER.debug("[Forms] {} was not ours - merged (self-test).", relativePath);
                    } else {
                        CysaTor.LOGGER.info("[Forms] {} was not ours - our forms merged into it, because Dragon Block Noea is gone or the group is ours again.", relativePath);
                    }
                }
                return;
            }
        }
        // This is a second check rather than an else. It is reached when the file is absent, and
        // also when it is present, owned and not refreshing, in which case it does nothing.
        if (!Files.isRegularFile(target)) {
            byte[] bundled = readResource(loader, relativePath);
            Files.createDirectories(target.getParent());
            // Writes the resource bytes verbatim, without parsing or reformatting, after creating
            // any missing parent folders.
            Files.write(target, bundled);
            result.installed++;
        }
    }

    /**
     * Installs the bundled file when missing; otherwise adds the listed forms
     * that are missing from it (and, while refreshing, their missing fields).
     */
    private static void mergeForms(ClassLoader loader, String relativePath, Path target,
                                   List<String> ourForms, MutableResult result) throws IOException {
        byte[] bundled = readResource(loader, relativePath);
        if (!Files.isRegularFile(target)) {
            Files.createDirectories(target.getParent());
            Files.write(target, bundled);
            result.installed++;
            return;
        }
        JsonObject source = parseObject(bundled, relativePath);
        JsonObject current;
        try {
            current = JsonParser.parseString(Files.readString(target, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            unreadable("[Forms] {} is not valid JSON - left exactly as it is, nothing merged or migrated there: {}", target, broken.toString());
            return;
        }
        JsonObject sourceForms = object(source, "forms");
        JsonObject currentForms = object(current, "forms");
        boolean changed = false;
        for (String ours : ourForms) {
            if (!sourceForms.has(ours)) {
                continue;
            }
            if (!currentForms.has(ours)) {
                currentForms.add(ours, sourceForms.get(ours).deepCopy());
                changed = true;
            } else if (refresh) {
                changed |= refreshForm(sourceForms.getAsJsonObject(ours), currentForms.getAsJsonObject(ours));
            }
        }
        changed |= copyMissingString(source, current, "groupName");
        changed |= copyMissingString(source, current, "formType");
        if (changed) {
            writeJson(target, current);
            result.merged++;
        }
    }

    /**
     * Moves Cell Max out of bioevolution.json into cellmax.json as a side
     * branch off Perfect Cell, locks the fifth Bio-Evolution price while it
     * still holds one of our values, and makes the Orange Giant incompatible
     * with Cell Max.
     */
    private static void retireCellMax(Path dmzRoot, MutableResult result) throws IOException {
        // Three independent parts follow, each with its own parse and catch, so a broken file in
        // one part does not stop the others.
        Path bio = dmzRoot.resolve("races/bioandroid/forms/bioevolution.json");
        if (Files.isRegularFile(bio)) {
            try {
                JsonObject root = JsonParser.parseString(Files.readString(bio, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject forms = object(root, "forms");
                // Runs only while bioevolution.json still holds the form. After one successful
                // move, later runs skip this part.
                if (forms.has("corruptedgiant") && forms.get("corruptedgiant").isJsonObject()) {
                    // The copy keeps every field of the old form. The properties below only
                    // overwrite or add the name, skill level, requisite, mastery gate and stacking
                    // flag, plus an emptied incompatibleWith list.
                    JsonObject moved = forms.getAsJsonObject("corruptedgiant").deepCopy();
                    moved.addProperty("name", "corruptedgiant");
                    moved.addProperty("unlockOnSkillLevel", 1);
                    moved.addProperty("formRequisite", "bioevolution.perfect");
                    moved.addProperty("formRequisiteType", "all");
                    moved.addProperty("unlockOnMastery", 50.0);
                    moved.addProperty("formStackable", false);
                    moved.add("incompatibleWith", new JsonArray());
                    Path home = dmzRoot.resolve("races/bioandroid/forms/cellmax.json");
                    // Any corruptedgiant entry already in cellmax.json is replaced by the moved
                    // form.
                    JsonObject homeRoot = JsonParser.parseString(Files.readString(home, StandardCharsets.UTF_8)).getAsJsonObject();
                    object(homeRoot, "forms").add("corruptedgiant", moved);
                    writeJson(home, homeRoot);
                    // The destination is written before the source loses the form. If the second
                    // write fails, the form exists in both files rather than in neither.
                    forms.remove("corruptedgiant");
                    writeJson(bio, root);
                    result.merged++;
                    CysaTor.LOGGER.info("[Forms] Cell Max moved from bioevolution.json into cellmax.json with every field it had - a side branch off Perfect Cell now, stacking with nothing.");
                }
            } catch (RuntimeException broken) {
                unreadable("[Forms] {} is not valid JSON - left exactly as it is: {}", bio, broken.toString());
            }
        }

        Path character = dmzRoot.resolve("races/bioandroid/character.json");
        if (Files.isRegularFile(character)) {
            try {
                JsonObject root = JsonParser.parseString(Files.readString(character, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonElement entry = object(root, "formSkillsCosts").get("superforms");
                // Accepts both the object shape {"prices":[...]} and a bare array. Any other shape
                // leaves prices null, and this part does nothing.
                JsonArray prices = entry == null ? null
                        : entry.isJsonObject() ? array(entry.getAsJsonObject(), "prices")
                        : entry.isJsonArray() ? entry.getAsJsonArray() : null;
                // Only a list of exactly five prices is touched; a four-level list, for example,
                // is skipped.
                if (prices != null && prices.size() == 5) {
                    JsonElement fifth = prices.get(4);
                    // Null, 300000 or -1 are values we wrote; anything else is left to the admin.
                    boolean ours = fifth.isJsonNull()
                            || (fifth.isJsonPrimitive() && fifth.getAsJsonPrimitive().isNumber()
                            && (fifth.getAsInt() == 300000 || fifth.getAsInt() == -1));
                    if (ours) {
                        // Integer.MAX_VALUE, which is 2147483647, serves as the locked price; a
                        // fifth price of 300000 becomes 2147483647.
                        prices.set(4, new JsonPrimitive(Integer.MAX_VALUE));
                        writeJson(character, root);
                        result.characters++;
                        CysaTor.LOGGER.info("[Forms] The fifth Bio-Evolution price (Cell Max, 300000 TP) is locked now: nobody buys it any more, Cell Max comes by wish; who had it keeps it.");
                    } else if (fifth.getAsInt() != Integer.MAX_VALUE) {
                        CysaTor.LOGGER.warn("[Forms] races/bioandroid/character.json prices a fifth Bio-Evolution level at {} - not our value, left alone. It buys nothing any more: Cell Max comes by wish.", fifth);
                    }
                }
            } catch (RuntimeException broken) {
                unreadable("[Forms] {} is not valid JSON - left exactly as it is: {}", character, broken.toString());
            }
        }
        Path piccolo = dmzRoot.resolve("forms/piccolobiodata.json");
        if (Files.isRegularFile(piccolo)) {
            try {
                JsonObject root = JsonParser.parseString(Files.readString(piccolo, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonElement giant = object(root, "forms").get("orangegiantbioandroid");
                if (giant != null && giant.isJsonObject()) {
                    JsonElement list = giant.getAsJsonObject().get("incompatibleWith");
                    String target = "cellmax.corruptedgiant";
                    // A missing, non-array or empty list is replaced by one holding only the Cell
                    // Max id. A non-empty list that already has the id is left silently.
                    if (list == null || !list.isJsonArray() || list.getAsJsonArray().isEmpty()) {
                        JsonArray fresh = new JsonArray();
                        fresh.add(target);
                        giant.getAsJsonObject().add("incompatibleWith", fresh);
                        writeJson(piccolo, root);
                        result.merged++;
                        CysaTor.LOGGER.info("[Forms] Orange Giant Bio-Android is incompatible with Cell Max now - no two giants on one body.");
                    } else if (!list.getAsJsonArray().contains(new JsonPrimitive(target))) {
                        CysaTor.LOGGER.warn("[Forms] Orange Giant Bio-Android has an edited incompatibleWith list without {} - left alone.", target);
                    }
                }
            } catch (RuntimeException broken) {
                unreadable("[Forms] {} is not valid JSON - left exactly as it is: {}", piccolo, broken.toString());
            }
        }
    }

    /**
     * Makes the cellmax skill master-only with a locked price, unless the
     * existing entry holds a price that is not one of our values.
     */
    private static void ensureCellMaxPrice(Path characterPath, MutableResult result) throws IOException {
        if (!Files.isRegularFile(characterPath)) {
            return;
        }
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(characterPath, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            unreadable("[Forms] {} is not valid JSON - left exactly as it is: {}", characterPath, broken.toString());
            return;
        }
        JsonObject costs = object(root, "formSkillsCosts");
        JsonElement existing = costs.get("cellmax");
        if (existing != null && existing.isJsonObject()) {
            JsonArray prices = array(existing.getAsJsonObject(), "prices");
            // "locked" means exactly one price, equal to Integer.MAX_VALUE.
            boolean locked = prices.size() == 1
                    && prices.get(0).isJsonPrimitive() && prices.get(0).getAsJsonPrimitive().isNumber()
                    && prices.get(0).getAsInt() == Integer.MAX_VALUE;
            boolean master = existing.getAsJsonObject().has("buyFromMaster")
                    && existing.getAsJsonObject().get("buyFromMaster").getAsBoolean();
            // An entry that is already locked and master-only is left without a write, so repeated
            // runs change nothing.
            if (locked && master) {
                return;
            }
            // The values counted as our own are an empty list, or a single null, -1 or
            // Integer.MAX_VALUE. For example, [-1] is replaced, while [5000] or [100, 200] is left
            // and logged.
            boolean oneOfOurs = prices.isEmpty()
                    || (prices.size() == 1 && (prices.get(0).isJsonNull()
                    || (prices.get(0).isJsonPrimitive() && prices.get(0).getAsJsonPrimitive().isNumber()
                    && (prices.get(0).getAsInt() == -1 || prices.get(0).getAsInt() == Integer.MAX_VALUE))));
            if (!oneOfOurs) {
                CysaTor.LOGGER.warn("[Forms] races/bioandroid/character.json prices the cellmax skill at {} - not one of our values, left alone. Cell Max is meant to come by wish only.", prices);
                return;
            }
        }
        // Reached when no entry exists, when the entry is not an object, or when it holds one of
        // our values. The new entry replaces the old one entirely, so any other keys it had are
        // dropped.
        JsonObject entry = new JsonObject();
        entry.addProperty("buyFromMaster", true);
        JsonArray prices = new JsonArray();
        prices.add(Integer.MAX_VALUE);
        entry.add("prices", prices);
        costs.add("cellmax", entry);
        writeJson(characterPath, root);
        result.characters++;
        CysaTor.LOGGER.info("[Forms] The cellmax skill is master-only with a locked price - nobody buys it, the wish sets it.");
    }

    /**
     * Brings the Bio-Android god forms that still carry our body colours back
     * in line with the bundle, leaving the balance fields alone.
     */
    private static void migrateGodLineFirstShape(ClassLoader loader, Path dmzRoot, MutableResult result) throws IOException {
        Path file = dmzRoot.resolve("races/bioandroid/forms/biogodforms.json");
        if (!Files.isRegularFile(file)) {
            return;
        }
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            unreadable("[Forms] {} is not valid JSON - left exactly as it is: {}", file, broken.toString());
            return;
        }
        JsonObject bundled = object(parseObject(readResource(loader, "races/bioandroid/forms/biogodforms.json"),
                "races/bioandroid/forms/biogodforms.json"), "forms");
        JsonObject forms = object(root, "forms");
        // Fields in FormProfileMigration.FIELDS belong to the balance profile and are never copied
        // here, leaving them to the profile migration at the end of install.
        Set<String> balance = Set.of(FormProfileMigration.FIELDS);
        // Form name, then the bodyColor1 and the two bodyColor2 values that mark it as ours.
        String[][] ours = {
                {"perfectgod", "#DD002A", "#D9463A", "#B0122F"},
                {"perfectblue", "#1AB4BB", "#4FBFEF", "#0F7F8A"},
        };
        boolean changed = false;
        for (String[] shape : ours) {
            JsonElement e = forms.get(shape[0]);
            JsonElement fresh = bundled.get(shape[0]);
            if (e == null || !e.isJsonObject() || fresh == null || !fresh.isJsonObject()) {
                continue;
            }
            JsonObject form = e.getAsJsonObject();
            // A missing colour cannot match any listed value, so such a form counts as ours only
            // through its other colour.
            String c1 = form.has("bodyColor1") ? form.get("bodyColor1").getAsString() : "";
            String c2 = form.has("bodyColor2") ? form.get("bodyColor2").getAsString() : "";
            // Matching is case-insensitive and any one colour is enough; for example, bodyColor1
            // "#dd002a" alone marks perfectgod as ours.
            boolean isOurs = shape[1].equalsIgnoreCase(c1)
                    || shape[2].equalsIgnoreCase(c2) || shape[3].equalsIgnoreCase(c2);
            if (!isOurs) {
                continue;
            }
            // Only keys present in the bundled form are considered. Keys that exist only in the
            // file stay as they are.
            for (Map.Entry<String, JsonElement> f : fresh.getAsJsonObject().entrySet()) {
                if (balance.contains(f.getKey())) {
                    continue;
                }
                // A differing or missing value is overwritten with a copy of the bundled one.
                // Equal values cause no write, so a form that is already aligned leaves the file
                // untouched.
                if (!f.getValue().equals(form.get(f.getKey()))) {
                    form.add(f.getKey(), f.getValue().deepCopy());
                    changed = true;
                }
            }
        }
        if (changed) {
            writeJson(file, root);
            result.merged++;
            CysaTor.LOGGER.info("[Forms] The Bio-Android god line follows the bundle again: Genome's colours, white face, Ultra Perfect size, gate at 100 %.");
        }
    }

    /**
     * Gives both forms of a line their mastery rates back when all of them
     * are zero, and moves the second form's gate to {@link #BLACK_GATE} when
     * it still stands at one of {@code ourGates}.
     */
    private static void repairGoldBlackLine(Path file, String golden, String black, double[] ourGates,
                                            MutableResult result) throws IOException {
        if (!Files.isRegularFile(file)) {
            return;
        }
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            unreadable("[Forms] {} is not valid JSON - left exactly as it is: {}", file, broken.toString());
            return;
        }
        JsonObject forms = object(root, "forms");
        boolean changed = false;
        List<String> notes = new ArrayList<>();
        // Rates are restored on each form independently. For example, golden with rates 0/0/0 gets
        // 0.04/0.04/0.006, while black with any non-zero rate keeps all of its rates.
        for (String name : new String[]{golden, black}) {
            JsonElement e = forms.get(name);
            if (e == null || !e.isJsonObject()) {
                continue;
            }
            JsonObject form = e.getAsJsonObject();
            if (ratesAllZero(form)) {
                for (int i = 0; i < MASTERY_RATE_FIELDS.length; i++) {
                    form.addProperty(MASTERY_RATE_FIELDS[i], DMZ_MASTERY_RATES[i]);
                }
                notes.add(name + " earns mastery again");
                changed = true;
            }
        }
        JsonElement second = forms.get(black);
        if (second != null && second.isJsonObject()) {
            JsonObject form = second.getAsJsonObject();
            // A missing or non-primitive gate reads as -1.0, which matches none of the listed
            // gates, so such a form keeps its gate.
            double gate = form.has("unlockOnMastery") && form.get("unlockOnMastery").isJsonPrimitive()
                    ? form.get("unlockOnMastery").getAsDouble() : -1.0;
            boolean ours = false;
            // Compared within 0.001 to absorb floating point error. A stored 49.2 or 0.0 matches
            // the frost god pair's list, and 49.1 does not.
            for (double g : ourGates) {
                ours |= Math.abs(gate - g) < 0.001;
            }
            // A gate already at BLACK_GATE is not rewritten, so a repaired file stays unchanged on
            // later runs.
            if (ours && Math.abs(gate - BLACK_GATE) >= 0.001) {
                form.addProperty("unlockOnMastery", BLACK_GATE);
                // Only an absent or blank formRequisite is filled, built from the file's groupName
                // (or its file name when it has none) and the first form's name: groupName "g"
                // with golden "sign" gives "g.sign". An existing requisite is kept.
                if (!form.has("formRequisite") || form.get("formRequisite").getAsString().isBlank()) {
                    String group = root.has("groupName") ? root.get("groupName").getAsString()
                            : file.getFileName().toString().replace(".json", "");
                    form.addProperty("formRequisite", group + "." + golden);
                }
                notes.add(black + " now needs 25 mastery on " + golden + " (was " + gate + ")");
                changed = true;
            }
        }
        if (changed) {
            writeJson(file, root);
            result.merged++;
            CysaTor.LOGGER.info("[Forms] {}: {}.", file.getFileName(), String.join("; ", notes));
        }
    }

    /**
     * The same three rates as DMZ_MASTERY_RATES, in the order of MASTERY_RATE_FIELDS, used only by
     * repairNoeaMastery.
     */
    private static final double[] NOEA_MASTERY_RATES = {0.04, 0.04, 0.006};

    /**
     * Gives the named forms of a Noea file mastery rates when all of theirs are zero.
     */
    private static void repairNoeaMastery(Path file, List<String> formNames, MutableResult result) {
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject forms = object(root, "forms");
            List<String> repaired = new ArrayList<>();
            for (String name : formNames) {
                JsonElement form = forms.get(name);
                // Skips forms that are missing, not objects, or have any rate that is absent or
                // non-zero, so an edited rate is never overwritten.
                if (form == null || !form.isJsonObject() || !ratesAllZero(form.getAsJsonObject())) {
                    continue;
                }
                for (int i = 0; i < MASTERY_RATE_FIELDS.length; i++) {
                    form.getAsJsonObject().addProperty(MASTERY_RATE_FIELDS[i], NOEA_MASTERY_RATES[i]);
                }
                repaired.add(name);
            }
            if (!repaired.isEmpty()) {
                writeJson(file, root);
                result.merged++;
                CysaTor.LOGGER.info("[Forms] Patched Dragon Block Noea's {}: {} had no way to gain mastery - now {}/{}/{} (hit dealt/hit received/passive).",
                        file.getFileName(), repaired, NOEA_MASTERY_RATES[0], NOEA_MASTERY_RATES[1], NOEA_MASTERY_RATES[2]);
            }
        } catch (IOException | RuntimeException failure) {
            // Read, parse and write failures are all logged at debug level only and never reach
            // install.
            CysaTor.LOGGER.debug("[Forms] could not read {} for the Noea mastery patch: {}", file, failure.toString());
        }
    }

    /**
     * True only when every mastery rate field is present and zero.
     */
    private static boolean ratesAllZero(JsonObject form) {
        // For example, rates 0, 0, 0 return true. Rates 0, 0, 0.006, or a form without
        // passiveMasteryEveryFiveSeconds, return false.
        for (String field : MASTERY_RATE_FIELDS) {
            if (!form.has(field) || !form.get(field).isJsonPrimitive() || form.get(field).getAsDouble() != 0.0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the Super Saiyan hair from the Majin mimic forms and makes them
     * stackable, both in the loaded config and, as raw text, in the file.
     */
    private static void repairMajinMimic(Path file, MutableResult result) {
        if (!Files.isRegularFile(file)) {
            return;
        }
        // The loaded form group is corrected first, whether or not the file can later be read or
        // written.
        applyLiveMajinMimic();

        String text;
        try {
            text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException cannotRead) {
            unreadable("[Forms] {} could not be read - Super Majin left exactly as Noea wrote it: {}", file.getFileName(), cannotRead.toString());
            return;
        }
        String fixed = text;
        // The search text includes the closing quote, so "ssj" does not match inside "ssj3". Only
        // the exact "hairType": "value" spacing is matched, and the match is case-sensitive.
        for (String hair : WIG_HAIR) {
            fixed = fixed.replace("\"hairType\": \"" + hair + "\"", NO_HAIR);
        }
        // This replaces every formStackable false in the whole file, not only in the two mimic
        // forms.
        fixed = fixed.replace("\"formStackable\": false", "\"formStackable\": true");
        // Unchanged text means no write and no count, so later runs do nothing.
        if (fixed.equals(text)) {
            return;
        }
        try {
            Files.writeString(file, fixed, StandardCharsets.UTF_8);
        } catch (IOException cannotWrite) {
            unreadable("[Forms] {} could not be corrected - Super Majin stays as Noea wrote it: {}", file.getFileName(), cannotWrite.toString());
            return;
        }
        result.merged++;
        CysaTor.LOGGER.info("[Forms] {}: Super Majin and Extra Super Majin no longer grow hair on the Majin's bald head (Noea gave them Super Saiyan hair) and can be stacked on, so God Ki, Kaioken and the other stack forms work with them.", file.getFileName());
    }

    /**
     * Form names corrected in the loaded config; the raw text replacement does not use them.
     */
    private static final String[] MAJIN_MIMIC = {"supermajin", "extrasupermajin"};
    /**
     * stillWigs compares these hair types case-insensitively, while the text replacement compares
     * them case-sensitively.
     */
    private static final String[] WIG_HAIR = {"ssj", "ssj3", "base"};
    private static final String NO_HAIR = "\"hairType\": \"empty\"";

    /**
     * Repairs the Majin mimic file without counting the change anywhere.
     */
    static void repairMajinMimic(Path file) {
        // A throwaway MutableResult absorbs the count, so only the file and the loaded config
        // change.
        repairMajinMimic(file, new MutableResult());
    }

    /**
     * Applies the Majin mimic correction to the already loaded form group.
     */
    private static void applyLiveMajinMimic() {
        try {
            FormConfig group = ConfigManager.getFormGroup("majin", "mimicforms");
            if (group == null || group.getForms() == null) {
                return;
            }
            boolean changed = false;
            for (String formName : MAJIN_MIMIC) {
                FormConfig.FormData form = group.getForm(formName);
                if (form == null) {
                    continue;
                }
                // Only the two named forms are changed in memory, and a null hair type is left as
                // it is.
                if (stillWigs(form.getHairType())) {
                    form.setHairType("empty");
                    changed = true;
                }
                // A null stackable flag also counts as not stackable and is set to true.
                if (!Boolean.TRUE.equals(form.getFormStackable())) {
                    form.setFormStackable(true);
                    changed = true;
                }
            }
            if (changed) {
                CysaTor.LOGGER.info("[Forms] The loaded Majin mimic forms were corrected too - no reload needed for them.");
            }
        } catch (Throwable notReady) {
            CysaTor.LOGGER.debug("[Forms] The loaded Majin mimic forms are not ready to be corrected yet: {}", notReady.toString());
        }
    }

    /**
     * For example, "SSJ3" returns true, while "empty" and null return false.
     */
    private static boolean stillWigs(String hairType) {
        if (hairType == null) {
            return false;
        }
        for (String wig : WIG_HAIR) {
            if (wig.equalsIgnoreCase(hairType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a form skill that is no longer used from the character's price list.
     */
    private static void retireFormSkill(Path characterPath, String skill, MutableResult result) throws IOException {
        if (!Files.isRegularFile(characterPath)) {
            return;
        }
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(characterPath, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            unreadable("[Forms] {} is not valid JSON - left exactly as it is: {}", characterPath, broken.toString());
            return;
        }
        JsonObject costs = object(root, "formSkillsCosts");
        // Writes only when the key is present, so repeated calls make no change.
        if (costs.has(skill)) {
            costs.remove(skill);
            writeJson(characterPath, root);
            result.characters++;
            CysaTor.LOGGER.info("[Forms] {}: retired form skill '{}' removed from the price list.", characterPath.getFileName(), skill);
        }
    }

    /**
     * Deletes the old bio-android location of piccolobiodata.json and its price key.
     */
    private static void retirePreviousLocation(Path dmzRoot, MutableResult result) throws IOException {
        // The deletion counts as a merged form file.
        Path outdated = dmzRoot.resolve("races/bioandroid/forms/piccolobiodata.json");
        if (Files.isRegularFile(outdated)) {
            Files.delete(outdated);
            result.merged++;
        }
        Path characterFile = dmzRoot.resolve("races/bioandroid/character.json");
        if (Files.isRegularFile(characterFile)) {
            try {
                JsonObject root = JsonParser.parseString(Files.readString(characterFile, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject costs = object(root, "formSkillsCosts");
                if (costs.has("piccolobiodata")) {
                    costs.remove("piccolobiodata");
                    writeJson(characterFile, root);
                    result.characters++;
                }
            } catch (RuntimeException broken) {
                // A broken character file here is only logged as a warning, rather than going
                // through unreadable.
                CysaTor.LOGGER.warn("[SparkingFormInstaller] recovering from {}", broken.toString());
            }
        }
    }

    /**
     * Adds every blocked form id missing from the incompatibleWith list of the named forms.
     */
    private static void patchIncompatible(Path target, List<String> forms, List<String> blocked,
                                          MutableResult result) throws IOException {
        if (!Files.isRegularFile(target)) {
            return;
        }
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(target, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            CysaTor.LOGGER.warn("[SparkingFormInstaller] recovering from {}", broken.toString());
            return;
        }
        JsonObject all = object(root, "forms");
        boolean changed = false;
        for (String name : forms) {
            if (!all.has(name) || !all.get(name).isJsonObject()) {
                continue;
            }
            // array creates an empty list when the form has none, or replaces a value that is not
            // an array, and then all blocked ids are added.
            JsonArray list = array(all.getAsJsonObject(name), "incompatibleWith");
            for (String value : blocked) {
                boolean present = false;
                for (JsonElement element : list) {
                    // Matching is case-insensitive, so "EvolutionForms.Second" already counts as
                    // present. Non-primitive elements never match.
                    if (element.isJsonPrimitive() && value.equalsIgnoreCase(element.getAsString())) {
                        present = true;
                        break;
                    }
                }
                if (!present) {
                    list.add(value);
                    changed = true;
                }
            }
        }
        if (changed) {
            writeJson(target, root);
            result.merged++;
        }
    }

    /**
     * Makes sure a form skill has a price entry: adds missing levels and
     * replaces unusable or negative prices with non-negative defaults. An old
     * bare price array is converted to the object form.
     */
    private static void ensurePrices(Path characterPath, String skill, boolean buyFromMaster,
                                     List<Integer> defaults, MutableResult result) throws IOException {
        if (!Files.isRegularFile(characterPath)) {
            return;
        }
        // A parse failure here is not caught, so it propagates out of install.
        JsonObject root = JsonParser.parseString(Files.readString(characterPath, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject costs = object(root, "formSkillsCosts");
        JsonArray prices;
        JsonObject entry;
        boolean changed = false;

        JsonElement existing = costs.get(skill);
        if (existing != null && existing.isJsonObject()) {
            entry = existing.getAsJsonObject();
            prices = array(entry, "prices");
        } else {
            entry = new JsonObject();
            // A bare array is copied into a new object entry: [100, 200] becomes
            // {"prices":[100,200]}, and buyFromMaster is added below.
            prices = existing != null && existing.isJsonArray() ? existing.getAsJsonArray().deepCopy() : new JsonArray();
            entry.add("prices", prices);
            costs.add(skill, entry);
            changed = true;
        }
        // An existing buyFromMaster is kept, whatever its value.
        if (!entry.has("buyFromMaster")) {
            entry.addProperty("buyFromMaster", buyFromMaster);
            changed = true;
        }
        // Pads the list up to defaults.size(); with four defaults, [80000] gains 160000, 320000
        // and 1000000. Entries beyond the defaults stay untouched.
        for (int i = prices.size(); i < defaults.size(); i++) {
            prices.add(defaults.get(i));
            changed = true;
        }
        // Runs after the padding, so prices.get(i) has an element for every default index.
        for (int i = 0; i < defaults.size(); i++) {
            JsonElement current = prices.get(i);
            // Non-numbers, nulls and negative numbers are unusable. A number such as 1.5 reads as
            // 1 through getAsInt and stays as it is.
            boolean unusable = !current.isJsonPrimitive() || !current.getAsJsonPrimitive().isNumber() || current.getAsInt() < 0;
            // A negative default never replaces anything; with the -1 legendary defaults, an
            // existing -1 or "x" at those levels is kept.
            if (unusable && defaults.get(i) >= 0) {
                prices.set(i, new JsonPrimitive(defaults.get(i)));
                changed = true;
            }
        }

        if (changed) {
            writeJson(characterPath, root);
            result.characters++;
        }
    }

    private static byte[] readResource(ClassLoader loader, String relativePath) throws IOException {
        String resource = RESOURCE_ROOT + relativePath;
        try (InputStream input = loader.getResourceAsStream(resource)) {
            // A missing resource becomes an IOException. Install lets it propagate to its caller,
            // while bundleHash catches it.
            if (input == null) {
                throw new IOException("Overlay file missing from our jar: " + resource);
            }
            return input.readAllBytes();
        }
    }

    /**
     * Bundled JSON that is not an object is turned into an IOException naming the path, whereas
     * unreadable files on disk are only logged.
     */
    private static JsonObject parseObject(byte[] bytes, String relativePath) throws IOException {
        try {
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            throw new IOException("Overlay file is unreadable: " + relativePath, broken);
        }
    }

    /**
     * Returns the child object. When the key is absent or holds something else, an empty object is
     * created and attached, which changes the caller's tree in memory even if that tree is never
     * written.
     */
    private static JsonObject object(JsonObject owner, String key) {
        JsonElement value = owner.get(key);
        if (value != null && value.isJsonObject()) {
            return value.getAsJsonObject();
        }
        JsonObject created = new JsonObject();
        owner.add(key, created);
        return created;
    }

    /**
     * Works like object, but for arrays. A wrong-typed value is replaced in the tree, so "prices":
     * 5 becomes [] once the tree is written.
     */
    private static JsonArray array(JsonObject owner, String key) {
        JsonElement value = owner.get(key);
        if (value != null && value.isJsonArray()) {
            return value.getAsJsonArray();
        }
        JsonArray created = new JsonArray();
        owner.add(key, created);
        return created;
    }

    /**
     * Copies {@code key} from source when the target lacks it.
     *
     * @return whether anything must be written back
     */
    private static boolean copyMissingString(JsonObject source, JsonObject target, String key) {
        // An existing target value is kept even when it differs from the source.
        if (!target.has(key) && source.has(key)) {
            target.add(key, source.get(key).deepCopy());
            return true;
        }
        return false;
    }

    /**
     * Adds missing top-level keys of the bundled file, and for each of our
     * forms (optionally only those in {@code onlyForms}) the whole form when
     * missing or its missing fields otherwise. Existing values are kept.
     *
     * @return whether the file was changed and written
     */
    private static boolean refreshInto(ClassLoader loader, String relativePath, Path target,
                                       List<String> onlyForms) throws IOException {
        // Bundled content is parsed first, so a broken bundled file throws before the target is
        // read.
        JsonObject source = parseObject(readResource(loader, relativePath), relativePath);
        JsonObject current;
        try {
            current = JsonParser.parseString(Files.readString(target, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            unreadable("[Forms] {} is not valid JSON - left exactly as it is, nothing merged or migrated there: {}", target, broken.toString());
            return false;
        }
        boolean changed = false;
        for (Map.Entry<String, JsonElement> e : source.entrySet()) {
            // Top-level keys other than forms are added only when missing; a target lacking
            // formType, for example, gets the bundled one.
            if (!e.getKey().equals("forms") && !current.has(e.getKey())) {
                current.add(e.getKey(), e.getValue().deepCopy());
                changed = true;
            }
        }
        JsonObject sourceForms = object(source, "forms");
        JsonObject currentForms = object(current, "forms");
        // Group name from the file, or from the file name when it has none.
        String group = source.has("groupName") ? source.get("groupName").getAsString()
                : relativePath.substring(relativePath.lastIndexOf('/') + 1).replace(".json", "");
        // Only forms whose "group.name" id is a key of the classic profile are merged. If that
        // profile is null, no form is merged, though top-level keys still are.
        Set<String> ours = ownForms(loader);
        for (Map.Entry<String, JsonElement> e : sourceForms.entrySet()) {
            // For example, bundled form "black" in group "g" is merged only when "g.black" is in
            // ours, and, when onlyForms is given, only when it also lists "black".
            if ((onlyForms != null && !onlyForms.contains(e.getKey()))
                    || !ours.contains(group + "." + e.getKey())) {
                continue;
            }
            // A form missing from the file is added whole. A form that is present only gains its
            // missing fields, through refreshForm.
            if (!currentForms.has(e.getKey())) {
                currentForms.add(e.getKey(), e.getValue().deepCopy());
                changed = true;
                continue;
            }
            changed |= refreshForm(e.getValue().getAsJsonObject(), currentForms.getAsJsonObject(e.getKey()));
        }
        if (changed) {
            writeJson(target, current);
        }
        return changed;
    }

    /**
     * Adds the bundled fields the standing form lacks; existing values stay.
     */
    private static boolean refreshForm(JsonObject bundled, JsonObject standing) {
        // Compares only the form's top-level fields. A nested object present in the standing form
        // is kept even if it lacks keys that the bundled one has.
        boolean changed = false;
        for (Map.Entry<String, JsonElement> f : bundled.entrySet()) {
            if (standing.has(f.getKey())) {
                continue;
            }
            standing.add(f.getKey(), f.getValue().deepCopy());
            changed = true;
        }
        return changed;
    }

    /**
     * The keys of the "classic" profile are the set of ids this code treats as its own forms.
     */
    private static Set<String> ownForms(ClassLoader loader) throws IOException {
        Map<String, JsonObject> classic = FormProfileMigration.profile(loader, "classic");
        return classic == null ? Set.of() : classic.keySet();
    }

    private static void writeJson(Path path, JsonObject root) throws IOException {
        // Overwrites the whole file with pretty-printed JSON plus a trailing platform line
        // separator. The original formatting is lost, and key order follows the parsed tree.
        Files.writeString(path, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
    }

    /**
     * When set, unreadable files are logged at debug level instead of error.
     */
    public static volatile boolean quietUnreadable;

    /**
     * Shared by the steps for files that cannot be parsed or read; quietUnreadable chooses debug
     * level instead of error.
     */
    static void unreadable(String message, Object... args) {
        if (quietUnreadable) {
            CysaTor.LOGGER.debug(message, args);
        } else {
            CysaTor.LOGGER.error(message, args);
        }
    }

    /**
     * Per-run counters, with a new instance for each install call. installed counts copied files,
     * merged counts changed or removed form files, and characters counts changed character files.
     */
    private static final class MutableResult {
        private int installed;
        private int merged;
        private int characters;
    }

    /**
     * editedForms is reported but plays no part in changed().
     */
    public record Result(int installedFiles, int mergedFormFiles, int updatedCharacterFiles,
                         int migratedForms, List<String> editedForms) {
        /**
         * True when any count is positive; a run that only merged one form file returns true.
         */
        public boolean changed() {
            return installedFiles + mergedFormFiles + updatedCharacterFiles + migratedForms > 0;
        }
    }
}
