/*
 * Runs a one-shot self-test of the form creator against the live server config and logs either a
 * summary of the areas it covered or every problem it found. run calls check and turns anything
 * thrown, including a LinkageError, into one more problem, so the test never throws to its caller.
 * check does not stop at the first failure. It appends a message to the shared problems list for
 * each unmet expectation, so one run reports every failure. It makes two lines on disk,
 * selftestwrath and selftestold, removes each in a finally block, and then checks that the removal
 * really took effect.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.utilities.FormCatalogue;
import com.cysator.utilities.FormEditing;
import com.cysator.utilities.FormGone;
import com.cysator.utilities.FormGuide;
import com.cysator.utilities.FormLineMaker;
import com.cysator.utilities.FormText;
import com.cysator.utilities.FormValidator;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * The self-test of the form creator.
 *
 * <p>It checks turning names into ids, the order and levels of the forms of a made line,
 * its skill and prices, the copying of a line and the repair of lines made the old way.
 *
 * <p>Everything it makes is taken back afterwards, also when a check fails; that is why
 * the line made here is removed in the finally part and not next to the check.
 */
public final class FormsChecks {

    /**
     * Turns default FormData instances into JSON trees, which the checks then edit field by field
     * before validating or saving them.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private FormsChecks() {
    }

    /**
     * The result is always a log entry. The info level is used only when no problem was collected,
     * and the error level otherwise, even when check returned a summary.
     */
    public static void run(MinecraftServer server) {
        List<String> problems = new ArrayList<>();
        String progress;
        // progress is assigned on both the normal path and the catch path, so both log calls
        // always have a value to print.
        try {
            progress = check(server, problems);
        } catch (Exception | LinkageError e) {
            // When check throws, the summary is replaced by this fixed text and the exception's
            // string form is added as the last problem.
            progress = "could not run";
            problems.add(String.valueOf(e));
        }
        if (problems.isEmpty()) {
            CysaTor.LOGGER.info("[SelfTest] Form creator: {}.", progress);
        } else {
            CysaTor.LOGGER.error("[SelfTest] Form creator ({}): {}", progress, String.join("; ", problems));
        }
    }

    /** Whether the mod lists this skill for players to learn, as the forms of a line have to be. */
    private static boolean listed(String skill) {
        // A missing skills config counts as not listed. Names are compared ignoring case, so
        // "SelfTestWrath" would match "selftestwrath".
        SkillsConfig skills = ConfigManager.getSkillsConfig();
        return skills != null && skills.getFormSkills().stream().anyMatch(skill::equalsIgnoreCase);
    }

