/*
 * Builds fixtures for an audit harness on the server. Each public method reshapes one player's
 * stats, inventory, game mode or position, or spawns and later removes entities and machine blocks
 * around them. Stat changes go through the StatsData on the player's capability and end with sync,
 * so the client sees the new state. Spawned fixtures carry tags that the matching remove methods
 * search for near the player, so a fixture and its cleanup must be called from about the same
 * place. Static fields carry state between paired calls: race file bytes from raceEditorSetup to
 * raceEditorCleanup, the shielded player from lineUpMoving to stopMoving, and the placed machine
 * from machineDown through machineUse to machineAway.
 */
package com.cysator.dev;

import com.butterjaffa.noeabosses.CelestialDestructionPacket;
import com.butterjaffa.noeabosses.DeepSpaceEvents;
import com.butterjaffa.noeabosses.DeepSpaceItems;
import com.butterjaffa.noeabosses.DeepSpaceLandmarksPacket;
import com.butterjaffa.noeabosses.DeepSpaceNetwork;
import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.GalaxyNavigationService;
import com.cysator.CysaTor;
import com.cysator.angelpath.AngelAttire;
import com.cysator.conquest.ConquestRoster;
import com.cysator.multiverse.Multiverse;
import com.cysator.multiverse.MultiverseService;
import com.cysator.net.UltraNetwork;
import com.cysator.net.UtilitiesDataS2CPacket;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.SagaSaibamanEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-side helpers for the audit harness: they set up the player, the world and the fixtures a test needs.
 */
public final class AuditServer {
	/** The angel race files as the race editor setup found them, for the cleanup to put back. */
	private static byte[] raceCharacter;
	/**
	 * Both stay null until raceEditorSetup reads the files. The cleanup writes back only a file
	 * whose bytes are present, and it never clears them, so a second cleanup writes the same bytes
	 * again.
	 */
	private static byte[] raceStats;

	/** The absolute heights a watcher is kept between. */
	private static final double BAND_LOW = 4.0;
	/**
	 * inBand clamps the absolute height of a computed viewpoint between these two values. Every
	 * deep-space watcher goes through it, so no viewpoint lands below 4 or above 300.
	 */
	private static final double BAND_HIGH = 300.0;

	/**
	 * Everything here is static, so the fields below are shared by all players and all calls on
	 * this server.
	 */
	private AuditServer() {
	}

	// ---------------------------------------------------------------- planet

	/**
	 * A small platform high over the overworld, at midday with clear weather; the player stands on it in creative,
	 * marked alive.
	 */
	public static void stage(ServerPlayer player) {
		var level = player.m_284548_();
		// The player stands at 200, and the floor built next sits one block lower, at 199.
		BlockPos spawn = new BlockPos(8, 200, 8);
		// dx and dz each run from -3 to 3, which gives a 7 by 7 floor centred under the spawn
		// column.
		for (int dx = -3; dx <= 3; dx++)
			for (int dz = -3; dz <= 3; dz++)
				level.m_7731_(spawn.m_7918_(dx, -1, dz), Blocks.f_50472_.m_49966_(), 2);

		// The day time and the weather call after it are the midday, clear-weather setting named
		// in the doc. They act on the player's current level.
		level.m_8615_(6_000L);
		level.m_8606_(6_000, 0, false, false);

		// The game mode is set before the teleport, so the player arrives in creative.
		player.m_143403_(GameType.CREATIVE);

		// The player is marked alive only when the stats capability is present. Without it, the
		// rest of stage still runs.
		StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data ->
				data.getStatus().setAlive(true));

