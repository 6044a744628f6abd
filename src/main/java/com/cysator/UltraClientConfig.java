/*
 * Builds one Forge client config spec in a static initializer, where push and pop give each option
 * a dotted key such as hud.kitHud. Most boolean options are kept in private fields and read
 * through typed getters. When Forge throws IllegalStateException because no file is loaded yet,
 * those getters return a hard-coded value, and the setters around them discard failures. The
 * scenes, cutscenes, vfx, staff and guide options have no fields: switchMap walks SPEC once to
 * collect every BooleanValue by path, and switchOn, setSwitch, switches and switchComment work
 * through that map.
 */
package com.cysator;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * DMZ Ultra's client-side options: the HUD, the conquest effects, the menu restyles, the space
 * visuals, forms, cast, HD textures, regalia, the divine screens, scenes, cutscenes, effects, the
 * staff and the guide. Every getter falls back to the option's default while the config is not
 * loaded yet.
 */
public final class UltraClientConfig {

    /**
     * Assigned once, at the end of the static block. Every typed getter reads a value that belongs
     * to it, switchMap walks its value tree, and setSwitch saves it.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Stored under hud.planetArrivalCard. Besides its getter, it can only be changed by path
     * through setSwitch.
     */
    private static final ForgeConfigSpec.BooleanValue PLANET_ARRIVAL_CARD;

    /**
     * The hud fields use their own define keys, which are not always the field names.
     * HIDE_HUD_UNDER_MENUS is hud.hideUnderMenus, so a lookup by path must use the key.
     */
    private static final ForgeConfigSpec.BooleanValue KIT_HUD;
    private static final ForgeConfigSpec.BooleanValue HIDE_HUD_UNDER_MENUS;
    private static final ForgeConfigSpec.BooleanValue NOTICES;
    private static final ForgeConfigSpec.BooleanValue CHAT_AS_NOTICES;
    private static final ForgeConfigSpec.BooleanValue MOMENT_BANNERS;
    private static final ForgeConfigSpec.BooleanValue RESTYLE_ACTION_BAR;
    private static final ForgeConfigSpec.BooleanValue ARRANGE_RIGHT_HUD;
    private static final ForgeConfigSpec.BooleanValue SHRINK_EXPEDITION_PANEL;
    private static final ForgeConfigSpec.BooleanValue WORLD_CARD;
    /**
     * The conquest fields sit under conquest. CONQUEST_SHAKE is stored as conquest.cameraShake and
     * CONQUEST_SLOW_MOTION as conquest.slowMotion, not under their field names.
     */
    private static final ForgeConfigSpec.BooleanValue CLAIMED_SKY;
    private static final ForgeConfigSpec.BooleanValue CONQUEST_SHAKE;
    private static final ForgeConfigSpec.BooleanValue CONQUEST_SLOW_MOTION;
    /**
     * The menu fields sit under menus: restyleNoeaMenus, restyleDmzMenus and raceChooserV2.
     */
    private static final ForgeConfigSpec.BooleanValue RESTYLE_NOEA_MENUS;
    private static final ForgeConfigSpec.BooleanValue RESTYLE_DMZ_MENUS;
    private static final ForgeConfigSpec.BooleanValue RACE_CHOOSER_V2;
    /**
     * The space fields sit under space. Their comments say the three shader visuals are never used
     * while a shader pack is active, but that check is not made in this class.
     */
    private static final ForgeConfigSpec.BooleanValue UPGRADE_SPACE_VISUALS;
    private static final ForgeConfigSpec.BooleanValue UPGRADE_SKY_BACKGROUND;
    private static final ForgeConfigSpec.BooleanValue UPGRADE_DESTRUCTION;
    private static final ForgeConfigSpec.BooleanValue DESTRUCTION_IMPACT;

    /**
     * Stored as forms.modelParts.
     */
    private static final ForgeConfigSpec.BooleanValue FORM_PARTS;
    /**
     * Stored as cast.remadeCastModels. It is the only field-backed boolean whose default is false.
     */
    private static final ForgeConfigSpec.BooleanValue NOEA_STYLE_CAST;
    // never | with_hd_pack | always
    private static final ForgeConfigSpec.ConfigValue<String> HD_FILL;
    /**
     * The regalia fields are stored as regalia.titlesOverHead, regalia.auraSeams and
     * regalia.trails.
     */
    private static final ForgeConfigSpec.BooleanValue REGALIA_TITLES;
    private static final ForgeConfigSpec.BooleanValue REGALIA_SEAMS;
    private static final ForgeConfigSpec.BooleanValue REGALIA_TRAILS;
    /**
     * The divine fields sit under divine: domainPlates, sanctuarySkies and destroyerPathScreen.
     */
    private static final ForgeConfigSpec.BooleanValue DOMAIN_PLATES;
    private static final ForgeConfigSpec.BooleanValue SANCTUARY_SKIES;
    private static final ForgeConfigSpec.BooleanValue DESTROYER_PATH_SCREEN;

