/*
 * Builds the mod's common Forge configuration and serves every setting to the rest of the mod. A
 * static initializer fills one ForgeConfigSpec.Builder table by table, keeps a typed handle per
 * setting in a private static final field, and publishes the result in SPEC. Callers never touch
 * the handles: each accessor calls get() and returns a hard-coded default when get() throws
 * IllegalStateException, so reading before the file is loaded is harmless. The mastery waiver also
 * keeps two in-memory overrides, a test pin and a server-pushed value, that win over the file.
 * carryOverOldFile must run before the current file exists, or it moves nothing.
 */
package com.cysator.form;

import com.cysator.CysaTor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The common config of DMZ Ultra, kept in {@code config/cysator-common.toml}.
 */
public final class SparkingServerConfig {

    /**
     * carryOverOldFile resolves this name against FMLPaths.CONFIGDIR. A regular file already
     * standing there counts as the current settings, and the old file is then left untouched.
     */
    public static final String FILE = "cysator-common.toml";
    /**
     * Earlier name of the same settings file. carryOverOldFile copies a file of this name to FILE
     * and deletes it, but only while FILE does not exist yet.
     */
    private static final String OLD_FILE = "cysator-server.toml";

    /**
     * Assigned once, at the end of the static initializer, after every define and every matching
     * pop. The handle fields only return values after Forge has loaded a file against this spec;
     * until then their get() throws IllegalStateException, which the accessors below catch.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * The four compatibility.noea switches: the shared form groups, the Beerus planet, the Null
     * Realm quest target and the Capsule Corp near spawn. They are read through preferOwnForms,
     * ownBeerusPlanet, ownNullRealm and capsuleCorpNearSpawn. The last one is the only default
     * that is true.
     */
    private static final ForgeConfigSpec.BooleanValue NOEA_FORMS;
    private static final ForgeConfigSpec.BooleanValue NOEA_BEERUS_PLANET;
    private static final ForgeConfigSpec.BooleanValue NOEA_NULL_REALM;
    private static final ForgeConfigSpec.BooleanValue NOEA_CAPSULE_CORP_NEAR_SPAWN;

    /**
     * The compatibility.dmzsuper switches. ownBeerusPlanet reads SUPER_BEERUS_PLANET only when
     * NoeaCompat.otherModPresent() is false and superPresent() is true. preferOwnSuperForms reads
     * SUPER_FORMS unconditionally.
     */
    private static final ForgeConfigSpec.BooleanValue SUPER_BEERUS_PLANET;
    private static final ForgeConfigSpec.BooleanValue SUPER_FORMS;
    /** How fast Combat Flight sinks when neither ascend nor descend is held, in blocks per tick. */
    private static final ForgeConfigSpec.DoubleValue COMBAT_FLIGHT_SINK;
    /** Ticks the flight aura keeps burning after the sprint threshold drops. */
    private static final ForgeConfigSpec.IntValue FLIGHT_AURA_LATCH;
    /** Aura particles swept back from a flying player per tick. */
    private static final ForgeConfigSpec.IntValue FLIGHT_AURA_SWEEP;
    /** Multiplies the particle size; 1.0 is DragonMineZ' own. */
    private static final ForgeConfigSpec.DoubleValue FLIGHT_AURA_SWEEP_SCALE;
    /** How much of the absorbed fighter the Majin keeps. */
    private static final ForgeConfigSpec.DoubleValue ABSORPTION_STAT_SHARE;
    /** Counts spawns per entity and reason, once a minute. */
    private static final ForgeConfigSpec.BooleanValue SPAWN_WATCH;
    /** Whether the Orb's Sight may rest on somebody outside the bearer's party. */
    private static final ForgeConfigSpec.BooleanValue STAFF_WATCH_STRANGERS;
    /** Whether Stillness may be used on a player at all. */
    private static final ForgeConfigSpec.BooleanValue STAFF_STILL_PLAYERS;
    /** Planet Vegeta, the home of the Saiyans (VegetaWorld). */
    private static final ForgeConfigSpec.BooleanValue VEGETA_ENABLED;
    /**
     * Gravity where 1 is Earth's, the scale the spec comment describes. Forge keeps it within 0 to
     * 500. vegetaGravity falls back to the same 10.0 default when the file is not loaded yet.
     */
    private static final ForgeConfigSpec.DoubleValue VEGETA_GRAVITY;
    /**
     * Whether the capital is populated. vegetaResidents treats an unloaded config as true,
     * matching the file default.
     */
    private static final ForgeConfigSpec.BooleanValue VEGETA_RESIDENTS;
    /** Whether ki cannot break the ground of Planet Vegeta. */
    private static final ForgeConfigSpec.BooleanValue VEGETA_KI_PROOF;
    /** Whether wave fighters and the world's wild fighters give a Bio-Android strains. */
    private static final ForgeConfigSpec.BooleanValue GENOME_WILD;
    /**
     * Written to the file as forms.ignoreLevelGates, a key that differs from this field's name.
     * Search for the key string, not the field, when tracing it from a config file.
     */
    private static final ForgeConfigSpec.BooleanValue FORM_LEVEL_GATES_OFF;
    /** A bought form needs nothing but its form level: the mastery requisites DragonMineZ sets beside it are not asked. */
    private static final ForgeConfigSpec.BooleanValue FORM_WAIVE_MASTERY;

    /** A value pinned by a test; null = not pinned. */
    private static volatile Boolean waiveMasteryForTest;

    /** The value the server has told this client. Never saved. */
    private static volatile Boolean waiveMasteryFromServer;

    /** The Room of Spirit and Time keeps its walls. */
    private static final ForgeConfigSpec.BooleanValue CHAMBER_KI_PROOF;
    /** Ki detonations cannot flatten Beerus' planet or the other sanctuaries. */
    private static final ForgeConfigSpec.BooleanValue DESTROYERS_KI_PROOF;
    /** Fine ki motes a flying player leaves per tick. */
    private static final ForgeConfigSpec.IntValue FLIGHT_TRAILS_PER_TICK;
    /** Multiplies DragonMineZ' own trail particle size (0.4 is the built-in ceiling). */
    private static final ForgeConfigSpec.DoubleValue FLIGHT_TRAIL_SCALE;
    /** How fast a flying player has to move before a trail appears, in blocks per tick. */
    private static final ForgeConfigSpec.DoubleValue FLIGHT_TRAIL_MIN_SPEED;
    /** Half-angle of the search cone. DragonMineZ raycasts a single ray instead. */
    private static final ForgeConfigSpec.DoubleValue LOCK_ON_CONE;
    /** How much battle power counts among the targets in the cone. Capped. */
    private static final ForgeConfigSpec.DoubleValue LOCK_ON_POWER;
    /** Ticks a lock survives losing line of sight. */
    private static final ForgeConfigSpec.IntValue LOCK_ON_GRACE;
    /** Whether a price edited by hand is left alone. */
    private static final ForgeConfigSpec.BooleanValue KEEP_EDITED_PRICES;
    /** Which balance profile our own forms follow. */
    private static final ForgeConfigSpec.ConfigValue<String> BALANCE_PROFILE;

    /** Whether losing your footing loses you the fight. */
    private static final ForgeConfigSpec.BooleanValue RING_OUT_PVP;
    /**
     * Key arena.ringOutAgainstFighters. A builder comment attaches only to the very next define,
     * so this key is written without a comment of its own; the long ring-out text above belongs to
     * ringOutPlayerVersusPlayer alone.
     */
    private static final ForgeConfigSpec.BooleanValue RING_OUT_PVE;
    /** Whether flight works inside the Tournament of Power ring. */
    private static final ForgeConfigSpec.BooleanValue FLIGHT_IN_TOP;
    /** God Ki can be bought from Whis with training points (as in plain Dragon Block Noea), not only earned in the God Chamber. */
    private static final ForgeConfigSpec.BooleanValue GOD_KI_PURCHASABLE;
    /**
     * Master switch for the restored-planet growth stages. civilizationEnabled reads it and treats
     * an unloaded config as on.
     */
    private static final ForgeConfigSpec.BooleanValue CIVILIZATION_ENABLED;
    /** Minutes a planet spends in each civilization stage before it grows into the next one. */
    private static final ForgeConfigSpec.IntValue CIVILIZATION_STAGE_MINUTES;
    /** The DragonMineZ space pod: whether a picked trip is shown as a voyage rather than an instant jump. */
    private static final ForgeConfigSpec.BooleanValue POD_VOYAGE;
    /** Noea's Galaxy Atlas can send the pod into another of the twelve universes as well. */
    private static final ForgeConfigSpec.BooleanValue POD_UNIVERSE_JUMP;
    /** Whether the universe jump waits for the Universe 6 vs Universe 7 bout. */
    private static final ForgeConfigSpec.BooleanValue POD_JUMP_NEEDS_UNIVERSE_6;
    /** Noea's autopilot crosses a leg of more than 900 blocks through a brief wormhole (the arrival message stays its own). */
    private static final ForgeConfigSpec.BooleanValue POD_AUTOPILOT_FOLD;
    /** The seven Super Dragon Balls rest across Universe 6 and Universe 7 - Dragon Block Noea's radar tells which universe each lies in. */
    private static final ForgeConfigSpec.BooleanValue SUPER_BALLS_ACROSS_UNIVERSES;
    /** A black hole is a way through, not a grave: whoever flies into one is thrown out above a world of another universe. */
    private static final ForgeConfigSpec.BooleanValue BLACK_HOLES_LEAD_ELSEWHERE;
    /** DMZ Ultra's own forms join Noea's realistic scale (hundreds to thousands), instead of staying at their default multipliers. */
    private static final ForgeConfigSpec.BooleanValue REALISTIC_FORMS;
    /** Invasions and raids on Earth, and the ambush waiting for whoever lands on a world of another universe. */
    private static final ForgeConfigSpec.BooleanValue WORLD_EVENTS;
    /** The Warrior's Journal as a whole. */
    private static final ForgeConfigSpec.BooleanValue JOURNAL;
    /** Whether a nemesis also comes looking for the player, now and then. */
    private static final ForgeConfigSpec.BooleanValue RIVAL_VISITS;
    /** What the journal pays in TP, as a share of the default. */
    private static final ForgeConfigSpec.DoubleValue JOURNAL_PAY_PERCENT;
    /** Hours until a Breath comes back (a player holds up to three). */
    private static final ForgeConfigSpec.DoubleValue JOURNAL_BREATH_HOURS;
    /** Hours until a post on a faction's board is filled again. */
    private static final ForgeConfigSpec.DoubleValue JOURNAL_WRIT_HOURS;
    /** Whether a faction's writs are taken in its own universe and its boards post work on other worlds. */
    private static final ForgeConfigSpec.BooleanValue JOURNAL_WRITS_BEYOND_EARTH;
    /** Whether the nemesis trains answers to the way the player fights. */
    private static final ForgeConfigSpec.BooleanValue JOURNAL_NEMESIS_LEARNS;
    /** Whether days carry their small omens. */
    private static final ForgeConfigSpec.BooleanValue JOURNAL_OMENS;
    /** Whether a player with scenes on transforms with one press of the transformation key. */
    private static final ForgeConfigSpec.BooleanValue SCENES_ONE_PRESS;
    /** How long, on average, a player may be out under open sky before an event finds them. */
    private static final ForgeConfigSpec.DoubleValue EARTH_EVENT_MINUTES;
    /** The chance that landing on a world of another universe brings the world's sentinels. */
    private static final ForgeConfigSpec.DoubleValue AMBUSH_CHANCE;
    /** How long a player is left alone after an ambush before another landing can bring one. */
    private static final ForgeConfigSpec.DoubleValue AMBUSH_QUIET_MINUTES;
    /** How strong an event's foes are, as a share of the player they came for. */
    private static final ForgeConfigSpec.DoubleValue EVENT_POWER_PERCENT;
    /** Conquest/liberation as a campaign in acts. */
    private static final ForgeConfigSpec.BooleanValue CONQUEST_CAMPAIGN;
    /**
     * Only full or waves are allowed. defineInList makes Forge correct any other string in the
     * file to full when it loads. conquestWavesOnly then compares against waves, ignoring case.
     */
    private static final ForgeConfigSpec.ConfigValue<String> CONQUEST_ACTS;
    /** How many foes a campaign brings, as a factor on the default. */
    private static final ForgeConfigSpec.DoubleValue CONQUEST_FOES;
    /** Whether a world is claimed by planting a standard on its plateau after the champion falls. */
    private static final ForgeConfigSpec.BooleanValue CONQUEST_PLANT_FLAG;
    /** Whether a claimed or freed world keeps a monument and a garrison. */
    private static final ForgeConfigSpec.BooleanValue CONQUEST_MARKS;
    /** What a campaign's foes are measured against. */
    private static final ForgeConfigSpec.ConfigValue<String> CONQUEST_SCALING;
    /** Factor on the foes' health when scaled by the party. */
    private static final ForgeConfigSpec.DoubleValue CONQUEST_FOE_HEALTH;
    /** Factor on what the foes deal when scaled by the party. */
    private static final ForgeConfigSpec.DoubleValue CONQUEST_FOE_DAMAGE;
    /** With party scaling a world is only ever matched to something stronger, never to something weaker. */
    private static final ForgeConfigSpec.BooleanValue CONQUEST_NOEA_FLOOR;
    /** Whether some worlds are of DMZ Ultra's own kinds - a Saiyan world, a world an elite squad keeps. */
    private static final ForgeConfigSpec.BooleanValue CONQUEST_KINDS;
    /** Per family of foes outside a campaign: matched to the party, or the legacy share of battle power. */
    private static final ForgeConfigSpec.ConfigValue<String> SCALING_WORLD_EVENTS;
    /**
     * These four and SCALING_WORLD_EVENTS share one shape: a list value of party or legacy, read
     * through matched. Anything other than legacy therefore means party-matched foes.
     */
    private static final ForgeConfigSpec.ConfigValue<String> SCALING_NEMESIS;
    private static final ForgeConfigSpec.ConfigValue<String> SCALING_BOUNTIES;
    private static final ForgeConfigSpec.ConfigValue<String> SCALING_CHAMBER;
    private static final ForgeConfigSpec.ConfigValue<String> SCALING_SPARRING;
    /** Factor on the health of every matched foe. */
    private static final ForgeConfigSpec.DoubleValue SCALING_FOE_HEALTH;
    /** Factor on what every matched foe deals. */
    private static final ForgeConfigSpec.DoubleValue SCALING_FOE_DAMAGE;
    /** Multiplies the realistic mode multipliers of DMZ Ultra's own forms. */
    private static final ForgeConfigSpec.DoubleValue REALISTIC_FORM_SCALE;
    /** A hit with anything that is not a weapon is a punch: your STR, not a pickaxe's two. */
    private static final ForgeConfigSpec.BooleanValue HELD_ITEMS_USE_STRENGTH;
    /** How much weapon attack power counts, as a share per point. */
    private static final ForgeConfigSpec.DoubleValue WEAPON_POWER_PER_POINT;
    /** A weapon cannot add more than this share, whatever the mods hand out. */
    private static final ForgeConfigSpec.DoubleValue WEAPON_POWER_CAP;

