/*
 * Identifies Angel players by race name, computes their form tier from two skill levels, and
 * installs the race's config files. installMissing copies the shipped character and form files
 * through ManagedConfig. It then creates the Angel stats file from the Human stats, applying three
 * scaling multipliers. This happens only while the stats file does not yet exist, so later edits
 * to it are kept.
 */
package com.cysator.race;

import com.cysator.CysaTor;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The Angel race's registration, kept in one place:
 *
 * <ol>
 *   <li>install the shipped {@code character.json} and the two form files;</li>
 *   <li>derive the Angel's stats from the Human ones, written once and then left alone.</li>
 * </ol>
 */
public final class AngelRace {

	public static final String RACE = "angel";

	/** Multipliers applied to the Human stat scaling. */
	private static final double SKP_BONUS = 1.08;
	private static final double ENE_BONUS = 1.10;
	private static final double STR_FACTOR = 0.95;

	/** The form groups shipped in the jar. */
	public static final String[] FORM_GROUPS = {"angelforms", "godforms"};

	/**
	 * Makes installMissing do its work at most once per run, even when the first attempt fails
	 * partway.
	 */
	private static boolean attempted;

	private AngelRace() {}

	public static boolean is(Player player) {
		// A player without the stats capability counts as not an Angel.
		return player != null
				&& StatsProvider.get(StatsCapability.INSTANCE, player).map(AngelRace::is).orElse(false);
	}

	public static boolean is(StatsData data) {
		return data != null && data.getCharacter() != null
				&& RACE.equalsIgnoreCase(data.getCharacter().getRaceName());
	}

	/**
	 * Form tier: the super form level (0-3), plus the god form level (0-3) once the super forms
	 * are maxed.
	 */
	public static int formTier(StatsData data) {
		if (!is(data)) return 0;
		int superForm = Math.min(3, Math.max(0, data.getSkills().getSkillLevel("superforms")));
		int godForm = Math.min(3, Math.max(0, data.getSkills().getSkillLevel("godforms")));
		// Super 3 with god 2 gives 5, while super 2 with god 3 gives only 2, since god levels
		// count only once the super forms reach 3. Both levels are clamped to 0 to 3 first, so the
		// result ranges from 0 to 6.
		return superForm + (superForm >= 3 ? godForm : 0);
	}

	public static synchronized void installMissing() {
		if (attempted) return;
		attempted = true;

		Path races = FMLPaths.CONFIGDIR.get().resolve("dragonminez/races");
		Path root = races.resolve(RACE);
		ManagedConfig.install(root.resolve("character.json"),
				"/cysator/races/" + RACE + "/character.json", "Angel");
		for (String group : FORM_GROUPS) {
			ManagedConfig.install(root.resolve("forms").resolve(group + ".json"),
					"/cysator/races/" + RACE + "/forms/" + group + ".json", "Angel");
		}

		// Stats are derived from the Human race once and never touched again.
		Path stats = root.resolve("stats.json");
		Path humanStats = races.resolve("human/stats.json");
		// Nothing is derived when the Angel stats already exist or when there is no Human file to
		// start from.
		if (Files.exists(stats) || !Files.exists(humanStats)) return;
		try {
			JsonObject json = JsonParser.parseString(Files.readString(humanStats, StandardCharsets.UTF_8))
					.getAsJsonObject();
			tune(json);
			Files.createDirectories(stats.getParent());
			Files.writeString(stats,
					new GsonBuilder().setPrettyPrinting().create().toJson(json) + System.lineSeparator(),
					StandardCharsets.UTF_8);
			CysaTor.LOGGER.info("[Angel] Derived the race stats from the Human race into {}", stats);
		} catch (IOException | RuntimeException failure) {
			// An unreadable Human file must not break the install of the character itself.
			CysaTor.LOGGER.error("[Angel] Could not write {}: {}", stats, failure.toString());
		}
	}

	private static void tune(JsonObject stats) {
		// Only class entries that are objects with a statScaling member are changed; all other
		// entries are copied through unchanged.
		if (!stats.has("classes") || !stats.get("classes").isJsonObject()) return;
		for (var entry : stats.getAsJsonObject("classes").entrySet()) {
			if (!entry.getValue().isJsonObject()) continue;
			JsonObject clazz = entry.getValue().getAsJsonObject();
			if (!clazz.has("statScaling")) continue;
			JsonObject scaling = clazz.getAsJsonObject("statScaling");
			scale(scaling, "SKP_scaling", SKP_BONUS);
			scale(scaling, "ENE_scaling", ENE_BONUS);
			scale(scaling, "STR_scaling", STR_FACTOR);
		}
	}

	private static void scale(JsonObject scaling, String key, double factor) {
		if (!scaling.has(key)) return;
		double value = scaling.get(key).getAsDouble() * factor;
		// Results are rounded to three decimals, so an SKP_scaling of 1.15 becomes 1.15 * 1.08 =
		// 1.242; a missing key is left missing.
		scaling.addProperty(key, Math.round(value * 1000.0) / 1000.0);
	}
}