    // Every boolean option by its dotted path, collected on first use.
    private static Map<String, ForgeConfigSpec.BooleanValue> switchesByPath;

    static {
	// Each push below is closed by a pop before the next section opens. An unmatched push would
	// nest every later key under it and change the paths that switchOn and setSwitch are given.
	ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

	// Keys defined before the matching pop get the prefix hud., so define("kitHud") becomes
	// hud.kitHud.
	b.push("hud");
	// comment(...) attaches its lines to the next define only. The define returns the BooleanValue
	// that the field keeps.
	PLANET_ARRIVAL_CARD = b
		.comment("Show the arrival card (the world's name, universe and what Dragon Block Noea knows about it) when you land on a planet.")
		.define("planetArrivalCard", true);
	KIT_HUD = b
		.comment("Draw DMZ Ultra's own HUD - the quest tracker, the saga boss bar, the target panel, a world event's tracker and plates,",
			"the Fury, Angel's Grace and Time Skip timers - in the mod's cut glass, like its menus. false gives every one of them",
			"back as it was drawn before, at once.")
		.define("kitHud", true);
	HIDE_HUD_UNDER_MENUS = b
		.comment("Do not draw DMZ Ultra's HUD while one of DragonMineZ', Dragon Block Noea's or DMZ Ultra's menus is open (it showed",
			"through them). The chat and the radial menu never hide it. false draws it under every menu, as before.")
		.define("hideUnderMenus", true);
	NOTICES = b
		.comment("Show DMZ Ultra's notices as glass cards at the top right, under Minecraft's own pop-ups: a world event's result, a",
			"Super Dragon Ball recovered, a saga's boss beaten, a setting changed. Up to three at once; a repeat updates its card.",
			"false shows none of them.")
		.define("notices", true);
	CHAT_AS_NOTICES = b
		.comment("Show the lines DMZ Ultra itself writes into the chat for important moments (a chamber run begun or cleared, a jump to",
			"another universe, a staff granted ...) as notice cards instead of chat lines. false leaves them in the chat.",
			"Needs notices = true.")
		.define("chatAsNotices", true);
	MOMENT_BANNERS = b
		.comment("Open a banner across the upper part of the screen for the heaviest notices (a saga finished, all seven Super Dragon",
			"Balls recovered) before they settle into their card. It never takes the camera or the controls. false: the card alone.")
		.define("momentBanners", true);
	RESTYLE_ACTION_BAR = b
		.comment("Show the short line above the hotbar (every mod's, Minecraft's own too) on a small plate of DMZ Ultra's glass.",
			"false leaves it as plain text, exactly as Minecraft draws it.")
		.define("restyleActionBar", true);
	b.pop();

	// From here to pop, keys get the prefix conquest.
	b.push("conquest");
	ARRANGE_RIGHT_HUD = b
		.comment("Keep everything at the top right of the screen in one column, so nothing covers anything else at any GUI scale: quest",
			"pop-ups and effect icons first, then Dragon Block Noea's planet panel or deep-space target panel, then the quest tracker.",
			"false leaves every element where its own mod draws it (they overlap).")
		.define("arrangeRightHud", true);
	// The getters read this key and worldCard separately. The rule that this panel shows only
	// while worldCard is false is left to whoever draws it.
	SHRINK_EXPEDITION_PANEL = b
		.comment("Draw Dragon Block Noea's own PLANET EXPEDITION panel at two thirds of its size (only seen while worldCard is false).",
			"false draws it as large as Noea does.")
		.define("shrinkExpeditionPanel", true);
	WORLD_CARD = b
		.comment("Show DMZ Ultra's world card (the planet's name, tier, who holds it and what there is to do) in place of Dragon Block",
			"Noea's PLANET EXPEDITION box. Noea's 'Objective HUD: OFF' hides it too. false shows Noea's own box.")
		.define("worldCard", true);
	CLAIMED_SKY = b
		.comment("Show the aurora that stands over a world someone has claimed or freed, in that fighter's colour, and tint the horizon",
			"with it. false leaves the sky of Noea's planets as Noea draws it. Never drawn while a shader pack is active.")
		.define("claimedSky", true);
	// The key is cameraShake, even though the field and its accessors say conquest.
	CONQUEST_SHAKE = b
		.comment("Jolt the camera for a few ticks at the great moments of a planet campaign - a pylon breaking, the shield bursting, the",
			"champion landing, the standard striking the ground. You keep the camera and the controls; it also follows Minecraft's",
			"'Distortion Effects' slider. false: no jolts.")
		.define("cameraShake", true);
	CONQUEST_SLOW_MOTION = b
		.comment("Let time slow for a blink (a quarter of a second, on this client only) when a world's champion falls near you.",
			"false: it passes at full speed.")
		.define("slowMotion", true);
	b.pop();

	// Section menus; its three values keep the key names used by the getters.
	b.push("menus");
	RESTYLE_NOEA_MENUS = b
		.comment("Draw Dragon Block Noea's menus (the Galaxy Atlas, its panels and buttons) in DMZ Ultra's glass style, so both mods' menus",
			"look alike. false leaves Noea's menus exactly as Noea draws them.")
		.define("restyleNoeaMenus", true);
	RESTYLE_DMZ_MENUS = b
		.comment("Draw DragonMineZ' own menus in DMZ Ultra's glass style: the character menu and its tabs, masters and quest givers,",
			"the quest tree, wishes, the pod and Instant Transmission lists, the radial menu, character creation, the training games,",
			"its quest pop-ups and the technique, charge and beam clash plates. Layout, text and behaviour stay DragonMineZ' own.",
			"false gives every one of them back exactly as DragonMineZ draws it, at once.")
		.define("restyleDmzMenus", true);
	RACE_CHOOSER_V2 = b
		.comment("Redraw the race choice of the character creator (the first screen of a new character) as a stage: the",
			"fighter large on a lit plinth, the races as cards along the bottom, what the race is, its racial ability with the real",
			"numbers and what it is born with beside it. The races, their order, Select and Back are DragonMineZ' own. false gives",
			"DragonMineZ' own screen back at once. (Also in DMZ Utilities, Interface page, Menus.)")
		.define("raceChooserV2", true);
	b.pop();

	// Section space; each of its four booleans has its own field.
	b.push("space");
	UPGRADE_SPACE_VISUALS = b
		.comment("Draw Dragon Block Noea's black holes with DMZ Ultra's shader (a bent accretion disc, a photon ring, a true shadow) and",
			"its stars, worlds, moons, gas giants and rings with DMZ Ultra's own (stars of flowing plasma with a corona, in Noea's six",
			"classes; worlds drawn from the heights of the very ground one lands on, with seas, weather, air and night lights; banded",
			"gas giants with storms; far bodies as round points) - in space, in a planet's sky and in the Galaxy Atlas. false leaves",
			"Noea's own space visuals. Never used while a shader pack is active.")
		.define("upgradeSpaceVisuals", true);
	UPGRADE_SKY_BACKGROUND = b
		.comment("Draw the sky of deep space - behind the bodies, and over a planet at night - with DMZ Ultra's shader: tens of thousands",
			"of round stars of every brightness and colour, the galaxy as a river of light with its dust lanes, and faint nebulae in",
			"the colours of the universe one is in. false leaves Dragon Block Noea's own stars and band. Never used while a shader",
			"pack is active.")
		.define("upgradeSkyBackground", true);
	UPGRADE_DESTRUCTION = b
		.comment("Show the destruction of a world, a moon or a star as DMZ Ultra stages it: the blow, a shock front running round the globe,",
			"the crust opening and lifting in plates, the burst, and the pieces that stay where the world was until it is restored;",
			"a star swells, falls in on itself and leaves shells of glowing gas (a gas giant's end is still the former picture).",
			"false leaves the destruction as it was before (and nothing where a destroyed world was). Never used while a shader",
			"pack is active.")
		.define("upgradeDestruction", true);
	DESTRUCTION_IMPACT = b
		.comment("When a world is destroyed within sight: let the flash white the whole view out for a moment and the view tremble (the",
			"tremble also follows Minecraft's Distortion Effects slider). false keeps the flash at the body and the view still.")
		.define("destructionImpact", true);
	b.pop();

	// Section forms holds a single key, modelParts, read by formParts().
	b.push("forms");
	FORM_PARTS = b
		.comment("Draw the pieces the forms of DMZ Ultra's own lines add to the body (horns, crests, plates, wings, rings of light).",
			"false shows those forms by their colours, hair and aura alone.")
		.define("modelParts", true);
	b.pop();

	b.push("cast");
	// Its default of false is why noeaStyleCast falls back to false rather than true.
	NOEA_STYLE_CAST = b
		.comment("Reserved: fighters of the cast redrawn as slim player-proportioned figures. None are shipped (the cast keeps its",
			"own models), so this changes nothing unless a pack adds such models under assets/cysator/geo/entity/cast.")
		.define("remadeCastModels", false);
	b.pop();

	// Section hd holds the only list-restricted string option.
	b.push("hd");
	// defineInList accepts only the three listed strings, and Forge puts the default "never" in
	// place of any other value when it corrects the file. The option is a string, not a
	// BooleanValue, so switchMap never collects it.
	HD_FILL = b
		.comment("Enlarge and redraw the small (64 pixel) entity textures of DragonMineZ, Noea and DMZ Ultra as they are loaded.",
			"never        - leave every texture as its pack has it (default)",
			"with_hd_pack - only while an HD resource pack for DragonMineZ is selected",
			"always       - also without one")
		.defineInList("enlargeSmallTextures", "never", List.of("never", "with_hd_pack", "always"));
	b.pop();

	// Section regalia; every key here defaults to true and is read through regalia().
	b.push("regalia");
	REGALIA_TITLES = b
		.comment("Show the title a player wears (Warrior's Journal, Regalia) before their name over their head. false leaves names over heads as",
			"the other mods make them; titles still show in the chat and the player list.")
		.define("titlesOverHead", true);
	REGALIA_SEAMS = b
		.comment("Draw a player's aura seam: a thin ring of lights in two colours round the foot of their DragonMineZ aura while it burns.",
			"false leaves every aura exactly as DragonMineZ draws it.")
		.define("auraSeams", true);
	REGALIA_TRAILS = b
		.comment("Draw a player's trail: motes of their trail's colour behind them in fast flight. false leaves flight as it is without them.")
		.define("trails", true);
	b.pop();

	// Section divine; its getters also go through regalia(), since all three default to true.
	b.push("divine");
	DOMAIN_PLATES = b
		.comment("Show a plate when an angel puts a sanctuary on your charts, when you land on one, and when you take an oath or a rank",
			"under one of the other eleven gods. false leaves only the line the god or angel says.")
		.define("domainPlates", true);
	SANCTUARY_SKIES = b
		.comment("Draw each god's sanctuary under its own sky (its universe's colours, its own sun, stars where its sky is dark).",
			"false draws a plain sky in one colour. Never drawn while a shader pack is active.")
		.define("sanctuarySkies", true);
	DESTROYER_PATH_SCREEN = b
		.comment("Show Dragon Block Noea's Destroyer Path in DMZ Ultra's own screen: the god it is walked under and his angel by name,",
			"the seats of that universe, the three trials as cards, the seats of all twelve gods. Same path, same requests.",
			"false opens Noea's own screen exactly as Noea draws it, at once (under another god than Beerus it still says Whis,",
			"and a candidate changes gods with the Pledge entry of that god's dialogue).")
		.define("destroyerPathScreen", true);
	b.pop();

	// From here on, the values that define returns are not kept in fields. The spec still holds
	// them, so they are read and set only by path, for example switchOn("scenes.onePress").
	b.push("scenes");
	// Builder.comment returns the builder, so comment(...).define(...) chains as above; only the
	// returned value is dropped.
	b.comment("With your transformation scenes on (/cysator animations transforms on, or the Scenes tab), ONE press of the",
			"transformation key transforms: the scene plays and the form is taken at its burst. The conditions and costs are",
			"DragonMineZ' own, as for a completed hold. false: the key is held as DragonMineZ has it, and the scene follows the",
			"hold. Changes nothing while your scenes are off or the server does not allow it.")
		.define("onePress", true);
	b.comment("Show the performance of a transformation scene: the fighter's own body acts it out (the crouch, the scream, a god's",
			"slow rise ...) on DragonMineZ' player model, for your own scenes and for those of players near you. false: bodies keep",
			"DragonMineZ' own animations during a scene, at once.")
		.define("performances", true);
	b.pop();

	// Section cutscenes holds one switch, reachable as cutscenes.skipHint.
	b.push("cutscenes");
	b.comment("Show a muted line inside the black bars for the first seconds of a cutscene that can be skipped.",
			"false: no line; the skip key still works.")
		.define("skipHint", true);
	b.pop();

	// Section vfx holds one string and four booleans; the booleans are collected as vfx.kiCharge,
	// vfx.auras, vfx.blasts, vfx.impacts and vfx.movement.
	b.push("vfx");
	// A plain string value, so switchMap does not collect it, and switchOn and setSwitch cannot
	// reach vfx.quality.
	b.comment("How much the everyday effects of DMZ Ultra may cost: low (fewer samples and particles, no heat shimmer), medium, or high.")
		.define("quality", "high");
	b.comment("Charging ki shakes the place: a ring of pressure along the ground, dust and pebbles drawn in and lifted, a pool of light,",
			"cracks of light at high power, lightning for forms that have it, heat in the air, a rumble that rises and a burst at the",
			"release - in place of DragonMineZ' dust squares and ground sprite. false gives those back at once.")
		.define("kiCharge", true);
	b.comment("Draw every fighter's aura (standing, charging, in flight) as a flame with body - a sheet of fire round the fighter seen",
			"from any side - in place of DragonMineZ' painted flame turned to the camera. Colours and layers stay those DragonMineZ and",
			"Dragon Block Noea give the aura. false draws DragonMineZ' own aura (and Noea's placing of it in flight) at once.",
			"Never drawn while a shader pack is active.")
		.define("auras", true);
	b.comment("Give ki blasts and beams a white-hot heart, a ribbon of light behind them, light on the ground they pass, a flare at the",
			"hands, pulses along a beam and a boiling clash point - added to what DragonMineZ draws, which stays. false: only that.")
		.define("blasts", true);
	b.comment("Where a blast lands: a flash, a dome of fire that tears into smoke, a shockwave along the ground, debris and a scorch",
			"that fades; a ring and sparks for a hit, a blow and a block - in place of DragonMineZ' explosion and hit sprites.",
			"false gives those sprites back at once.")
		.define("impacts", true);
	b.comment("What fast movement and a change of form show: a burst of the fighter's aura when a form is taken or left (seen by",
			"everyone, outside the opt-in scenes), a ribbon of the aura's light behind a fast flight, dust kicked back and speed lines",
			"at a dash, a snap of light at both ends of a vanishing step or an Instant Transmission. false: nothing is added.")
		.define("movement", true);
	b.pop();

	// Section staff holds one switch, reachable as staff.newModel.
	b.push("staff");
	b.comment("Draw the Angel Staff as an object in the round - a slender dark staff with gold bands, a pale ring at its head and an",
			"orb that floats, turns and glows inside it - in the hand, in a slot, in a frame and on the ground. false gives the old",
			"flat picture back at once.")
		.define("newModel", true);
	b.pop();

	// Section guide holds one switch, reachable as guide.offerTour.
	b.push("guide");
	b.comment("Offer the two-minute tour of DMZ Ultra the first time you join a world with the mod (a small card at the top",
			"right: start it, skip it for good, or ignore it). false: it never comes forward; /cysator index still opens the guide.")
		.define("offerTour", true);
	b.pop();

	// build() fixes the layout of keys. Until Forge loads a file into the spec, get() on any value
	// throws IllegalStateException, which is the exception every getter below catches.
	SPEC = b.build();
    }