    /** Whether vanilla weapons and the ki weapons get their own combos. */
    private static final ForgeConfigSpec.BooleanValue ULTRA_COMBOS;
    /** Whether Noea's deep space opens once the Saiyan Saga is finished instead of with Noea's own Frieza Saga. */
    private static final ForgeConfigSpec.BooleanValue NOEA_SPACE_AFTER_SAIYAN_SAGA;
    /** Whether destroying a world in Noea's deep space pays by the destroyer's progression (true) or Noea's own reward (false). */
    private static final ForgeConfigSpec.BooleanValue NOEA_SCALED_DESTRUCTION_TP;
    /** Whether a destroyed star leaves a black hole behind, which pulls whoever comes near through to another universe; restoring the star with the Angel Staff removes it. */
    private static final ForgeConfigSpec.BooleanValue NOEA_STAR_BLACK_HOLES;
    /** Whether the other eleven Gods of Destruction take candidates on the Destroyer Path. */
    private static final ForgeConfigSpec.BooleanValue OTHER_DESTROYER_PATHS;
    /** Whether the other angels take the Angel Path's oath, not only Whis. */
    private static final ForgeConfigSpec.BooleanValue ANGELS_TEACH;
    /** Whether a God of Destruction asks something of his own of a candidate before his apprenticeship - Noea's trials stand beside it. */
    private static final ForgeConfigSpec.BooleanValue GODS_DEMANDS;
    /** Whether each of the other angels gives a lesson of their own to whoever walks the Angel Path. */
    private static final ForgeConfigSpec.BooleanValue ANGEL_LESSONS;
    /** Whether the sanctuaries show who holds their seats. */
    private static final ForgeConfigSpec.BooleanValue SEAT_BOARDS;
    /** Mod id of DragonMineZ Super. */
    public static final String SUPER_MOD = "dmzsuper";
    /**
     * Cache for superPresent: null until the first call, then the stored answer is returned by
     * every later call without asking ModList again.
     */
    private static Boolean superLoaded;