		// Adding 0.5 to x and z puts the player in the centre of the spawn block rather than on
		// its corner. A yaw of 180 sets which way they face.
		player.m_8999_(level, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 180f, 0f);
	}

	/**
	 * Make a character of the given race, gender and body type in the race's default colours, with character creation
	 * done, angel attire off, no active form and quest 35 of the Buu saga complete.
	 */
	public static void character(ServerPlayer player, String race, String gender, int bodyType) {
		// Unlike stage, this method needs the stats, so a missing capability logs an error and
		// leaves the character untouched.
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (data == null) {
			CysaTor.LOGGER.error("[Audit] no DragonMineZ stats on the player");
			return;
		}
		var c = data.getCharacter();
		c.setRace(race);
		c.setGender(gender);
		c.setBodyType(bodyType);
		// When the race has no config, rc is null and the colours keep whatever the character had
		// before. Race, gender and body type are still applied.
		var rc = ConfigManager.getRaceCharacter(race);
		if (rc != null) {
			// The race's default colours.
			c.setBodyColor(rc.getDefaultBodyColor());
			c.setBodyColor2(rc.getDefaultBodyColor2());
			c.setBodyColor3(rc.getDefaultBodyColor3());
			c.setHairColor(rc.getDefaultHairColor());
			c.setEye1Color(rc.getDefaultEye1Color());
			c.setEye2Color(rc.getDefaultEye2Color());
			c.setAuraColor(rc.getDefaultAuraColor());
		}
		// Marking creation done goes with the race set above. Callers such as staffHolder and
		// podPilot rely on this to get a finished character.
		data.getStatus().setHasCreatedCharacter(true);
		// toggle is called only when the attire is worn, so it always ends up off and is never
		// switched on.
		if (AngelAttire.worn(player))
			AngelAttire.toggle(player);
		// The quest key is built from the saga id and the quest number, here buu_saga and 35.
		data.getPlayerQuestData().completeQuest(com.dragonminez.common.quest.PlayerQuestData.sagaQuestKey("buu_saga", 35));
		// Configure skill limits for the race, then clear form before sync() pushes the state.
		data.updateTransformationSkillLimits(race);
		c.clearActiveForm(player);
		// Everything above is pushed to the client in one sync. staffHolder and podPilot make
		// further changes and sync again afterwards.
		sync(player);
	}

	/** Put the character in a form of a group, with the given skill at the given level. */
	public static void form(ServerPlayer player, String group, String form, String skill, int level) {
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (data == null)
			return;
		// Registration uses at least level 1, then the exact level is set. For level 0 the skill
		// is registered at 1 and then set to 0, so the skill exists but sits at level 0.
		data.getSkills().registerDefaultSkill(skill, Math.max(level, 1));
		data.getSkills().setSkillLevel(skill, level);
		// The form is set directly. Nothing here checks that the group and form exist or that the
		// skill unlocks them.
		data.getCharacter().setActiveForm(group, form);
		sync(player);
	}

	/**
	 * An angel with the Frieza, Saiyan and U7 vs U6 saga quests complete, {@code forms} forms unlocked (up to three
	 * super forms, the rest god forms), full energy, and nothing in the inventory but an angel staff bound to them in
	 * the main hand.
	 */
	public static void staffHolder(ServerPlayer player, int forms) {
		// character already syncs. The stats are fetched again below because the capability lookup
		// is what this method works on.
		character(player, "angel", "male", 0);
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (data == null)
			return;
		data.getPlayerQuestData().completeQuest(com.dragonminez.common.quest.PlayerQuestData.sagaQuestKey("frieza_saga", 16));
		// The saiyan saga's quest number comes from SpaceAccess.lastQuest(), not from a constant.
		data.getPlayerQuestData().completeQuest(com.dragonminez.common.quest.PlayerQuestData.sagaQuestKey("saiyan_saga", com.cysator.multiverse.SpaceAccess.lastQuest()));
		data.getPlayerQuestData().completeQuest(com.dragonminez.common.quest.PlayerQuestData.sagaQuestKey("u7vsu6_saga", 1));
		data.getSkills().registerDefaultSkill("superforms", 3);
		data.getSkills().registerDefaultSkill("godforms", 3);
		// Forms fill the super skill first, up to 3, and the rest go to the god skill. With forms
		// = 5, superforms is 3 and godforms is 2. With forms = 2, they are 2 and 0.
		data.getSkills().setSkillLevel("superforms", Math.min(3, forms));
		data.getSkills().setSkillLevel("godforms", Math.max(0, forms - 3));
		// Energy is filled to the maximum the stats report after the skill levels above have been
		// set.
		data.getResources().setCurrentEnergy(data.getMaxEnergy());

		ItemStack gift = new ItemStack(com.cysator.SparkingItems.ANGEL_STAFF.get());
		// The staff is bound while it is still a loose stack. It goes into the hand only after the
		// inventory is cleared on the next line, so the clearing cannot remove it.
		com.cysator.divine.AngelStaffBond.bind(player, gift);
		player.m_150109_().m_6211_();
		player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, gift);
		sync(player);
	}

	// ---------------------------------------------------------------- world

	/** Mark a planet destroyed, or restore it. */
	public static void ruin(ServerPlayer player, long planetId, boolean destroyed) {
		// The saved data always comes from this server level, whatever dimension the player is in.
		// The planet id is passed through unchecked.
		DeepSpaceSavedData saved = DeepSpaceSavedData.get(player.f_8924_.m_129783_());
		if (destroyed)
			saved.markPlanetDestroyed(planetId);
		else
			saved.restorePlanet(planetId);
	}

	// ---------------------------------------------------------------- the masters

	/** Spawn Whis in front of the player. */
	public static void spawnWhis(ServerPlayer player) {
		// Whis and Popo share one spawn path, and they differ only in the registry path.
		spawnMaster(player, "master_whis");
	}

	/** Remove the spawned masters. */
	public static void removeWhis(ServerPlayer player) {
		// Both masters carry the same tag, so this also removes a spawned Popo within range.
		removeMasters(player);
	}

	public static void spawnPopo(ServerPlayer player) {
		spawnMaster(player, "master_popo");
	}

	/** Spawn a DragonMineZ master two blocks ahead of the player, facing them, without AI and tagged for removal. */
	private static void spawnMaster(ServerPlayer player, String patron) {
		// The type is looked up as dragonminez:<patron>. A missing registration is logged and
		// nothing spawns.
		EntityType<?> type = ConquestRoster.find(patron);
		if (type == null) {
			CysaTor.LOGGER.error("[Audit] dragonminez:{} is missing", patron);
			return;
		}
		Entity master = type.m_20615_(player.m_284548_());
		// The entity factory can return null, and in that case nothing is spawned or logged.
		if (master == null)
			return;
		// The vertical part of the view is dropped and the rest normalised, so the master is
		// placed on the level plane in the direction the player faces, however far up or down they
		// look.
		Vec3 ahead = player.m_20154_().m_82542_(1, 0, 1).m_82541_();
		// The master stands two blocks along that heading at the player's height. Its yaw is the
		// player's yaw plus 180, so it faces back at them.
		master.m_7678_(player.m_20185_() + ahead.f_82479_ * 2, player.m_20186_(), player.m_20189_() + ahead.f_82481_ * 2,
				player.m_146908_() + 180f, 0f);
		// removeMasters and removeWhis find masters only by this tag.
		master.m_20049_("cysator_audit_whis");
		if (master instanceof net.minecraft.world.entity.Mob mob) {
			// AI is disabled only when the entity is a Mob. Any other entity type spawns
			// unchanged.
			mob.m_21557_(true);
		}
		player.m_284548_().m_7967_(master);
	}

	// ---------------------------------------------------------------- equipment and dummies

	/**
	 * Put an item in the player's main hand and set power release to 100. {@code item} is a registry id, or "" for
	 * bare hands; {@code kiType} is a ki-weapon type, or "" for none. With a ki weapon, ki manipulation is learned and
	 * switched on; without one, it is switched off.
	 */
	public static void weapon(ServerPlayer player, String item, String kiType) {
		// An empty id gives the empty stack, which leaves the main hand bare. Otherwise the id is
		// parsed and looked up in the item registry.
		ItemStack stack = item.isEmpty() ? ItemStack.f_41583_
				: new ItemStack(ForgeRegistries.ITEMS.getValue(net.minecraft.resources.ResourceLocation.parse(item)));
		// The item is placed even when the stats capability is missing. Only the stat changes
		// below depend on it.
		player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, stack);
		StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
			data.getResources().setPowerRelease(100);
			if (!kiType.isEmpty()) {
				data.getSkills().registerDefaultSkill("kimanipulation", 1);
				// The level becomes at least 1 and keeps any higher level already learned. An
				// existing 3 stays 3, and 0 becomes 1.
				data.getSkills().setSkillLevel("kimanipulation", Math.max(1, data.getSkills().getSkillLevel("kimanipulation")));
				// Learned and switched on.
				data.getSkills().setSkillActive("kimanipulation", true);
				data.getStatus().setKiWeaponType(kiType);
			} else {
				// Without a ki type, only the skill is switched off, and its level is left as it
				// was.
				data.getSkills().setSkillActive("kimanipulation", false);
			}
			// The sync runs inside the lambda, so it happens only when stats were present and
			// changed.
			sync(player);
		});
	}

	/** An invulnerable husk without AI, two and a half blocks ahead of the player, facing them. */
	public static void spawnDummy(ServerPlayer player) {
		// The one-argument form always makes the dummy invulnerable.
		spawnDummy(player, true);
	}

	/** As {@link #spawnDummy(ServerPlayer)}, with the invulnerability chosen. */
	public static void spawnDummy(ServerPlayer player, boolean invulnerable) {
		net.minecraft.world.entity.monster.Husk dummy =
				net.minecraft.world.entity.EntityType.f_20458_.m_20615_(player.m_284548_());
		if (dummy == null)
			return;
		Vec3 ahead = player.m_20154_().m_82542_(1, 0, 1).m_82541_();
		// The dummy goes 2.5 blocks along the flattened heading, with the same facing rule as the
		// masters (player yaw plus 180).
		dummy.m_7678_(player.m_20185_() + ahead.f_82479_ * 2.5, player.m_20186_(), player.m_20189_() + ahead.f_82481_ * 2.5,
				player.m_146908_() + 180f, 0f);
		dummy.m_21557_(true);
		dummy.m_20331_(invulnerable);
		dummy.m_21530_();
		// techTarget, lineUp and lineUpMoving share this tag, so removeDummy, turnDummies and
		// techDummy act on all of their entities alike.
		dummy.m_20049_("cysator_audit_dummy");
		player.m_284548_().m_7967_(dummy);
	}

	/** Remove the audit dummies within 16 blocks. */
	public static void removeDummy(ServerPlayer player) {
		// The search box is the player's bounding box grown by 16 on every side. A null exclusion
		// means no entity is skipped, and only tagged entities are returned.
		for (Entity entity : player.m_284548_().m_6249_((Entity) null,
				player.m_20191_().m_82400_(16), e -> e.m_19880_().contains("cysator_audit_dummy"))) {
			// Removal is per entity in the returned list. Tagged entities outside the box stay in
			// the world.
			entity.m_146870_();
		}
	}

	/** Remove the spawned masters within 16 blocks. */
	public static void removeMasters(ServerPlayer player) {
		for (Entity entity : player.m_284548_().m_6249_((Entity) null,
				player.m_20191_().m_82400_(16), e -> e.m_19880_().contains("cysator_audit_whis"))) {
			entity.m_146870_();
		}
	}

	// ---------------------------------------------------------------- the path

	/** Set the angel path stage in the player's persisted data; a stage of 0 or less leaves the path empty. */
	public static void pathStage(ServerPlayer player, int stage) {
		// The angel path lives inside the player's persisted sub-tag, not at the root of the
		// persistent data.
		net.minecraft.nbt.CompoundTag root = player.getPersistentData();
		net.minecraft.nbt.CompoundTag persisted = root.m_128469_(Player.PERSISTED_NBT_TAG);
		// A fresh tag replaces the whole angel path entry, so any other keys it held are dropped.
		// For a stage of 0 or less the entry becomes an empty compound.
		var tag = new net.minecraft.nbt.CompoundTag();
		if (stage > 0) {
			tag.m_128405_("stage", stage);
		}
		persisted.m_128365_("cysator_angel_path", tag);
		// The persisted tag is written back to the root, so a sub-tag that was first made by this
		// call is actually stored.
		root.m_128365_(Player.PERSISTED_NBT_TAG, persisted);
	}

	// ---------------------------------------------------------------- skills

	/** Set a skill to the level its test needs, registering it first where nothing does. */
	public static void skill(ServerPlayer player, String id, int level) {
		StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
			// The same register-then-set pair as in form: a level of 0 still registers the skill,
			// at 1, before setting it to 0.
			data.getSkills().registerDefaultSkill(id, Math.max(level, 1));
			data.getSkills().setSkillLevel(id, level);
			sync(player);
		});
	}

	// ---------------------------------------------------------------- the form editor

	/**
	 * Copy the angel's forms into a scratch group "cysator_audit", load it, and open the utilities menu.
	 */
	public static void formEditorSetup(ServerPlayer player) {
		try {
			// The config directory comes from FormCatalogue. The scratch file is written next to
			// the real angel forms file.
			java.nio.file.Path forms = com.cysator.utilities.FormCatalogue.configDir().resolve("races/angel/forms");
			java.nio.file.Path real = forms.resolve("angelforms.json");

			// Reading, parsing, writing and reloading all sit in one try. If any step fails, later
			// steps are skipped, the error is logged and the menu still opens.
			com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(
					java.nio.file.Files.readString(real)).getAsJsonObject();
			// The copy is a group of its own.
			json.addProperty("groupName", "cysator_audit");

			// The scratch file is written whole each time, replacing any copy left by an earlier
			// setup.
			java.nio.file.Files.writeString(forms.resolve("cysator_audit.json"),
					new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(json));

			// The reload key is the path under the config directory without the .json ending,
			// matching the file just written.
			ConfigManager.reloadSpecificConfig("races/angel/forms/cysator_audit");
		} catch (Exception e) {
			CysaTor.LOGGER.error("[Audit] scratch form group not written", e);
		}

		openUtilities(player);
	}

	/** Make the player an operator and open the utilities menu on their client. */
	public static void openUtilities(ServerPlayer player) {
		// Operator status is granted every time the menu is opened here. Nothing in this class
		// takes it away.
		player.f_8924_.m_6846_().m_5749_(player.m_36316_());
		// The packet carries 0, the catalogue as text, an empty list and the literal text "open".
		// The menu contents come from FormCatalogue at the moment of the call.
		UltraNetwork.toPlayer(player, new UtilitiesDataS2CPacket(
				0, com.cysator.utilities.FormCatalogue.catalogue().toString(),
				java.util.List.of(), net.minecraft.network.chat.Component.m_237113_("open")));
	}

	// ---------------------------------------------------------------- the race editor

	/** Keep the angel race files so the cleanup can put them back, then open the utilities menu. */
	public static void raceEditorSetup(ServerPlayer player) {
		try {
			java.nio.file.Path angel = com.cysator.utilities.FormCatalogue.configDir().resolve("races/angel");
			// The bytes are kept exactly as read, with no parsing. If a read fails, the field
			// keeps whatever it held before, which may be bytes from an earlier setup or null.
			raceCharacter = java.nio.file.Files.readAllBytes(angel.resolve("character.json"));
			raceStats = java.nio.file.Files.readAllBytes(angel.resolve("stats.json"));
		} catch (Exception e) {
			CysaTor.LOGGER.error("[Audit] angel race files not kept", e);
		}

		// The menu opens whether or not the files were kept.
		openUtilities(player);
	}

	/** Put the angel race files back the way they were found, and reload them. */
	public static void raceEditorCleanup(ServerPlayer player) {
		try {
			java.nio.file.Path angel = com.cysator.utilities.FormCatalogue.configDir().resolve("races/angel");
			if (raceCharacter != null) {
				// Each file is written back and reloaded on its own, so a missing copy of one file
				// does not stop the other from being restored.
				java.nio.file.Files.write(angel.resolve("character.json"), raceCharacter);
				ConfigManager.reloadSpecificConfig("races/angel/character");
			}
			if (raceStats != null) {
				java.nio.file.Files.write(angel.resolve("stats.json"), raceStats);
				ConfigManager.reloadSpecificConfig("races/angel/stats");
			}
		} catch (Exception e) {
			// A failure while writing the first file also skips the second, because both are in
			// the same try.
			CysaTor.LOGGER.error("[Audit] angel race files not restored", e);
		}
	}

	/** Delete the scratch form group, and clear the names and dodges kept for its forms. */
	public static void formEditorCleanup(ServerPlayer player) {
		try {
			// deleteIfExists does not fail on a missing file. Any other error is swallowed by the
			// catch below.
			java.nio.file.Files.deleteIfExists(com.cysator.utilities.FormCatalogue.configDir()
					.resolve("races/angel/forms/cysator_audit.json"));
		} catch (Exception ignored) {
			// A file that is already gone is the state we wanted.
		}
		// Blank the scratch forms' names and dodge settings.
		for (String form : new String[] {"haloawakening", "attendant", "celestialguide", "haloawakening_copy"}) {
			// These four form ids are fixed. A form added to the scratch group under another id
			// keeps its text and dodge entries. Text is blanked with an empty string, and dodge
			// settings are cleared by putting null.
			com.cysator.utilities.FormText.put("race.dragonminez.angel.form.cysator_audit." + form, "");
			com.cysator.utilities.FormDodge.put("angel/cysator_audit/" + form, null);
		}
	}

	// ---------------------------------------------------------------- form surgery

	/** Clear the player's active form. */
	public static void clearForm(ServerPlayer player) {
		StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
			// clearActiveForm takes the player as well as the data, and the change is then synced.
			data.getCharacter().clearActiveForm(player);
			sync(player);
		});
	}

	/**
	 * A human with the Frieza and Saiyan saga quests complete, in survival, holding a Super Dragon Ball radar and
	 * nothing else: in deep space when {@code ascended}, otherwise seated in a pod where they stand.
	 */
	public static void podPilot(ServerPlayer player, boolean ascended) {
		// The character call resets race, colours and quests and syncs before the saga quests
		// below are added.
		character(player, "human", "male", 0);
		StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
			data.getPlayerQuestData().completeQuest(PlayerQuestData.sagaQuestKey("frieza_saga", 16));
			// The second saga quest uses the same SpaceAccess.lastQuest() number as staffHolder.
			data.getPlayerQuestData().completeQuest(PlayerQuestData.sagaQuestKey("saiyan_saga", com.cysator.multiverse.SpaceAccess.lastQuest()));
			sync(player);
		});
		// Pods near the player's current spot are removed, and the player dismounted, before any
		// travel.
		removePods(player);

		// Survival is set here, before the dimension check, so an early return still leaves the
		// player in survival with their pods removed.
		player.m_143403_(net.minecraft.world.level.GameType.SURVIVAL);
		// No cooldown on entering deep space.
		player.getPersistentData().m_128405_("NoeaDeepSpaceEntryCooldown", 0);

		// With ascended the player goes to the deep space level; otherwise they stay on this
		// server level at their current position.
		var level = ascended ? player.f_8924_.m_129880_(DeepSpaceTravel.SPACE) : player.f_8924_.m_129783_();
		if (level == null) {
			CysaTor.LOGGER.error("[Audit] no deep space dimension");
			return;
		}
		// Deep space always uses the fixed point (2400.5, 150, 2400.5). On the ground, the
		// player's own coordinates are kept, so the teleport only puts them in that level.
		double x = ascended ? 2400.5 : player.m_20185_();
		double y = ascended ? 150.0 : player.m_20186_();
		double z = ascended ? 2400.5 : player.m_20189_();
		// The player is dismounted again right before the teleport, in case they were riding
		// something the pod removal did not cover.
		player.m_8127_();
		player.m_8999_(level, x, y, z, 0f, 0f);
		// The pod is made after the teleport, so it spawns where the player now stands.
		if (!ascended)
			boardPod(player);
		// The inventory is cleared last, and the radar is then the only item.
		player.m_150109_().m_6211_();
		player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND,
				new ItemStack(DeepSpaceItems.SUPER_DRAGON_BALL_RADAR.get()));
	}

	// ---------------------------------------------------------------- the ground

	/**
	 * Stand the player on the ground 24 blocks off the overworld spawn on both axes, at midday with clear weather,
	 * marked alive.
	 */
	public static void ground(ServerPlayer player) {
		var level = player.f_8924_.m_129783_();
		// The x and z offsets are taken from the level's shared spawn position, not from the
		// player.
		BlockPos spawn = level.m_220360_();
		// The target column is 24 blocks from spawn on both axes. With spawn at (0, y, 0) it is x
		// = 24, z = 24.
		int x = spawn.m_123341_() + 24, z = spawn.m_123343_() + 24;
		// Load the chunk so its height can be read.
		level.m_6325_(x >> 4, z >> 4);
		// The height comes from the heightmap that ignores leaves, so the player is placed on
		// solid ground rather than on a tree canopy.
		int y = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		level.m_8615_(6_000L);
		level.m_8606_(6_000, 0, false, false);
		StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data ->
				data.getStatus().setAlive(true));
		// The player is raised 0.2 above the column's height and centred on the block.
		player.m_8999_(level, x + 0.5, y + 0.2, z + 0.5, 180f, 10f);
	}

	/**
	 * A flat 57 by 57 floor at y 169, 24 blocks off the overworld spawn on both axes, cleared of everything but players
	 * around it, at midday with clear weather; the player stands in its middle, marked alive.
	 */
	public static void field(ServerPlayer player) {
		var level = player.f_8924_.m_129783_();
		BlockPos spawn = level.m_220360_();
		// The anchor is at y 170. The floor built at dy -1 is at 169 and the layer under it at
		// 168, matching the doc.
		BlockPos at = new BlockPos(spawn.m_123341_() + 24, 170, spawn.m_123343_() + 24);

		// dx and dz run from -28 to 28, which is 57 columns each way.
		for (int dx = -28; dx <= 28; dx++)
			for (int dz = -28; dz <= 28; dz++) {
				// Load each column's chunk before building on it.
				level.m_6325_(at.m_123341_() + dx >> 4, at.m_123343_() + dz >> 4);
				// The first block goes in the top layer, where the player stands. The next line
				// puts a second block under it. Both use flag 2.
				level.m_7731_(at.m_7918_(dx, -1, dz), Blocks.f_50440_.m_49966_(), 2);
				// The chunk coordinate above is (x + dx) >> 4, since + binds tighter than >>. With
				// x = 100 and dx = -28, that gives 72 >> 4 = 4. The shift rounds negative values
				// down, so -5 gives -1.
				level.m_7731_(at.m_7918_(dx, -2, dz), Blocks.f_50493_.m_49966_(), 2);
			}

		level.m_8615_(6_000L);
		level.m_8606_(6_000, 0, false, false);

		// Remove every non-player entity around the field.
		for (Entity stray : level.m_6443_(Entity.class,
				new net.minecraft.world.phys.AABB(at).m_82377_(96, 64, 96), e -> !(e instanceof Player))) {
			// The box is the anchor block grown by 96 across and 64 up and down. Every entity in
			// it except players is removed, including items and spawned fixtures.
			stray.m_146870_();
		}

		StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data ->
				data.getStatus().setAlive(true));
		// The player arrives centred over the anchor block, 0.2 above the floor.
		player.m_8999_(level, at.m_123341_() + 0.5, at.m_123342_() + 0.2, at.m_123343_() + 0.5, 180f, 4f);
	}

	// ---------------------------------------------------------------- rivals and bounties

	/** Ready the rival and call it out; a refusal is logged. */
	public static void rivalCall(ServerPlayer player) {
		// ready must run before challenge, because challenge calls the rival that ready has set
		// up.
		com.cysator.journal.Rival.ready(player);
		// challenge returns a reason text when the rival does not come, and null when it does.
		var none = com.cysator.journal.Rival.challenge(player);
		if (none != null)
			CysaTor.LOGGER.warn("[Audit] the rival did not come: {}", none.getString());
	}

	/**
	 * Fell every bounty within 64 blocks with a player attack from the player, killing it outright if it survives.
	 */
	public static void bountyFell(ServerPlayer player) {
		for (net.minecraft.world.entity.LivingEntity foe : player.m_284548_().m_6443_(
				net.minecraft.world.entity.LivingEntity.class, player.m_20191_().m_82400_(64),
				e -> e.getPersistentData().m_128403_("cysator_bounty"))) {
			// The field is reset before every hit, so foes hit one after another in the same pass
			// are not skipped.
			foe.f_19802_ = 0;
			// The damage is fifty times the foe's maximum health, attributed to the player as a
			// player attack. A foe with 20 maximum health takes 1000.
			foe.m_6469_(player.m_269291_().m_269075_(player), foe.m_21233_() * 50f);
			// Anything that survives the hit, for instance through resistance or cancelled damage,
			// is killed outright.
			if (foe.m_6084_())
				foe.m_6074_();
		}
	}

	/** Hurt every rival within 64 blocks by the given share of its maximum health, as magic damage. */
	public static void rivalHurt(ServerPlayer player, float fraction) {
		for (net.minecraft.world.entity.LivingEntity foe : player.m_284548_().m_6443_(
				net.minecraft.world.entity.LivingEntity.class, player.m_20191_().m_82400_(64),
				e -> e.getPersistentData().m_128403_("cysator_rival"))) {
			foe.f_19802_ = 0;
			// The damage is the fraction times maximum health, with no clamping. A fraction of
			// 0.25 on 200 health deals 50. Unlike bountyFell, a survivor is not killed afterwards.
			foe.m_6469_(player.m_269291_().m_269264_(), foe.m_21233_() * fraction);
		}
	}

	/** Four invulnerable iron golems without AI standing around the player. */
	public static void bystanders(ServerPlayer player) {
		// Each pair is an x and z offset from the player's feet. The four golems stand at fixed
		// world offsets, whatever way the player faces.
		for (double[] at : new double[][] {{0, -2.2}, {1.6, -3.6}, {3.8, 0.4}, {-1.2, 4.6}}) {
			net.minecraft.world.entity.animal.IronGolem golem =
					net.minecraft.world.entity.EntityType.f_20460_.m_20615_(player.m_284548_());
			if (golem == null)
				continue;
			// All golems get yaw 0 and the player's height, whatever the ground under them.
			golem.m_7678_(player.m_20185_() + at[0], player.m_20186_(), player.m_20189_() + at[1], 0f, 0f);
			golem.m_21557_(true);
			golem.m_20331_(true);
			golem.m_21530_();
			player.m_284548_().m_7967_(golem);
		}
	}

	// ---------------------------------------------------------------- the body

	/** Set the player's hair id. */
	public static void hair(ServerPlayer player, int hair) {
		StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
			data.getCharacter().setHairId(hair);
			sync(player);
		});
	}

	// ---------------------------------------------------------------- stack forms and deep space

	/**
	 * Put the character in a stack form, with its skill at level 2 and a permanent aura; an empty {@code form} clears
	 * the stack form and the aura.
	 */
	public static void stackForm(ServerPlayer player, String form, String stack) {
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (data == null)
			return;
		// The permanent aura follows whether a form is given: on with a form, off for an empty
		// one.
		data.getStatus().setPermanentAura(!form.isEmpty());
		if (form.isEmpty()) {
			data.getCharacter().clearActiveStackForm(player);
		} else {
			// The form id doubles as the skill id, set to level 2.
			data.getSkills().registerDefaultSkill(form, 2);
			data.getSkills().setSkillLevel(form, 2);
			// True Ultra Instinct is learned as well, at level 1.
			data.getSkills().registerDefaultSkill("trueultrainstinct", 1);
			data.getSkills().setSkillLevel("trueultrainstinct", 1);
			// The stack argument is used only here, so for an empty form it is ignored.
			data.getCharacter().setActiveStackForm(form, stack);
		}
		sync(player);
	}

	/** Put the player, as a spectator and out of any pod, at a place in deep space looking the given way. */
	public static void spaceWatcher(ServerPlayer player, double x, double y, double z, float yaw, float pitch) {
		// Deep space is looked up first. When it is missing, nothing changes: no pod removal and
		// no game mode switch.
		var level = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
		if (level == null) {
			CysaTor.LOGGER.error("[Audit] no deep space dimension");
			return;
		}
		// Pods are removed around the player's current position before they leave it.
		removePods(player);
		player.m_143403_(net.minecraft.world.level.GameType.SPECTATOR);
		player.m_8999_(level, x, y, z, yaw, pitch);
	}

	/** Watch the generated body of a kind nearest to the home system, from {@code across} of its radii away. */
	public static void watchBody(ServerPlayer player, int kind, double across) {
		// A palette of -1 means any palette, and the view is not turned aside.
		watchBody(player, kind, -1, across, 0f);
	}

	/**
	 * As above; a {@code palette} of 0 or more takes only bodies of that palette, searches farther, and looks from the
	 * side of the star nearest the body. A star (kind 4) is watched from whichever of sixteen headings is clearest of
	 * other stars. The view is turned {@code swing} degrees aside.
	 */
	public static void watchBody(ServerPlayer player, int kind, int palette, double across, float swing) {
		var level = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
		if (level == null)
			return;
		// This home point is repeated in watchHole and showDestruction, and all three searches
		// centre on it.
		Vec3 sojourn = new Vec3(-175, 150, 700);
		DeepSpaceLandmarksPacket.Entry body = null;
		double nearest = Double.MAX_VALUE;
		// The search radius is 9000 blocks with no palette and 16000 with one.
		List<DeepSpaceLandmarksPacket.Entry> out = DeepSpaceEvents.galaxyBodiesWithoutTreasure(level, sojourn,
				palette < 0 ? 9000 : 16000);
		for (var entry : out) {
			// Type 0 is a celestial body.
			if (entry.type() != 0 || entry.bodyKind() != kind)
				continue;
			// With a palette, bodies of other palettes are skipped. With -1, no body is rejected
			// here.
			if (palette >= 0 && entry.palette() != palette)
				continue;
			// Distance is measured to the body's visual centre. On a tie, the first body found
			// stays chosen, since only a strictly smaller distance replaces it.
			double d = GalaxyNavigationService.visualCenter(entry).m_82554_(sojourn);
			if (d < nearest) {
				nearest = d;
				body = entry;
			}
		}
		if (body == null) {
			CysaTor.LOGGER.error("[Audit] no body of kind {} (palette {}) near the home system", kind, palette);
			return;
		}
		Vec3 star = GalaxyNavigationService.visualCenter(body);
		// The radius scales the viewing distance: the viewpoint ends up rad times across from the
		// centre, before the band clamp.
		double rad = GalaxyNavigationService.radius(body);

		// The side to look from: the home system's, or with a palette the nearest star's.
		Vec3 lamp = sojourn;
		// The lamp is picked only with a palette. It is used only in the non-star branch below, so
		// for a star with a palette this search has no effect.
		if (palette >= 0) {
			double lamper = Double.MAX_VALUE;
			for (var entry : out) {
				// Only kind-4 bodies, stars, can be the lamp. The candidates come from the same
				// list as the body.
				if (entry.type() != 0 || entry.bodyKind() != 4)
					continue;
				Vec3 the = GalaxyNavigationService.visualCenter(entry);
				// The lamp is only ever compared against other candidates, so whatever measure
				// this returns only decides which star is kept.
				double d = the.m_82557_(star);
				if (d < lamper) {
					lamper = d;
					lamp = the;
				}
			}
		}

		Vec3 toward;
		if (kind == 4) {
			// Try sixteen headings and keep the one whose nearest other star is farthest off, stopping early at 900 blocks.
			double best = -Double.MAX_VALUE;
			toward = null;
			for (int turned = 0; turned < 16; turned++) {
				// Each step turns the base offset by a sixteenth of a full circle, 22.5 degrees,
				// so the sixteen headings share one tilt.
				var offset = new Vec3(0.55, 0.2, -0.8).m_82524_((float) (2 * Math.PI * turned / 16.0));
				// Every heading is scaled to the same length, rad times across, before clamping.
				var open = offset.m_82541_().m_82490_(rad * across);
				// The clamp may shorten the height part of the offset, so the eye point can sit
				// lower or higher than the heading alone would give.
				var slot = inBand(star, open);
				double clear = Double.MAX_VALUE;
				var eye = star.m_82549_(slot);
				for (var entry : out) {
					// The watched star is left out by id, so only other stars count against a
					// heading.
					if (entry.type() != 0 || entry.bodyKind() != 4 || entry.id() == body.id())
						continue;
					// Clearance is the distance from the eye to another star minus the length of
					// the offset. With a star 1000 away and an offset of 300, the clearance is
					// 700. The worst (smallest) value over all other stars is kept.
					clear = Math.min(clear, GalaxyNavigationService.visualCenter(entry).m_82554_(eye) - slot.m_82553_());
				}
				// A strictly larger clearance replaces the best, so on ties the earlier heading
				// wins.
				if (clear > best) {
					best = clear;
					toward = slot;
				}
				// With no other star in the list, clear stays at its maximum, so the first heading
				// is kept and the loop stops at once.
				if (clear > 900)
					break;
			}
		} else
			toward = inBand(star, lamp.m_82546_(star).m_82541_().m_82520_(0.75, 0.25, 0.35).m_82541_().m_82490_(rad * across));

		Vec3 stand = star.m_82549_(toward);
		// The gaze starts at eye height, not the feet, so the star is centred in the view.
		Vec3 gaze = star.m_82546_(stand.m_82520_(0, player.m_20192_(), 0));
		// Yaw uses the game's convention, where 0 looks toward +z. A gaze along +x gives atan2(-1,
		// 0), which is -90 degrees. swing is then added.
		float yaw = (float) java.lang.Math.toDegrees(java.lang.Math.atan2(-gaze.f_82479_, gaze.f_82481_)) + swing;
		// Pitch is the negated elevation. A gaze 45 degrees upward gives -45, and one pointing
		// down gives a positive pitch.
		float pitch = (float) -java.lang.Math.toDegrees(java.lang.Math.atan2(gaze.f_82480_,
				java.lang.Math.sqrt(gaze.f_82479_ * gaze.f_82479_ + gaze.f_82481_ * gaze.f_82481_)));
		spaceWatcher(player, stand.f_82479_, stand.f_82480_, stand.f_82481_, yaw, pitch);
		// The log reports the rounded radius and both points, so a missing or misplaced body can
		// be traced from the server log.
		CysaTor.LOGGER.info("[Audit] watching body kind {} palette {} (radius {}) at {} from {}", kind,
				body.palette(), Math.round(GalaxyNavigationService.radius(body)), star, stand);
	}

	/**
	 * Move an offset from {@code star} so that the point it reaches lies within the height band, keeping the offset's
	 * length and horizontal heading.
	 */
	public static Vec3 inBand(Vec3 star, Vec3 offset) {
		// This is the height part of the offset after the target height is clamped into the band.
		// With a star at y 280 and an offset y of 50, 330 clamps to 300, giving 20.
		double y = Math.max(BAND_LOW, Math.min(BAND_HIGH, star.f_82480_ + offset.f_82480_)) - star.f_82480_;
		// An offset whose end is already inside the band is returned unchanged.
		if (Math.abs(y - offset.f_82480_) < 1e-6)
			return offset;
		double length = offset.m_82553_();
		// The horizontal length is recomputed so the total length stays the same. With a length of
		// 100 and a new height of 20, it is sqrt(10000 - 400), about 97.98. If the clamped height
		// exceeds the length, the max keeps this at 0.
		double flat = Math.sqrt(Math.max(length * length - y * y, 0));
		double sp = Math.sqrt(offset.f_82479_ * offset.f_82479_ + offset.f_82481_ * offset.f_82481_);
		// A purely vertical offset has no horizontal heading, so +x is used for it.
		double ux = sp < 1e-6 ? 1 : offset.f_82479_ / sp;
		double uz = sp < 1e-6 ? 0 : offset.f_82481_ / sp;
		// Only the horizontal length changes, so the heading seen from above is kept.
		return new Vec3(ux * flat, y, uz * flat);
	}

	// ---------------------------------------------------------------- the pod

	/** Seat the player in a new space pod where they stand. */
	public static void boardPod(ServerPlayer player) {
		var level = player.m_284548_();
		// A new pod is made on every call. Nothing here removes older pods first; podPilot calls
		// removePods beforehand.
		SpacePodEntity pod = new SpacePodEntity(MainEntities.SPACE_POD.get(), level);
		pod.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), 0, 0);
		// The player is seated only if the level accepted the pod. The ride is forced.
		if (level.m_7967_(pod)) {
			player.m_7998_(pod, true);
		}
	}

	/** Dismount the player and remove the space pods within 48 blocks. */
	public static void removePods(ServerPlayer player) {
		// The player is dismounted first, so the pod they ride is free when it is removed.
		player.m_8127_();
		// Every space pod within 48 blocks is removed, not only ones made by this class.
		for (var pod : player.m_284548_().m_45976_(SpacePodEntity.class,
				player.m_20191_().m_82400_(48))) {
			pod.m_146870_();
		}
	}

	/** Describe the player's dimension, position, universe and vehicle. */
	public static String whereabouts(ServerPlayer player) {
		var mv = Multiverse.get(player.f_8924_);
		// Two universe values are given: the one MultiverseService reports for the player, and the
		// one the multiverse computes from x and z alone. A mismatch between them is visible in
		// the text.
		return (player.m_9236_().m_46472_().m_135782_() + " at " + player.m_20183_()
				+ ", Universe " + MultiverseService.here(player)
				+ " (by position " + mv.universeAt(player.m_20185_(), player.m_20189_()) + ")"
				+ ", riding " + (player.m_20202_() == null ? "nothing" : player.m_20202_().m_6095_().m_20675_()));
	}

	/**
	 * Every stats change in this class ends here, so the client and anyone tracking the player
	 * receive the same state.
	 */
	private static void sync(ServerPlayer player) {
		NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
	}

	// ---------------------------------------------------------------- the time skip

	/** A husk and a saga Saibaman ahead of the player, one to each side, facing them. */
	public static void timeSkipTargets(ServerPlayer player) {
		var level = player.m_284548_();
		// The flattened heading drives both placements. (-z, x) and (z, -x) of it point to the two
		// sides.
		Vec3 ahead = player.m_20154_().m_82542_(1, 0, 1).m_82541_();
		var dummy = EntityType.f_20458_.m_20615_(level);
		if (dummy != null) {
			// The husk is 4 blocks ahead and 2 to one side. It keeps its AI and has no audit tag,
			// so removeDummy ignores it and clearTimeSkipTargets removes it by class.
			dummy.m_7678_(player.m_20185_() + ahead.f_82479_ * 4 - ahead.f_82481_ * 2,
					player.m_20186_(), player.m_20189_() + ahead.f_82481_ * 4 + ahead.f_82479_ * 2, player.m_146908_() + 180f, 0f);
			dummy.m_21530_();
			level.m_7967_(dummy);
		}
		SagaSaibamanEntity saibaman = MainEntities.SAGA_SAIBAMAN.get().m_20615_(level);
		if (saibaman != null) {
			// The Saibaman is 5 ahead and 2 to the opposite side, so the two targets do not
			// overlap.
			saibaman.m_7678_(player.m_20185_() + ahead.f_82479_ * 5 + ahead.f_82481_ * 2,
					player.m_20186_(), player.m_20189_() + ahead.f_82481_ * 5 - ahead.f_82479_ * 2, player.m_146908_() + 180f, 0f);
			saibaman.m_21530_();
			level.m_7967_(saibaman);
		}
	}

	/** Set every saga entity within 20 blocks to twice the player's battle power, at least 10. */
	public static void strengthenTimeSkipTarget(ServerPlayer player) {
		double power = StatsProvider.get(StatsCapability.INSTANCE, player)
				.map(StatsData::getBattlePowerExact).orElse(100.0);
		for (var entity : player.m_284548_().m_6249_(player, player.m_20191_().m_82400_(20),
				e -> e instanceof DBSagasEntity)) {
			((DBSagasEntity) entity).setBattlePower((int) Math.min(Integer.MAX_VALUE, Math.max(10, power * 2)));
			// The log prints twice the power rounded but unbounded, so it can differ from the
			// value that was set.
			CysaTor.LOGGER.info("[Audit] time skip target {} set to {} (player {})",
					entity.m_6095_().m_147048_(), Math.round(power * 2), Math.round(power));
		}
	}

	/** Remove the husks and saga entities within 20 blocks. */
	public static void clearTimeSkipTargets(ServerPlayer player) {
		// Every husk within 20 blocks is removed, including audit dummies and tech targets, not
		// only those spawned by timeSkipTargets. The player is excluded from the search.
		for (var entity : player.m_284548_().m_6249_(player, player.m_20191_().m_82400_(20),
				e -> e instanceof net.minecraft.world.entity.monster.Husk || e instanceof DBSagasEntity)) {
			entity.m_146870_();
		}
	}

	// ---------------------------------------------------------------- black hole

	/**
	 * Watch the black hole nearest the home system from {@code across} blocks away, {@code high} degrees above the
	 * horizontal, on the home system's side.
	 */
	public static void watchHole(ServerPlayer player, double across, double high) {
		var level = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
		if (level == null)
			return;
		Vec3 sojourn = new Vec3(-175, 150, 700);
		DeepSpaceLandmarksPacket.Entry best = null;
		double nearest = Double.MAX_VALUE;
		// The search radius is 12000 blocks around the same home point as watchBody.
		for (var entry : DeepSpaceEvents.galaxyBodiesWithoutTreasure(level, sojourn, 12000)) {
			// Type 1 is a black hole.
			if (entry.type() != 1)
				continue;
			// Black holes are measured from their raw coordinates, not from a visual centre as
			// bodies are.
			double d = new Vec3(entry.x(), entry.y(), entry.z()).m_82554_(sojourn);
			if (d < nearest) {
				nearest = d;
				best = entry;
			}
		}
		if (best == null) {
			CysaTor.LOGGER.error("[Audit] no black hole within 12000 blocks of the home system");
			return;
		}
		Vec3 centre = new Vec3(best.x(), best.y(), best.z());
		// Stand on the home system's side of the hole.
		Vec3 side = new Vec3(sojourn.f_82479_ - centre.f_82479_, 0, sojourn.f_82481_ - centre.f_82481_).m_82541_();
		double alt = Math.toRadians(high);
		// The offset has length across at the given elevation. With across 400 and 30 degrees, it
		// is 346.4 horizontally and 200 up. inBand may then change the height while keeping the
		// length.
		Vec3 offset = inBand(centre, new Vec3(
				side.f_82479_ * Math.cos(alt) * across, Math.sin(alt) * across, side.f_82481_ * Math.cos(alt) * across));
		Vec3 stand = centre.m_82549_(offset);
		// Face the hole's centre from eye height.
		Vec3 gaze = centre.m_82546_(stand.m_82520_(0, player.m_20192_(), 0));
		float yaw = (float) java.lang.Math.toDegrees(java.lang.Math.atan2(-gaze.f_82479_, gaze.f_82481_));
		float pitch = (float) -java.lang.Math.toDegrees(java.lang.Math.atan2(gaze.f_82480_,
				java.lang.Math.sqrt(gaze.f_82479_ * gaze.f_82479_ + gaze.f_82481_ * gaze.f_82481_)));
		spaceWatcher(player, stand.f_82479_, stand.f_82480_, stand.f_82481_, yaw, pitch);
		// The logged angle comes from the offset actually used, with asin clamped to [-1, 1] and
		// across floored at 1. It can differ from the angle asked for when the band moved the
		// viewpoint.
		CysaTor.LOGGER.info("[Audit] watching the black hole at {} from {} blocks, {} degrees up (asked {})",
				centre, Math.round(across), Math.round(java.lang.Math.toDegrees(java.lang.Math.asin(Math.max(-1, Math.min(1,
						offset.f_82480_ / Math.max(1, across)))))), Math.round(high));
	}

	// ---------------------------------------------------------------- techniques

	/**
	 * A husk without AI and with 1024 health, {@code ahead} blocks in front of the player, facing them and tagged as an
	 * audit dummy.
	 */
	public static void techTarget(ServerPlayer player, double ahead) {
		net.minecraft.world.entity.monster.Husk husk = net.minecraft.world.entity.EntityType.f_20458_.m_20615_(player.m_284548_());
		if (husk == null)
			return;
		// Placement uses the flattened heading, so ahead is a horizontal distance.
		Vec3 gaze = player.m_20154_().m_82542_(1, 0, 1).m_82541_();
		husk.m_7678_(player.m_20185_() + gaze.f_82479_ * ahead, player.m_20186_(), player.m_20189_() + gaze.f_82481_ * ahead, player.m_146908_() + 180f, 0f);
		husk.m_21557_(true);
		husk.m_21530_();
		// Health is raised only when the entity has that attribute. Both the base value and the
		// current health are set to 1024.
		if (husk.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_) != null) {
			husk.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(1024);
			husk.m_21153_(1024);
		}
		// With this tag the husk is found by techDummy and removed by removeDummy along with the
		// other dummies.
		husk.m_20049_("cysator_audit_dummy");
		player.m_284548_().m_7967_(husk);
	}

	/**
	 * This returns the first living, tagged entity the 24-block search yields, and null when there
	 * is none.
	 */
	private static net.minecraft.world.entity.LivingEntity techDummy(ServerPlayer player) {
		for (Entity e : player.m_284548_().m_6249_((Entity) null, player.m_20191_().m_82400_(24),
				x -> x.m_19880_().contains("cysator_audit_dummy"))) {
			if (e instanceof net.minecraft.world.entity.LivingEntity living)
				return living;
		}
		return null;
	}

	/** Show a technique's cast effect around the player, in its exterior colour (white for an unknown technique). */
	public static void techCast(ServerPlayer player, String key) {
		var the = com.dragonminez.common.stats.techniques.PredefinedTechniques.REGISTRY.get(key);
		// An unknown key gives white (0xFFFFFF) instead of failing, and the effect is still sent.
		int colour = the == null ? 0xFFFFFF : the.getColorExterior();
		// The packet carries the player's entity id, 0, 60 and the colour, and is sent to clients
		// around the player.
		UltraNetwork.aroundEntity(player, new com.cysator.net.TechniqueFxS2CPacket(
				player.m_19879_(), 0, 60, colour));
	}

	/**
	 * End the cast effect and make the technique's projectile in its own colours: a disk, laser, wave, ball or large
	 * ball depending on the technique, an ordinary ball for any other.
	 */
	public static void techFire(ServerPlayer player, String key) {
		// The ending packet is sent before the key is checked, so an unknown technique still ends
		// the cast effect and then logs an error.
		com.cysator.net.UltraNetwork.aroundEntity(player, new com.cysator.net.TechniqueFxS2CPacket(
				player.m_19879_(), 1, 0, 0));
		var d = com.dragonminez.common.stats.techniques.PredefinedTechniques.REGISTRY.get(key);
		if (d == null) {
			CysaTor.LOGGER.error("[Audit] no technique {}", key);
			return;
		}
		int in = d.getColorInterior();
		int out = d.getColorExterior();
		int ol = d.getColorOutline();
		var level = player.m_284548_();
		try {
			com.dragonminez.common.init.entities.ki.AbstractKiProjectile shot;
			// Five keys get their own projectile setup. Any other key registered as a technique
			// falls to the ordinary ball in the default branch.
			switch (key) {
				case "galactic_donut" -> {
					var disk = new com.dragonminez.common.init.entities.ki.KiDiskEntity(level, player);
					disk.setupKiDisk(player, 1.0f, 1.0f, in, out, ol, 1.3f, 2);
					shot = disk;
				}
				case "darkness_eye_beam" -> {
					var laser = new com.dragonminez.common.init.entities.ki.KiLaserEntity(level, player);
					laser.setupKiLaser(player, 1.0f, 1.6f, in, out, ol, 2);
					shot = laser;
				}
				case "mafuba" -> {
					var wave = new com.dragonminez.common.init.entities.ki.KiWaveEntity(level, player);
					wave.setupKiWave(player, 1.0f, 0.9f, in, out, ol, 1.8f, 2);
					shot = wave;
				}
				case "hellzone_grenade" -> {
					var ball = new com.dragonminez.common.init.entities.ki.KiBlastEntity(level, player);
					ball.setupKiBlast(player, 1.0f, 1.0f, in, out, ol, 0.7f, 2);
					shot = ball;
				}
				case "blaster_meteor" -> {
					var ball = new com.dragonminez.common.init.entities.ki.KiBlastEntity(level, player);
					ball.setupKiLargeBlast(player, 1.0f, 0.9f, in, out, ol, 2.4f, 2);
					shot = ball;
				}
				default -> {
					var ball = new com.dragonminez.common.init.entities.ki.KiBlastEntity(level, player);
					ball.setupKiBlast(player, 1.0f, 0.9f, in, out, ol, 0.6f, 2);
					shot = ball;
				}
			}
			// The technique id is set on whichever projectile was built. The log names its class,
			// so the branch taken can be checked.
			shot.setTechniqueId(key);
			CysaTor.LOGGER.info("[Audit] fired {} as {}", key, shot.getClass().getSimpleName());
		} catch (RuntimeException t) {
			CysaTor.LOGGER.error("[Audit] {} could not be fired", key, t);
		}
	}

	/** Show a technique mark of the given kind and colour over the player, or over the nearest audit dummy. */
	public static void techMark(ServerPlayer player, int phase, int colour, boolean overDummy) {
		// With overDummy and no tagged living entity within 24 blocks, the target is null, which
		// is logged.
		net.minecraft.world.entity.Entity target = overDummy ? techDummy(player) : player;
		if (target == null) {
			CysaTor.LOGGER.error("[Audit] no target for a technique mark");
			return;
		}
		// The packet goes to clients around the target, with the target's id, the given phase, 80
		// and the colour.
		UltraNetwork.aroundEntity(target, new com.cysator.net.TechniqueFxS2CPacket(
				target.m_19879_(), phase, 80, colour));
	}

	/** @param ids the entity types, in order, to line up in front of the player, facing them. */
	public static void lineUp(ServerPlayer player, String... ids) {
		// A turn of 180 makes every entity face the player.
		lineUp(player, 180f, ids);
	}

	/** The same line-up, turned away from the player, after the audit dummies already there are removed. */
	public static void lineUpBacks(ServerPlayer player, String... ids) {
		// Existing dummies are removed first, so the turned line does not mix with an earlier one.
		removeDummy(player);
		lineUp(player, 0f, ids);
	}

	/**
	 * Line up invulnerable entities without AI five blocks ahead of the player, 1.7 blocks apart.
	 *
	 * @param away the turn added to the player's yaw, in degrees: 180 faces the player, 0 faces away.
	 */
	public static void lineUp(ServerPlayer player, float away, String... ids) {
		var level = player.m_284548_();
		Vec3 axis = player.m_20154_().m_82542_(1, 0, 1).m_82541_();
		// This vector is the heading turned a quarter round in the level plane. The line is laid
		// out along it, across the player's view.
		Vec3 line = new Vec3(-axis.f_82481_, 0, axis.f_82479_);
		for (int i = 0; i < ids.length; i++) {
			EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(ids[i]));
			// An id that is not registered is logged and skipped. Its slot still counts in the
			// spacing, so it leaves a gap in the line.
			if (type == null || !ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation(ids[i]))) {
				CysaTor.LOGGER.error("[Audit] no entity {}", ids[i]);
				continue;
			}
			Entity e = type.m_20615_(level);
			if (e == null)
				continue;
			// Positions are centred on the player's heading, 1.7 apart. Three ids give -1.7, 0 and
			// 1.7; four give -2.55, -0.85, 0.85 and 2.55.
			double across = (i - (ids.length - 1) / 2.0) * 1.7;
			e.m_7678_(player.m_20185_() + axis.f_82479_ * 5 + line.f_82479_ * across, player.m_20186_(),
					player.m_20189_() + axis.f_82481_ * 5 + line.f_82481_ * across, player.m_146908_() + away, 0f);
			if (e instanceof net.minecraft.world.entity.Mob mob) {
				mob.m_21557_(true);
				mob.m_21530_();
				// Head and body face the same way as the entity.
				mob.m_5616_(player.m_146908_() + away);
				mob.m_5618_(player.m_146908_() + away);
			}
			// Invulnerability and the dummy tag apply to every entity, Mob or not. Only the AI and
			// facing setup above needs a Mob.
			e.m_20331_(true);
			e.m_20049_("cysator_audit_dummy");
			level.m_7967_(e);
		}
	}

	/**
	 * Line up invulnerable entities eleven blocks ahead of the player, three blocks apart, targeting the player, who
	 * is put in survival at full health and shielded from attacks.
	 */
	public static void lineUpMoving(ServerPlayer player, String... ids) {
		var level = player.m_284548_();
		Vec3 axis = player.m_20154_().m_82542_(1, 0, 1).m_82541_();
		Vec3 line = new Vec3(-axis.f_82481_, 0, axis.f_82479_);
		for (int i = 0; i < ids.length; i++) {
			ResourceLocation key = new ResourceLocation(ids[i]);
			if (!ForgeRegistries.ENTITY_TYPES.containsKey(key)) {
				CysaTor.LOGGER.error("[Audit] no entity {}", ids[i]);
				continue;
			}
			Entity e = ForgeRegistries.ENTITY_TYPES.getValue(key).m_20615_(level);
			if (e == null)
				continue;
			double across = (i - (ids.length - 1) / 2.0) * 3;
			e.m_7678_(player.m_20185_() + axis.f_82479_ * 11 + line.f_82479_ * across, player.m_20186_(),
					player.m_20189_() + axis.f_82481_ * 11 + line.f_82481_ * across, player.m_146908_() + 180f, 0f);
			if (e instanceof net.minecraft.world.entity.Mob mob) {
				// Unlike lineUp, AI stays on and each Mob is given the player as its target, so it
				// moves toward them.
				mob.m_21530_();
				mob.m_6710_(player);
			}
			e.m_20331_(true);
			e.m_20049_("cysator_audit_dummy");
			level.m_7967_(e);
		}
		// Survival is set so attacks would reach the player, which the shield below then cancels.
		player.m_143403_(GameType.SURVIVAL);
		player.m_21153_(player.m_21233_());
		// Attacks on the shielded player are cancelled; the listener is registered once.
		shielded = player.m_20148_();
		// The listener reads shielded at event time, so changing or clearing the field takes
		// effect without removing the listener. Only one player can be shielded at a time, and a
		// later call replaces the earlier one.
		if (!shieldListening) {
			shieldListening = true;
			MinecraftForge.EVENT_BUS.addListener((LivingAttackEvent attack) -> {
				// An attack on any entity whose UUID equals the shielded one is cancelled, in
				// every level.
				if (shielded != null && shielded.equals(attack.getEntity().m_20148_()))
					attack.setCanceled(true);
			});
		}
	}

	/** The player shielded from attacks while a moving line-up walks at them, or null. */
	private static java.util.UUID shielded;
	/**
	 * Set once, on the first lineUpMoving, and never reset, so the listener is added only once for
	 * the life of the server.
	 */
	private static boolean shieldListening;

	/**
	 * End a moving line-up: remove the dummies and the shield, and put the player back in creative at full health,
	 * without effects, marked alive.
	 */
	public static void stopMoving(ServerPlayer player) {
		// Removing the dummies first stops the attackers before the shield is dropped on the next
		// line.
		removeDummy(player);
		shielded = null;
		player.m_143403_(net.minecraft.world.level.GameType.CREATIVE);
		// Active effects are removed before health is refilled, so nothing from the line-up
		// carries over.
		player.m_21219_();
		player.m_21153_(player.m_21233_());
		StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data ->
				data.getStatus().setAlive(true));
	}

	/** Turn each audit dummy within 24 blocks half way round. */
	public static void turnDummies(ServerPlayer player) {
		for (var e : player.m_284548_().m_6249_((Entity) null, player.m_20191_().m_82400_(24),
				x -> x.m_19880_().contains("cysator_audit_dummy"))) {
			// Each call turns by another 180 degrees without wrapping. A yaw of 170 becomes 350,
			// then 530.
			float a = e.m_146908_() + 180f;
			// The new heading is written into each rotation value the entity keeps, and, for
			// living ones, into those of the head and body, so none still holds the old heading.
			e.m_146922_(a);
			e.f_19859_ = a;
			if (e instanceof net.minecraft.world.entity.LivingEntity living) {
				living.m_5616_(a);
				living.m_5618_(a);
				living.f_20886_ = a;
				living.f_20884_ = a;
			}
		}
	}

	/** Kill the event foes within 96 blocks. */
	public static void beatEventFoes(ServerPlayer player) {
		// Foes are living entities with the cysator_event_foe key in their persistent data,
		// within a box grown by 96 blocks.
		for (var e : player.m_284548_().m_6249_((Entity) null, player.m_20191_().m_82400_(96),
				x -> x instanceof net.minecraft.world.entity.LivingEntity && x.getPersistentData().m_128403_("cysator_event_foe"))) {
			e.m_6074_();
		}
	}

	// ================================================================ machines

	/** The DragonMineZ block for a machine name ("station", "generator" or "gravity"), or null. */
	private static Block machineBlock(String which) {
		// A null name is treated as an empty one, and any name other than the three listed gives
		// no block.
		String id = switch (which == null ? "" : which) {
			case "station" -> "kikono_station";
			case "generator" -> "fuel_generator";
			case "gravity" -> "gravity_device";
			default -> null;
		};
		if (id == null)
			return null;
		Block block = ForgeRegistries.BLOCKS.getValue(ResourceLocation.fromNamespaceAndPath("dragonminez", id));
		// A lookup that returns the registry's air block counts as missing. The caller then logs
		// that DragonMineZ has no such block.
		return block == null || block == Blocks.f_50016_ ? null : block;
	}

	/**
	 * This holds the dimension and base position of the last machine set down, or null.
	 * machineDown sets it, machineAway clears it, and machineUse reads it.
	 */
	private static GlobalPos machineAt;

	/**
	 * Set a machine down two blocks ahead of the player, removing any placed before; a two-block machine gets both
	 * halves. Both blocks have to be air.
	 */
	public static void machineDown(ServerPlayer player, String which) {
		// The previous machine is always removed first, even when the name given here turns out to
		// be unknown.
		machineAway(player);
		Block block = machineBlock(which);
		if (block == null) {
			CysaTor.LOGGER.error("[Audit] machine '{}': DragonMineZ has no such block", which);
			return;
		}
		var level = player.m_284548_();
		Vec3 facing = player.m_20154_().m_82542_(1, 0, 1);
		// Looking straight up or down leaves no heading: fall back to north.
		facing = facing.m_82556_() < 1e-4 ? new Vec3(0, 0, -1) : facing.m_82541_();
		// The target cell is the block containing the point two blocks ahead at the player's feet.
		// Coordinates are rounded down.
		BlockPos at = BlockPos.m_274561_(player.m_20185_() + facing.f_82479_ * 2, player.m_20186_(), player.m_20189_() + facing.f_82481_ * 2);
		for (BlockPos cell : new BlockPos[] { at }) {
			// Both the cell and the one above must be air, even for a one-block machine.
			if (!level.m_8055_(cell).m_60795_() || !level.m_8055_(cell.m_7494_()).m_60795_()) {
				CysaTor.LOGGER.error("[Audit] machine '{}': no free place at {}", which, cell);
				return;
			}
		}
		var state = block.m_49966_();
		// A block with a double-block half property is treated as two blocks tall. Its base goes
		// in the lower cell and its upper half above it.
		var half = halfOf(state);
		if (half != null)
			state = state.m_61124_(half, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER);
		// Flag 3 is used for both halves, where stage and field use 2.
		level.m_7731_(at, state, 3);
		if (half != null)
			level.m_7731_(at.m_7494_(), state.m_61124_(half,
					net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), 3);
		machineAt = GlobalPos.m_122643_(level.m_46472_(), at);
		// The log shows whether a block entity was created at the base, which tells whether the
		// machine can hold a menu.
		CysaTor.LOGGER.info("[Audit] machine '{}': {} set down at {} (block entity: {})", which,
				ForgeRegistries.BLOCKS.getKey(block), at,
				level.m_7702_(at) == null ? "NONE" : level.m_7702_(at).getClass().getSimpleName());
	}

	/**
	 * This returns the first enum property whose values are of DoubleBlockHalf, or null. The
	 * unchecked cast matches the value class that was just checked.
	 */
	@SuppressWarnings("unchecked")
	private static net.minecraft.world.level.block.state.properties.EnumProperty<
			net.minecraft.world.level.block.state.properties.DoubleBlockHalf> halfOf(
					net.minecraft.world.level.block.state.BlockState state) {
		for (Property<?> property : state.m_61147_())
			if (property instanceof net.minecraft.world.level.block.state.properties.EnumProperty<?> en
					&& en.m_61709_() == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.class)
				return (net.minecraft.world.level.block.state.properties.EnumProperty<
						net.minecraft.world.level.block.state.properties.DoubleBlockHalf>) en;
		return null;
	}

	/**
	 * Use the placed machine as a right-click on its top face would, and log the result and the menu the server then
	 * holds open for the player.
	 */
	public static void machineUse(ServerPlayer player) {
		// Use is refused when nothing was set down, or when the player is now in a different
		// dimension from the machine.
		if (machineAt == null || !machineAt.m_122640_().equals(player.m_284548_().m_46472_())) {
			CysaTor.LOGGER.error("[Audit] machine: none was set down to use");
			return;
		}
		var level = player.m_284548_();
		var at = machineAt.m_122646_();
		var state = level.m_8055_(at);
		// The hit is on the top face at the centre of the base block, not at the point the player
		// is looking at.
		var of = new net.minecraft.world.phys.BlockHitResult(net.minecraft.world.phys.Vec3.m_82512_(at),
				net.minecraft.core.Direction.UP, at, false);
		net.minecraft.world.InteractionResult result;
		try {
			// The block's use is called directly with the main hand. If it throws, the error is
			// logged and nothing is reported about menus.
			result = state.m_60664_(level, player, net.minecraft.world.InteractionHand.MAIN_HAND, of);
		} catch (RuntimeException t) {
			CysaTor.LOGGER.error("[Audit] machine at {}: its use() threw", at, t);
			return;
		}
		// Any open menu other than the inventory means the machine opened one.
		boolean opened = player.f_36096_ != player.f_36095_;
		CysaTor.LOGGER.info("[Audit] machine at {} ({}): used -> {}; the server now holds open for the player: {}",
				at, ForgeRegistries.BLOCKS.getKey(state.m_60734_()), result, opened
						? player.f_36096_.getClass().getName() : "NOTHING (the menu did not open)");
	}

	/** Close the player's menu and remove the placed machine's DragonMineZ blocks. */
	public static void machineAway(ServerPlayer player) {
		// machineAt is cleared before any check, so even an early return forgets the machine.
		var at = machineAt;
		machineAt = null;
		// Without a server, or once the machine's dimension is no longer loaded, the blocks stay
		// where they are.
		if (at == null || player.m_20194_() == null)
			return;
		var level = player.m_20194_().m_129880_(at.m_122640_());
		if (level == null)
			return;
		// The open menu is closed before the blocks go, so the player is not left in a menu whose
		// block was removed.
		player.m_6915_();
		// The upper cell is cleared first, then the base. Only blocks in the dragonminez namespace
		// are replaced with air, so anything else in those cells stays.
		for (var cell : new BlockPos[] { at.m_122646_().m_7494_(), at.m_122646_() }) {
			var key = ForgeRegistries.BLOCKS.getKey(level.m_8055_(cell).m_60734_());
			if (key != null && key.m_135827_().equals("dragonminez"))
				level.m_7731_(cell, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
		}
	}

	/** Have the player's client show the destruction of the body of a kind nearest the home system. */
	public static void showDestruction(ServerPlayer player, int kind) {
		var level = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
		if (level == null)
			return;
		Vec3 origin = new Vec3(-175, 150, 700);
		DeepSpaceLandmarksPacket.Entry body = null;
		double nearest = Double.MAX_VALUE;
		// The search matches watchBody's default case: any palette within 9000 of the home point,
		// nearest visual centre first.
		for (var entry : DeepSpaceEvents.galaxyBodiesWithoutTreasure(level, origin, 9000)) {
			if (entry.type() != 0 || entry.bodyKind() != kind)
				continue;
			double d = GalaxyNavigationService.visualCenter(entry).m_82554_(origin);
			if (d < nearest) {
				nearest = d;
				body = entry;
			}
		}
		if (body == null) {
			CysaTor.LOGGER.error("[Audit] no body of kind {} to show the end of", kind);
			return;
		}
		Vec3 star = GalaxyNavigationService.visualCenter(body);
		float rad = (float) GalaxyNavigationService.radius(body);
		// The packet carries the body's id, seed, visual centre, radius, kind and palette,
		// followed by 0. It is sent only to this player's client, and the saved planet data is not
		// touched.
		DeepSpaceNetwork.destruction(player,
				new CelestialDestructionPacket(body.id(), body.seed(),
						star.f_82479_, star.f_82480_, star.f_82481_, rad, body.bodyKind(), body.palette(), 0));
		CysaTor.LOGGER.info("[Audit] showing the end of body kind {} (radius {}) at {}", kind,
				Math.round(rad), star);
	}

}