    /**
     * Holds only static state and is never instantiated.
     */
    private UltraClientConfig() {}

    /** Whether DragonMineZ' own menus are drawn in DMZ Ultra's glass style. Default on. */
    public static boolean restyleDmzMenus() {
	// Before a file is loaded, get() throws IllegalStateException, and answering true keeps the
	// restyle on during early startup. The literal has to match the define default by hand,
	// because it is not read from the spec.
	try { return RESTYLE_DMZ_MENUS.get(); } catch (IllegalStateException notLoaded) { return true; }
    }

    /**
     * Changes the value in memory only and does not save the file, unlike setSwitch. Any
     * RuntimeException is swallowed, so a call made before loading is silently lost.
     */
    public static void setRestyleDmzMenus(boolean on) {
	try { RESTYLE_DMZ_MENUS.set(on); } catch (RuntimeException ignored) {}
    }

    /** Whether the race choice of the character creator is drawn as a stage. Default on. */
    public static boolean raceChooserV2() {
	// Same pattern as restyleDmzMenus; the true fallback matches the raceChooserV2 default.
	try { return RACE_CHOOSER_V2.get(); } catch (IllegalStateException notLoaded) { return true; }
    }

    public static void setRaceChooserV2(boolean on) {
	// Swallows any RuntimeException and does not save.
	try { RACE_CHOOSER_V2.set(on); } catch (RuntimeException ignored) {}
    }