    static {
        // One builder collects every table. Each comment() call applies only to the next push or
        // define, and each push opens a TOML table that the next pop closes, so every push needs
        // its pop before build. The order of calls here is the order of tables and keys in the
        // written file. Every final handle must be assigned exactly once in this block, which the
        // compiler enforces.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // The prices table holds a single switch, written as prices.keepEditedPrices. The comment
        // passed here describes the table, not the key.
        b.comment("What this mod writes into DragonMineZ' own config files.").push("prices");
            b.comment(
                "Whether a price you have edited yourself is left alone.",
                "",
                "This mod adds transformation groups and ki techniques that DragonMineZ does",
                "not have, so it has to write their prices into skills.json and character.json",
                "- otherwise they would have no price at all and could never be bought.",
                "",
                "Until 01.09.2026 it wrote them on EVERY start, which meant it also wrote them",
                "back over anything you had changed. Two modpack makers reported the same",
                "thing: edit the cost of legendaryforms or of a ki attack, restart, and it is",
                "our number again. That was a bug, not a policy.",
                "",
                "true  - write a price only when there is none yet, then never touch it again.",
                "        Your edits survive every restart. This is the default.",
                "false - write our prices on every start. Use this if you have edited something",
                "        into a mess and want our defaults back, or if you want to follow our",
                "        numbers as they change between versions."
            );
            // Defaults to true: a price is written only where none exists yet. keepEditedPrices
            // also returns true before the file is loaded, so an early read agrees with the file
            // default.
            KEEP_EDITED_PRICES = b.define("keepEditedPrices", true);
        b.pop();

        // The forms table: the balance profile, the level gates and the mastery waiver, all read
        // by the form code through the accessors further down.
        b.comment("The balance of the transformation forms this mod adds.").push("forms");
            b.comment(
                "Which balance profile our own forms follow. DragonMineZ' own forms are never touched.",
                "",
                "classic  - the numbers before 07.09.2026 (stack forms as strong as top forms;",
                "           Cell Max plus Black reaches x50). Kept as the way back.",
                "sparking - stack forms in DragonMineZ' own range, top forms flatter; the strongest",
                "           combination of every race lands between x9 and x14. The default. See Doku/62.",
                "",
                "Switching writes only the six balance fields of our forms, and only where they still",
                "carry exactly the numbers of a profile this jar ships. A form you edited yourself is",
                "kept and named in the log - this switch is not consent to overwrite your work."
            );
            // The validator accepts exactly classic or sparking, case-sensitive, so a value such
            // as Sparking in the file fails and Forge corrects it to sparking on load.
            // balanceProfile() calls get() without a fallback, so it may only be used once the
            // file is loaded.
            BALANCE_PROFILE = b.define("balanceProfile", "sparking",
                v -> v instanceof String s && (s.equals("classic") || s.equals("sparking")));

            b.comment(
                "Whether the player-level gates that DMZ Revamp puts on forms (\"requiredDMZLevel\": Human Buffed and the first",
                "forms of the Namekian, Majin and Bio-Android at level 500, Super Saiyan at 500, Frost Demon at 150, Kaioken at 45,",
                "Ultimate at 2500 ...) are ignored. The forms are then bought with their form skill, form levels and mastery only;",
                "a player of any character level can use a form they have bought. Nothing in the config files has to change, and",
                "without DMZ Revamp installed this does nothing.",
                "true  - no level gates (default).    false - Revamp's gates apply as it ships them."
            );
            // Default true. formLevelGatesOff falls back to the same true when read early, so the
            // gates count as off from the very first read.
            FORM_LEVEL_GATES_OFF = b.define("ignoreLevelGates", true);
            b.comment(
                "Whether a form you have bought needs nothing else. DragonMineZ asks, on top of the skill level that buying gives,",
                "a share of mastery of the form before it (Full Power needs Buffed at 25%, Overdrive needs Full Power at 25% ...;",
                "the Sage forms need Supernova, the Fist forms need Crane Ascendant). Players are told which form is held back and",
                "how much mastery is missing, whichever way this is set.",
                "false - DragonMineZ' own chain of masteries (default).    true - a bought form is usable at once."
            );
            // The file's value for the mastery waiver. waiveMasteryRequisites consults it only
            // when neither the test pin nor a server-pushed value is set;
            // setWaiveMasteryRequisites writes and saves it.
            FORM_WAIVE_MASTERY = b.define("waiveMasteryRequisites", false);
        b.pop();

        // The arena table. The ring-out comment and both ring-out keys sit directly in it, beside
        // the flight key; the deeper indentation of the two defines does not add a nested table.
        b.comment("Fighting in the ring.").push("arena");
        b.comment(
            "Whether stepping off the ring loses the fight.",
            "",
            "A Tenkaichi ring counts the grass around it as out; the Tournament of Power",
            "counts falling off the platform. That is the rule that makes a ring a ring -",
            "between two players.",
            "",
            "IT WAS OFF AGAINST THE ROSTER UNTIL 02.09.2026, and for a reason that has",
            "since been fixed rather than a reason that was true. The rule used to read",
            "the arena's markers as if they named the floor, so a fighter standing on his",
            "own starting mark was already 'outside' - and losing that way is not the",
            "fight anybody came for. It reads the ground now: grass is out, the platform",
            "is in, and being thrown off is a defeat you can see coming.",
            "",
            "true  - out of the ring loses (default).",
            "false - the fight ends on the fighters only."
        );
            // Both ring-out switches default to true, the same value ringOutInPvp and ringOutInPve
            // return while the file is not loaded.
            RING_OUT_PVP = b.define("ringOutPlayerVersusPlayer", true);
            RING_OUT_PVE = b.define("ringOutAgainstFighters", true);
        b.comment(
            "Whether flight works inside the Tournament of Power ring.",
            "",
            "In the World of Void nobody flies - only a fighter with real wings. It is",
            "not decoration: without it the platform has no edge worth falling off, and",
            "a ring nobody can fall out of is a floor with a fight on it.",
            "",
            "Only during that fight, only in that ring, and only for the two in it.",
            "Everybody watching keeps their flight, and so does the whole rest of the",
            "world.",
            "",
            "false - no flight while the bell is up (default, and the series' rule).",
            "true  - fly as usual; the platform is then merely somewhere to stand."
        );
            // Default false, and flightInTop falls back to false too, so flight stays off inside
            // the ring unless the file turns it on.
            FLIGHT_IN_TOP = b.define("flightInTournamentOfPower", false);
        b.pop();

        // The compatibility table holds two nested tables, noea and dmzsuper. The comment passed
        // with this push attaches to the compatibility table itself.
        b.comment(
            "How this mod behaves next to other DragonMineZ add-ons.",
            "Whoever else brings the same content gets it, unless you say otherwise here."
        ).push("compatibility");

            b.comment(
                "Dragon Block Noea (noeabosses).",
                "Both mods define the same nine transformation groups: godforms, beastforms,",
                "frostgodforms, friezabiodata, piccolobiodata, bioevolution, superforms,",
                "ultraego and ultrainstinct. Whichever writes last wins, which is why forms",
                "went missing or showed up twice.",
                "true  - install our versions of those groups",
                "false - leave them to Dragon Block Noea (default)"
            ).push("noea");
                // Key compatibility.noea.forms. Default false leaves the shared groups to the
                // other add-on; preferOwnForms reads the same false early.
                NOEA_FORMS = b.define("forms", false);
                b.comment(
                    "Dragon Block Noea brings a Beerus planet as well - 12802 pieces of its",
                    "own. Ours is a separate dimension, so both would stand side by side.",
                    "true  - unlock our Beerus planet as well",
                    "false - leave the planet to Dragon Block Noea (default)"
                );
                // Key compatibility.noea.beerusPlanet. ownBeerusPlanet reads it only while
                // NoeaCompat.otherModPresent() is true.
                NOEA_BEERUS_PLANET = b.define("beerusPlanet", false);
                b.comment(
                    "Dragon Block Noea holds its Tournament of Power in an arena of its own",
                    "(noeabosses:tournament_of_power). Quests that ask for the Null Realm must",
                    "name the arena players really stand in.",
                    "true  - the quests ask for DMZ Ultra's own Null Realm",
                    "false - they ask for Dragon Block Noea's arena (default)"
                );
                // Key compatibility.noea.nullRealm. It only matters while
                // NoeaCompat.otherModPresent() is true; ownNullRealm answers true without reading
                // it otherwise.
                NOEA_NULL_REALM = b.define("nullRealm", false);
                b.comment(
                    "Dragon Block Noea only plants Capsule Corp when a player happens near a spot far from spawn, and",
                    "its site check rejects almost every spot, so worlds often never get one.",
                    "true  - build Noea's Capsule Corp on dry, level ground near spawn when a world has none (default)",
                    "false - leave Capsule Corp entirely to Dragon Block Noea"
                );
                // Default true; capsuleCorpNearSpawn returns true when read early.
                NOEA_CAPSULE_CORP_NEAR_SPAWN = b.define("capsuleCorpNearSpawn", true);
                b.comment(
                    "When Dragon Block Noea's deep space opens to a player.",
                    "Noea opens it with the Frieza Saga (its 16th quest), so through the Saiyan and Namek",
                    "arcs players are left with DragonMineZ' space pod menu.",
                    "true  - deep space opens once the Saiyan Saga is finished (default)",
                    "false - Noea's own rule, the Frieza Saga"
                );
                // Default true, and deepSpaceAfterSaiyanSaga falls back to the same value.
                NOEA_SPACE_AFTER_SAIYAN_SAGA = b.define("deepSpaceAfterSaiyanSaga", true);
                b.comment(
                    "What blowing up a world in Dragon Block Noea's deep space pays.",
                    "Noea pays 25 000 x 2.35^(tier-1) training points times its body multiplier, capped at a",
                    "billion - a high star pays the full billion to anyone who can fire the blast.",
                    "true  - worth a number of stat points at the destroyer's own price for their next one",
                    "        (moon 4, world 8, ringed world 12, gas giant 16, star 30, +15% per tier), never more",
                    "        than Noea's figure; and every world pays once - destroyed again after a restoration",
                    "        it pays nothing (default)",
                    "false - Noea's own reward"
                );
                // Default true, read through scaledDestructionRewards.
                NOEA_SCALED_DESTRUCTION_TP = b.define("progressionScaledDestructionTp", true);
                b.comment(
                    "Whether a destroyed star leaves a black hole behind (Noea's own, which pulls whoever comes",
                    "near through to another universe). Restoring the star with the Angel Staff removes it.",
                    "true  - yes (default)",
                    "false - the star just disappears, as in Noea"
                );
                // Default true, read through starsCollapseIntoBlackHoles.
                NOEA_STAR_BLACK_HOLES = b.define("starsCollapseIntoBlackHoles", true);

            // Closes the noea table. The next push opens dmzsuper as its sibling under
            // compatibility, and the outer pop further down closes compatibility itself.
            b.pop();

            b.comment(
                "DragonMineZ Super (dmzsuper).",
                "DragonMineZ itself hands the Beerus planet to this mod: its own space pod",
                "destination 'beerus' points at the dimension dmzsuper:beerus_planet. With",
                "dmzsuper installed our planet would be a second, identical-looking entry.",
                "true  - unlock our Beerus planet as well",
                "false - leave the planet to DragonMineZ Super (default)"
            )
            .push("dmzsuper");
                // The key name beerusPlanet also appears under noea. The two stay distinct because
                // they live in different tables; ownBeerusPlanet picks one or the other by which
                // mods are present.
                SUPER_BEERUS_PLANET = b.define("beerusPlanet", false);
                b.comment(
                    "DragonMineZ Super also defines the groups ultraego and ultrainstinct,",
                    "with the same group and form names as ours but different values. Whichever",
                    "writes last wins.",
                    "true  - install our versions of those two groups",
                    "false - leave them to DragonMineZ Super (default)"
                );
                // Key compatibility.dmzsuper.forms, read by preferOwnSuperForms with a false
                // fallback.
                SUPER_FORMS = b.define("forms", false);
            b.pop();

        // Closes compatibility, so the tables that follow are top-level again.
        b.pop();

        // The flight table. All seven flight keys below belong to it, whatever their indentation,
        // until the pop after trailMinSpeed.
        b.comment("Flight.")
        .push("flight");
            b.comment(
                "How fast Combat Flight sinks when you hold neither ascend nor descend,",
                "in blocks per tick.",
                "DragonMineZ hard-codes 0.05, which is a block a second downwards - so holding",
                "jump is not how you climb, it is how you avoid falling. Aiming, charging and",
                "dodging all happen during a permanent slow descent.",
                "0.0  - hold your height (default). Search Flight stays the fast way to travel,",
                "       Combat Flight becomes the one you fight in.",
                "0.05 - DragonMineZ' behaviour.",
                "Anything in between works; the value is used as-is."
            );
            // Forge keeps the value within 0.0 to 1.0 blocks per tick when loading.
            // combatFlightSink negates it into a vertical velocity: a file value of 0.05 becomes
            // -0.05.
            COMBAT_FLIGHT_SINK = b.defineInRange("combatFlightSink", 0.0, 0.0, 1.0);

            b.comment(
                "How many ticks the flight aura keeps burning after the sprint",
                "threshold drops, in ticks.",
                "DragonMineZ switches the aura by 'fly skill active AND sprinting AND faster",
                "than 0.65 blocks per tick', re-decided every server tick. It does fade out",
                "rather than cut, but there is no hold - every corner, every brake, every",
                "moment the speed grazes the threshold turns the fade around, so a short burst",
                "never reaches full brightness.",
                "20 - one second of hold (default). 0 - DragonMineZ' behaviour.",
                "This is render-only: the aura you see is held, nothing else. The server flag",
                "also grants the turbo speed bonus and the aura light level, and neither is",
                "touched here."
            );
        // Still inside the flight table despite the shallower indentation; key
        // flight.auraLatchTicks. At 20 ticks a second, the default 20 holds the aura one second
        // and the maximum 200 ten seconds.
        FLIGHT_AURA_LATCH = b.defineInRange("auraLatchTicks", 20, 0, 200);

        b.comment(
            "How many aura particles sweep back from a flying player per tick.",
            "This is the anime silhouette: the ki aura is not a flame standing over your",
            "head while you fly, it lies back along the body into a plume. Built from",
            "DragonMineZ' own aura particle at DragonMineZ' own measurements - ring radius",
            "0.15 to 0.60 of the body scale, two blocks long, tapering towards the tail.",
            "DragonMineZ spawns 0 to 2 of these per tick for a standing aura, and only for",
            "whitelisted players, so nothing is drawn twice.",
            "2 - a steady plume (default). 0 - off."
        );
        // Range 0 to 12 particles per tick; 0 turns the plume off. flightAuraSweepPerTick returns
        // 2 before the file is loaded.
        FLIGHT_AURA_SWEEP = b.defineInRange("auraSweepPerTick", 2, 0, 12);

        b.comment(
            "Size of the swept aura particles, as a multiple of the body scale.",
            "1.0 is DragonMineZ' own size for its standing aura (default)."
        );
            // A multiplier of 0.1 to 4.0 on the particle size; 1.0 keeps the size unchanged.
            FLIGHT_AURA_SWEEP_SCALE = b.defineInRange("auraSweepScale", 1.0, 0.1, 4.0);

        b.comment(
            "How many fine ki motes a flying player leaves per tick.",
            "DragonMineZ' own ki_trail particles - the same specks its ki attacks shed -",
            "tinted with that player's aura colour. They are the speed lines next to the",
            "plume. Nothing here is drawn as geometry, so it stays inside the game's own",
            "visual language, and none of it needs network traffic: everyone's position is",
            "known anyway.",
            "2 - a thin stream (default). 0 - no motes."
        );
            // Range 0 to 12 motes per tick; 0 draws none. flightTrailsPerTick falls back to 2.
            FLIGHT_TRAILS_PER_TICK = b.defineInRange("trailsPerTick", 2, 0, 12);

            b.comment(
                "How large the trail particles are.",
                "DragonMineZ' own scale factor: the particle picks a random size between 0.1",
                "and 0.4 times this value, so it is a ceiling rather than a fixed size.",
                "0.6 - clearly visible, not loud (default)."
            );
            // Range 0.05 to 3.0. The spec comment describes it as a ceiling: with the default 0.6,
            // particle sizes fall between 0.06 and 0.24.
            FLIGHT_TRAIL_SCALE = b.defineInRange("trailScale", 0.6, 0.05, 3.0);

            b.comment(
                "How fast a flying player has to move before a trail appears, in blocks",
                "per tick.",
                "Gates both the plume and the motes. Deliberately not tied to DragonMineZ' aura",
                "switch: that one also demands the sprint key and 0.65 blocks per tick, so",
                "anything hung on it would stay invisible most of the time.",
                "0.35 - a brisk flight (default). Lower means effects almost always."
            );
            // Range 0.0 to 3.0 blocks per tick. At 0.0 the speed gate never holds a trail back;
            // the default 0.35 is read early too.
            FLIGHT_TRAIL_MIN_SPEED = b.defineInRange("trailMinSpeed", 0.35, 0.0, 3.0);
        b.pop();

        // A single-key table, spacePod.voyageCinematic, closed right after the define.
        b.comment("The DragonMineZ space pod menu.").push("spacePod");
            b.comment(
                "Whether a trip picked in the space pod menu is shown as a voyage.",
                "DragonMineZ moves you in an instant: a loading screen, and you sit in a pod",
                "in the other world at the height you left from - inside a hill or high over",
                "the sea, as it happens.",
                "true  - the pod lifts off and climbs out of sight, flies through space to the",
                "        planet, then comes down out of the sky onto the ground of the world you",
                "        picked (default). About ten seconds; nothing can hurt you meanwhile.",
                "false - DragonMineZ' instant trip, unchanged.",
                "Places with fixed coordinates (Otherworld, the Time Chamber, Noea's deep",
                "space, Beerus' planet) keep them either way; the pod comes down onto them",
                "from only as high as there is open air."
            );
            // Default true, read through podVoyage with the same fallback.
            POD_VOYAGE = b.define("voyageCinematic", true);
        b.pop();

            // Pushed after spacePod was popped, so multiverse is a top-level table, not nested
            // inside spacePod, whatever the indentation suggests.
            b.comment("The twelve universes in Dragon Block Noea's deep space.").push("multiverse");
                b.comment(
                    "Whether Noea's Galaxy Atlas can send a space pod to another universe.",
                    "true  - the atlas gets a row of the twelve universes; pick one and the pod is",
                    "        carried there through a wormhole. Noea's atlas and autopilot then chart",
                    "        and fly that universe as they do the home one (default).",
                    "false - the other universes are reached through Whis, the Angel Staff and black",
                    "        holes only."
                );
                // Default true; podUniverseJump reads it.
                POD_UNIVERSE_JUMP = b.define("podUniverseJump", true);
                b.comment(
                    "Whether the pod's universe jump waits for the story.",
                    "false - anyone who may fly Noea's deep space may jump (default).",
                    "true  - only after the Universe 6 against Universe 7 bout, as Whis's ferry does."
                );
                // Default false: the jump does not wait for the story unless the file says so.
                // podJumpNeedsUniverse6 returns false early.
                POD_JUMP_NEEDS_UNIVERSE_6 = b.define("podJumpNeedsUniverse6Arc", false);
                b.comment(
                    "Whether a long leg of Dragon Block Noea's pod autopilot is folded.",
                    "true  - a leg of more than 900 blocks in deep space is crossed through a brief",
                    "        wormhole (under four seconds); Noea's autopilot flies the last stretch and",
                    "        announces the arrival as always (default).",
                    "false - Noea's autopilot flies every block of the way, exactly as Noea wrote it."
                );
                // Default true; podAutopilotFold reads it with a true fallback.
                POD_AUTOPILOT_FOLD = b.define("podAutopilotFold", true);
                b.comment(
                    "Where Dragon Block Noea's seven Super Dragon Balls lie.",
                    "true  - scattered across Universe 6 and Universe 7, as in the story: the world's",
                    "        seed sends three or four of them to Universe 6, the rest stay where Noea",
                    "        put them. Noea's radar tells which universe each one is in (default).",
                    "false - Noea's own places, all seven around the home system.",
                    "Balls already recovered stay recovered either way."
                );
                // Default true; superBallsAcrossUniverses reads it.
                SUPER_BALLS_ACROSS_UNIVERSES = b.define("superDragonBallsAcrossUniverses", true);
                b.comment(
                    "What Dragon Block Noea's black holes do to whoever flies into one.",
                    "true  - they are a way through: the traveller falls in unharmed and is thrown out",
                    "        above a world of another universe (default). Each player chooses how much",
                    "        of the fall they are shown with /cysator animations blackhole.",
                    "false - Noea's own black holes, exactly as Noea wrote them: they drain ki and",
                    "        stamina and kill whoever stays inside the horizon."
                );
                // Default true; blackHolesLeadElsewhere reads it.
                BLACK_HOLES_LEAD_ELSEWHERE = b.define("blackHolesLeadElsewhere", true);
            // Closes multiverse; divine opens as another top-level table.
            b.pop();

            // The divine table holds five switches about the other universes' gods and angels,
            // each read by an accessor of a matching name.
            b.comment("The Gods of Destruction and Angels of the other eleven universes, on their sanctuaries.")
             .push("divine");
                b.comment(
                "Whether the other eleven Gods of Destruction take candidates.",
                "true  - Dragon Block Noea's Destroyer Path can be walked under any of them, each",
                "        universe with its own seat and apprentices; a player still holds one",
                "        office in one universe, as Noea has it (default).",
                "false - they only talk; the Destroyer Path is Beerus's alone, as Noea wrote it.",
                "Offices already held in another universe are kept either way."
            );
                // Default true; otherDestroyerPaths returns true when read early.
                OTHER_DESTROYER_PATHS = b.define("otherDestroyerPaths", true);
            b.comment(
                "Whether the angels of the other eleven universes take the Angel Path's oath.",
                "true  - any angel can be one's teacher (default).",
                "false - only Whis teaches. Whoever already has another teacher keeps them."
            );
                // Key divine.otherAngelsTeach, read by angelsTeach.
                ANGELS_TEACH = b.define("otherAngelsTeach", true);
            b.comment(
                "Whether each of the other eleven Gods of Destruction asks something of his own",
                "of a candidate before taking them as his apprentice (Champa a feast, Quitela a",
                "wager, Liquiir a run ...), beside Dragon Block Noea's three trials.",
                "true  - the god's demand must be met before the apprenticeship (default).",
                "false - only Noea's trials are asked, as under Beerus. Demands already met stay met."
            );
                // Default true; godsDemands reads it.
                GODS_DEMANDS = b.define("godsDemands", true);
            b.comment(
                "Whether each of the other eleven angels gives a lesson of their own - a small",
                "drill on their sanctuary's ring - to whoever walks the Angel Path, whoever their",
                "teacher is. Every lesson learned brings the Angel Staff's powers back 4% sooner.",
                "true  - lessons are given (default).",
                "false - none are given; lessons already learned keep their worth."
            );
                // Default true; angelLessons reads it.
                ANGEL_LESSONS = b.define("angelLessons", true);
            b.comment(
                "Whether each sanctuary shows who holds its seat: a board on the landing terrace",
                "(the universe, its god and angel, the holder of the seat, the seats held among",
                "the twelve) and the holder's name over the god's seat. Both are Minecraft's own",
                "text displays, kept up to date while somebody is on the sanctuary.",
                "true  - shown (default).    false - not shown; those that stand are taken away."
            );
                // Default true; seatBoards reads it. The pop that follows closes divine.
                SEAT_BOARDS = b.define("seatBoards", true);
            b.pop();

        // The meleeWeapons table: held items counting as punches, the per-point weapon bonus with
        // its cap, and the custom combos.
        b.comment("Melee with something in hand (DragonMineZ' M1 combat).").push("meleeWeapons");
            b.comment(
                "Whether a hit with anything in the main hand is a DragonMineZ hit.",
                "DragonMineZ computes a punch from your STR, and a hit with a weapon it knows",
                "(swords, axes, tridents and the like) from your STR and that weapon's attack -",
                "but with anything else in hand (a pickaxe, a shovel, a hoe, a block, a stick)",
                "it leaves Minecraft's own damage, so a fighter with thousands of STR hits like",
                "anyone else.",
                "true  - such a hit counts as a punch: your STR, as with an empty hand (default).",
                "false - DragonMineZ' behaviour unchanged."
            );
            // Default true, read by heldItemsUseStrength with the same fallback.
            HELD_ITEMS_USE_STRENGTH = b.define("heldItemsUseStrength", true);

            b.comment(
                "How much a better weapon adds to a DragonMineZ hit.",
                "DragonMineZ' melee damage comes from STR alone, so a wooden and a netherite",
                "sword hit the same. This adds a share per point of the item's own attack",
                "damage (its +N attack damage in the tooltip): with 0.05 a diamond sword (+6)",
                "hits 30% harder, a netherite axe (+9) 45%; damage enchantments add their",
                "bonus the same way. Ki weapons scale with ki and are left alone.",
                "0 turns it off."
            );
            // Range 0.0 to 0.25 per point of the item's attack; 0 turns the bonus off. By the spec
            // comment's own numbers, 0.05 × +6 gives +30%.
            WEAPON_POWER_PER_POINT = b.defineInRange("weaponPowerPerPoint", 0.05, 0.0, 0.25);
            b.comment("The most a weapon can add this way (0.6 = +60%), so modded weapons with huge numbers stay sane.");
            // Range 0.0 to 3.0, where 0.6 means +60%. At the default 0.05 per point, an item of
            // +12 already reaches the default cap, since 12 × 0.05 = 0.6.
            WEAPON_POWER_CAP = b.defineInRange("weaponPowerCap", 0.6, 0.0, 3.0);

            b.comment(
                "Whether vanilla weapons and the ki weapons swing DMZ Ultra's own combos.",
                "true  - swords, axes and the trident, and the ki blade, scythe and claw lance,",
                "        each get a combo of their own with their own animations (default).",
                "        A ki weapon whose combo you set yourself in DragonMineZ' combat.json",
                "        keeps yours.",
                "false - DragonMineZ' combos for all of them."
            );
            // Key meleeWeapons.customCombos, read by ultraCombos.
            ULTRA_COMBOS = b.define("customCombos", true);
        b.pop();

        // The lockOn table: the cone angle, the power weight and the occlusion grace, each read by
        // its own accessor with a literal fallback.
        b.comment(
            "Lock-on targeting.",
            "Who can be locked stays DragonMineZ' decision: the kisense skill, its range",
            "of 15 + 5 per level (+25 when android-upgraded), cloaked players, god forms",
            "and Taiyoken blindness all keep working exactly as before. Only the choice of",
            "target among those changes."
        ).push("lockOn");

            b.comment(
                "Half-angle of the search cone in degrees, measured from where you look.",
                "DragonMineZ casts a single ray down the crosshair, so a target has to sit",
                "almost exactly under it and the nearest one along that ray always wins - a",
                "saibaman in front hides the boss behind it.",
                "45.0 - the quadrant in front of you (default).",
                "Small values approach DragonMineZ' behaviour, large ones let targets behind",
                "your shoulder in."
            );
            // Range 1 to 90 degrees. lockOnConeCosine turns it into a cosine: 1 gives about
            // 0.99985, 45 about 0.7071, and 90 gives 0.
            LOCK_ON_CONE = b.defineInRange("coneDegrees", 45.0, 1.0, 90.0);

            b.comment(
                "How much battle power counts when several targets are in the cone.",
                "The bonus is capped at a hundredfold difference either way and is worth at",
                "most this value, so it decides near-ties and can never pull the lock off",
                "something you are clearly aiming at.",
                "0.5 - a tenfold stronger opponent wins ties worth about 9 degrees (default).",
                "0.0 - angle and distance only."
            );
            // Range 0.0 to 5.0; 0.0 leaves only angle and distance in the choice.
            // lockOnPowerWeight falls back to 0.5.
            LOCK_ON_POWER = b.defineInRange("powerWeight", 0.5, 0.0, 5.0);

            b.comment(
                "How many ticks a lock survives losing line of sight.",
                "DragonMineZ drops the target the moment anything comes between you, which in",
                "a fight means every pillar, every dash behind cover.",
                "40 - two seconds (default). 0 - drop it at once, as DragonMineZ does.",
                "Everything else still applies during the grace: range, cloak, death and",
                "Taiyoken end the lock immediately."
            );
            // Range 0 to 200 ticks. The default 40 is two seconds at 20 ticks a second; 0 drops
            // the lock at once.
            LOCK_ON_GRACE = b.defineInRange("occlusionGraceTicks", 40, 0, 200);
        b.pop();

        // The absorption table, with the single share setting below.
        b.comment(
            "Majin absorption.",
            "DragonMineZ grants four percent of the target's max health as a flat bonus on",
            "STR, SKP and PWR. Against a saga fighter that is a few dozen points against",
            "your thousands - it happens, but nobody ever feels it. This is a multiplier",
            "on every stat instead, active only while an absorbed form is worn."
        ).push("absorption");

            b.comment(
                "How much of the absorbed fighter you keep, as a share of their stats.",
                "Against a player this is exactly that: a quarter of their STR, SKP, RES, VIT,",
                "PWR and ENE. An NPC carries a battle power but no stat spread, so the stats",
                "are read back out of DragonMineZ' own curve - bp = 1200 * (rawPower/100)^1.2,",
                "inverted. Its reference value of 1200 is Raditz' scouter reading, so the",
                "numbers land where the anime put them: Raditz 20 per stat, Nappa 55, Vegeta",
                "of the Saiyan saga 243, Mecha Frieza 10082.",
                "Every absorption you carry counts, worn or not - a Majin gets stronger by",
                "eating, not by changing clothes. Which one you wear is looks alone.",
                "One absorption is capped at half your own value for that stat, so the three",
                "DragonMineZ allows add up to +150 percent at most. Without the cap Perfect",
                "Cell alone would hand you 797080.",
                "The numbers are measured once, when you absorb, and stay put.",
                "0.25 - a quarter (default). 0.0 - off."
            );
            // Range 0.0 to 2.0; 0.25 keeps a quarter, and 0.0 turns the bonus off.
            // absorptionStatShare calls get() without a fallback, so it may only be read once the
            // file is loaded.
            ABSORPTION_STAT_SHARE = b.defineInRange("statShare", 0.25, 0.0, 2.0);
        b.pop();

        // The godki table, holding only the purchase switch.
        b.comment(
            "God Ki.",
            "Dragon Block Noea sells God Ki (godkienhancement) in Whis' skill list. DMZ Ultra makes it a",
            "reward instead: complete the God Chamber trial with Whis (after the first Godfall quests) and",
            "God Ki is unlocked for good."
        ).push("godki");
            b.comment(
                "true  - God Ki can also be bought from Whis with training points, as in plain Noea.",
                "false - God Ki can only be earned in the God Chamber (default). Higher God Ki levels, if",
                "        Noea has them, are still bought the usual way once you own the first."
            );
            // Default false. godKiPurchasable returns false before the file is loaded, so an early
            // read never opens the purchase.
            GOD_KI_PURCHASABLE = b.define("godKiPurchasable", false);
        b.pop();

        // The civilization table: an on-off switch and the minutes spent per stage.
        b.comment(
            "Restored planets.",
            "A planet that was destroyed and then restored (Angel Staff, Noea's restoration) grows back by itself:",
            "RESTORED, REBUILDING, CIVILIZATION, DEVELOPED. From REBUILDING on, buildings are placed on its surface",
            "(once somebody has visited it) and Dragon Block Noea's alien inhabitants move in."
        ).push("civilization");
            b.comment("false turns the whole system off; planets then stay as Noea restores them.");
            // Default true; civilizationEnabled reads it and returns true early.
            CIVILIZATION_ENABLED = b.define("enabled", true);
            b.comment("Minutes of server time a planet spends in each stage before it grows into the next one.");
            // Range 1 to 1440 minutes (24 × 60, one day). With four stages there are three steps,
            // so the default 15 takes a planet from RESTORED to DEVELOPED in 45 minutes.
            CIVILIZATION_STAGE_MINUTES = b.defineInRange("stageMinutes", 15, 1, 24 * 60);
        b.pop();

        // The realistic table: whether this mod's forms join the realistic scale, and a factor on
        // it.
        b.comment(
            "Realistic progression (/cysator realistic progression on|off, or Dragon Block",
            "Noea's own realistic mode - they are the same switch)."
        ).push("realistic");
            b.comment(
                "Whether DMZ Ultra's own forms join Noea's realistic scale.",
                "true  - in realistic mode every DMZ Ultra form gets a story-scale multiplier",
                "        (hundreds to thousands, in step with Noea's Super Saiyan x50 ... Ultra",
                "        Instinct x10000) and its form skills are priced like Noea's forms of the",
                "        same strength (default).",
                "false - DMZ Ultra's forms keep their normal multipliers and prices even in",
                "        realistic mode, which leaves them far behind Noea's."
            );
            // Default true; realisticForms reads it with the same fallback.
            REALISTIC_FORMS = b.define("cysaTorForms", true);
            b.comment(
                "Scales the realistic multipliers of DMZ Ultra's forms (1.0 = as designed).",
                "Noea's own forms are not touched by this."
            );
            // Range 0.1 to 10.0, where 1.0 leaves the designed multipliers as they are.
            // realisticFormScale falls back to 1.0.
            REALISTIC_FORM_SCALE = b.defineInRange("cysaTorFormScale", 1.0, 0.1, 10.0);
        b.pop();

        // The worldEvents table. It holds the master switch, the Earth interval, the ambush chance
        // and cooldown, and the foes' strength.
        b.comment(
            "Things that happen to players without their asking: invasions and raids on Earth,",
            "and an ambush for those who land on a world of another universe."
        ).push("worldEvents");
            b.comment("false turns every one of them off (an operator can still start one with /cysator event).");
            // Default true; worldEvents() reads it with a true fallback.
            WORLD_EVENTS = b.define("enabled", true);
            b.comment(
                "How long, on average, a player is out under Earth's open sky before an event",
                "finds them (a Frieza Force invasion, a Red Ribbon raid, a Saibaman outbreak).",
                "In minutes; a higher number makes them rarer."
            );
            // Range 5 to 100 000 minutes. A higher number makes events rarer; the default 45 is
            // also the early fallback.
            EARTH_EVENT_MINUTES = b.defineInRange("earthEventMinutes", 45.0, 5.0, 100_000.0);
            b.comment(
                "The chance that landing on a world of another universe brings its sentinels",
                "down on the visitor (0 = never, 1 = every landing)."
            );
            // A probability from 0.0 (never) to 1.0 (every landing). ambushChance returns 0.35
            // before the file is loaded.
            AMBUSH_CHANCE = b.defineInRange("ambushChance", 0.35, 0.0, 1.0);
            b.comment(
                "Minutes a player is left alone after an ambush before another landing can bring one."
            );
            // Range 0 to 100 000 minutes; 0 leaves no quiet period at all. Default 15.
            AMBUSH_QUIET_MINUTES = b.defineInRange("ambushQuietMinutes", 15.0, 0.0, 100_000.0);
            b.comment(
                "How strong an event's foes are, as a share of the battle power of the player",
                "the event came for (100 = their equal). Later waves and officers are a little",
                "above it, a Saibaman outbreak well below."
            );
            // Range 5 to 1000 percent, where 100 is the target player's equal. The spec comment
            // treats the default 70 as the party rule taken as described.
            EVENT_POWER_PERCENT = b.defineInRange("powerPercent", 70.0, 5.0, 1000.0);
        b.pop();

        // The conquest table: campaign switch, acts, foe count, scaling mode and factors, the
        // floor, the kinds, the flag and the marks.
        b.comment(
            "Taking or freeing a world of Dragon Block Noea as a campaign in acts: landfall,",
            "breaking its defences, its champion, and planting your standard. Noea still",
            "decides who owns the world and what it pays."
        ).push("conquest");
            b.comment("false - no campaign: a world is taken the way Noea does it by itself (a count of kills, then its guardian).");
            // Default true; conquestCampaign reads it.
            CONQUEST_CAMPAIGN = b.define("campaign", true);
            b.comment(
                "full  - every act (default)",
                "waves - only waves of foes and the champion: no pylons, seed beds, cages or captains to hunt"
            );
            // Default full. conquestWavesOnly answers true only for waves, so full, or an unloaded
            // config, means every act.
            CONQUEST_ACTS = b.defineInList("acts", "full", List.of("full", "waves"));
            b.comment(
                "How many foes a campaign brings, as a factor on the default (1.0). How strong each is: see scaling."
            );
            // Range 0.25 to 4.0 on the default foe count; conquestFoes falls back to 1.0.
            CONQUEST_FOES = b.defineInRange("foesMultiplier", 1.0, 0.25, 4.0);
            b.comment(
                "What a campaign's foes are measured against:",
                "party - the fighters who are there (default). The strongest of them is the anchor: a",
                "        trooper takes about four of their basic blows, a squad's leader nine, a defence",
                "        twenty-two, the champion ninety, and a blow of theirs costs the anchor 3 to 8.5",
                "        percent of their health. More fighters: more foes with more health, never more",
                "        damage. The world's tier is how far above the party it stands (+12 % health and",
                "        +7 % damage a tier). No blow costs any player more than a share of their own",
                "        health (9 % a trooper's, 26 % the champion's).",
                "tier  - the world's tier alone: Noea's numbers times the campaign's role factors (as",
                "        it was before DMZ Ultra matched worlds to their visitors).",
                "off   - Noea's own numbers and nothing else."
            );
            // One of party, tier or off; Forge corrects other strings to party on load.
            // conquestScaling returns the raw string, or party before the file is loaded.
            CONQUEST_SCALING = b.defineInList("scaling", "party", List.of("party", "tier", "off"));
            b.comment(
                "Factor on the health of a campaign's foes and defences when scaling = party " +
                "(1.0 = the rule as described)."
            );
            // Range 0.25 to 8.0. The spec comment limits it to scaling = party.
            CONQUEST_FOE_HEALTH = b.defineInRange("foeHealth", 1.0, 0.25, 8.0);
            b.comment(
                "Factor on what a campaign's foes deal when scaling = party (1.0 = the rule as " +
                "described). The cap a blow moves with it."
            );
            // Range 0.25 to 4.0. The spec comment says the per-blow cap moves with this factor.
            CONQUEST_FOE_DAMAGE = b.defineInRange("foeDamage", 1.0, 0.25, 4.0);
            b.comment(
                "true  - with scaling = party a world is never weaker than Noea's own numbers for its",
                "        tier: matching only raises it. A fighter below a world's tier meets the health",
                "        Noea guards that tier's pay with (only the one-blow kill is taken away).",
                "false - every world is matched to whoever comes, also downwards. Noea still pays by",
                "        tier, so a high world then pays a weak visitor as much as a strong one."
            );
            // Default true; conquestNoeaFloor reads it.
            CONQUEST_NOEA_FLOOR = b.define("noeaFloor", true);
            b.comment(
                "true  - some worlds are of a kind of DMZ Ultra's own, laid over Noea's faction and always",
                "        the same for one world: Saiyan worlds (three in ten Frieza Force occupations, one",
                "        in four Saibaman colonies) whose fighters come in attack pods and whose champion",
                "        becomes a Great Ape; and worlds an elite squad keeps (three in twenty Frieza Force",
                "        occupations of Universe 7): no waves - the Ginyu Force one at a time, then their",
                "        captain. Noea's own screens keep naming its faction.",
                "false - every world is only what Noea's faction says."
            );
            // Default true; conquestKinds reads it.
            CONQUEST_KINDS = b.define("kinds", true);
            b.comment(
                "true  - after the champion falls the world is claimed by planting a standard on the landing plateau",
                "false - the world is claimed the moment the champion falls, as in Noea"
            );
            // Default true; conquestPlantFlag reads it.
            CONQUEST_PLANT_FLAG = b.define("plantTheFlag", true);
            b.comment("Whether a claimed or freed world keeps a monument with its holder's standard and a small garrison.");
            // Default true; conquestMarks reads it. The pop after it closes conquest.
            CONQUEST_MARKS = b.define("lastingMarks", true);
        b.pop();

        // The scaling table holds five family switches and two shared factors. It is separate from
        // the conquest table's own health and damage factors.
        b.comment(
            "How strong the foes are that the mod sends at a player outside a campaign. For each",
            "family:",
            "party  - matched to the fighters who are there (default): a foe's health is counted in",
            "         the basic blows of the strongest of them and its blow in their health, so",
            "         nobody brings it down in one punch and it brings nobody down in one. A foe",
            "         struck by someone stronger than it was made for - a transformation, a stronger",
            "         friend - rises to them (four fifths of the gain, its health bar keeping its",
            "         share). More fighters: more health, never more damage. No blow costs any player",
            "         more than a share of their own health.",
            "legacy - a share of the player's battle power, as it was (from the middle of the game",
            "         on every such foe falls to one or two punches and cannot hurt the player).",
            "Bouts with a declared strength - a roster fighter at his own, half or twice his own",
            "power, a tournament at the roster's true power - are never matched."
        ).push("scaling");
            b.comment(
                "Invasions, raids, outbreaks and ambushes. party: a soldier takes four to five basic",
                "blows, an officer about eighteen; a blow of theirs costs 2 to 7 percent of health.",
                "worldEvents.powerPercent then scales the rule (70, its default, is the rule as described)."
            );
            // Key scaling.worldEvents, party or legacy; scalingWorldEvents reports true unless the
            // value is legacy.
            SCALING_WORLD_EVENTS = b.defineInList("worldEvents", "party", List.of("party", "legacy"));
            b.comment(
                "The nemesis and the factions' champions. party: a duel of 25 basic blows at Grudge 1,",
                "40 at Grudge 11, more after each surge; their blow costs 6 to 14 percent of health."
            );
            // Key scaling.nemesis, read through matched like the other families.
            SCALING_NEMESIS = b.defineInList("nemesis", "party", List.of("party", "legacy"));
            b.comment(
                "The marks of the writs and their gangs. party: the mark 26 to 40 basic blows by tier, a hireling four to five."
            );
            // Key scaling.bounties, party or legacy.
            SCALING_BOUNTIES = b.defineInList("bounties", "party", List.of("party", "legacy"));
            b.comment(
                "The waves of the God Chamber and the Room of Spirit and Time: the God Ki trial,",
                "training, the Angel Path's drills, the angels' lessons, a god's show. party: at 100",
                "percent a foe takes five basic blows; the percent a run is set to scales that (25: two",
                "blows, 400: twenty), and training below 100 percent pays in proportion."
            );
            // Key scaling.chamber, party or legacy.
            SCALING_CHAMBER = b.defineInList("chamber", "party", List.of("party", "legacy"));
            b.comment(
                "A spar \"matched to you\" - a master's, a god's demand, an angel's bout. party: a duel",
                "of 32 basic blows against about 14 of theirs. Easy and Hard (half and twice the",
                "fighter's own power) are not touched."
            );
            // Key scaling.sparring. The spec comment states that fixed-strength bouts are never
            // matched, whatever this says.
            SCALING_SPARRING = b.defineInList("sparring", "party", List.of("party", "legacy"));
            b.comment(
                "Factor on the health of every foe matched by this section (1.0 = the rule as described)."
            );
            // Range 0.25 to 8.0 on the health of every foe this table matches.
            SCALING_FOE_HEALTH = b.defineInRange("foeHealth", 1.0, 0.25, 8.0);
            b.comment(
                "Factor on what such a foe deals (1.0 = the rule as described). The cap a blow moves with it."
            );
            // Range 0.25 to 4.0 on what such a foe deals. The pop after it closes scaling.
            SCALING_FOE_DAMAGE = b.defineInRange("foeDamage", 1.0, 0.25, 4.0);
        b.pop();

        // The journal table: the master switch, rival visits, pay, the Breath and writ timers, and
        // three behaviour switches.
        b.comment(
            "The Warrior's Journal: renown and the chronicle of what a player does across the",
            "twelve universes, a master's regimen worked on Breath, writs posted by the faction of",
            "each universe, a nemesis who studies the player, voyages and relics, regalia, and the",
            "Hall of the Twelve."
        ).push("journal");
            b.comment("false turns the journal off: nothing is counted, written or paid, and its key says so.");
            // Default true; journal() reads it with a true fallback.
            JOURNAL = b.define("enabled", true);
            b.comment(
                "Whether a player's nemesis also comes looking for them unasked, now and then (and",
                "sometimes just after a writ is sealed). false - only when called out from the journal."
            );
            // Default true; rivalVisits reads it.
            RIVAL_VISITS = b.define("rivalVisits", true);
            b.comment(
                "What the journal pays in TP - lessons, a master's seal, writs, the nemesis - as a",
                "share of the default (100). The default pays a lesson 5 to 9 times what winning a",
                "spar against a foe of the player's own strength pays, a seal 12 to 25 times, a writ",
                "6 to 30 times, the nemesis 7 to 16 times. What the journal shows is what it pays."
            );
            // Range 0 to 1000 percent of the default pay; 0 pays nothing, 100 pays the default.
            JOURNAL_PAY_PERCENT = b.defineInRange("payPercent", 100.0, 0.0, 1000.0);
            b.comment(
                "Hours until a Breath comes back. A player holds up to three; a lesson reported on a",
                "Breath pays in full, one reported without pays a quarter. Breaths come back whether",
                "the player is on the server or not."
            );
            // Range 0.05 to 168 hours (24 × 7, one week); 0.05 hours is three minutes. The default
            // is 8.
            JOURNAL_BREATH_HOURS = b.defineInRange("breathHours", 8.0, 0.05, 24.0 * 7);
            b.comment("Hours until the place of a sealed writ on a faction's board is filled again.");
            // Same range as breathHours: 0.05 to 168 hours, default 4.
            JOURNAL_WRIT_HOURS = b.defineInRange("writHours", 4.0, 0.05, 24.0 * 7);
            b.comment(
                "true - a faction's writs are taken in that faction's universe, and its boards post",
                "work on other worlds (worlds to free or take, worlds to survey).",
                "false - for servers without deep space: every writ can be taken from anywhere, and",
                "boards only post marks to hunt, vigils to hold and provings."
            );
            // Default true; writsBeyondEarth reads it.
            JOURNAL_WRITS_BEYOND_EARTH = b.define("writsBeyondEarth", true);
            b.comment(
                "Whether a nemesis trains answers to the way their player fights (takes less from the",
                "kind of blow the player leans on, breaks a guard that is leaned on, and so on).",
                "false - a nemesis only grows stronger."
            );
            // Default true; nemesisLearns reads it.
            JOURNAL_NEMESIS_LEARNS = b.define("nemesisLearns", true);
            b.comment("Whether every day has an omen (a small tilt of the day, the same for everyone).");
            // Default true; omens reads it. The pop after it closes journal.
            JOURNAL_OMENS = b.define("omens", true);
        b.pop();

        // The diagnosis table, holding only the spawn counter switch.
        b.comment(
            "Diagnosis."
        ).push("diagnosis");
            b.comment(
                "Counts every mob spawn and writes one summary line per minute,",
                "broken down by entity and by the reason Forge gives: NATURAL is the world",
                "spawning by itself, CHUNK_GENERATION is a herd placed when the terrain was",
                "made, SPAWNER is a block, MOB_SUMMONED and COMMAND are somebody's code.",
                "Counting what stands around only says how much accumulated - this says what",
                "is arriving, and from where.",
                "false - off (default). Turn it on when something is multiplying."
            );
            // Default false, and spawnWatch returns false before the file is loaded, so counting
            // never starts early.
            SPAWN_WATCH = b.define("spawnWatch", false);
        b.pop();

        // The scenes table, holding the one-press switch.
        b.comment(
            "Transformation scenes (each player turns them on for themselves: /cysator animations transforms on)."
        ).push("scenes");
            b.comment(
                "Whether a player who has their scenes on transforms with ONE press of the transformation key:",
                "the scene plays, and the form is taken at its burst - about four seconds after the press the",
                "first time a form is taken, about one second every time after. The conditions, costs and",
                "refusals are DragonMineZ' own, checked on the server exactly as for a completed hold.",
                "false - the key must be held as DragonMineZ has it, with or without scenes (a hold is 4 to 10",
                "seconds; turn this off where the shorter wait would be unfair)."
            );
            // Default true; onePressTransform reads it with the same fallback.
            SCENES_ONE_PRESS = b.define("onePress", true);
        b.pop();

        // The staff table: whether strangers may be watched and whether players may be stilled.
        b.comment(
            "The Angel Staff (divine/AngelStaff, divine/staff)."
        ).push("staff");
            b.comment(
                "Whether the Orb's Sight may rest on somebody outside the bearer's own party.",
                "true  - on a server without PvP anybody online may be watched (they are told);",
                "        on a server with PvP only the party, whatever this says (default).",
                "false - only the bearer's own party, everywhere."
            );
            // Default true; staffWatchStrangers reads it.
            STAFF_WATCH_STRANGERS = b.define("watchStrangers", true);
            b.comment(
                "Whether Stillness can be used on players. It never can on a server without PvP,",
                "nor on somebody the bearer could not harm; where it can, it lasts two seconds and",
                "nobody is stilled twice within half a minute.",
                "false - Stillness is for creatures only."
            );
            // Default true; staffStillsPlayers reads it.
            STAFF_STILL_PLAYERS = b.define("stillPlayers", true);
        b.pop();

            // A top-level vegeta table, despite its indentation, with four keys.
            b.comment(
                "Planet Vegeta, the home of the Saiyans, in Universe 7 (vegeta/VegetaWorld)."
            ).push("vegeta");
                b.comment(
                    "Whether Planet Vegeta exists: a red world east of Earth in Dragon Block Noea's",
                    "space - on the Galaxy Atlas and in the Multiverse menu, flown to and landed on",
                    "like Namek, reached by space pod - with the Saiyan capital on it.",
                    "true  - it is there (default). A world that was begun without it gets it too.",
                    "false - it is not added to space and nothing leads there. (Read when the game",
                    "        starts: a change needs a restart.)"
                );
                // Default true. The spec comment says this is read at game start, so a change
                // takes a restart.
                VEGETA_ENABLED = b.define("enabled", true);
                b.comment(
                    "The gravity of Planet Vegeta, in DragonMineZ' own measure (1 = Earth's). It is",
                    "written into DragonMineZ' table of worlds, so its own rules apply there: what a",
                    "fighter's strength does not cancel slows them and weakens them a little, and",
                    "training under it pays more TP. The planet is famous for ten times Earth's.",
                    "10 - ten times (default).    1 - as on Earth."
                );
                // Range 0 to 500, default 10. At 1 the planet has Earth's gravity.
                VEGETA_GRAVITY = b.defineInRange("gravity", 10.0, 0.0, 500.0);
                b.comment(
                    "Whether Saiyans live in the capital: the Prince in the throne hall, Nappa on the",
                    "training ground, Raditz on the landing field, and warriors in the streets who",
                    "leave a visitor alone until they are attacked.",
                    "true  - they are there (default).    false - the capital stands empty (the Royal",
                    "        Proving, which the Prince grants, cannot be asked for then)."
                );
                // Default true; vegetaResidents reads it.
                VEGETA_RESIDENTS = b.define("residents", true);
                b.comment(
                    "Whether the ground of Planet Vegeta (its capital, its fields and its sky) cannot be broken by ki",
                    "attacks and impacts: no crater, no tunnel, no flattened city, whoever fires and however strong.",
                    "Players' pickaxes are not affected, and nothing else about a fight changes.",
                    "true  - the ground holds (default).    false - ki breaks blocks there as it does elsewhere."
                );
                // Default true; vegetaKiProof reads it with a true fallback.
                VEGETA_KI_PROOF = b.define("kiProof", true);
            b.pop();

        // The genome table, holding the wild-fighter switch.
        b.comment("Bio-Android strains (genome/GenomeEvents).").push("genome");
            b.comment(
                "Whether a Bio-Android also takes strains from the fighters of the waves (the chambers' waves, bounties, world",
                "events - the ones raised for them) and from the world's own wild fighters (Namekian warriors, bandits, Red Ribbon",
                "soldiers, the living world's fighters ...), by the fighter's race. A chance per defeat, lower than for a player or",
                "a quest boss, from fighters not far weaker than the Bio-Android; at most one gain per 20 minutes.",
                "true  - they count (default).    false - only players and quest bosses give strains."
            );
            // Default true; genomeFromWildFighters reads it.
            GENOME_WILD = b.define("wildFighters", true);
        b.pop();

            // A top-level destroyers table with a single kiProof key.
            b.comment(
                "The Gods of Destruction's worlds (multiverse/KiProofWorlds)."
            ).push("destroyers");
                b.comment(
                    "Whether the ground of Beerus' planet (DMZ Ultra's or Dragon Block Noea's) and of the sanctuaries of the other",
                    "Gods of Destruction cannot be broken by ki attacks, impacts and explosions - however strong the blow, whoever",
                    "throws it. Fighters are hurt and thrown as always; only the blocks stay.",
                    "true  - they hold (default).    false - ki breaks blocks there as it does elsewhere."
                );
                // The key name kiProof recurs under vegeta, destroyers and timeChamber. Each is a
                // separate value because each sits in its own table.
                DESTROYERS_KI_PROOF = b.define("kiProof", true);
            b.pop();

            // A top-level timeChamber table with its own kiProof key.
            b.comment(
                "The Room of Spirit and Time (multiverse/KiProofWorlds)."
            ).push("timeChamber");
                b.comment(
                    "Whether the Room of Spirit and Time (DragonMineZ' time chamber, with Mr. Popo's palace) cannot be broken",
                    "by ki attacks and impacts, so that a long training session does not leave it a ruin.",
                    "true  - the room holds (default).    false - ki breaks blocks there as it does elsewhere."
                );
                // Default true; chamberKiProof reads it.
                CHAMBER_KI_PROOF = b.define("kiProof", true);
            b.pop();

            b.comment(
                "The guide: the index (/cysator index) and the two-minute tour."
            ).push("guide");
                b.comment(
                    "Whether players are offered the two-minute tour (a small card) the first time they join: once per session,",
                    "three sessions at most, and never again after they start or skip it.",
                    "true - offered (default); false - nobody is offered it; /cysator index and /cysator index tour still work."
                )
                .define("offerTourOnFirstJoin", true);
            b.pop();

        // Freezes the layout built above; no key can be added afterwards. SPEC is the only public
        // handle to the result.
        SPEC = b.build();
    }

