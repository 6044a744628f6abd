/*
 * Runs admin form-editor requests on the server: handle throttles each player, checks the admin
 * permission, and dispatches on an action code to load, save, copy or delete forms, make or delete
 * whole form lines, or load and save race data. Each change is validated first, and the errors are
 * returned as a list so nothing is written when one check fails. Accepted changes are written as
 * JSON through ConfigManager. Then sync re-reads the config into DragonMineZ and pushes it to
 * every online player, and syncText pushes the FormText overrides. Replies go back through send,
 * whose kind tells the screen which data it carries.
 */
package com.cysator.utilities;

import com.cysator.CysaTor;
import com.cysator.net.FormTextSyncS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.net.UtilitiesDataS2CPacket;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.network.S2C.SyncServerConfigS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.commands.DMZPermissions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server side of the form editor: checks every request against the server's own files and
 * registries, writes the group and character files through {@link ConfigManager#saveRawConfig},
 * and syncs the results to the online players.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class FormEditing {

	/** Client -> server action codes. */
	public static final int CATALOGUE = 0;
	/**
	 * handle switches on these values; any code outside 0 to 12 falls into the empty default
	 * branch and is ignored without a reply.
	 */
	public static final int LOAD = 1;
	public static final int SAVE = 2;
	public static final int DELETE = 3;
	public static final int COPY = 4;
	/** Make a new form line: one file, its first form. */
	public static final int CREATE_LINE = 5;

	/** Make a line with all its forms, see {@link FormLineMaker}. */
	public static final int CREATE_FULL = 6;

	/** Try a form on, see {@link FormLineMaker#tryOn}. */
	public static final int TRY = 7;

	/** Undo a form tried on. */
	public static final int UNTRY = 8;

	/** Copy a line, see {@link FormLineMaker#copyLine}. */
	public static final int COPY_LINE = 9;

	/** The race editor's action codes. */
	public static final int RACE_LOAD = 10;
	public static final int RACE_SAVE = 11;

	/** Delete a form line this editor made. */
	public static final int DELETE_LINE = 12;

	/**
	 * One instance serves every file write, every reply payload and the FormData round-trip.
	 * Pretty printing keeps the written files readable, and disabled HTML escaping keeps
	 * characters such as < and = literal instead of turning them into unicode escapes.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	/** Minimum spacing between two form-editor requests from one player. */
	private static final long REQUEST_GAP_MS = 120L;
	/**
	 * Last request time per player UUID, read and replaced on every call to handle; concurrent map
	 * because requests from different players may be handled on different threads.
	 */
	private static final Map<UUID, Long> LAST_REQUEST = new ConcurrentHashMap<>();

	/**
	 * Only static members; the class is never instantiated.
	 */
	private FormEditing() {
	}

	/** May this player use the form editor? Requires the DragonMineZ admin permission. */
	public static boolean allowed(ServerPlayer player) {
		return DMZPermissions.hasPermission(player.m_20203_(), DMZPermissions.ADMIN);
	}

	/** Run one request from the screen. Requests that follow the last one too closely are dropped. */
	public static void handle(ServerPlayer player, int action, String file, String key, String text) {
		// The timestamp is stored before the gap is checked, so a dropped request also restarts
		// the window. Example: requests at 0, 100 and 250 ms; the one at 100 is dropped (gap 100 <
		// 120), and the one at 250 runs because it is measured from 100, a gap of 150.
		long now = System.currentTimeMillis();
		Long previous = LAST_REQUEST.put(player.m_20148_(), now);
		if (previous != null && now - previous < REQUEST_GAP_MS) {
			return;
		}
		// Checked after throttling, so refused players are throttled too; a refusal is logged and
		// shown to the player, and nothing else runs.
		if (!allowed(player)) {
			CysaTor.LOGGER.warn("[FormEditor] {} asked for the form editor without the DragonMineZ admin permission.",
					player.m_36316_().getName());
			player.m_5661_(Component.m_237115_("gui.cysator.form_editor.no_permission"), true);
			return;
		}
		try {
			// Every branch answers the screen through send, directly or through the helpers; the
			// FormLineMaker branches send their own replies.
			switch (action) {
				case CATALOGUE -> send(player, 0, FormCatalogue.catalogue(), List.of(), null);
				case LOAD -> load(player, file, null);
				case SAVE -> save(player, file, key, text);
				case DELETE -> delete(player, file, key);
				case COPY -> copy(player, file, key, text);
				case CREATE_LINE -> createLine(player, file, key, text);
				case CREATE_FULL -> FormLineMaker.createFull(player, file, text);
				case TRY -> FormLineMaker.tryOn(player, file, key);
				case UNTRY -> FormLineMaker.undo(player, file);
				case COPY_LINE -> FormLineMaker.copyLine(player, file, text);
				case RACE_LOAD -> raceLoad(player, file, null);
				// A successful race save answers like RACE_LOAD with a saved message, so the
				// screen reloads the race from the data just written; failures answer with kind 2
				// and the error list.
				case RACE_SAVE -> {
					List<Component> errors = RaceEditing.saveCore(player.f_8924_, player.m_36316_().getName(), file, text);
					if (errors.isEmpty()) {
						raceLoad(player, file, Component.m_237110_("gui.cysator.race_editor.saved", file));
					} else {
						send(player, 2, new JsonObject(), errors, null);
					}
				}
				case DELETE_LINE -> deleteLine(player, file);
				default -> {
				}
			}
		} catch (IOException | RuntimeException failure) {
			CysaTor.LOGGER.error("[FormEditor] Request {} on {} failed", action, file, failure);
			send(player, 2, new JsonObject(),
					List.of(Component.m_237110_("gui.cysator.form_editor.err.internal", failure.toString())), null);
		}
	}

	/**
	 * Kinds as used here: 0 is a catalogue, 1 a loaded group, 2 an error or status answer with an
	 * empty payload, 3 a race's data. The payload is serialised with GSON, and saved is an
	 * optional success message shown with the data.
	 */
	static void send(ServerPlayer player, int kind, JsonObject payload, List<Component> errors, Component saved) {
		UltraNetwork.toPlayer(player, new UtilitiesDataS2CPacket(kind, GSON.toJson(payload), errors, saved));
	}

	/** Send one race's editable data, or an error for an unknown race. */
	private static void raceLoad(ServerPlayer player, String race, Component saved) throws IOException {
		// An unknown race gets kind 2 with one error naming it; a known one is sent as kind 3 with
		// the optional saved message.
		if (!RaceEditing.validRace(race)) {
			send(player, 2, new JsonObject(),
					List.of(Component.m_237110_("gui.cysator.race_editor.err.race", race)), null);
			return;
		}
		send(player, 3, RaceEditing.load(race), List.of(), saved);
	}

	/** The group file backing a forms path. Callers must have checked {@code validGroupPath}. */
	static Path file(String groupPath) {
		// Appends .json under the config directory; groupPath is not checked here, which is why
		// callers must call validGroupPath first.
		return FormCatalogue.configDir().resolve(groupPath + ".json");
	}

	static JsonObject readGroup(String groupPath) throws IOException {
		// Throws when the file is missing or its top level is not a JSON object; through handle
		// either becomes an internal error.
		return JsonParser.parseString(Files.readString(file(groupPath), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** The group's name: its {@code groupName} field, else the last segment of its path. */
	static String groupName(String groupPath, JsonObject group) {
		// Example: path races/x/forms/abc with no groupName gives abc. A non-empty groupName is
		// lowercased, while the fallback segment is used as it stands.
		String fallback = groupPath.substring(groupPath.lastIndexOf('/') + 1);
		return group.has("groupName") && !group.get("groupName").getAsString().isEmpty()
				? group.get("groupName").getAsString().toLowerCase() : fallback;
	}

	/** The text override key for one form; forms without a race use the stack namespace. */
	public static String nameKey(String race, String group, String form) {
		// Example: race null, group g, form f gives race.dragonminez.stack.form.g.f; with race r
		// it gives race.dragonminez.r.form.g.f.
		return race == null
				? "race.dragonminez.stack.form." + group + "." + form
				: "race.dragonminez." + race + ".form." + group + "." + form;
	}

	/**
	 * The race's character.json under races/<race>/; prices, writePrice and createLineCore all
	 * read this same file.
	 */
	static Path characterFile(String race) {
		return FormCatalogue.configDir().resolve("races").resolve(race).resolve("character.json");
	}

	/** The per-level prices of one form type, read from its race's {@code character.json}. */
	static JsonArray prices(String race, String formType) throws IOException {
		// Returns null rather than throwing when there is no race, no character file, no
		// formSkillsCosts entry for the type, or no prices array. The file is parsed fresh on each
		// call, so the returned array is a detached copy of what is on disk.
		if (race == null || !Files.isRegularFile(characterFile(race))) {
			return null;
		}
		JsonObject character = JsonParser.parseString(Files.readString(characterFile(race), StandardCharsets.UTF_8)).getAsJsonObject();
		if (!character.has("formSkillsCosts") || !character.getAsJsonObject("formSkillsCosts").has(formType)) {
			return null;
		}
		JsonObject costs = character.getAsJsonObject("formSkillsCosts").getAsJsonObject(formType);
		return costs.has("prices") && costs.get("prices").isJsonArray() ? costs.getAsJsonArray("prices") : null;
	}

	static void load(ServerPlayer player, String groupPath, Component saved) throws IOException {
		// An invalid path is answered with an error before any file is touched.
		if (!FormCatalogue.validGroupPath(groupPath)) {
			send(player, 2, new JsonObject(),
					List.of(Component.m_237110_("gui.cysator.form_editor.err.path", groupPath)), null);
			return;
		}
		// The raw group JSON is sent as it is under file, so the screen edits exactly what is on
		// disk.
		JsonObject group = readGroup(groupPath);
		String race = FormCatalogue.raceOf(groupPath);
		String name = groupName(groupPath, group);
		String formType = group.has("formType") ? group.get("formType").getAsString() : "";

		JsonObject payload = new JsonObject();
		payload.addProperty("path", groupPath);
		if (race != null) {
			payload.addProperty("race", race);
		}
		payload.addProperty("group", name);
		payload.addProperty("formType", formType);
		payload.add("file", group);

		// Names and dodge settings live outside the group file, keyed by race, group name and
		// form; only forms that have one get an entry in text or dodge.
		JsonObject texts = new JsonObject();
		JsonObject dodge = new JsonObject();
		if (group.has("forms") && group.get("forms").isJsonObject()) {
			for (String form : group.getAsJsonObject("forms").keySet()) {
				String label = FormText.server().get(nameKey(race, name, form));
				if (label != null) {
					texts.addProperty(form, label);
				}
				FormDodge.Entry entry = FormDodge.get(FormDodge.key(race, name, form));
				if (entry != null) {
					dodge.add(form, entry.toJson());
				}
			}
		}
		payload.add("text", texts);
		payload.add("dodge", dodge);

		// prices is left out when the race has none for this form type, which is always the case
		// for stack groups.
		JsonArray levelPrices = prices(race, formType);
		if (levelPrices != null) {
			payload.add("prices", levelPrices);
		}
		// sellable and master are only reported for race groups. sellable is true when the form
		// type appears, ignoring case, among the configured form skills; master asks the race's
		// character config with the type lowercased. A missing config counts as false.
		if (race != null) {
			SkillsConfig skills = ConfigManager.getSkillsConfig();
			payload.addProperty("sellable", skills != null && skills.getFormSkills().stream().anyMatch(formType::equalsIgnoreCase));
			RaceCharacterConfig character = ConfigManager.getRaceCharacter(race);
			payload.addProperty("master", character != null && character.isFormSkillBuyFromMaster(formType.toLowerCase()));
		}
		payload.addProperty("baseline", FormCatalogue.baselineDrain());
		// Tells the screen whether the player currently has a form tried on, so it can offer the
		// undo.
		payload.addProperty("trying", FormLineMaker.isTrying(player));
		send(player, 1, payload, List.of(), saved);
	}

	private static void save(ServerPlayer player, String groupPath, String originalKey, String text) throws IOException {
		// On success the key is parsed again from the same text only to word the message, then the
		// catalogue and the group are resent so the screen shows what was written.
		List<Component> errors = saveCore(player.f_8924_, player.m_36316_().getName(), groupPath, originalKey, text);
		if (!errors.isEmpty()) {
			send(player, 2, new JsonObject(), errors, null);
			return;
		}
		String key = JsonParser.parseString(text).getAsJsonObject().get("key").getAsString().trim().toLowerCase();
		pushCatalogue(player);
		load(player, groupPath, Component.m_237110_("gui.cysator.form_editor.saved", key));
	}

	/**
	 * Validates and saves one form of a group file, together with its display name, dodge settings
	 * and unlock price. Returns the errors found; an empty list means the form was saved.
	 */
	public static List<Component> saveCore(MinecraftServer server, String actor, String groupPath,
			String originalKey, String text) throws IOException {
		// All checks are collected before anything is written, so the player sees every problem at
		// once and a failing save leaves the files unchanged.
		if (!FormCatalogue.validGroupPath(groupPath)) {
			return List.of(Component.m_237110_("gui.cysator.form_editor.err.path", groupPath));
		}
		JsonObject payload = JsonParser.parseString(text).getAsJsonObject();
		JsonObject group = readGroup(groupPath);
		JsonObject forms = group.has("forms") && group.get("forms").isJsonObject()
				? group.getAsJsonObject("forms") : new JsonObject();
		String race = FormCatalogue.raceOf(groupPath);
		String name = groupName(groupPath, group);
		String formType = group.has("formType") ? group.get("formType").getAsString() : "";
		// The new key is trimmed and lowercased; a missing key becomes an empty string, which is
		// left to FormValidator to reject.
		String key = payload.has("key") ? payload.get("key").getAsString().trim().toLowerCase() : "";
		boolean creating = originalKey == null || originalKey.isEmpty();

		List<Component> errors = new ArrayList<>();
		// An edit whose original form has vanished from the file, for example after another admin
		// deleted it, is refused.
		if (!creating && !forms.has(originalKey)) {
			errors.add(Component.m_237110_("gui.cysator.form_editor.err.gone", originalKey));
		}
		// Duplicate is only reported for a valid key that differs from the original, so saving a
		// form under its own key is not a clash.
		if (FormValidator.validKey(key) && (creating || !key.equals(originalKey)) && forms.has(key)) {
			errors.add(Component.m_237110_("gui.cysator.form_editor.err.duplicate", key));
		}

		// Works on a deep copy of the sent form, so the name field it sets never changes the
		// parsed payload; name is always forced to the key.
		JsonObject form = payload.has("form") && payload.get("form").isJsonObject()
				? payload.getAsJsonObject("form").deepCopy() : new JsonObject();
		form.addProperty("name", key);
		errors.addAll(FormValidator.validate(form, key, race));

		String displayName = payload.has("displayName") ? payload.get("displayName").getAsString() : "";
		// The display name may be empty, but it is limited to 64 characters.
		if (displayName.length() > 64) {
			errors.add(Component.m_237115_("gui.cysator.form_editor.err.display"));
		}

		// No dodge object means null; the null is stored later through FormDodge.put.
		FormDodge.Entry dodge = payload.has("dodge") && payload.get("dodge").isJsonObject()
				? FormDodge.Entry.fromJson(payload.getAsJsonObject("dodge")) : null;
		// Dodge limits: chance up to 75 %, stamina cost up to 50 %, cooldown up to 2400 ticks.
		if (dodge != null && (dodge.chance() < 0 || dodge.chance() > 0.75
				|| dodge.staminaCost() < 0 || dodge.staminaCost() > 0.50
				|| dodge.cooldownTicks() < 0 || dodge.cooldownTicks() > 2400)) {
			// The limits are passed as whole percentages and ticks, 75, 50 and 2400, so the
			// message shows the same bounds the check uses.
			errors.add(Component.m_237110_("gui.cysator.form_editor.err.dodge",
					Math.round(0.75 * 100),
					Math.round(0.50 * 100),
					2400));
		}

		// -1 means no price was sent, and then the existing price row is kept; notForSale only
		// takes effect in that case.
		long unlockCost = payload.has("unlockCost") ? payload.get("unlockCost").getAsLong() : -1;
		boolean notForSale = payload.has("notForSale") && payload.get("notForSale").isJsonPrimitive()
				&& payload.get("notForSale").getAsBoolean();
		// Truncates a fractional level, so 2.9 becomes 2; a missing or non-primitive level counts
		// as 0.
		int unlockLevel = form.has("unlockOnSkillLevel") && form.get("unlockOnSkillLevel").isJsonPrimitive()
				? (int) form.get("unlockOnSkillLevel").getAsDouble() : 0;
		JsonArray prices = prices(race, formType);
		// Prices are only checked when a price was sent for a race form. With 3 prices, levels 1
		// to 4 are accepted, where 4 appends a new price, and level 5 or 0 is refused.
		if (unlockCost >= 0 && race != null) {
			if (prices == null) {
				errors.add(Component.m_237110_("gui.cysator.form_editor.err.no_prices", formType));
			} else if (unlockLevel < 1 || unlockLevel > prices.size() + 1) {
				errors.add(Component.m_237110_("gui.cysator.form_editor.err.unlock_level", prices.size() + 1));
			} else if (unlockCost > 2_000_000_000) {
				errors.add(Component.m_237110_("gui.cysator.form_editor.err.range", "unlockCost", "0", "2000000000"));
			}
		}
		if (!errors.isEmpty()) {
			return errors;
		}

		// The form is passed through FormConfig.FormData and back. Gson drops fields the class
		// does not declare and writes the class's own field set, so the stored form always has the
		// shape DragonMineZ reads.
		FormConfig.FormData parsed = GSON.fromJson(form, FormConfig.FormData.class);
		JsonElement canonical = GSON.toJsonTree(parsed);
		JsonObject rebuilt = new JsonObject();
		boolean placed = false;
		// Rebuilt in order, because JsonObject keeps insertion order. Example: forms a at level 1
		// and b at level 3 with a new form at level 2 gives a, new, b. An edited or renamed form
		// takes the original's slot.
		for (Map.Entry<String, JsonElement> entry : forms.entrySet()) {
			if (!creating && entry.getKey().equals(originalKey)) {
				rebuilt.add(key, canonical); // renamed in place keeps its position
				placed = true;
				continue;
			}
			// A new form goes before the first form with a higher unlock level.
			if (creating && !placed && levelOf(entry.getValue()) > unlockLevel) {
				rebuilt.add(key, canonical);
				placed = true;
			}
			rebuilt.add(entry.getKey(), entry.getValue());
		}
		// A new form with no later, higher-level form is appended at the end.
		if (!placed) {
			rebuilt.add(key, canonical);
		}
		group.add("forms", rebuilt);
		// Throws IOException if DragonMineZ refuses the write; the price, name and dodge steps
		// below then do not run.
		writeGroup(server, groupPath, group);

		// The effective price is the sent one, else the current price at the form's level, else
		// -1. Example: no unlockCost, level 2 and prices [100, 500] give 500.
		long finalPrice = unlockCost >= 0 ? unlockCost
				: prices != null && unlockLevel >= 1 && unlockLevel <= prices.size()
						? prices.get(unlockLevel - 1).getAsLong() : -1;
		// A priced form of a race line lists its form type as a form skill.
		if (race != null && !formType.isEmpty() && finalPrice >= 0 && unlockLevel >= 1
				&& prices != null && unlockLevel <= prices.size() + 1) {
			FormLineMaker.listSkill(server, formType);
		}
		// A sent price is written, or appended at prices.size()+1. Without one, notForSale writes
		// -1 into the current level only when it is not already -1, which saves a needless write
		// and resync.
		if (unlockCost >= 0 && race != null && prices != null) {
			writePrice(server, race, formType, unlockLevel, unlockCost);
		} else if (notForSale && unlockCost == -1 && race != null && prices != null
				&& unlockLevel >= 1 && unlockLevel <= prices.size()
				&& prices.get(unlockLevel - 1).getAsLong() != -1) {
			writePrice(server, race, formType, unlockLevel, -1);
		}

		// On a rename, the old name override is cleared with an empty string and the dodge
		// settings move to the new key before the new values are stored.
		String oldNameKey = creating ? null : nameKey(race, name, originalKey);
		String newNameKey = nameKey(race, name, key);
		if (oldNameKey != null && !oldNameKey.equals(newNameKey)) {
			FormText.put(oldNameKey, "");
			FormDodge.rename(FormDodge.key(race, name, originalKey), FormDodge.key(race, name, key));
		}
		FormText.put(newNameKey, displayName);
		FormDodge.put(FormDodge.key(race, name, key), dodge);
		// Every online player gets the whole text document again, including the cleared old name.
		syncText(server);

		CysaTor.LOGGER.info("[FormEditor] {} saved form {} in {}{}.", actor, key, groupPath,
				creating ? " (new)" : key.equals(originalKey) ? "" : " (renamed from " + originalKey + ")");
		return List.of();
	}

	/** Write a group file through DragonMineZ's own saver, then sync it. */
	static void writeGroup(MinecraftServer server, String groupPath, JsonObject group) throws IOException {
		// A false return from saveRawConfig becomes an IOException. The sync runs only after a
		// successful write, so players never get a config that was refused.
		if (!ConfigManager.saveRawConfig(groupPath, GSON.toJson(group))) {
			throw new IOException("DragonMineZ refused to write " + groupPath);
		}
		sync(server, groupPath);
	}

	/** A form's unlock level, or 0 when it is missing or not a number. */
	public static int levelOf(JsonElement form) {
		// Only JSON numbers count here, so a level stored as the string "3" gives 0; getAsInt
		// truncates a fraction.
		if (form != null && form.isJsonObject() && form.getAsJsonObject().has("unlockOnSkillLevel")) {
			JsonElement level = form.getAsJsonObject().get("unlockOnSkillLevel");
			if (level.isJsonPrimitive() && level.getAsJsonPrimitive().isNumber()) {
				return level.getAsInt();
			}
		}
		return 0;
	}

	/** Send a fresh catalogue to the player's screen. */
	static void pushCatalogue(ServerPlayer player) {
		// Resent after every change so the screen's list of groups and forms matches the files.
		send(player, 0, FormCatalogue.catalogue(), List.of(), null);
	}

	/** Write one level's price into the race's {@code character.json}, then sync it. */
	private static void writePrice(MinecraftServer server, String race, String formType, int level, long price) throws IOException {
		// Callers only pass a race and type whose prices array exists, because prices() returned
		// non-null; otherwise the chained lookups would fail. level must be at least 1, and
		// prices.size()+1 appends.
		Path file = characterFile(race);
		JsonObject character = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
		JsonArray prices = character.getAsJsonObject("formSkillsCosts").getAsJsonObject(formType).getAsJsonArray("prices");
		if (level <= prices.size()) {
			prices.set(level - 1, new JsonPrimitive(price));
		} else {
			// A level one past the last price is appended.
			prices.add(price);
		}
		// The config path has no .json, the form ConfigManager uses for saveRawConfig and sync.
		String path = "races/" + race + "/character";
		if (!ConfigManager.saveRawConfig(path, GSON.toJson(character))) {
			throw new IOException("DragonMineZ refused to write " + path);
		}
		sync(server, path);
	}

	/**
	 * Re-read one config into DragonMineZ, push it to every online player and refresh their skill
	 * limits.
	 */
	static void sync(MinecraftServer server, String path) throws IOException {
		// Reloads first so getSpecificConfigJson returns the new content; when that is null or
		// blank, nobody is sent anything.
		ConfigManager.reloadSpecificConfig(path);
		String json = ConfigManager.getSpecificConfigJson(path);
		if (json == null || json.isBlank()) {
			return;
		}
		// Each player gets the raw config and has their transformation skill limits recomputed for
		// their race. A player without a race only has the non-form skill maximums refreshed; the
		// progression is then sent to them and to the players tracking them.
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			NetworkHandler.sendToPlayer(new SyncServerConfigS2C(path, json, false), player);
			StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
				String race = data.getCharacter().getRaceName();
				if (race != null && !race.isEmpty()) {
					data.updateTransformationSkillLimits(race);
				} else {
					data.getSkills().refreshNonFormSkillMaxLevels();
				}
				NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(player), player);
			});
		}
	}

	/** Make a new form line and answer the screen with a fresh catalogue and the new line. */
	private static void createLine(ServerPlayer player, String race, String id, String detailsJson) throws IOException {
		// createLineCore does the checks and writes. Its answer is passed on as errors, or as the
		// new line's path for load.
		LineResult result = createLineCore(player.f_8924_, player.m_36316_().getName(), race, id, detailsJson);
		if (!result.errors().isEmpty()) {
			send(player, 2, new JsonObject(), result.errors(), null);
			return;
		}
		JsonObject details = JsonParser.parseString(detailsJson).getAsJsonObject();
		String newType = string(details, "newType").trim().toLowerCase();
		// A new form type is then listed as a form skill and the character config is synced again,
		// so players get the state after listSkill.
		if (!newType.isEmpty()) {
			FormLineMaker.listSkill(player.f_8924_, newType);
			sync(player.f_8924_, "races/" + race.trim().toLowerCase() + "/character");
		}
		pushCatalogue(player);
		load(player, result.path(), Component.m_237110_("gui.cysator.form_line.created", id.trim().toLowerCase()));
	}

	/** A made line: where it lives, and which form opened it -- or, on failure, what was wrong. */
	public record LineResult(List<Component> errors, String path, String firstForm) {
	}

	/**
	 * Builds a new form line for a race: its group file with the first form, its display names
	 * and, for a new form type, the type's price row in the race's {@code character.json}.
	 */
	public static LineResult createLineCore(MinecraftServer server, String actor, String race, String id,
			String detailsJson) throws IOException {
		// race and id are trimmed and lowercased; null becomes an empty string, which then fails
		// the patterns.
		List<Component> errors = new ArrayList<>();
		String raceId = race == null ? "" : race.trim().toLowerCase();
		String lineId = id == null ? "" : id.trim().toLowerCase();
		JsonObject details;
		// Malformed details give a single internal error before any other check.
		try {
			details = JsonParser.parseString(detailsJson).getAsJsonObject();
		} catch (RuntimeException failure) {
			return new LineResult(List.of(Component.m_237110_("gui.cysator.form_editor.err.internal", failure.toString())), null, null);
		}

		// The race must be a loaded race with a character file.
		boolean known = false;
		// The race must match a loaded race, ignoring case; the loop checks every entry instead of
		// stopping at the first match.
		for (String loaded : ConfigManager.getLoadedRaces()) {
			known |= loaded.equalsIgnoreCase(raceId);
		}
		// A race outside [a-z0-9_]{1,32}, unknown, or without a character file stops here with
		// only that error, since the checks below read its files.
		if (!raceId.matches("[a-z0-9_]{1,32}") || !known || !Files.isRegularFile(characterFile(raceId))) {
			return new LineResult(List.of(Component.m_237110_("gui.cysator.race_editor.err.race", raceId)), null, null);
		}
		String path = "races/" + raceId + "/forms/" + lineId;
		// Line ids need 2 to 32 characters. Taken means an existing group file or a group name
		// already used by the race or by any stack group.
		if (!lineId.matches("[a-z0-9_]{2,32}")) {
			errors.add(Component.m_237115_("gui.cysator.form_line.err.id"));
		} else if (Files.exists(file(path)) || groupNameTaken(raceId, lineId)) {
			errors.add(Component.m_237110_("gui.cysator.form_line.err.exists", lineId));
		}
		// The line's display name is required and limited to 48 characters, tighter than the 64
		// allowed for form names.
		String displayName = string(details, "displayName").strip();
		if (displayName.isEmpty() || displayName.length() > 48) {
			errors.add(Component.m_237115_("gui.cysator.form_line.err.name"));
		}

		// A missing or non-object formSkillsCosts is treated as empty, and the new type's row is
		// added to that object below.
		JsonObject character = JsonParser.parseString(Files.readString(characterFile(raceId), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject costs = character.has("formSkillsCosts") && character.get("formSkillsCosts").isJsonObject()
				? character.getAsJsonObject("formSkillsCosts") : new JsonObject();

		String newType = string(details, "newType").trim().toLowerCase();
		// newType makes a new form type; otherwise formType must already exist in formSkillsCosts.
		String formType = newType.isEmpty() ? string(details, "formType").trim().toLowerCase() : newType;
		JsonArray prices = new JsonArray();
		if (!newType.isEmpty()) {
			if (!newType.matches("[a-z0-9_]{2,32}")) {
				errors.add(Component.m_237115_("gui.cysator.form_line.err.type_id"));
			} else if (FormGuide.reservedSkillId(newType)) {
				errors.add(Component.m_237110_("gui.cysator.forms.err.skill_reserved", newType));
			} else if (costs.has(newType)) {
				errors.add(Component.m_237110_("gui.cysator.form_line.err.type_exists", newType));
			}
			// Between 1 and 12 prices. Each must be -1 for not for sale or between 0 and
			// 2,000,000,000; a non-number becomes Long.MIN_VALUE and fails. The loop stops at the
			// first bad price, which leaves prices partly filled, but the errors then stop the
			// method before it is used.
			JsonArray asked = details.has("prices") && details.get("prices").isJsonArray()
					? details.getAsJsonArray("prices") : new JsonArray();
			if (asked.isEmpty() || asked.size() > 12) {
				errors.add(Component.m_237115_("gui.cysator.form_line.err.prices"));
			}
			for (JsonElement value : asked) {
				// Each price is -1 (not for sale) or between 0 and 2,000,000,000.
				long price = value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsLong() : Long.MIN_VALUE;
				if (price != -1 && (price < 0 || price > 2_000_000_000)) {
					errors.add(Component.m_237115_("gui.cysator.form_line.err.prices"));
					break;
				}
				prices.add(price);
			}
		} else if (!costs.has(formType)) {
			errors.add(Component.m_237110_("gui.cysator.form_line.err.type", formType));
		}

		// The first form's display name may be empty, but it is limited to 64 characters.
		String firstForm = string(details, "firstForm").trim().toLowerCase();
		String firstName = string(details, "firstName").strip();
		if (!FormValidator.validKey(firstForm)) {
			errors.add(Component.m_237115_("gui.cysator.form_editor.err.key"));
		}
		if (firstName.length() > 64) {
			errors.add(Component.m_237115_("gui.cysator.form_editor.err.display"));
		}
		// The first form is a default form at unlock level 1, checked like any saved form.
		JsonObject scratch = GSON.toJsonTree(new FormConfig.FormData()).getAsJsonObject();
		// scratch holds FormData's defaults, with the key as name and level 1.
		scratch.addProperty("name", firstForm);
		scratch.addProperty("unlockOnSkillLevel", 1);
		// The validator only runs when every earlier check passed, so its errors never bury the
		// basic ones.
		if (errors.isEmpty()) {
			errors.addAll(FormValidator.validate(scratch, firstForm, raceId));
		}
		if (!errors.isEmpty()) {
			return new LineResult(errors, null, null);
		}

			// This step runs only when every check passed. The group file is created directly, and
			// CREATE_NEW throws if a file appeared since the existence check, so an existing line
			// is never overwritten.
			JsonObject group = new JsonObject();
			group.addProperty("configVersion", "2.1.3");
			group.addProperty("groupName", lineId);
			group.addProperty("formType", formType);
			JsonObject forms = new JsonObject();
			forms.add(firstForm, GSON.toJsonTree(GSON.fromJson(scratch, FormConfig.FormData.class)));
			group.add("forms", forms);
			Path target = file(path);
			Files.createDirectories(target.getParent());
			Files.writeString(target, GSON.toJson(group), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
			sync(server, path);
			// Only a new form type adds its price row, with buyFromMaster false, to
			// character.json; this write goes through saveRawConfig and is then synced.
			if (!newType.isEmpty()) {
				JsonObject entry = new JsonObject();
				entry.addProperty("buyFromMaster", false);
				entry.add("prices", prices);
				costs.add(newType, entry);
				character.add("formSkillsCosts", costs);
				String characterPath = "races/" + raceId + "/character";
				if (!ConfigManager.saveRawConfig(characterPath, GSON.toJson(character))) {
					throw new IOException("DragonMineZ refused to write " + characterPath);
				}
				sync(server, characterPath);
				// The new form type's skill name and description.
				FormText.put("skill.dragonminez." + newType, displayName);
				FormText.put("skill.dragonminez." + newType + ".desc",
						displayName + " - a transformation line of its own. Every level unlocks its next form.");
			}
		// The line name key written here is what marks a line as made by this editor, and
		// deleteLine checks for it.
		FormText.put("race.dragonminez." + raceId + ".group." + lineId, displayName);
		FormText.put(nameKey(raceId, lineId, firstForm), firstName);
		syncText(server);

		CysaTor.LOGGER.info("[FormEditor] {} made the form line {} for {} ({}{}), first form {}.", actor, lineId, raceId, formType,
				newType.isEmpty() ? "" : ", a new form type with " + prices.size() + " levels", firstForm);
		// path and firstForm are only set on success; every failure returns them as null.
		return new LineResult(List.of(), path, firstForm);
	}

	/**
	 * Returns the text of any primitive, so a number gives its digits; a missing or non-primitive
	 * value gives an empty string.
	 */
	static String string(JsonObject json, String key) {
		return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : "";
	}

	/**
	 * Is {@code name} already used by a group of this race, by a stack group, or by a stack group
	 * the catalogue knows?
	 */
	static boolean groupNameTaken(String race, String name) {
		// The race's groups are checked first, then DragonMineZ's stack forms, then the
		// catalogue's stack group names, lowercased with the root locale.
		if (named(ConfigManager.getAllFormsForRace(race), name)) {
			return true;
		}
		if (named(ConfigManager.getAllStackForms(), name)) {
			return true;
		}
		return FormCatalogue.stackGroupNames().contains(name.toLowerCase(Locale.ROOT));
	}

	/**
	 * Matches a group's map key or its declared groupName, ignoring case; a null map or entry
	 * counts as no match.
	 */
	private static boolean named(Map<String, FormConfig> groups, String name) {
		if (groups == null) {
			return false;
		}
		for (Map.Entry<String, FormConfig> entry : groups.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(name)
					|| entry.getValue() != null && name.equalsIgnoreCase(entry.getValue().getGroupName())) {
				return true;
			}
		}
		return false;
	}

	private static void copy(ServerPlayer player, String groupPath, String key, String asked) throws IOException {
		// The payload is either a bare id or {"id": ..., "name": ...}.
		String newKey = asked;
		String name = "";
		// Text starting with { is read as an object, and invalid JSON gives the key error. Any
		// other text, or null, is used as the new key, and copyCore rejects a bad one.
		if (asked != null && asked.startsWith("{")) {
			try {
				JsonObject carried = JsonParser.parseString(asked).getAsJsonObject();
				newKey = string(carried, "id");
				name = string(carried, "name").strip();
			} catch (RuntimeException ignored) {
				send(player, 2, new JsonObject(),
						List.of(Component.m_237115_("gui.cysator.form_editor.err.key")), null);
				return;
			}
		}
		List<Component> errors = copyCore(player.f_8924_, player.m_36316_().getName(), groupPath, key, newKey);
		if (!errors.isEmpty()) {
			send(player, 2, new JsonObject(), errors, null);
			return;
		}
		// The name is only stored when 1 to 64 characters; a longer one is not stored, but the
		// copy is still reported as done.
		if (!name.isEmpty() && name.length() <= 64 && FormCatalogue.validGroupPath(groupPath)) {
			JsonObject group = readGroup(groupPath);
			FormText.put(nameKey(FormCatalogue.raceOf(groupPath), groupName(groupPath, group), newKey.trim().toLowerCase()), name);
			syncText(player.f_8924_);
		}
		pushCatalogue(player);
		load(player, groupPath, Component.m_237110_("gui.cysator.form_editor.copied", key, newKey.trim().toLowerCase()));
	}

	/** The copy core: deep-copies one form into a new key in the same group file. */
	public static List<Component> copyCore(MinecraftServer server, String actor, String groupPath, String key, String newKey) throws IOException {
		// The checks are tried in order and only the first failure is reported: missing source,
		// invalid new key, then a new key that is already taken.
		if (!FormCatalogue.validGroupPath(groupPath)) {
			return List.of(Component.m_237110_("gui.cysator.form_editor.err.path", groupPath));
		}
		JsonObject group = readGroup(groupPath);
		JsonObject forms = group.getAsJsonObject("forms");
		String target = newKey == null ? "" : newKey.trim().toLowerCase();
		List<Component> errors = new ArrayList<>();
		if (forms == null || !forms.has(key)) {
			errors.add(Component.m_237110_("gui.cysator.form_editor.err.gone", key));
		} else if (!FormValidator.validKey(target)) {
			errors.add(Component.m_237115_("gui.cysator.form_editor.err.key"));
		} else if (forms.has(target)) {
			errors.add(Component.m_237110_("gui.cysator.form_editor.err.duplicate", target));
		}
		if (!errors.isEmpty()) {
			return errors;
		}
		// A deep copy, so the new form shares no JSON with the original. The copy is appended at
		// the end of forms, and its name field is set to the new key.
		JsonObject copy = forms.getAsJsonObject(key).deepCopy();
		copy.addProperty("name", target);
		forms.add(target, copy);
		writeGroup(server, groupPath, group);

		String race = FormCatalogue.raceOf(groupPath);
		String name = groupName(groupPath, group);
		// Dodge settings follow the copy, but the source form's display name does not; copy sets
		// one only when a name is sent.
		FormDodge.Entry dodge = FormDodge.get(FormDodge.key(race, name, key));
		if (dodge != null) {
			FormDodge.put(FormDodge.key(race, name, target), dodge);
		}
		CysaTor.LOGGER.info("[FormEditor] {} copied form {} to {} in {}.", actor, key, target, groupPath);
		return List.of();
	}

	/**
	 * Delete a form line this editor made. Refused for lines without a saved line name, and while
	 * any online player has one of the line's forms active.
	 */
	private static void deleteLine(ServerPlayer player, String groupPath) throws IOException {
		// Only the four-segment races/<race>/forms/<line> shape is accepted, so parts[1] is the
		// race and parts[3] the line.
		if (!FormCatalogue.validGroupPath(groupPath) || !groupPath.matches("races/[a-z0-9_]+/forms/[a-z0-9_]+")) {
			send(player, 2, new JsonObject(),
					List.of(Component.m_237110_("gui.cysator.form_editor.err.path", groupPath)), null);
			return;
		}
		String[] parts = groupPath.split("/");
		String race = parts[1];
		String line = parts[3];
		// Only a line with a saved line name was made here.
		if (FormText.server().get(FormGuide.lineNameKey(race, line)) == null) {
			send(player, 2, new JsonObject(),
					List.of(Component.m_237115_("gui.cysator.forms.err.line_ships")), null);
			return;
		}
		// Every online player whose active form group equals the line name, ignoring case, is
		// listed, and the delete is refused while the list is non-empty.
		List<String> wearing = new ArrayList<>();
		for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
			StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, other).orElse(null);
			if (stats != null && stats.getCharacter() != null && stats.getCharacter().hasActiveForm()
					&& line.equalsIgnoreCase(stats.getCharacter().getActiveFormGroup())) {
				wearing.add(other.m_36316_().getName());
			}
		}
		if (!wearing.isEmpty()) {
			send(player, 2, new JsonObject(),
					List.of(Component.m_237110_("gui.cysator.forms.err.line_worn", String.join(", ", wearing))), null);
			return;
		}
		// A false return from removeMadeLine gives the same error as a line without a saved name.
		if (!FormLineMaker.removeMadeLine(player.f_8924_, race, line)) {
			send(player, 2, new JsonObject(),
					List.of(Component.m_237115_("gui.cysator.forms.err.line_ships")), null);
			return;
		}
		CysaTor.LOGGER.info("[FormEditor] {} deleted the line {} of {}.", player.m_36316_().getName(), line, race);
		pushCatalogue(player);
		// Success is answered as kind 2 with no errors and a message, since there is no group left
		// to load.
		send(player, 2, new JsonObject(), List.of(), Component.m_237115_("gui.cysator.forms.line_deleted"));
	}

	private static void delete(ServerPlayer player, String groupPath, String key) throws IOException {
		List<Component> errors = deleteCore(player.f_8924_, player.m_36316_().getName(), groupPath, key);
		if (!errors.isEmpty()) {
			send(player, 2, new JsonObject(), errors, null);
			return;
		}
		pushCatalogue(player);
		load(player, groupPath, Component.m_237110_("gui.cysator.form_editor.deleted", key));
	}

	/**
	 * The delete core: removes a form from its group file and drops its saved name and dodge
	 * settings. The last form of a group cannot be deleted, and prices are left alone.
	 */
	public static List<Component> deleteCore(MinecraftServer server, String actor, String groupPath, String key) throws IOException {
		// The last form of a group is refused, so a group file is never left with an empty forms
		// object.
		if (!FormCatalogue.validGroupPath(groupPath)) {
			return List.of(Component.m_237110_("gui.cysator.form_editor.err.path", groupPath));
		}
		JsonObject group = readGroup(groupPath);
		JsonObject forms = group.getAsJsonObject("forms");
		List<Component> errors = new ArrayList<>();
		if (forms == null || !forms.has(key)) {
			errors.add(Component.m_237110_("gui.cysator.form_editor.err.gone", key));
		} else if (forms.size() <= 1) {
			errors.add(Component.m_237115_("gui.cysator.form_editor.err.last"));
		}
		if (!errors.isEmpty()) {
			return errors;
		}
		// The form is removed from the same parsed tree that is then written, so the other forms
		// keep their order.
		forms.remove(key);
		writeGroup(server, groupPath, group);

		String race = FormCatalogue.raceOf(groupPath);
		String name = groupName(groupPath, group);
		// The name override is cleared with an empty string and the dodge settings with null;
		// prices in character.json stay as they are.
		FormText.put(nameKey(race, name, key), "");
		FormDodge.put(FormDodge.key(race, name, key), null);
		syncText(server);
		CysaTor.LOGGER.info("[FormEditor] {} deleted form {} from {}.", actor, key, groupPath);
		return List.of();
	}

	/** Push the whole {@link FormText} document to every online player. */
	static void syncText(MinecraftServer server) {
		// The whole document is serialised once and the same string is sent to every player.
		String json = FormText.toJson();
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			UltraNetwork.toPlayer(player, new FormTextSyncS2CPacket(json));
		}
	}

	/** Send the form text overrides to a player who logs in. */
	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		// A login gets the overrides only when the server has any; an empty document is not sent.
		if (event.getEntity() instanceof ServerPlayer player && !FormText.server().isEmpty()) {
			UltraNetwork.toPlayer(player, new FormTextSyncS2CPacket(FormText.toJson()));
		}
	}
}