    /** Whether Noea's menus are drawn in DMZ Ultra's glass style. Default on. */
    public static boolean restyleNoeaMenus() {
	try { return RESTYLE_NOEA_MENUS.get(); } catch (IllegalStateException notLoaded) { return true; }
    }

    /** Whether Noea's space bodies are drawn with DMZ Ultra's visuals. Default on. */
    public static boolean upgradeSpaceVisuals() {
	try { return UPGRADE_SPACE_VISUALS.get(); } catch (IllegalStateException notLoaded) { return true; }
    }

    /** Whether the deep-space sky is drawn with DMZ Ultra's shader. Default on. */
    public static boolean upgradeSkyBackground() {
	try { return UPGRADE_SKY_BACKGROUND.get(); } catch (IllegalStateException notLoaded) { return true; }
    }

    public static void setUpgradeSkyBackground(boolean on) {
	// Only IllegalStateException is caught here, so any other RuntimeException from set() reaches
	// the caller.
	try { UPGRADE_SKY_BACKGROUND.set(on); } catch (IllegalStateException ignored) {}
    }

    /** Whether the destruction of a world, moon or star is staged with DMZ Ultra's visuals. Default on. */
    public static boolean upgradeDestruction() {
	try { return UPGRADE_DESTRUCTION.get(); } catch (IllegalStateException notLoaded) { return true; }
    }