    /**
     * Whether stepping off the ring loses a fight between two players; true until
     * the config has been loaded.
     */
    public static boolean ringOutInPvp() {
        // Returns the file default true while the file is not loaded yet, so a ring-out check made
        // that early still counts stepping off as a loss.
        try { return RING_OUT_PVP.get(); } catch (IllegalStateException early) { return true; }
    }

    /**
     * Whether stepping off the ring loses a fight against a roster fighter; true
     * until the config has been loaded.
     */
    public static boolean ringOutInPve() {
        // Same early fallback as ringOutInPvp: true, the file default.
        try { return RING_OUT_PVE.get(); } catch (IllegalStateException early) { return true; }
    }

    public static boolean civilizationEnabled() {
        // True early, matching the file default, so the growth system counts as on before the file
        // is read.
        try { return CIVILIZATION_ENABLED.get(); } catch (IllegalStateException early) { return true; }
    }

    public static int civilizationStageMinutes() {
        // Returns 15 before the file is loaded. Any loaded value lies within 1 to 1440 minutes.
        try { return CIVILIZATION_STAGE_MINUTES.get(); } catch (IllegalStateException early) { return 15; }
    }

    /**
     * Whether God Ki can be bought from Whis with training points; false until the
     * config has been loaded.
     */
    public static boolean godKiPurchasable() {
        // False early, so God Ki is not for sale before the file is read.
        try { return GOD_KI_PURCHASABLE.get(); } catch (IllegalStateException early) { return false; }
    }

