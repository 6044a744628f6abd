/*
 * Once the server has started, extends the DMZ skill catalog with extra form and stack skills,
 * their price lists and the masters who offer them. register makes two passes over the skill
 * groups. applyToLiveConfig edits the in-memory SkillsConfig and race configs, and
 * persistClientSkillCatalog then rewrites config/dragonminez/skills.json to match. Each group is
 * gated by NoeaCompat.skip with the group's id, and a skipped group is left untouched in that
 * pass. List additions ignore case and add nothing a second time, so a rerun creates no
 * duplicates. An existing price is kept only while SparkingServerConfig.keepEditedPrices() is
 * true.
 */
package com.cysator.form;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Registers the form/stack skills and their purchase prices.
 *
 * <p>Runs on {@link ServerStartedEvent} at the lowest priority, and asks
 * {@link NoeaCompat} before each group whether Dragon Block Noea already
 * provides it.
 *
 * <p>Both the server {@link SkillsConfig} and the client {@code skills.json}
 * are updated.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class FormSkillRegistry {

	/**
	 * Skill ids used as list entries and as keys in the price and offering maps; FormSkillRepair
	 * reads ULTRA_INSTINCT from here.
	 */
	public static final String BEAST_FORMS = "beastforms";
	public static final String FROST_GOD_FORMS = "frostgodforms";
	public static final String ULTRA_EGO = "ultraego";
	public static final String ULTRA_INSTINCT = "ultrainstinct";

	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Pretty printing writes the rewritten skills.json indented over many lines rather than as a
	 * single line.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private static final List<String> Z_FIGHTERS = List.of(
			"goku", "vegeta", "gohan", "piccolo", "krillin", "trunks", "yamcha", "roshi");

	private FormSkillRegistry() {
	}

	/**
	 * LOWEST priority means this handler runs after any handler of higher priority on the same
	 * event.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void register(ServerStartedEvent event) {
		// The two passes are independent: the live pass swallows its own failures, so the file
		// pass still runs.
		applyToLiveConfig();
		persistClientSkillCatalog();
		LOGGER.info("Form skills registered. {} shared groups were left to Dragon Block Noea.",
				NoeaCompat.weOwnForms() ? 0 : 9);
	}

	public static void applyToLiveConfig() {
		// Any Throwable ends the pass with a debug log, and groups applied before the failure stay
		// in the config.
		try {
			SkillsConfig skills = ConfigManager.getSkillsConfig();
			// Without a skills config there is nothing to patch, so the whole live pass is
			// skipped.
			if (skills == null) {
				return;
			}

			// Beast forms is added as a form skill, not a stack skill, and gets no price here,
			// only a list entry and a place in gohan's offerings.
			if (!NoeaCompat.skip(BEAST_FORMS)) {
				addUnique(skills.getFormSkills(), BEAST_FORMS);
				addOffering(skills, "gohan", BEAST_FORMS);
			}

			// The bioevolution group's only live change is adding cellmax to the form skills.
			if (!NoeaCompat.skip("bioevolution")) {
				addUnique(skills.getFormSkills(), "cellmax");
			}
			// The retired Namekian divine skill is dropped from the race costs.
			RaceCharacterConfig namekian = ConfigManager.getRaceCharacter("namekian");
			// This removal is not gated by NoeaCompat and runs on every start; removing a key that
			// is already gone changes nothing.
			if (namekian != null && namekian.getFormSkillsCosts() != null) {
				namekian.getFormSkillsCosts().remove("namekiandivine");
			}

			if (!NoeaCompat.skip("evildivineforms")) {
				addUnique(skills.getFormSkills(), "evildivineforms");
				price(skills, "evildivineforms",
						costs(List.of(200000, 400000, 800000, 1500000), List.of("saiyan")));
			}

			// The form-list entry is removed before the stack-list entry is added, so the skill
			// ends up in one list only; the removal ignores case.
			if (!NoeaCompat.skip("piccolobiodata")) {
				// Moved from the form skills to the stack skills.
				skills.getFormSkills().removeIf(skill -> "piccolobiodata".equalsIgnoreCase(skill));
				addUnique(skills.getStackSkills(), "piccolobiodata");
				// 400k + 1.55M.
				price(skills, "piccolobiodata", costs(List.of(400000, 1550000), List.of("bioandroid")));
				// computeIfAbsent gives cell an empty offering list if it had none, so the
				// offering is never dropped for lack of a list.
				addOffering(skills, "cell", "piccolobiodata");
				// The race-level price is dropped so only the skill price applies.
				RaceCharacterConfig bioandroid = ConfigManager.getRaceCharacter("bioandroid");
				if (bioandroid != null && bioandroid.getFormSkillsCosts() != null) {
					bioandroid.getFormSkillsCosts().remove("piccolobiodata");
				}
			}

			if (!NoeaCompat.skip("friezabiodata")) {
				addUnique(skills.getStackSkills(), "friezabiodata");
				// 350k + 1.8M.
				price(skills, "friezabiodata", costs(List.of(350000, 1800000), List.of("bioandroid")));
				addOffering(skills, "cell", "friezabiodata");
			}

			if (!NoeaCompat.skip(FROST_GOD_FORMS)) {
				addUnique(skills.getStackSkills(), FROST_GOD_FORMS);
				// Two prices give two levels, 100000 then 500000, open only to frostdemon.
				price(skills, FROST_GOD_FORMS, costs(List.of(100000, 500000), List.of("frostdemon")));
				addOffering(skills, "frieza", FROST_GOD_FORMS);
			}

			if (!NoeaCompat.skip(ULTRA_EGO)) {
				addUnique(skills.getStackSkills(), ULTRA_EGO);
				price(skills, ULTRA_EGO, costs(List.of(75000, 150000), List.of("saiyan")));
				addOffering(skills, "beerus", ULTRA_EGO);
			}

			if (!NoeaCompat.skip(ULTRA_INSTINCT)) {
				addUnique(skills.getStackSkills(), ULTRA_INSTINCT);
				// Only two prices are set; FormSkillRepair caps Ultra Instinct at level 2 and
				// moves any third level into trueultrainstinct.
				price(skills, ULTRA_INSTINCT, costs(List.of(75000, 150000), List.of("saiyan")));
				addOffering(skills, "whis", ULTRA_INSTINCT);
			}
		} catch (Throwable throwable) {
			LOGGER.debug("DMZ live skill catalog is not ready yet: {}", throwable.toString());
		}
	}

	/**
	 * The new entry is written when the id has no price yet, or in every case when
	 * keepEditedPrices() is false. Example: an ultraego entry edited to [1, 2] survives only while
	 * keepEditedPrices() is true; otherwise it becomes [75000, 150000].
	 */
	private static void price(SkillsConfig skills, String id, SkillsConfig.SkillCosts our) {
		if (!skills.getSkills().containsKey(id) || !SparkingServerConfig.keepEditedPrices()) {
			skills.getSkills().put(id, our);
		}
	}

	/**
	 * Both lists are copied into ArrayLists, so SkillCosts receives mutable lists rather than the
	 * immutable List.of instances.
	 */
	private static SkillsConfig.SkillCosts costs(List<Integer> prices, List<String> allowedRaces) {
		return new SkillsConfig.SkillCosts(new ArrayList<>(prices), new ArrayList<>(allowedRaces));
	}

	/**
	 * Shorthand that passes fromMaster as false.
	 */
	private static void patchRaceCosts(RaceCharacterConfig race, String skill, List<Integer> prices) {
		patchRaceCosts(race, skill, prices, false);
	}

	private static void patchRaceCosts(RaceCharacterConfig race, String skill, List<Integer> prices,
			boolean fromMaster) {
		// A race without a cost map is skipped rather than given one.
		if (race == null || race.getFormSkillsCosts() == null) {
			return;
		}
		// Applies the same keep-or-overwrite rule as price, but to the race's own cost map,
		// wrapping the prices in a FormSkillCost.
		if (!race.getFormSkillsCosts().containsKey(skill) || !SparkingServerConfig.keepEditedPrices()) {
			race.getFormSkillsCosts().put(skill,
					new RaceCharacterConfig.FormSkillCost(fromMaster, new ArrayList<>(prices)));
		}
	}

	private static void persistClientSkillCatalog() {
		Path path = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("skills.json");
		// Only an existing file is rewritten; this pass never creates a missing skills.json.
		if (!Files.isRegularFile(path)) {
			return;
		}
		try {
			JsonElement parsed = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
			// A file whose top level is an array or a primitive is left as it is.
			if (!parsed.isJsonObject()) {
				return;
			}
			JsonObject root = parsed.getAsJsonObject();
			// object and array add missing or wrongly typed keys to root, so the written file
			// always holds skills and skillOfferings as objects.
			JsonObject skills = object(root, "skills");
			JsonObject offerings = object(root, "skillOfferings");

			if (!NoeaCompat.skip(BEAST_FORMS)) {
				addUnique(array(root, "formSkills"), BEAST_FORMS);
				addUnique(array(offerings, "gohan"), BEAST_FORMS);
			}

			if (!NoeaCompat.skip("bioevolution")) {
				addUnique(array(root, "formSkills"), "cellmax");
			}
			// Remove the retired Namekian divine skill from the client catalog too.
			removeFrom(array(root, "formSkills"), "namekiandivine");
			skills.remove("namekiandivine");

			if (!NoeaCompat.skip("evildivineforms")) {
				addUnique(array(root, "formSkills"), "evildivineforms");
				// Four prices give four purchasable levels, open only to saiyan.
				priceInFile(skills, "evildivineforms",
						skillEntry(List.of(200000, 400000, 800000, 1500000), List.of("saiyan")));
			}

			if (!NoeaCompat.skip("piccolobiodata")) {
				// Same order as the live pass: drop the form-list entry, then add the stack-list
				// entry.
				removeFrom(array(root, "formSkills"), "piccolobiodata");
				addUnique(array(root, "stackSkills"), "piccolobiodata");
				priceInFile(skills, "piccolobiodata",
						skillEntry(List.of(400000, 1550000), List.of("bioandroid")));
				addUnique(array(offerings, "cell"), "piccolobiodata");
			}
			if (!NoeaCompat.skip("friezabiodata")) {
				addUnique(array(root, "stackSkills"), "friezabiodata");
				priceInFile(skills, "friezabiodata",
						skillEntry(List.of(350000, 1800000), List.of("bioandroid")));
				addUnique(array(offerings, "cell"), "friezabiodata");
			}
			if (!NoeaCompat.skip(FROST_GOD_FORMS)) {
				addUnique(array(root, "stackSkills"), FROST_GOD_FORMS);
				priceInFile(skills, FROST_GOD_FORMS, skillEntry(List.of(100000, 500000), List.of("frostdemon")));
				addUnique(array(offerings, "frieza"), FROST_GOD_FORMS);
			}
			if (!NoeaCompat.skip(ULTRA_EGO)) {
				addUnique(array(root, "stackSkills"), ULTRA_EGO);
				priceInFile(skills, ULTRA_EGO, skillEntry(List.of(75000, 150000), List.of("saiyan")));
				addUnique(array(offerings, "beerus"), ULTRA_EGO);
			}
			if (!NoeaCompat.skip(ULTRA_INSTINCT)) {
				addUnique(array(root, "stackSkills"), ULTRA_INSTINCT);
				priceInFile(skills, ULTRA_INSTINCT, skillEntry(List.of(75000, 150000), List.of("saiyan")));
				addUnique(array(offerings, "whis"), ULTRA_INSTINCT);
			}

			// The whole file is rewritten on every run, even when nothing changed, with a line
			// separator appended at the end.
			Files.writeString(path, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
		} catch (RuntimeException | IOException exception) {
			LOGGER.error("Could not extend the client copy of skills.json", exception);
		}
	}

	private static void priceInFile(JsonObject skills, String id, JsonObject our) {
		// has() checks only the key, so while keepEditedPrices() is true any existing value is
		// kept, even one that is not an object.
		if (!skills.has(id) || !SparkingServerConfig.keepEditedPrices()) {
			skills.add(id, our);
		}
	}

	/**
	 * Builds an object with a costs array and an allowedRaces array, the file counterpart of
	 * costs.
	 */
	private static JsonObject skillEntry(List<Integer> costs, List<String> races) {
		JsonObject entry = new JsonObject();
		JsonArray costArray = new JsonArray();
		costs.forEach(costArray::add);
		JsonArray raceArray = new JsonArray();
		races.forEach(raceArray::add);
		entry.add("costs", costArray);
		entry.add("allowedRaces", raceArray);
		return entry;
	}

	private static void addOffering(SkillsConfig skills, String master, String skill) {
		List<String> offerings = skills.getSkillOfferings().computeIfAbsent(master, ignored -> new ArrayList<>());
		addUnique(offerings, skill);
	}

	/**
	 * Returns the array under key. A missing or non-array value is replaced by a new empty array
	 * attached to owner, so anything added to the result lands in the document.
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
	 * Does the same for objects: a missing or mistyped value is replaced in owner by a new empty
	 * object.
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

	private static void removeFrom(JsonArray values, String value) {
		// Walks backwards, so removing index i does not shift the indices still to be visited;
		// non-primitive elements are skipped.
		for (int i = values.size() - 1; i >= 0; i--) {
			JsonElement element = values.get(i);
			if (element.isJsonPrimitive() && value.equalsIgnoreCase(element.getAsString())) {
				values.remove(i);
			}
		}
	}

	private static void addUnique(List<String> values, String value) {
		// The match ignores case: an existing "UltraEgo" blocks adding "ultraego", and the stored
		// spelling stays as it was.
		if (values.stream().noneMatch(value::equalsIgnoreCase)) {
			values.add(value);
		}
	}

	private static void addUnique(JsonArray values, String value) {
		// Non-string primitives are compared by their string form; objects and arrays never match.
		for (JsonElement element : values) {
			if (element.isJsonPrimitive() && value.equalsIgnoreCase(element.getAsString())) {
				return;
			}
		}
		values.add(value);
	}
}
