/*
 * After the server starts, and only when the mod with modid noeabosses is absent, deletes and
 * edits files under config/dragonminez as described by a JSON list bundled in the mod's resources.
 * run reads that list once and then works through its sections in a fixed order:
 * fingerprint-checked deletions, deletions by path, pruning of empty folders under races/demon,
 * removal of forms and prices from race character files, and removal of skills, first from
 * skills.json and then from the SkillsConfig already loaded. Each file helper parses the JSON,
 * edits the tree in place and rewrites the file only when something was removed. It reports that
 * through its boolean result, which run collects into one summary warning.
 */
package com.cysator.form;

import com.cysator.CysaTor;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Removes what Dragon Block Noea left in DragonMineZ' config once Noea is no longer installed.
 *
 * <p>The leftovers are described by a bundled list ({@code noea_leftovers.json}). Files that were edited
 * by hand are kept: they are compared to fingerprints first.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class NoeaCleanup {

	/**
	 * Classpath resource path, read through the class loader in list(), so it resolves inside the
	 * mod jar and not on disk.
	 */
	private static final String LIST = "assets/cysator/noea_leftovers.json";
	/**
	 * Shared by write; pretty printing gives every rewritten file an indented layout, whatever its
	 * earlier formatting.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private NoeaCleanup() {
	}

	/**
	 * HIGHEST priority runs this handler ahead of ServerStartedEvent listeners registered at lower
	 * priorities on the same bus.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void afterStart(ServerStartedEvent event) {
		// Cleanup proceeds only when NoeaCompat reports the other mod absent; that answer is
		// cached there after its first lookup.
		if (NoeaCompat.otherModPresent()) {
			return;
		}
		// Any exception escaping run, including an IO failure partway through, is logged here so
		// server start goes on; files already deleted or rewritten before the failure stay that
		// way.
		try {
			run(FMLPaths.CONFIGDIR.get().resolve("dragonminez"));
		} catch (Exception e) {
			CysaTor.LOGGER.error("[Cleanup] Leftovers of Dragon Block Noea could not be removed.", e);
		}
	}

	/** Everything the list describes, in {@code dragonminez}. */
	private static void run(Path dmzRoot) throws Exception {
		// A null list (resource missing or unparsable) or a missing config folder ends the run
		// with no changes and no summary.
		JsonObject list = list();
		if (list == null || !Files.isDirectory(dmzRoot)) return;

		// Holds one label per changed file; the final warning is logged only when this list is
		// non-empty.
		List<String> done = new ArrayList<>();

		// Files Noea shipped whole. A changed fingerprint means somebody edited them by hand; only those stay.
		JsonObject verified = list.getAsJsonObject("deleteVerified");
		// Each key is a path relative to dmzRoot, and each value is the lowercase hex SHA-256
		// expected for the untouched file, in the form produced by fingerprint.
		if (verified != null) {
			for (Map.Entry<String, JsonElement> entry : verified.entrySet()) {
				Path target = dmzRoot.resolve(entry.getKey());
				if (!Files.isRegularFile(target)) continue;

				String hash = fingerprint(Files.readAllBytes(target));
				// The comparison is exact and case-sensitive against fingerprint's lowercase hex,
				// so a difference of even one byte keeps the file.
				if (!hash.equals(entry.getValue().getAsString())) {
					CysaTor.LOGGER.info("[Cleanup] {} was edited by hand - kept.", entry.getKey());
					continue;
				}
				Files.delete(target);
				done.add(entry.getKey());
			}
		}

		// Files deleted by path alone, without a fingerprint check.
		JsonArray byPath = list.getAsJsonArray("deleteByPath");
		if (byPath != null) {
			for (JsonElement element : byPath) {
				// Missing files and directories are skipped silently and are not added to the
				// summary.
				Path target = dmzRoot.resolve(element.getAsString());
				if (Files.isRegularFile(target)) {
					Files.delete(target);
					done.add(element.getAsString());
				}
			}
		}

		// Runs after both deletion passes, so folders under races/demon that those passes emptied
		// are pruned.
		removeEmptyFolders(dmzRoot.resolve("races/demon"));

		// Forms Noea added to DragonMineZ' own race files, keyed by file.
		JsonObject drop = list.getAsJsonObject("dropForms");
		if (drop != null) {
			for (Map.Entry<String, JsonElement> entry : drop.entrySet()) {
				List<String> forms = new ArrayList<>();
				// Each value must be a JSON array; anything else throws, and afterStart's catch
				// then ends all remaining steps.
				entry.getValue().getAsJsonArray().forEach(name -> forms.add(name.getAsString()));
				if (dropForms(dmzRoot.resolve(entry.getKey()), forms)) {
					// The label joins the file path with every requested form name, even when only
					// some of those forms were present.
					done.add(entry.getKey() + " " + forms);
				}
			}
		}

		// Noea's form prices (formSkillsCosts) in every race's character.json.
		JsonArray prices = list.getAsJsonArray("dropPrices");
		if (prices != null) {
			Path races = dmzRoot.resolve("races");
			if (Files.isDirectory(races)) {
				// Files.list must be closed, hence try-with-resources; every direct child of races
				// is tried, and dropPrices skips a child without a character.json file.
				try (Stream<Path> folders = Files.list(races)) {
					for (Path race : folders.toList()) {
						if (dropPrices(race.resolve("character.json"), prices)) {
							done.add(race.getFileName() + "/character.json");
						}
					}
				}
			}
		}

		// Noea's entries in skills.json, then in the skill catalog already loaded in memory.
		JsonObject skills = list.getAsJsonObject("skills");
		if (skills != null) {
			// The file pass and the in-memory pass read the same section arrays; the live catalog
			// is cleaned whether or not the file changed.
			if (cleanSkillsFile(dmzRoot.resolve("skills.json"), skills)) {
				done.add("skills.json");
			}
			cleanLiveSkills(skills);
		}

		if (!done.isEmpty()) {
			CysaTor.LOGGER.warn("[Cleanup] Dragon Block Noea is gone but had written into DragonMineZ' config. "
					+ "Removed: {}. Its Demon race disappears from the menu after one more restart.", done);
		}
	}

	/**
	 * Takes the named forms out of a character file's {@code forms} object. Unreadable files are left
	 * alone; the file is only rewritten when something was removed.
	 */
	private static boolean dropForms(Path target, List<String> forms) throws Exception {
		// Returns true only when at least one named form was removed and the file rewritten; a
		// missing file, a parse failure, a non-object root or a missing forms object all give
		// false.
		if (!Files.isRegularFile(target)) return false;

		JsonObject root;
		try {
			root = JsonParser.parseString(Files.readString(target, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (RuntimeException broken) {
			CysaTor.LOGGER.warn("[Cleanup] {} is unreadable - left alone.", target.getFileName());
			return false;
		}
		JsonElement all = root.get("forms");
		if (all == null || !all.isJsonObject()) return false;

		JsonObject present = all.getAsJsonObject();
		int removed = 0;
		for (String form : forms) {
			// Form names must match exactly, including case, unlike the skill lists, which use
			// contains' case-insensitive check.
			if (present.remove(form) != null) removed++;
		}
		if (removed == 0) return false;

		write(target, root);
		return true;
	}

	/**
	 * Takes the named price entries out of a character file's {@code formSkillsCosts}.
	 */
	private static boolean dropPrices(Path target, JsonArray names) throws Exception {
		if (!Files.isRegularFile(target)) return false;

		JsonObject root;
		try {
			root = JsonParser.parseString(Files.readString(target, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (RuntimeException broken) {
			// Unlike dropForms, an unreadable file is skipped here without a log line.
			return false;
		}
		JsonElement costs = root.get("formSkillsCosts");
		if (costs == null || !costs.isJsonObject()) return false;

		boolean changed = false;
		for (JsonElement name : names) {
			// Price keys are matched exactly as well; a non-string element in the list makes
			// getAsString throw, which ends the run.
			if (costs.getAsJsonObject().remove(name.getAsString()) != null) changed = true;
		}
		if (changed) write(target, root);

		return changed;
	}

	/**
	 * Removes the listed entries from DragonMineZ' {@code skills.json}: the form / stack / ki / strike
	 * skill lists, whole skill entries and the masters' offerings.
	 */
	private static boolean cleanSkillsFile(Path target, JsonObject what) throws Exception {
		// Same contract as dropForms: the result is true only when the file was rewritten.
		if (!Files.isRegularFile(target)) return false;

		JsonObject root;
		try {
			root = JsonParser.parseString(Files.readString(target, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (RuntimeException broken) {
			CysaTor.LOGGER.warn("[Cleanup] skills.json is unreadable - left alone.");
			return false;
		}
		boolean changed = false;

		// Sections that simply list names.
		for (String block : new String[] { "formSkills", "stackSkills", "kiSkills", "strikeSkills" }) {
			JsonArray names = names(what, block);
			JsonElement present = root.get(block);
			if (names == null || present == null || !present.isJsonArray()) continue;

			JsonArray list = present.getAsJsonArray();
			// Walking backwards keeps indices valid while removing: in [a, b, c] with b matching,
			// index 1 is removed and the loop moves on to index 0, which did not shift; a forward
			// loop would skip the element after each removal.
			for (int i = list.size() - 1; i >= 0; i--) {
				if (contains(names, list.get(i).getAsString())) {
					list.remove(i);
					changed = true;
				}
			}
		}

		// Whole skill entries.
		JsonArray entries = names(what, "skills");
		if (entries != null && root.get("skills") != null && root.get("skills").isJsonObject()) {
			for (JsonElement e : entries) {
				// Whole entries are removed by key exactly as spelled, whereas the name lists
				// above match ignoring case.
				if (root.getAsJsonObject("skills").remove(e.getAsString()) != null) changed = true;
			}
		}

		// What each master offers.
		JsonArray offered = names(what, "skillOfferings");
		if (offered != null && root.get("skillOfferings") != null && root.get("skillOfferings").isJsonObject()) {
			JsonObject masters = root.getAsJsonObject("skillOfferings");

			// Every master's array is filtered against the same offered list; values that are not
			// arrays are left unchanged.
			for (String master : masters.keySet()) {
				JsonElement value = masters.get(master);
				if (!value.isJsonArray()) continue;

				JsonArray list = value.getAsJsonArray();
				for (int i = list.size() - 1; i >= 0; i--) {
					if (contains(offered, list.get(i).getAsString())) {
						list.remove(i);
						changed = true;
					}
				}
			}
		}

		if (changed) write(target, root);
		return changed;
	}

	/**
	 * The cleanup above works on files; DragonMineZ also keeps its skill catalog loaded in
	 * {@code SkillsConfig}. The same entries are removed there. Failures are only logged.
	 */
	private static void cleanLiveSkills(JsonObject what) {
		// When ConfigManager returns no catalog, nothing is done.
		SkillsConfig live = ConfigManager.getSkillsConfig();
		if (live == null) return;

		try {
			// Each getter's list is edited in place through removeAll; if one of them throws, for
			// example because it is unmodifiable, every later section in this try is skipped.
			removeAll(live.getKiSkills(), names(what, "kiSkills"));
			removeAll(live.getFormSkills(), names(what, "formSkills"));
			removeAll(live.getStackSkills(), names(what, "stackSkills"));
			removeAll(live.getStrikeSkills(), names(what, "strikeSkills"));
			// androidBlacklistedForms is cleaned only here, since cleanSkillsFile has no branch
			// for it.
			removeAll(live.getAndroidBlacklistedForms(), names(what, "androidBlacklistedForms"));

			JsonArray entries = names(what, "skills");
			if (entries != null && live.getSkills() != null) {
				for (JsonElement e : entries) live.getSkills().remove(e.getAsString());
			}

			JsonArray offered = names(what, "skillOfferings");
			if (offered != null && live.getSkillOfferings() != null) {
				for (Object value : live.getSkillOfferings().values()) {
					// Offering values are plain Objects; only those that are Lists are filtered,
					// and only their String elements can match.
					if (value instanceof java.util.List<?> list) removeAll(list, offered);
				}
			}
		} catch (RuntimeException failure) {
			CysaTor.LOGGER.debug("[Cleanup] Live skill catalog not cleaned: {}", failure.toString());
		}
	}

	private static void removeAll(List<?> list, JsonArray names) {
		// With either side null nothing happens, so a section absent from the list leaves the
		// matching catalog list untouched.
		if (list == null || names == null) return;

		list.removeIf(x -> x instanceof String s && contains(names, s));
	}

	private static boolean contains(JsonArray names, String value) {
		for (JsonElement e : names) {
			// Case-insensitive, so a list entry "Abc" also removes "abc" and "ABC".
			if (e.getAsString().equalsIgnoreCase(value)) return true;
		}
		return false;
	}

	private static JsonArray names(JsonObject what, String block) {
		JsonElement value = what.get(block);
		// Gives null both when the section is absent and when it is not an array, and callers then
		// skip that section.
		return value == null || !value.isJsonArray() ? null : value.getAsJsonArray();
	}

	/** Deletes empty folders below and including {@code folder}, deepest first. */
	private static void removeEmptyFolders(Path folder) {
		try {
			if (!Files.isDirectory(folder)) return;
			try (Stream<Path> inside = Files.walk(folder)) {
				// Sorting by descending name count puts children before parents: for demon/a/b the
				// walk visits b, then a, then demon, so a folder emptied by deleting its child is
				// already empty when its turn comes.
				for (Path p : inside.sorted((a, b) -> b.getNameCount() - a.getNameCount()).toList()) {
					if (Files.isDirectory(p)) {
						try (Stream<Path> content = Files.list(p)) {
							// Only folders with no entries at all are deleted; a folder holding
							// any file stays, and so does every folder above it.
							if (content.findAny().isEmpty()) Files.delete(p);
						}
					}
				}
			}
		} catch (Exception dead) {
			// Failures are logged only at debug level and never stop the rest of run.
			CysaTor.LOGGER.debug("[Cleanup] Empty folders kept: {}", dead.toString());
		}
	}

	private static JsonObject list() {
		try (InputStream in = NoeaCleanup.class.getClassLoader().getResourceAsStream(LIST)) {
			// A missing resource gives null; parse errors or content that is not an object land in
			// the catch and also give null.
			return in == null ? null
					: JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
							.getAsJsonObject();
		} catch (Exception missing) {
			CysaTor.LOGGER.debug("[Cleanup] {} not readable: {}", LIST, missing.toString());
			return null;
		}
	}

	private static String fingerprint(byte[] data) throws Exception {
		StringBuilder out = new StringBuilder();
		// Each digest byte becomes two lowercase hex digits, negative bytes included, so the
		// result is always 64 characters; byte 0x0A, for example, gives "0a".
		for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format("%02x", b));
		return out.toString();
	}

	private static void write(Path target, JsonObject root) throws Exception {
		// Overwrites the whole file and ends it with the platform line separator; write errors
		// propagate to run.
		Files.writeString(target, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
	}
}