    /** Whether flight works inside the Tournament of Power ring. */
    public static boolean flightInTop() {
        // False early: no flight in the ring until the file says otherwise.
        try { return FLIGHT_IN_TOP.get(); } catch (IllegalStateException early) { return false; }
    }

    /** Which balance profile our own forms follow: {@code classic} or {@code sparking}. */
    public static String balanceProfile() { return BALANCE_PROFILE.get(); }

    /**
     * Whether a price edited by hand is left alone.
     *
     * <p>Defaulted by hand, like {@link #formLevelGatesOff}: true until the config
     * has been loaded.
     */
    public static boolean keepEditedPrices() {
        // Catches only IllegalStateException, the exception Forge throws for a value read before
        // its config is loaded.
        try { return KEEP_EDITED_PRICES.get(); } catch (IllegalStateException early) { return true; }
    }

    /**
     * The private read overloads used here catch the same unloaded-config case and return the
     * fallback given as the second argument.
     */
    public static boolean spawnWatch() { return read(SPAWN_WATCH, false); }

    /**
     * The fallbacks in this block match each key's file default, so before and after loading an
     * untouched file these accessors agree.
     */
    public static boolean staffWatchStrangers() { return read(STAFF_WATCH_STRANGERS, true); }
    public static boolean staffStillsPlayers()  { return read(STAFF_STILL_PLAYERS, true); }
    public static boolean vegetaEnabled()       { return read(VEGETA_ENABLED, true); }
    public static double  vegetaGravity()       { return read(VEGETA_GRAVITY, 10.0); }
    public static boolean vegetaResidents()     { return read(VEGETA_RESIDENTS, true); }
    /**
     * Default true before loading, the same as the file.
     */
    public static boolean genomeFromWildFighters() { return read(GENOME_WILD, true); }