    /**
     * The order of checks matters. Id rules that touch no files run first, then checks that write
     * and remove lines. An early return when the whole line is refused still passes through the
     * finally block that removes it.
     */
    private static String check(MinecraftServer server, List<String> problems) throws Exception {
        // Names turned into ids.
        if (!"wrathstate".equals(FormGuide.slug("Wrath State", 32))) {
            problems.add("slug of 'Wrath State' is " + FormGuide.slug("Wrath State", 32));
        }
        // The expected "eclairnoir9" means accents fold to their base letter, while the double
        // space and "!" vanish and the digit stays.
        if (!"eclairnoir9".equals(FormGuide.slug("Éclair  Noir! 9", 32))) {
            problems.add("slug drops accents and marks wrongly: " + FormGuide.slug("Éclair  Noir! 9", 32));
        }
        // With "wrathstate" already taken, unique must append a counter starting at 2, giving
        // "wrathstate2".
        if (!"wrathstate2".equals(FormGuide.unique("Wrath State", new HashSet<>(List.of("wrathstate")), 32, "line"))) {
            problems.add("unique id does not count up");
        }
        // A name with no usable characters must still give an id of at least two characters. Only
        // the length is checked here, not the exact text.
        if (FormGuide.unique("!!!", new HashSet<>(), 32, "line").length() < 2) {
            problems.add("an unreadable name gives no id");
        }
        // Skill ids must never be ones that DragonMineZ reads as its own.
        if (!FormCatalogue.skillIds().contains("superform")) {
            problems.add("the id 'superform' (read as superforms by DragonMineZ) is not taken");
        }
        // Each test name contains a form word. The skill id made from it must not be reserved and
        // must be 2 to 32 characters of lowercase letters, digits or underscores.
        for (String name : new String[] { "God Form", "Super Form 2", "Legendary Forms", "Android Form",
                "Super Form", "Ultra GodForm X" }) {
            String skill = FormGuide.skillId(name, FormCatalogue.skillIds(), 32);
            if (FormGuide.reservedSkillId(skill) || !skill.matches("[a-z0-9_]{2,32}")) {
                problems.add("the skill id of '" + name + "' is " + skill
                        + ", which DragonMineZ would remap");
            }
        }
        // reservedSkillId must match by substring, so "xgodformx" counts as reserved because it
        // contains "godform".
        if (!FormGuide.reservedSkillId("xgodformx")) {
            problems.add("reservedSkillId does not see godform inside another word");
        }
        // A line may not take the id of a stack group.
        if (FormCatalogue.stackGroupNames().contains("kaioken")
                && "kaioken".equals(FormLineMaker.lineId("saiyan", "Kaioken"))) {
            problems.add("a line named Kaioken takes the id of the stack group kaioken");
        }
        // Nul, CON and Com1 are Windows device names. Whatever their case, unique must never
        // return them bare as a file id.
        for (String reserved : new String[] { "Nul", "CON", "Com1" }) {
            if (FormGuide.unique(reserved, new HashSet<>(), 32, "line").matches("nul|con|com1")) {
                problems.add("the name '" + reserved + "' becomes the device name "
                        + FormGuide.unique(reserved, new HashSet<>(), 32, "line"));
            }
        }

        // A copied line may not keep the requirements that were written for the source.
        JsonObject copied = new JsonObject();
        // retarget should rewrite only references whose group is ssgrades, matching
        // case-insensitively, so "SSGrades.supersaiyan" becomes "mygrades.supersaiyan". References
        // to supersaiyan or kaioken must be left alone, whether they sit in the comma-separated
        // string or in the arrays.
        copied.addProperty("formRequisite", "ssgrades.supersaiyan, supersaiyan.supersaiyan2");
        JsonArray shareWith = new JsonArray();
        shareWith.add("ssgrades.supersaiyan3");
        shareWith.add("kaioken.kaiokenx2");
        copied.add("shareMasteryWith", shareWith);
        JsonArray exclusions = new JsonArray();
        exclusions.add("SSGrades.supersaiyan");
        copied.add("incompatibleWith", exclusions);
        FormLineMaker.retarget(copied, "ssgrades", "mygrades");
        if (!"mygrades.supersaiyan, supersaiyan.supersaiyan2".equals(copied.get("formRequisite").getAsString())
                || !"mygrades.supersaiyan3".equals(copied.getAsJsonArray("shareMasteryWith").get(0).getAsString())
                || !"kaioken.kaiokenx2".equals(copied.getAsJsonArray("shareMasteryWith").get(1).getAsString())
                || !"mygrades.supersaiyan".equals(copied.getAsJsonArray("incompatibleWith").get(0).getAsString())) {
            problems.add("a copied line keeps pointing at its source: " + copied);
        }

        // A form may leave its aura and animation empty.
        JsonObject picture = GSON.toJsonTree(new FormConfig.FormData()).getAsJsonObject();
        picture.addProperty("auraType", "");
        picture.addProperty("extraAuraType", "");
        picture.addProperty("transformationAnimation", "");
        List<Component> refusedPicture = FormValidator.validate(picture, "checkform", "human");
        if (!refusedPicture.isEmpty()) {
            problems.add("a form with empty aura / animation is refused: " + refusedPicture);
        }

        // Each strength, applied to a form and read back.
        for (int step = 0; step < FormGuide.STRENGTHS.size(); step++) {
            JsonObject form = GSON.toJsonTree(new FormConfig.FormData()).getAsJsonObject();
            FormGuide.applyStrength(form, FormGuide.STRENGTHS.get(step));
            if (FormGuide.strengthOf(form) != step) {
                problems.add("strength " + step + " reads back as " + FormGuide.strengthOf(form));
            }
        }
        // With three zero inputs, the prices must rise strictly, for example 1000 < 2000 < 3000.
        // This also assumes the array has at least three entries.
        long[] defaults = FormGuide.defaultPrices(new int[] { 0, 0, 0 });
        if (!(defaults[0] < defaults[1] && defaults[1] < defaults[2])) {
            problems.add("default prices do not rise: " + java.util.Arrays.toString(defaults));
        }

        // The made line: name and order correct, skill and prices where the mod looks for them.
        String race = "human";
        // createFullCore is expected to write the line here, with the id selftestwrath taken from
        // the request name "Selftest Wrath".
        java.nio.file.Path file = FormCatalogue.configDir().resolve("races/" + race + "/forms/selftestwrath.json");

        // Removing a line that ships with the mod must do nothing.
        java.nio.file.Path shipped = FormCatalogue.configDir().resolve("races/saiyan/forms/ssgrades.json");
        // The shipped file's existence is recorded first, so a file that was never there is not
        // mistaken for one that was deleted. removeMadeLine must return false and the file must
        // survive.
        boolean shippedExists = java.nio.file.Files.isRegularFile(shipped);
        if (FormLineMaker.removeMadeLine(server, "saiyan", "ssgrades")
                || (shippedExists && !java.nio.file.Files.isRegularFile(shipped))) {
            problems.add("the tools deleted a line that ships with the mod (saiyan ssgrades)");
        }
        // Clears any selftestwrath line left behind by an earlier run, so the create below starts
        // from nothing.
        FormLineMaker.removeMadeLine(server, race, "selftestwrath");

        // The request holds three forms with strengths 0, 1 and 2, prices 1000, 2000 and 3000
        // (1000 × (step + 1)), and one aura colour for the line.
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("name", "Selftest Wrath");
        JsonArray formArray = new JsonArray();
        String[] shownNames = { "Selftest One", "Selftest Two", "Selftest Three" };
        for (int step = 0; step < shownNames.length; step++) {
            JsonObject form = new JsonObject();
            form.addProperty("name", shownNames[step]);
            form.addProperty("strength", step);
            form.addProperty("price", 1000L * (step + 1));
            formArray.add(form);
        }
        requestBody.add("forms", formArray);
        requestBody.addProperty("aura", "#112233");

        FormLineMaker.Result made = FormLineMaker.createFullCore(server, "selftest", race, requestBody.toString());
        try {
            if (!made.errors().isEmpty()) {
                problems.add("whole line refused: " + made.errors());
                // Returning inside the try still runs the finally block, so a refused line is
                // still removed.
                return "whole line refused";
            } else {
                if (!java.nio.file.Files.isRegularFile(file)) {
                    problems.add("group file not written");
                }
                // If the group file is missing, this read throws. run then records the exception,
                // and the finally block still removes the line.
                JsonObject group = JsonParser.parseString(java.nio.file.Files.readString(file, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // formType holds the line's skill id, which must equal the line id.
                String skill = group.get("formType").getAsString();
                if (!"selftestwrath".equals(skill)) {
                    problems.add("skill id is " + skill);
                }
                JsonObject forms = group.getAsJsonObject("forms");
                List<String> order = new ArrayList<>(forms.keySet());
                // Form ids are the shown names lowercased with spaces dropped, in request order.
                // The comparison relies on Gson's JsonObject keeping its keys in insertion order.
                if (!order.equals(List.of("selftestone", "selftesttwo", "selftestthree"))) {
                    problems.add("form ids/order: " + order);
                }
                for (int step = 0; step < order.size(); step++) {
                    // The form at position step must unlock at level step + 1, giving levels 1, 2
                    // and 3.
                    if (forms.getAsJsonObject(order.get(step)).get("unlockOnSkillLevel").getAsInt() != step + 1) {
                        problems.add("form " + order.get(step) + " is not at level " + (step + 1));
                    }
                }
                // The aura colour is written to the first form and compared ignoring case, so
                // "#112233" in any case passes.
                if (!"#112233".equalsIgnoreCase(forms.getAsJsonObject(order.get(0)).get("auraColor").getAsString())) {
                    problems.add("aura colour not written");
                }
                JsonObject character = JsonParser.parseString(
                        java.nio.file.Files.readString(FormCatalogue.configDir().resolve("races/" + race + "/character.json"),
                                StandardCharsets.UTF_8)).getAsJsonObject();
                // The race's character.json must hold a three-entry price list under the skill id,
                // with the last price 3000 (1000 × 3).
                JsonObject costsRoot = character.getAsJsonObject("formSkillsCosts");
                if (!costsRoot.has(skill) || costsRoot.getAsJsonObject(skill).getAsJsonArray("prices").size() != 3
                        || costsRoot.getAsJsonObject(skill).getAsJsonArray("prices").get(2).getAsLong() != 3000L) {
                    problems.add("price list not written");
                }
                if (!listed(skill)) {
                    problems.add("the line's skill is not listed as a form skill (the forms could not be bought)");
                }
                // The shown names are read back through the translation keys
                // race.dragonminez.<race>.form.<line>.<form> and skill.dragonminez.<skill>.
                if (!"Selftest One".equals(FormText.server()
                        .get("race.dragonminez.human.form.selftestwrath.selftestone"))
                        || !"Selftest Wrath".equals(FormText.server().get("skill.dragonminez." + skill))) {
                    problems.add("shown names not kept");
                }

                // A new form at level 1 must be placed right after the first form of the line.
                JsonObject game1 = GSON.toJsonTree(new FormConfig.FormData()).getAsJsonObject();
                game1.addProperty("unlockOnSkillLevel", 1);
                JsonObject newForm = new JsonObject();
                newForm.addProperty("key", "selftestearly");
                newForm.add("form", game1);
                newForm.addProperty("displayName", "Selftest Early");
                List<Component> added = FormEditing.saveCore(server, "selftest",
                        "races/human/forms/selftestwrath", "", newForm.toString());
                if (!added.isEmpty()) {
                    problems.add("a new form was refused: " + added);
                } else {
                    JsonObject grown = JsonParser.parseString(
                            java.nio.file.Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject()
                            .getAsJsonObject("forms");
                    List<String> grownOrder = new ArrayList<>(grown.keySet());
                    if (grownOrder.indexOf("selftestearly") != 1) {
                        problems.add("a new level 1 form went to place "
                                + grownOrder.indexOf("selftestearly") + " of " + grownOrder);
                    }
                }
            }
        } finally {
            // Runs whether the checks above pass, return early or throw.
            FormLineMaker.removeMadeLine(server, race, "selftestwrath");
        }
        // The removed line must be gone: its file and its listed skill.
        if (java.nio.file.Files.exists(file) || listed("selftestwrath")) {
            problems.add("the line made by the check was not taken away");
        }
        // It must also be gone from the live forms of the race.
        java.util.Map<String, FormConfig> liveForms = ConfigManager.getAllFormsForRace(race);
        if (liveForms != null && liveForms.containsKey("selftestwrath")) {
            problems.add("the deleted line is still among the live forms");
        }
        // And its skill must be noted as deleted.
        if (!FormGone.noted("selftestwrath")) {
            problems.add("the deleted line's skill was not noted as deleted (players would keep it)");
        }

        // A line made the old way starts unlisted; saving one of its forms must list its skill.
        FormEditing.LineResult oldLine = null;
        // The request for an old-style line has a single first form, oldone, and one price, 5000.
        JsonObject oldRequest = new JsonObject();
        oldRequest.addProperty("displayName", "Selftest Old");
        oldRequest.addProperty("newType", "selftestold");
        oldRequest.addProperty("firstForm", "oldone");
        oldRequest.addProperty("firstName", "Old One");
        JsonArray oldPrices = new JsonArray();
        oldPrices.add(5000);
        oldRequest.add("prices", oldPrices);
        try {
            oldLine = FormEditing.createLineCore(server, "selftest", race, "selftestold", oldRequest.toString());
            if (!oldLine.errors().isEmpty()) {
                problems.add("old-style line refused: " + oldLine.errors());
            } else {
                // A line made the old way must not be listed right after creation. The check only
                // means something if it starts unlisted.
                if (listed("selftestold")) {
                    problems.add("an old-style line should start unlisted (the fault this creator fixes)");
                }
                JsonObject oldForm = GSON.toJsonTree(new FormConfig.FormData()).getAsJsonObject();
                oldForm.addProperty("unlockOnSkillLevel", 1);
                JsonObject add = new JsonObject();
                add.addProperty("key", "oldone");
                add.add("form", oldForm);
                add.addProperty("displayName", "Old One");
                // Saves the existing form again under its own key "oldone", at the path
                // createLineCore returned. This save is what must list the skill.
                List<Component> saved = FormEditing.saveCore(server, "selftest", oldLine.path(), "oldone", add.toString());
                if (!saved.isEmpty()) {
                    problems.add("old-style form refused: " + saved);
                } else if (!listed("selftestold")) {
                    problems.add("saving a form of an old line did not list its skill");
                }
            }
        } finally {
            // The old-style line is always removed, even if createLineCore or the save threw.
            FormLineMaker.removeMadeLine(server, race, "selftestold");
        }
        // This summary is what run logs when no problem was collected.
        return "slugs, reserved ids, copied requisites, empty aura accepted, strengths, whole line, new form by level, old line repaired";
    }
}