    public static void setUpgradeDestruction(boolean on) {
	// Same as setUpgradeSkyBackground: only the not-loaded case is swallowed, and nothing is
	// saved.
	try { UPGRADE_DESTRUCTION.set(on); } catch (IllegalStateException ignored) {}
    }

    /** Whether a world destroyed within sight flashes the whole view and makes it tremble. Default on. */
    public static boolean destructionImpact() {
	try { return DESTRUCTION_IMPACT.get(); } catch (IllegalStateException notLoaded) { return true; }
    }

    /** Whether the pieces the forms of DMZ Ultra's own lines add to the body are drawn. Default on. */
    public static boolean formParts() {
	try { return FORM_PARTS.get(); } catch (IllegalStateException notLoaded) { return true; }
    }

    /** Whether the cast is drawn with remade player-proportioned models. Default off. */
    public static boolean noeaStyleCast() {
	// The fallback is false to agree with the default of cast.remadeCastModels. If that default
	// changes, this literal must change too, since it does not read getDefault as switchOn does.
	try { return NOEA_STYLE_CAST.get(); } catch (IllegalStateException notLoaded) { return false; }
    }

    public static void setNoeaStyleCast(boolean on) {
	try { NOEA_STYLE_CAST.set(on); } catch (IllegalStateException ignored) {}
    }