    /**
     * Whether a bought form needs nothing but its form level.
     *
     * <p>A value pinned by a test wins; then the value the server has told this
     * client; then the config.
     */
    public static boolean waiveMasteryRequisites() {
        // Copied into a local so the null check and the return see the same value, even if another
        // thread clears the volatile field in between.
        Boolean test = waiveMasteryForTest;
        // A test pin wins over everything, including a value the server pushed.
        if (test != null) return test;
        // A pushed value, whether from the server or set locally through
        // setWaiveMasteryRequisites, is kept for the rest of the game and wins over the file.
        Boolean pushed = waiveMasteryFromServer;
        if (pushed != null) return pushed;
        // Reaches the file only when nothing is pinned or pushed; before loading it falls back to
        // false, the file default.
        return read(FORM_WAIVE_MASTERY, false);
    }

    /**
     * Sets and saves the value, and applies it at once for this game.
     */
    public static void setWaiveMasteryRequisites(boolean value) {
        // set changes the in-memory config value and save writes it to the file. Either may throw
        // while the config is not loaded, which the catch below absorbs.
        try {
            FORM_WAIVE_MASTERY.set(value);
            FORM_WAIVE_MASTERY.save();
        } catch (RuntimeException unavailable) {
            // Not loaded yet: the value still applies for this game.
        }
        // Assigned even when saving failed, so waiveMasteryRequisites returns the new value right
        // away. It also means later changes to the file no longer show for this game, because the
        // pushed value is checked first.
        waiveMasteryFromServer = value;
    }

