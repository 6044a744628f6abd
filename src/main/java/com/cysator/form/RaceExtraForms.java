/*
 * Installs extra transformation groups from a bundled manifest into the game's per-race config
 * folders and skill lists, and refreshes players who lack them. The manifest is loaded lazily and
 * shared by every method through eachGroup, which hands each group object to a callback. godKi and
 * groups read it for display data, and install writes or repairs form files and form prices on
 * disk. registerSkills adds the groups as form skills both in the loaded skills config and in
 * skills.json, and the login handler recomputes skill limits when a player's race has a group they
 * don't own yet. Every write step checks before writing, so running again leaves finished files as
 * they are.
 */
package com.cysator.form;

import com.cysator.CysaTor;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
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
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod.EventBusSubscriber(modid = "cysator")
public final class RaceExtraForms {

    /**
     * Cached manifest. It stays null until the first manifest() call and then never changes, so a
     * broken or absent resource is read only once.
     */
    private static JsonObject manifest;

    private RaceExtraForms() {}

    /**
     * synchronized so that concurrent first calls parse the resource only once. An absent resource
     * gives an empty object, and any read or parse failure is logged and also cached as an empty
     * object, so callers see no groups rather than an exception.
     */
    private static synchronized JsonObject manifest() {
        if (manifest == null) {
            try (InputStream in = RaceExtraForms.class.getResourceAsStream(
                    "/cysator/extra/races/index.json")) {
                manifest = in == null ? new JsonObject() : JsonParser.parseString(
                        new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException | RuntimeException e) {
                CysaTor.LOGGER.error("[RaceForms] The form manifest is unreadable: {}",
                        e.toString());
                manifest = new JsonObject();
            }
        }
        return manifest;
    }

    /**
     * Runs action on each element of the manifest's groups array in order; with no groups key
     * nothing runs. Each element must be an object, or getAsJsonObject throws to the caller.
     */
    private static void eachGroup(Consumer<JsonObject> action) {
        JsonObject m = manifest();
        if (m.has("groups")) for (JsonElement e : m.getAsJsonArray("groups")) {
            action.accept(e.getAsJsonObject());
        }
    }

    /**
     * One form's god ki look. Race, group and form come from the enclosing group and form, the
     * rest from that form's godKi object, and colors keeps the JSON integers in their order.
     */
    public record GodKi(String race, String group, String form, String name, String identity,
                        int[] colors, String pattern) {}

    /**
     * Collects one GodKi per form across all groups, skipping groups that carry a genome key.
     * Every form in a counted group must have a godKi object with colors, name, identity and
     * pattern, since a missing one throws out of the whole call.
     */
    public static List<GodKi> godKi() {
        List<GodKi> all = new ArrayList<>();
        eachGroup(group -> {
            if (group.has("genome")) return;
            for (JsonElement f : group.getAsJsonArray("forms")) {
                JsonObject form = f.getAsJsonObject();
                JsonObject g = form.getAsJsonObject("godKi");
                JsonArray colors = g.getAsJsonArray("colors");
                int[] rgb = new int[colors.size()];
                for (int i = 0; i < rgb.length; i++) rgb[i] = colors.get(i).getAsInt();
                all.add(new GodKi(group.get("race").getAsString(),
                        group.get("group").getAsString(), form.get("name").getAsString(),
                        g.get("name").getAsString(), g.get("identity").getAsString(), rgb,
                        g.get("pattern").getAsString()));
            }
        });
        return all;
    }

    /**
     * Lists each form of non-genome groups as a three-element array {race, group, form name} in
     * manifest order; a group with two forms yields two rows sharing their first two values.
     */
    public static List<String[]> groups() {
        List<String[]> all = new ArrayList<>();
        eachGroup(group -> {
            if (group.has("genome")) return;
            for (JsonElement f : group.getAsJsonArray("forms")) {
                all.add(new String[]{group.get("race").getAsString(),
                        group.get("group").getAsString(),
                        f.getAsJsonObject().get("name").getAsString()});
            }
        });
        return all;
    }

    /**
     * Copies a group's prices array to integers in order; a group without prices throws.
     */
    private static List<Integer> prices(JsonObject group) {
        List<Integer> prices = new ArrayList<>();
        group.getAsJsonArray("prices").forEach(p -> prices.add(p.getAsInt()));
        return prices;
    }

    /**
     * Works per group in a fixed order: ship or repair the form file, heal its headers if it was
     * not rewritten, then add default prices to character.json. Failures are caught per group, so
     * one bad group is logged and the rest still install.
     */
    public static void install() {
        // Migration of the races folder runs before any form file is written.
        FirstFormFree.migrate(FMLPaths.CONFIGDIR.get().resolve("dragonminez/races"));
        Path races = FMLPaths.CONFIGDIR.get().resolve("dragonminez/races");
        eachGroup(group -> {
            String race = group.get("race").getAsString();
            String name = group.get("group").getAsString();
            Path root = races.resolve(race);
            // Races with no folder are skipped entirely, so nothing is created for them.
            if (!Files.isDirectory(root)) return;

            try {
                Path file = root.resolve("forms").resolve(name + ".json");
                boolean wrote = false;
                // A group without rev counts as revision 0, which never marks an installed file
                // outdated and never writes a stamp.
                int shippedRev = group.has("rev") ? group.get("rev").getAsInt() : 0;
                // The installed revision is kept in a side file next to the form file, e.g.
                // forms/Foo.cysator_rev, rather than inside the form JSON.
                Path stamp = file.resolveSibling(name + ".cysator_rev");
                try (InputStream in = RaceExtraForms.class.getResourceAsStream(
                        "/cysator/extra/races/" + race + "/" + name + ".json")) {
                    if (in != null) {
                        byte[] shipped = in.readAllBytes();
                        boolean missing = !Files.exists(file);
                        // Read before stripLegacyRevision runs, so a revision still held in the
                        // file's legacy cysatorRev field is not lost.
                        int installedRev = missing ? 0 : installedRevision(stamp, file);
                        // Example: shipped rev 3 over an installed 2 is outdated; rev 2 over 2, or
                        // over 5, keeps the user's file.
                        boolean outdated = !missing && shippedRev > installedRev;
                        if (missing || outdated) {
                            Files.createDirectories(file.getParent());
                            if (outdated) {
                                // Keeps the previous file as name.json.old before overwriting; a
                                // later repair replaces the earlier backup.
                                Files.copy(file, file.resolveSibling(name + ".json.old"),
                                        StandardCopyOption.REPLACE_EXISTING);
                            }
                            Files.write(file, shipped);
                            wrote = true;
                            CysaTor.LOGGER.info("[RaceForms] {} {} for {}.",
                                    outdated ? "Repaired" : "Installed", name, race);
                        } else {
                            // For an up-to-date file only the legacy revision field is dropped;
                            // the revision itself is carried into the stamp below.
                            stripLegacyRevision(file);
                        }
                        // After a write the stamp gets the shipped revision. When the file was
                        // kept and no stamp exists, it gets the revision found earlier (the legacy
                        // field, else 0). An existing stamp is left alone when nothing was
                        // written.
                        if (shippedRev > 0 && (wrote || !Files.exists(stamp))) {
                            Files.writeString(stamp,
                                    Integer.toString(wrote ? shippedRev : installedRev),
                                    StandardCharsets.UTF_8);
                        }
                    }
                }
                // Only files not just written from the bundle are healed; a missing groupName or
                // formType both default to the group name.
                if (!wrote && Files.exists(file)) {
                    try {
                        JsonObject saved = JsonParser.parseString(
                                Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                        boolean healed = false;
                        if (!saved.has("groupName")) {
                            saved.addProperty("groupName", name);
                            healed = true;
                        }
                        if (!saved.has("formType")) {
                            saved.addProperty("formType", name);
                            healed = true;
                        }
                        if (healed) {
                            // The rewrite reformats the whole file with pretty printing and a
                            // trailing line separator; keys already present keep their values.
                            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create()
                                    .toJson(saved) + System.lineSeparator(), StandardCharsets.UTF_8);
                            CysaTor.LOGGER.info(
                                    "[RaceForms] Added the missing headers to {}.", file);
                        }
                    } catch (IOException | RuntimeException e) {
                        // A malformed form file is only warned about, so the price step below
                        // still runs.
                        CysaTor.LOGGER.warn("[RaceForms] Could not read {}: {}",
                                file, e.toString());
                    }
                }
                Path character = root.resolve("character.json");
                if (Files.isRegularFile(character)) {
                    // Unlike the form file, a character.json that fails to parse goes to the outer
                    // catch and skips this group's price step.
                    JsonObject saved = JsonParser.parseString(Files.readString(character,
                                    StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    // A missing or non-object formSkillsCosts starts empty and is attached to the
                    // document once a price is added.
                    JsonObject costs = saved.has("formSkillsCosts")
                            && saved.get("formSkillsCosts").isJsonObject()
                            ? saved.getAsJsonObject("formSkillsCosts") : new JsonObject();
                    // Existing price entries are never overwritten, so edits made in
                    // character.json survive later runs; a new entry gets buyFromMaster false and
                    // the group's prices.
                    if (!costs.has(name)) {
                        JsonObject price = new JsonObject();
                        price.addProperty("buyFromMaster", false);
                        // deepCopy keeps the cached manifest's array from being shared with the
                        // saved document.
                        price.add("prices", group.getAsJsonArray("prices").deepCopy());
                        costs.add(name, price);
                        saved.add("formSkillsCosts", costs);
                        Files.writeString(character, new GsonBuilder().setPrettyPrinting().create()
                                .toJson(saved) + System.lineSeparator(), StandardCharsets.UTF_8);
                        CysaTor.LOGGER.info(
                                "[RaceForms] Added the {} prices to {}.", name, character);
                    }
                }
            } catch (IOException | RuntimeException e) {
                CysaTor.LOGGER.error("[RaceForms] {} for {} could not be installed: {}",
                        name, race, e.toString());
            }
        });
    }

    /**
     * The stamp file wins when present; otherwise the legacy cysatorRev field inside the form
     * file is used. Stamp text that is not a number, or an unreadable file, yields 0, which makes
     * any shipped rev above 0 count as outdated.
     */
    private static int installedRevision(Path stamp, Path file) {
        try {
            if (Files.isRegularFile(stamp)) {
                return Integer.parseInt(Files.readString(stamp, StandardCharsets.UTF_8).trim());
            }
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            return root.has("cysatorRev") ? root.get("cysatorRev").getAsInt() : 0;
        } catch (IOException | RuntimeException unreadable) {
            return 0;
        }
    }

    /**
     * Removes the legacy cysatorRev key and rewrites the file only when that key was present; a
     * read or parse failure leaves the file untouched.
     */
    private static void stripLegacyRevision(Path file) {
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            if (root.has("cysatorRev")) {
                root.remove("cysatorRev");
                Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(root)
                        + System.lineSeparator(), StandardCharsets.UTF_8);
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Registers each group as a form skill twice: in the loaded SkillsConfig, then in skills.json
     * on disk. Names match existing form skills case-insensitively, while cost entries are keyed
     * by the exact group name.
     */
    public static void registerSkills() {
        // Any Throwable from the config step is logged at debug level only, and the file step
        // below still runs.
        try {
            SkillsConfig skills = ConfigManager.getSkillsConfig();
            if (skills != null && skills.getSkills() != null) {
                eachGroup(group -> {
                    String name = group.get("group").getAsString();
                    if (skills.getFormSkills().stream()
                            .noneMatch(s -> s.equalsIgnoreCase(name))) {
                        skills.getFormSkills().add(name);
                    }
                    // putIfAbsent keeps costs already configured; a new entry allows only the
                    // group's own race.
                    skills.getSkills().putIfAbsent(name,
                            new SkillsConfig.SkillCosts(prices(group),
                                    new ArrayList<>(List.of(group.get("race").getAsString()))));
                });
            }
        } catch (Throwable notReady) {
            CysaTor.LOGGER.debug("[RaceForms] Skill list not ready yet: {}", notReady.toString());
        }

        Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez/skills.json");
        try {
            // Without an existing skills.json nothing is created.
            if (!Files.isRegularFile(file)) return;
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // One-element array because the lambda below cannot assign a local; it decides whether
            // the file is rewritten at all.
            boolean[] changed = {false};
            JsonArray formSkills = root.has("formSkills")
                    && root.get("formSkills").isJsonArray()
                    ? root.getAsJsonArray("formSkills") : new JsonArray();
            JsonObject all = root.has("skills") && root.get("skills").isJsonObject()
                    ? root.getAsJsonObject("skills") : new JsonObject();
            eachGroup(group -> {
                String name = group.get("group").getAsString();
                boolean listed = false;
                // Case-insensitive scan, so Foo already listed as foo is not added again; a
                // non-string element throws and abandons the whole update.
                for (JsonElement e : formSkills)
                    listed |= name.equalsIgnoreCase(e.getAsString());
                if (!listed) {
                    formSkills.add(name);
                    changed[0] = true;
                }
                if (!all.has(name)) {
                    JsonObject entry = new JsonObject();
                    entry.add("costs", group.getAsJsonArray("prices").deepCopy());
                    JsonArray races = new JsonArray();
                    races.add(group.get("race").getAsString());
                    entry.add("allowedRaces", races);
                    all.add(name, entry);
                    changed[0] = true;
                }
            });
            // Both containers are attached again because either may have been created fresh when
            // its key was missing or of the wrong type.
            if (changed[0]) {
                root.add("formSkills", formSkills);
                root.add("skills", all);
                Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(root)
                        + System.lineSeparator(), StandardCharsets.UTF_8);
                CysaTor.LOGGER.info("[RaceForms] The extra form skills were added to skills.json.");
            }
        } catch (Exception failure) {
            CysaTor.LOGGER.warn("[RaceForms] Could not update {}: {}", file, failure.toString());
        }
    }

    /**
     * Acts only for server-side players. If any group of the player's race, compared
     * case-insensitively, names a skill the player lacks, skill limits are recomputed for that
     * race and stats are synced to the client; otherwise nothing is sent.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            String race = data.getCharacter().getRaceName();
            boolean[] missing = {false};
            eachGroup(group -> missing[0] |=
                    group.get("race").getAsString().equalsIgnoreCase(race)
                            && !data.getSkills().hasSkill(group.get("group").getAsString()));
            if (missing[0]) {
                data.updateTransformationSkillLimits(race);
                NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            }
        });
    }
}