    /** When the small entity textures are enlarged ("never", "with_hd_pack" or "always"). Default "never". */
    public static String hdFill() {
	// Returns the raw string. Before loading, callers get "never", the same default defineInList
	// declares.
	try { return HD_FILL.get(); } catch (IllegalStateException notLoaded) { return "never"; }
    }

    // --- the conquest options: default on, settable client-side ---
    private static boolean conquestOption(ForgeConfigSpec.BooleanValue option) {
	// Shared by the conquest getters. The literal true stands in for each option's default, and
	// all six conquest options are defined with true.
	try { return option.get(); } catch (IllegalStateException notLoaded) { return true; }
    }

    private static void setConquestOption(ForgeConfigSpec.BooleanValue option, boolean on) {
	// Swallows only the not-loaded IllegalStateException and does not save the file.
	try { option.set(on); } catch (IllegalStateException ignored) {}
    }

    /** Keep everything at the top right of the screen in one column. */
    public static boolean arrangeRightHud() { return conquestOption(ARRANGE_RIGHT_HUD); }

    /** Jolt the camera at the great moments of a planet campaign. */
    public static boolean conquestShake() { return conquestOption(CONQUEST_SHAKE); }

    public static void setConquestShake(boolean on) { setConquestOption(CONQUEST_SHAKE, on); }