    /** The server's value, received over the wire; never written to the file. */
    public static void acceptWaiveMasteryFromServer(boolean value) {
        // Only the volatile field changes; the file keeps its own value, so this setting lasts
        // only for the current game.
        waiveMasteryFromServer = value;
    }

    /** For tests alone; null removes the pin. */
    public static void waiveMasteryForTest(Boolean override) {
        // Passing null clears the pin, and waiveMasteryRequisites falls through to the pushed
        // value and then the file.
        waiveMasteryForTest = override;
    }

    /**
     * Whether DMZ Revamp's player-level gates on forms are ignored. Only
     * meaningful with Revamp installed; without it this does nothing.
     *
     * <p>Defaulted by hand to the gates OFF until the config has been loaded.
     */
    public static boolean formLevelGatesOff() { return read(FORM_LEVEL_GATES_OFF, true); }
    /**
     * The three kiProof accessors each fall back to true, the file default, so ground counts as
     * unbreakable until the file says otherwise.
     */
    public static boolean vegetaKiProof() { return read(VEGETA_KI_PROOF, true); }
    public static boolean destroyersKiProof()     { return read(DESTROYERS_KI_PROOF, true); }
    public static boolean chamberKiProof() { return read(CHAMBER_KI_PROOF, true); }

    /**
     * Calls get() without a fallback, so a read before loading throws IllegalStateException to the
     * caller.
     */
    public static double absorptionStatShare() { return ABSORPTION_STAT_SHARE.get(); }

    /**
     * The private constructor keeps the class from being instantiated; everything here is static.
     */
    private SparkingServerConfig() {}

    /** The sink as a vertical velocity, so negated. */
    public static double combatFlightSink() {
        // Catches RuntimeException, broader than the read helpers, so any failure of get() yields
        // 0.0: no sinking.
        try {
            // The stored value is a positive sink speed and is negated into a downward velocity.
            // The default 0.0 becomes -0.0, which compares equal to 0.0.
            return -COMBAT_FLIGHT_SINK.get();
        } catch (RuntimeException configNotLoadedYet) {
            return 0.0;
        }
    }

    /**
     * The flight and lock-on accessors below share one shape: get() inside a try, and on any
     * RuntimeException the same literal as the file default.
     */
    public static int flightAuraLatchTicks() {
        try {
            return FLIGHT_AURA_LATCH.get();
        } catch (RuntimeException configNotLoadedYet) {
            // Twenty ticks, one second of hold, the same as the file default.
            return 20;
        }
    }

    public static int flightAuraSweepPerTick() {
        try {
            return FLIGHT_AURA_SWEEP.get();
        } catch (RuntimeException configNotLoadedYet) {
            // Two particles per tick, the file default.
            return 2;
        }
    }

    public static double flightAuraSweepScale() {
        try {
            return FLIGHT_AURA_SWEEP_SCALE.get();
        } catch (RuntimeException configNotLoadedYet) {
            // 1.0 leaves the particle at its unscaled size.
            return 1.0;
        }
    }

    public static int flightTrailsPerTick() {
        try {
            return FLIGHT_TRAILS_PER_TICK.get();
        } catch (RuntimeException configNotLoadedYet) {
            // Two motes per tick, the file default.
            return 2;
        }
    }

    public static double flightTrailScale() {
        try {
            return FLIGHT_TRAIL_SCALE.get();
        } catch (RuntimeException configNotLoadedYet) {
            // 0.6, the file default scale.
            return 0.6;
        }
    }

    public static double flightTrailMinSpeed() {
        try {
            return FLIGHT_TRAIL_MIN_SPEED.get();
        } catch (RuntimeException configNotLoadedYet) {
            // 0.35 blocks per tick, the file default.
            return 0.35;
        }
    }

    public static double lockOnConeDegrees() {
        try {
            return LOCK_ON_CONE.get();
        } catch (RuntimeException configNotLoadedYet) {
            // 45 degrees, the file default half-angle.
            return 45.0;
        }
    }

    /** Cosine of the cone angle, ready for a dot product. */
    public static double lockOnConeCosine() {
        // Converts degrees to radians, then takes the cosine. The dot product of the unit look
        // vector and a unit direction to a target is at least this value exactly when the target
        // lies within the cone; at 45 degrees the threshold is about 0.7071.
        return Math.cos(Math.toRadians(lockOnConeDegrees()));
    }