    /** Slow time for a blink when a world's champion falls nearby. */
    public static boolean conquestSlowMotion() { return conquestOption(CONQUEST_SLOW_MOTION); }

    public static void setConquestSlowMotion(boolean on) { setConquestOption(CONQUEST_SLOW_MOTION, on); }

    /** Noea's own PLANET EXPEDITION panel drawn at two thirds - only seen while worldCard is false. */
    public static boolean shrinkExpeditionPanel() { return conquestOption(SHRINK_EXPEDITION_PANEL); }

    /** DMZ Ultra's world card in place of Noea's PLANET EXPEDITION box. */
    public static boolean worldCard() { return conquestOption(WORLD_CARD); }

    /** The aurora over claimed or freed worlds and the tinted horizon. */
    public static boolean claimedSky() { return conquestOption(CLAIMED_SKY); }

    /**
     * No setter for shrinkExpeditionPanel goes through this helper; that key can still be set by
     * path through setSwitch.
     */
    public static void setArrangeRightHud(boolean on) { setConquestOption(ARRANGE_RIGHT_HUD, on); }

    public static void setWorldCard(boolean on) { setConquestOption(WORLD_CARD, on); }

    public static void setClaimedSky(boolean on) { setConquestOption(CLAIMED_SKY, on); }

    /** A HUD option: default on, settable client-side. */
    private static boolean hudOption(ForgeConfigSpec.BooleanValue option) {
	// Same logic as conquestOption, used for the hud keys, all of which default to true.
	try { return option.get(); } catch (IllegalStateException notLoaded) { return true; }
    }

    private static void setHudOption(ForgeConfigSpec.BooleanValue option, boolean on) {
	// Catches every RuntimeException, which is wider than setConquestOption, and does not save.
	try { option.set(on); } catch (RuntimeException ignored) {}
    }

    /** Whether DMZ Ultra's own HUD is drawn in the mod's glass. */
    public static boolean kitHud() { return hudOption(KIT_HUD); }

    /** Whether DMZ Ultra's HUD is hidden while one of the mods' menus is open. */
    public static boolean hideHudUnderMenus() { return hudOption(HIDE_HUD_UNDER_MENUS); }

    /** The notice cards, the chat mirror, the moment banners and the action-bar plate - each behind its own key. */
    public static boolean notices() { return hudOption(NOTICES); }

    /**
     * Read independently of notices(). The "Needs notices = true" rule in this option's comment is
     * left to the callers.
     */
    public static boolean chatAsNotices() { return hudOption(CHAT_AS_NOTICES); }

    public static boolean momentBanners() { return hudOption(MOMENT_BANNERS); }

    public static boolean restyleActionBar() { return hudOption(RESTYLE_ACTION_BAR); }

    public static void setKitHud(boolean on) { setHudOption(KIT_HUD, on); }

    public static void setHideHudUnderMenus(boolean on) { setHudOption(HIDE_HUD_UNDER_MENUS, on); }

    public static void setNotices(boolean on) { setHudOption(NOTICES, on); }

    public static void setChatAsNotices(boolean on) { setHudOption(CHAT_AS_NOTICES, on); }

    public static void setMomentBanners(boolean on) { setHudOption(MOMENT_BANNERS, on); }

    public static void setRestyleActionBar(boolean on) { setHudOption(RESTYLE_ACTION_BAR, on); }

    /** Whether the arrival card is shown on landing on a planet. Default on. */
    public static boolean planetArrivalCard() {
	try { return PLANET_ARRIVAL_CARD.get(); } catch (IllegalStateException notLoaded) { return true; }
    }

    /** A regalia or divine option: default on. */
    private static boolean regalia(ForgeConfigSpec.BooleanValue option) {
	// Used for both regalia and divine keys. Every option passed here defaults to true, so the
	// fixed fallback agrees with the spec.
	try { return option.get(); } catch (IllegalStateException notLoaded) { return true; }
    }

    /** The title a player wears, shown over their head. */
    public static boolean regaliaTitles() { return regalia(REGALIA_TITLES); }

    /** The ring of lights in two colours round the foot of a player's aura. */
    public static boolean regaliaSeams() { return regalia(REGALIA_SEAMS); }

    /** Motes of the trail's colour behind a player in fast flight. */
    public static boolean regaliaTrails() { return regalia(REGALIA_TRAILS); }

    /** Each god's sanctuary under its own sky. */
    public static boolean sanctuarySkies() { return regalia(SANCTUARY_SKIES); }