    public static double lockOnPowerWeight() {
        try {
            return LOCK_ON_POWER.get();
        } catch (RuntimeException configNotLoadedYet) {
            // 0.5, the file default weight.
            return 0.5;
        }
    }

    public static int lockOnGraceTicks() {
        try {
            return LOCK_ON_GRACE.get();
        } catch (RuntimeException configNotLoadedYet) {
            // 40 ticks, two seconds, the file default.
            return 40;
        }
    }

    /** Moves the settings from the file's old name to the current one, unless the current one already exists. */
    public static void carryOverOldFile() {
        // Everything is inside one try: a missing config directory, a failed copy or a failed
        // delete is logged as a warning and never thrown to the caller.
        try {
            Path dir = FMLPaths.CONFIGDIR.get();
            Path old = dir.resolve(OLD_FILE);
            Path current = dir.resolve(FILE);
            // Nothing happens when there is no old file, or when a current file already exists. An
            // existing current file is never overwritten, and once the current file exists this
            // method has nothing left to do.
            if (!Files.isRegularFile(old) || Files.isRegularFile(current)) return;
            // Copied before the delete, so a failure during the copy leaves the old file where it
            // was. If the current file appeared after the check, the copy throws because it does
            // not replace, and the warning below is logged.
            Files.copy(old, current);
            // Runs only after a successful copy, so the settings exist under one name or the
            // other.
            Files.delete(old);
            CysaTor.LOGGER.info(
                "[Config] {} renamed to {} - the old name looked like a per-world server config, but this one belongs in config/.",
                OLD_FILE, FILE);
        } catch (Exception failed) {
            // Logs only the exception's toString, not a stack trace; startup carries on either
            // way.
            CysaTor.LOGGER.warn("[Config] {} could not be carried over: {}", OLD_FILE, failed.toString());
        }
    }

    /** Whether our versions of the transformation groups Dragon Block Noea also defines are installed. */
    public static boolean preferOwnForms() {
        // False early, leaving the shared groups to the other add-on until the file is read.
        return read(NOEA_FORMS, false);
    }

    /** Whether our versions of ultraego and ultrainstinct are installed next to DragonMineZ Super. */
    public static boolean preferOwnSuperForms() {
        // False early, the file default.
        return read(SUPER_FORMS, false);
    }

    /**
     * Whether quests ask for DMZ Ultra's own Null Realm: always without Dragon
     * Block Noea, otherwise as configured.
     */
    public static boolean ownNullRealm() {
        // Short-circuits: when NoeaCompat.otherModPresent() is false, the answer is true and the
        // config is not read. Only with that mod present does nullRealm decide, falling back to
        // false.
        return !NoeaCompat.otherModPresent() || read(NOEA_NULL_REALM, false);
    }

    public static boolean ownBeerusPlanet() {
        // Three cases, in order. With NoeaCompat.otherModPresent() true, the noea beerusPlanet key
        // decides. Without it but with superPresent() true, the dmzsuper key decides. With
        // neither, the answer is always true.
        if (NoeaCompat.otherModPresent()) return read(NOEA_BEERUS_PLANET, false);
        // Without Noea, DragonMineZ Super brings the planet - and it brings it itself,
        // through the destination 'beerus'. Ours would then be a second identical entry.
        return superPresent() ? read(SUPER_BEERUS_PLANET, false) : true;
    }

    /**
     * These accessors read their key through the private read overloads, each with the file
     * default as the fallback.
     */
    public static boolean capsuleCorpNearSpawn() { return read(NOEA_CAPSULE_CORP_NEAR_SPAWN, true); }
    public static boolean podVoyage()               { return read(POD_VOYAGE, true); }
    public static boolean podUniverseJump()         { return read(POD_UNIVERSE_JUMP, true); }
    public static boolean podJumpNeedsUniverse6()   { return read(POD_JUMP_NEEDS_UNIVERSE_6, false); }
    public static boolean podAutopilotFold()        { return read(POD_AUTOPILOT_FOLD, true); }
    public static boolean superBallsAcrossUniverses() { return read(SUPER_BALLS_ACROSS_UNIVERSES, true); }
    public static boolean otherDestroyerPaths()     { return read(OTHER_DESTROYER_PATHS, true); }
    public static boolean angelsTeach()             { return read(ANGELS_TEACH, true); }
    public static boolean godsDemands()             { return read(GODS_DEMANDS, true); }
    public static boolean angelLessons()            { return read(ANGEL_LESSONS, true); }
    public static boolean seatBoards()              { return read(SEAT_BOARDS, true); }
    public static boolean blackHolesLeadElsewhere() { return read(BLACK_HOLES_LEAD_ELSEWHERE, true); }
    /**
     * The journal getters from here down return the file defaults while the file is not loaded
     * yet.
     */
    public static boolean journal()                 { return read(JOURNAL, true); }
    public static boolean rivalVisits()             { return read(RIVAL_VISITS, true); }
    public static double journalPayPercent()        { return read(JOURNAL_PAY_PERCENT, 100.0); }
    public static double breathHours()              { return read(JOURNAL_BREATH_HOURS, 8.0); }
    public static double writHours()                { return read(JOURNAL_WRIT_HOURS, 4.0); }
    public static boolean writsBeyondEarth()        { return read(JOURNAL_WRITS_BEYOND_EARTH, true); }
    public static boolean nemesisLearns()           { return read(JOURNAL_NEMESIS_LEARNS, true); }
    public static boolean omens()                   { return read(JOURNAL_OMENS, true); }
    public static boolean worldEvents()             { return read(WORLD_EVENTS, true); }
    public static double earthEventMinutes()        { return read(EARTH_EVENT_MINUTES, 45.0); }
    public static double ambushChance()             { return read(AMBUSH_CHANCE, 0.35); }
    public static double ambushQuietMinutes()       { return read(AMBUSH_QUIET_MINUTES, 15.0); }
    public static boolean conquestCampaign()        { return read(CONQUEST_CAMPAIGN, true); }
    /**
     * Case-insensitive, so WAVES in the file would also count. Before the file is loaded the
     * answer is false, meaning every act.
     */
    public static boolean conquestWavesOnly() {
        try { return "waves".equalsIgnoreCase(CONQUEST_ACTS.get()); }
        catch (IllegalStateException early) { return false; }
    }
    public static double conquestFoes()             { return read(CONQUEST_FOES, 1.0); }
    public static boolean conquestPlantFlag()       { return read(CONQUEST_PLANT_FLAG, true); }
    public static boolean conquestMarks()           { return read(CONQUEST_MARKS, true); }

    /**
     * Returns the stored string as it is. Callers compare it against party, tier or off, and get
     * party before loading.
     */
    public static String conquestScaling() {
        try { return CONQUEST_SCALING.get(); }
        catch (IllegalStateException early) { return "party"; }
    }
    /**
     * These use the same read helpers, falling back to 1.0, 1.0, true and true, the file defaults.
     */
    public static double conquestFoeHealth()        { return read(CONQUEST_FOE_HEALTH, 1.0); }
    public static double conquestFoeDamage()        { return read(CONQUEST_FOE_DAMAGE, 1.0); }
    public static boolean conquestNoeaFloor()       { return read(CONQUEST_NOEA_FLOOR, true); }
    public static boolean conquestKinds()           { return read(CONQUEST_KINDS, true); }
    /**
     * 70 percent before loading, the file default.
     */
    public static double  eventPowerPercent()       { return read(EVENT_POWER_PERCENT, 70.0); }

    /** Whether this family is matched to the fighters (party) rather than legacy. */
    public static boolean scalingWorldEvents()      { return matched(SCALING_WORLD_EVENTS); }
    /**
     * All five family checks go through matched, so each reports party unless its value is legacy.
     */
    public static boolean scalingNemesis()          { return matched(SCALING_NEMESIS); }
    public static boolean scalingBounties()         { return matched(SCALING_BOUNTIES); }
    public static boolean scalingChamber()          { return matched(SCALING_CHAMBER); }
    public static boolean scalingSparring()         { return matched(SCALING_SPARRING); }
    /**
     * The shared health and damage factors fall back to 1.0, which leaves the rule unchanged.
     */
    public static double  scalingFoeHealth()        { return read(SCALING_FOE_HEALTH, 1.0); }
    public static double  scalingFoeDamage()        { return read(SCALING_FOE_DAMAGE, 1.0); }

    /**
     * The negation makes party the answer for every value but legacy. With the list check in place
     * only party and legacy reach this; an unloaded config also gives true.
     */
    private static boolean matched(ForgeConfigSpec.ConfigValue<String> scaling) {
        // The comparison ignores case, so Legacy in the file counts as legacy.
        try { return !"legacy".equalsIgnoreCase(scaling.get()); }
        catch (IllegalStateException early) { return true; }
    }

    /**
     * Whether DMZ Ultra's own forms join Noea's realistic scale, and by how much
     * their realistic multipliers are scaled.
     */
    public static boolean realisticForms() { return read(REALISTIC_FORMS, true); }
    /**
     * 1.0 before loading, leaving the designed multipliers as they are.
     */
    public static double  realisticFormScale() { return read(REALISTIC_FORM_SCALE, 1.0); }

    /**
     * True early: a hit with a non-weapon counts as a punch by default.
     */
    public static boolean heldItemsUseStrength() { return read(HELD_ITEMS_USE_STRENGTH, true); }

    /**
     * 0.05 per point before loading, the file default.
     */
    public static double weaponPowerPerPoint() { return read(WEAPON_POWER_PER_POINT, 0.05); }

    /**
     * 0.6, a bonus of at most +60%, before loading.
     */
    public static double weaponPowerCap() { return read(WEAPON_POWER_CAP, 0.6); }

    /**
     * True early, the file default.
     */
    public static boolean ultraCombos() { return read(ULTRA_COMBOS, true); }

    /**
     * The three getters below cover the remaining noea switches; each falls back to true, the file
     * default.
     */
    public static boolean deepSpaceAfterSaiyanSaga() { return read(NOEA_SPACE_AFTER_SAIYAN_SAGA, true); }

    public static boolean scaledDestructionRewards() { return read(NOEA_SCALED_DESTRUCTION_TP, true); }

    public static boolean starsCollapseIntoBlackHoles() { return read(NOEA_STAR_BLACK_HOLES, true); }

    /** Whether one press of the transformation key transforms a player who has scenes on. */
    public static boolean onePressTransform() { return read(SCENES_ONE_PRESS, true); }

    /**
     * Asks ModList once and caches the answer in superLoaded. Reads from several threads may each
     * do the lookup, but every one stores the same result.
     */
    public static boolean superPresent() {
        // The null check is what makes the lookup run only on the first call.
        if (superLoaded == null) {
            ModList mods = ModList.get();
            // When ModList.get() returns null, false is cached as well, so a later call does not
            // ask again.
            superLoaded = mods != null && mods.isLoaded(SUPER_MOD);
        }
        return superLoaded;
    }

    // A value can be read before the file has been loaded; it then reads as the
    // built-in default, never as an exception.
    private static double read(ForgeConfigSpec.DoubleValue value, double fallback) {
        // Catches only IllegalStateException, the exception Forge throws for a value read before
        // its config is loaded; any other exception still reaches the caller.
        try { return value.get(); } catch (IllegalStateException early) { return fallback; }
    }

    /**
     * The boolean counterpart to the double overload above, with the same single exception caught.
     */
    private static boolean read(ForgeConfigSpec.BooleanValue value, boolean fallback) {
        try { return value.get(); } catch (IllegalStateException early) { return fallback; }
    }
}