    /** Whether Noea's Destroyer Path opens in DMZ Ultra's own screen. */
    public static boolean destroyerPathScreen() { return regalia(DESTROYER_PATH_SCREEN); }

    public static void setDestroyerPathScreen(boolean on) {
	// Catches every RuntimeException, and the change stays in memory without a save.
	try { DESTROYER_PATH_SCREEN.set(on); } catch (RuntimeException ignored) {}
    }

    /** The plates shown for sanctuaries charted or reached and oaths or ranks taken. */
    public static boolean domainPlates() { return regalia(DOMAIN_PLATES); }

    /** Any switch by its config path; false if there is none, its default while the config is not loaded. */
    public static boolean switchOn(String path) {
	// The path must be the full dotted key, such as "vfx.auras". Field names do not work:
	// "conquest.conquestShake" finds nothing, while "conquest.cameraShake" does.
	ForgeConfigSpec.BooleanValue option = switchMap().get(path);
	// Unknown paths answer false instead of throwing, and so do non-boolean keys such as
	// hd.enlargeSmallTextures or vfx.quality.
	if (option == null) return false;
	// Unlike the typed getters, this reads the fallback from the spec, so it always agrees with
	// define. The cast holds because only BooleanValue options enter the map, and their defaults
	// are Booleans.
	try { return option.get(); } catch (IllegalStateException notLoaded) { return (Boolean) option.getDefault(); }
    }

    private static Map<String, ForgeConfigSpec.BooleanValue> switchMap() {
	// The map is built from the spec's layout, not from loaded values, so it can be built and used
	// before the file is loaded. Later calls reuse the cached instance.
	if (switchesByPath == null) {
	    // Fills a local map first and assigns the field only after the walk ends.
	    Map<String, ForgeConfigSpec.BooleanValue> found = new LinkedHashMap<>();
	    collectSwitches(SPEC.getValues(), found);
	    switchesByPath = found;
	}
	return switchesByPath;
    }

    /** Every boolean option anywhere below, keyed by its whole dotted path. */
    private static void collectSwitches(UnmodifiableConfig at, Map<String, ForgeConfigSpec.BooleanValue> out) {
	// valueMap holds either value leaves or nested sections. Sections are walked recursively, so
	// the root yields hud.kitHud through the hud section.
	for (Map.Entry<String, Object> entry : at.valueMap().entrySet()) {
	    Object value = entry.getValue();
	    // getPath() is the whole list of keys from the root, such as [conquest, cameraShake], and
	    // joining it with dots gives "conquest.cameraShake". Leaves that are not BooleanValue,
	    // such as ConfigValue<String>, match neither branch and are skipped.
	    if (value instanceof ForgeConfigSpec.BooleanValue option) out.put(String.join(".", option.getPath()), option);
	    else if (value instanceof UnmodifiableConfig section) collectSwitches(section, out);
	}
    }

    /** Every switch by its config path. */
    public static List<String> switches() { return List.copyOf(switchMap().keySet()); }

    /** Sets any switch and saves the config file; false if the path is unknown or the value could not be set. */
    public static boolean setSwitch(String path, boolean on) {
	ForgeConfigSpec.BooleanValue option = switchMap().get(path);
	// Unknown or non-boolean paths return false without touching the spec.
	if (option == null) return false;
	// set() changes the value and SPEC.save() writes the file. If set() throws, for example before
	// loading, nothing changes and false comes back. If only save() throws, false comes back even
	// though the value has already changed in memory.
	try { option.set(on); SPEC.save(); return true; } catch (RuntimeException notLoaded) { return false; }
    }

    /** The switch's own comment, or an empty string. */
    public static String switchComment(String path) {
	// Looked up through switchMap, so only boolean switches can yield a comment; every other key
	// returns an empty string.
	ForgeConfigSpec.BooleanValue option = switchMap().get(path);
	if (option == null) return "";
	try {
	    // getSpec() holds ValueSpec entries at the same paths as the values, and getRaw takes the
	    // path list directly.
	    Object spec = SPEC.getSpec().getRaw(option.getPath());
	    // An option defined without comment(...) would have a null comment, which the next line
	    // turns into an empty string.
	    String comment = spec instanceof ForgeConfigSpec.ValueSpec v ? v.getComment() : null;
	    return comment == null ? "" : comment;
	} catch (RuntimeException unknown) { return ""; }
    }

}
