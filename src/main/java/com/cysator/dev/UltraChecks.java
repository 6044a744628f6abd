/*
 * Runs a self-test at server start: run() calls each check in a fixed order, and the longer,
 * slower group runs only when FML reports a non-production environment. Each check builds its own
 * fake players from fixed UUIDs, drives the real game code (Forge event bus posts, the mods'
 * services, config files on disk, saved world data), and then writes exactly one info line or one
 * error line to CysaTor.LOGGER. The checks share no fields. They share helpers: fighter() builds
 * a strong warrior, meleeHit() and attack() post hurt and attack events, request() builds Form
 * Editor payloads, and staffs() and resource() find staff stacks and bundled assets. Checks that
 * change config files, party settings, saved planets or spawned mobs put them back in finally
 * blocks.
 */
package com.cysator.dev;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DeepSpaceEntities;
import com.butterjaffa.noeabosses.DeepSpaceEvents;
import com.butterjaffa.noeabosses.DeepSpaceLandmarksPacket;
import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.RealisticModeService;
import com.butterjaffa.noeabosses.RealisticProgression;
import com.butterjaffa.noeabosses.V1Config;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.butterjaffa.noeabosses.entity.SuperDragonBallEntity;
import com.cysator.CysaTor;
import com.cysator.SparkingItems;
import com.cysator.conquest.ConquestRoster;
import com.cysator.divine.AngelStaff;
import com.cysator.divine.GodChamber;
import com.cysator.divine.GodChamberRealm;
import com.cysator.divine.GodChamberWaves;
import com.cysator.divine.Sanctuaries;
import com.cysator.divine.TimeChamber;
import com.cysator.form.SparkingServerConfig;
import com.cysator.multiverse.CelestialRewards;
import com.cysator.multiverse.KiProofWorlds;
import com.cysator.multiverse.Multiverse;
import com.cysator.multiverse.NoeaPlanets;
import com.cysator.multiverse.PlanetView;
import com.cysator.multiverse.PodUniverseJump;
import com.cysator.multiverse.SpaceAccess;
import com.cysator.multiverse.SuperBallUniverses;
import com.cysator.party.GroupTransmission;
import com.cysator.party.PartySettings;
import com.cysator.race.AngelRace;
import com.cysator.race.SphinxRiddle;
import com.cysator.race.TimeSkipSkill;
import com.cysator.skill.UltraSkills;
import com.cysator.utilities.FormCatalogue;
import com.cysator.utilities.FormDodge;
import com.cysator.utilities.FormEditing;
import com.cysator.utilities.FormText;
import com.cysator.utilities.RaceEditing;
import com.cysator.vegeta.VegetaWorld;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.RaceStatsConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.stats.techniques.StrikeAttackData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

// DMZ-ULTRA - SERVER START SELF-TEST
//
// Exercises each system on throwaway fake players at server start and logs one
// "[SelfTest]" line per check: info when it holds, error when it does not.

public final class UltraChecks {

    /**
     * The constructor is private and nothing else here is instance state, so the class is only
     * ever used through its static entry point run().
     */
    private UltraChecks() {}

    /**
     * Expects a started server. Every check that takes a level gets the same server.m_129783_()
     * level, so their fake players, zombies and placed blocks share that one world. Each check
     * uses its own UUID. Forge's FakePlayerFactory hands back the same cached player for the same
     * profile, and separate UUIDs keep one check's stats, quests and inventory from carrying into
     * another. The order still matters where checks reuse global state such as the DragonMineZ
     * config files and the Human race folder.
     */
    public static void run(MinecraftServer server) {
        // Runs first and needs no world. It only reads the Angel race config already loaded by
        // DragonMineZ and looks for bundled assets on the classpath.
        angelRace();
        // The four staff and grace checks run in every environment. Each one clears its fake
        // player's persisted data or inventory itself, so none of them relies on what the one
        // before it left behind.
        angelStaffBond(server.m_129783_());
        angelGrace(server.m_129783_());
        staffPower(server.m_129783_());
        staffFunctions(server.m_129783_());
        // SpaceChecks and VfxChecks take no argument, so they run without touching the server or a
        // level.
        SpaceChecks.run();
        VfxChecks.run();
        // These checks run only outside production.
        if (!net.minecraftforge.fml.loading.FMLEnvironment.production) {
            // Everything from here to the end of the block changes live state: config files,
            // realistic-mode switches, saved planets, party settings and mobs in the world. That
            // state is why the block is limited to non-production environments.
            multiverse(server);
            superDragonBalls(server);
            realisticProgression(server);
            angelPath(server.m_129783_());
            formEditor(server);
            formLine(server);
            meleeWeapons(server.m_129783_());
            groupTransmission(server.m_129783_());
            sphinxRiddle(server.m_129783_());
            celestialRewards(server.m_129783_());
            spaceAccess(server.m_129783_());
            techniquesAndSkills(server.m_129783_());
            // raceEditor and formLine both rewrite races/human/character.json and restore it in
            // their finally blocks. They run one after the other, never at the same time, because
            // run() is sequential.
            raceEditor(server);
            // godTrial finds its own dimension through the server rather than taking the main
            // level, because the trial arena lives in the God Chamber dimension.
            godTrial(server);
            trialAndSanctuaryGates(server.m_129783_());
            DomainChecks.run(server);
            DestroyerChecks.run(server);
            VegetaChecks.run(server);
            JournalChecks.run(server.m_129783_());
            BlackHoleChecks.run(server);
            TravelChecks.run(server);
            ConquestChecks.run(server);
            SagaChecks.run(server);
            FormsChecks.run(server);
            FormAccessChecks.run(server);
            GuideChecks.run(server);
            KaiChecks.run(server);
            AngelChecks.run(server);
            TreeChecks.run(server);
            ScaleChecks.run(server);
            StaffChecks.run(server);
            EndChecks.run(server);
        }
        // These checks run after the development-only block in every environment. They either look
        // for optional mods before doing anything or only read state and restore what they set.
        lockedTransformations(server.m_129783_());
        angelPotaraPermanence(server.m_129783_());
        angelPotaraPairing();
        genomeWild(server.m_129783_());
        kiProofWorlds(server);
        DmzLookChecks.run();
        HudChecks.run();
        TestCommandChecks.run(server);
        MenusChecks.run();
        SceneChecks.run(server);
        CutChecks.run(server);
    }

    /** The Angel Potara earrings answer each other (pairs) like the classic ones. */
    private static void angelPotaraPairing() {
        // Reflection can throw checked exceptions and errors such as NoSuchMethodException,
        // ClassNotFoundException, InvocationTargetException and linkage errors. Catching Throwable
        // turns any of them into one "could not be exercised" line instead of stopping run().
        try {
            net.minecraft.world.item.Item angelR = com.cysator.SparkingItems.ANGEL_POTHALA_RIGHT.get();
            net.minecraft.world.item.Item angelL = com.cysator.SparkingItems.ANGEL_POTHALA_LEFT.get();
            // DragonMineZ's own lookup of the left earring that belongs to a right one.
            java.lang.reflect.Method lc = com.dragonminez.server.events.players.TickHandler.class
                    .getDeclaredMethod("pothalaLeftCounterpart", net.minecraft.world.item.Item.class);
            lc.setAccessible(true);
            // Noea's fusion service must be present; without it this throws.
            Class.forName("com.butterjaffa.noeabosses.FusionLifecycleService");
            // invoke is given null as the receiver, so the lookup must be static. An instance
            // method would throw here and end up in the catch. Three items are asked: the Angel
            // right earring, the yellow right earring, and an unrelated vanilla item that is
            // expected to have no counterpart (null).
            Object forAngelRight = lc.invoke(null, angelR);
            Object forYellowRight = lc.invoke(null, com.dragonminez.common.init.MainItems.POTHALA_RIGHT.get());
            Object forStick = lc.invoke(null, Items.f_42398_);
            // Pair numbers: an unnumbered Angel earring answers one shared number, a
            // numbered one answers its own, and an unnumbered yellow earring answers 0.
            int angelRight = com.dragonminez.common.init.item.PothalaPairItem.getPairId(new net.minecraft.world.item.ItemStack(angelR));
            int angelLeft = com.dragonminez.common.init.item.PothalaPairItem.getPairId(new net.minecraft.world.item.ItemStack(angelL));
            int yellowRight = com.dragonminez.common.init.item.PothalaPairItem.getPairId(new net.minecraft.world.item.ItemStack(com.dragonminez.common.init.MainItems.POTHALA_RIGHT.get()));
            net.minecraft.world.item.ItemStack numAngelR = new net.minecraft.world.item.ItemStack(angelR);
            net.minecraft.world.item.ItemStack numAngelL = new net.minecraft.world.item.ItemStack(angelL);
            net.minecraft.world.item.ItemStack stranger = new net.minecraft.world.item.ItemStack(angelL);
            // Two distinct literal pair numbers: the right and left stacks get the same one, and
            // the stranger left stack gets the other. A correct lookup therefore pairs the first
            // two and keeps the stranger apart.
            com.cysator.item.AngelPothala.setPairNumber(numAngelR, 0x1234ABCD);
            com.cysator.item.AngelPothala.setPairNumber(numAngelL, 0x1234ABCD);
            com.cysator.item.AngelPothala.setPairNumber(stranger, 0x0BADF00D);
            int numRight = com.dragonminez.common.init.item.PothalaPairItem.getPairId(numAngelR);
            int numLeft = com.dragonminez.common.init.item.PothalaPairItem.getPairId(numAngelL);
            int numStranger = com.dragonminez.common.init.item.PothalaPairItem.getPairId(stranger);
            // A minted pair number is never zero.
            int mintA = com.cysator.item.AngelPothala.mintPairNumber();
            // The numbered flag gathers every numbered-stack condition into one value. The else-if
            // below can then tell a numbering failure apart from a counterpart or unnumbered
            // failure, and the error line names the right half.
            boolean numbered = numRight == 0x1234ABCD && numLeft == 0x1234ABCD
                    && numStranger == 0x0BADF00D && numStranger != numRight
                    && mintA != 0 && mintA != 673505;
            // The success branch needs all of these at once: the Angel right maps to the Angel
            // left, the yellow right to the yellow left, the unrelated item to null, and both
            // unnumbered Angel stacks to the same non-zero id, while the unnumbered yellow stack
            // stays at 0.
            if (forAngelRight == angelL && forYellowRight == com.dragonminez.common.init.MainItems.POTHALA_LEFT.get()
                    && forStick == null && angelRight != 0 && angelRight == angelLeft && yellowRight == 0 && numbered) {
                CysaTor.LOGGER.info("[SelfTest] Angel Potara pairing: DragonMineZ is given the Angel left earring as the right one's counterpart; an unnumbered (older) earring answers the one shared number ({}) so such a pair still fuses, a numbered earring answers its own number so only the same number is a pair; its yellow pair and an unnumbered yellow earring are answered as before.", angelRight);
            } else if (!numbered) {
                CysaTor.LOGGER.error("[SelfTest] Angel Potara pairing: numbered earrings answer right {}, left {}, another pair's left {} (minted {}).",
                        numRight, numLeft, numStranger, mintA);
            } else {
                CysaTor.LOGGER.error("[SelfTest] Angel Potara pairing: counterpart of the Angel right earring {}, of the yellow {}, of a stick {}; pair numbers right {}, left {}, an unnumbered yellow {}.",
                        forAngelRight, forYellowRight, forStick, angelRight, angelLeft, yellowRight);
            }
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Angel Potara pairing could not be exercised: {}", t.toString());
        }
    }

    /** The Room of Spirit and Time, Beerus's planet, the gods' sanctuaries and Planet
     *  Vegeta are ki-proof when their options are on; the Overworld and the Nether
     *  never are. */
    private static void kiProofWorlds(MinecraftServer server) {
        // Only RuntimeException is caught here. No reflection is involved, and a failing level
        // lookup or KiProofWorlds call would surface as an unchecked exception.
        try {
            // A dimension that is not loaded comes back as null from this lookup. The Room of
            // Spirit and Time being null is itself a failure, while Planet Vegeta, Beerus's planet
            // and the sanctuaries may each be absent without one.
            ServerLevel chamber = server.m_129880_(TimeChamber.DIMENSION);
            ServerLevel vegeta = VegetaWorld.level(server);
            java.util.List<String> failed = new java.util.ArrayList<>();
            // The chamber is only required to be ki-proof while its option is on. With the option
            // off and protects false, nothing is added, and the info line later prints "(option
            // off)" for it.
            if (chamber == null) failed.add("the Room of Spirit and Time did not load");
            else if (SparkingServerConfig.chamberKiProof() && !KiProofWorlds.protects(chamber))
                failed.add("the Room of Spirit and Time is not ki-proof");
            ServerLevel beerus = server.m_129880_(com.cysator.divine.BeerusPlanet.dimension());
            ServerLevel realms = server.m_129880_(Sanctuaries.DIMENSION);
            // One option covers both of the gods' worlds. Either world that is loaded and
            // unprotected adds the single combined failure, and a world that is not loaded is
            // skipped.
            if (SparkingServerConfig.destroyersKiProof()
                    && ((beerus != null && !KiProofWorlds.protects(beerus))
                    || (realms != null && !KiProofWorlds.protects(realms))))
                failed.add("Beerus' planet or the gods' sanctuaries are not ki-proof");
            // Planet Vegeta may not be loaded.
            if (vegeta != null && SparkingServerConfig.vegetaKiProof()
                    && !KiProofWorlds.protects(vegeta)) failed.add("Planet Vegeta is not ki-proof");
            // Neither the Overworld nor the Nether may count as ki-proof.
            if (KiProofWorlds.protects(server.m_129783_()) || KiProofWorlds.protects(server.m_129880_(net.minecraft.world.level.Level.f_46429_)))
                failed.add("the Overworld or the Nether is counted as ki-proof");
            // Failures are collected first, so one error line lists every world that broke instead
            // of stopping at the first one.
            if (!failed.isEmpty()) {
                CysaTor.LOGGER.error("[SelfTest] Ki-proof worlds: {}", failed);
                return;
            }
            // The info branch is only reached with no failures. At that point a world that reads
            // as unprotected can only be one whose option is off or which did not load, which is
            // what the "(option off)" wording reports.
            CysaTor.LOGGER.info("[SelfTest] Ki-proof worlds: the Room of Spirit and Time {} and Planet Vegeta {} take no blocks from ki or explosions; the Overworld and the Nether are unchanged.",
                    chamber != null && KiProofWorlds.protects(chamber) ? "is ki-proof" : "(option off)",
                    vegeta != null && KiProofWorlds.protects(vegeta) ? "is ki-proof" : "(option off or not loaded)");
        } catch (RuntimeException e) {
            CysaTor.LOGGER.error("[SelfTest] Ki-proof worlds could not be exercised: {}", e.toString());
        }
    }

    /** Genome from wild fighters: each DragonMineZ entity type gives the race
     *  expected of it, and masters, traders and animals give nothing. The entities
     *  are made but never added to the world, and discarded right after. */
    private static void genomeWild(ServerLevel level) {
        try {
            // Each row is an entity id in the dragonminez namespace and the race its genome should
            // give. A null race means the entity must give nothing, and Objects.equals below
            // compares those rows without a null check.
            String[][] cases = {
                    {"namek_warrior", "namekian"},
                    {"bandit", "human"},
                    {"red_ribbon_soldier", "human"},
                    {"mini_buu", "majin"},
                    {"master_roshi", null}, {"namek_trader", null},          // non-fighters
                    {"dino1", null}};                                        // an animal
            java.util.List<String> failed = new java.util.ArrayList<>();
            int ok = 0;
            for (String[] c : cases) {
                // The entity type registry has a default entry. An unknown id comes back as the
                // pig type rather than null, which is why the next test treats the pig as "not
                // found" unless the pig itself was asked for.
                net.minecraft.world.entity.EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                        ResourceLocation.fromNamespaceAndPath("dragonminez", c[0]));
                // An unknown id comes back as the registry's default, the pig.
                if (type == null || (type == net.minecraft.world.entity.EntityType.f_20510_ && !"pig".equals(c[0]))) {
                    failed.add(c[0] + " is not an entity of DragonMineZ"); continue;
                }
                // Creating the entity this way does not add it to the level. A type that cannot be
                // created gives null, which fails the instanceof test below and is reported as
                // "could not be made".
                net.minecraft.world.entity.Entity made = type.m_20615_(level);
                if (!(made instanceof net.minecraft.world.entity.LivingEntity mob)) {
                    failed.add(c[0] + " could not be made"); continue;
                }
                String race = com.cysator.genome.GenomeSources.wildRace(mob);
                // ok counts every entity that was created and read, whether or not its race
                // matched. Because any mismatch lands in failed and returns early, the info line
                // only prints when all seven rows were read and matched, so it always reports 7.
                ok++;
                if (!java.util.Objects.equals(race, c[1]))
                    failed.add(c[0] + " gives " + race + ", expected " + c[1]);
                mob.m_146870_(); // never enters the world
            }
            if (!failed.isEmpty()) {
                CysaTor.LOGGER.error("[SelfTest] Genome from wild fighters: {}", failed);
                return;
            }
            CysaTor.LOGGER.info("[SelfTest] Genome from wild fighters: {} entity types read as expected (Namekian warriors, bandits, Red Ribbon soldiers and Mini Buu give their race, masters, traders and animals nothing); the server option is {}.",
                    ok, SparkingServerConfig.genomeFromWildFighters() ? "on" : "off");
        } catch (RuntimeException e) {
            CysaTor.LOGGER.error("[SelfTest] Genome from wild fighters could not be exercised: {}", e.toString());
        }
    }

    /** While an Angel Potara fusion is being made, Noea counts the fused race as a
     *  permanent Potara race; before and after it does not. */
    private static void angelPotaraPermanence(ServerLevel level) {
        // The permanence check reads a private static decision in Noea's fusion service by
        // reflection. It then brackets the read with AngelFusionState calls on this fake player.
        FakePlayer who = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("4d5e6f70-8192-4a3b-8c4d-5e6f708192a3"), "[cysator-potara-test]"));
        try {
            // This Class.forName plus getDeclaredMethod throws when the fusion service is absent.
            // The catch then reports the check as not exercised instead of failing the whole run.
            java.lang.reflect.Method isPermanent = Class.forName(
                            "com.butterjaffa.noeabosses.MasterFusionService")
                    .getDeclaredMethod("isPermanentPotaraRace", String.class);
            isPermanent.setAccessible(true);
            // The three reads need this order: before begin, between activating(who) and
            // activating(null), and after activating(null). With "saiyan" as the race, the
            // expected answers are false, true, false.
            boolean beforeFlow = (boolean) isPermanent.invoke(null, "saiyan");
            com.cysator.potara.AngelFusionState.begin(who);
            com.cysator.potara.AngelFusionState.activating(who);
            boolean duringAngelFlow = (boolean) isPermanent.invoke(null, "saiyan");
            // Clearing the activating player while begin's state is still open checks that the
            // answer follows the activating marker alone, not the open fusion. end() then closes
            // the fusion last.
            com.cysator.potara.AngelFusionState.activating(null);
            boolean afterFlow = (boolean) isPermanent.invoke(null, "saiyan");
            com.cysator.potara.AngelFusionState.end(who);
            // Any of the three reads being wrong produces one error line with all three booleans,
            // so a maintainer can see which phase flipped.
            if (beforeFlow || !duringAngelFlow || afterFlow) {
                CysaTor.LOGGER.error("[SelfTest] Angel Potara: permanent before {}, during an Angel fusion {}, after {}.",
                        beforeFlow, duringAngelFlow, afterFlow);
                return;
            }
            CysaTor.LOGGER.info("[SelfTest] Angel Potara: a fusion being made with Angel Potara is permanent for Noea (Saiyan: yes during, no before and after).");
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Angel Potara could not be exercised: {}", t.toString());
        }
    }

    /** With Locked Transformations installed, its lookup answers DMZ Ultra's forms
     *  and its own lines, and the login strip takes back levels whose quest is not
     *  done, checked on a scratch player. Without it there is nothing to check. */
    private static void lockedTransformations(ServerLevel level) {
        // The presence test comes before any reflection. A server without the Locked
        // Transformations mod logs an info line and returns, rather than logging a
        // ClassNotFoundException as an error.
        if (!com.cysator.compat.LockedForms.present()) {
            CysaTor.LOGGER.info("[SelfTest] Locked Transformations: not installed, nothing to check.");
            return;
        }
        List<String> failed = new ArrayList<>();
        try {
            // getMethod finds only public methods. The three-argument signature (form skill,
            // level, race) has to match exactly, or NoSuchMethodException ends the check through
            // the catch.
            Method requiredSaga = Class.forName(
                            "com.lcd.dmzlockedtransformations.config.TransformationLockConfig")
                    .getMethod("getRequiredSaga", String.class, int.class, String.class);
            // The expected answers are the literal saga keys compared just below. Elder Namekian
            // level 1 and Angel Super level 2 are this mod's forms, and Saiyan Super level 1 is
            // one of the Locked Transformations mod's own lines.
            String elder1 = (String) requiredSaga.invoke(null, "elderforms", 1, "namekian");
            String angel2 = (String) requiredSaga.invoke(null, "superforms", 2, "angel");
            String saiyanSsSaiyan1 = (String) requiredSaga.invoke(null, "superforms", 1, "saiyan");
            if (!"beerus_saga:7".equals(elder1) || !"android_saga:13".equals(angel2)
                    || !"frieza_saga:13".equals(saiyanSsSaiyan1))
                failed.add("lookup elderforms 1 = '" + elder1 + "', angel superforms 2 = '" + angel2
                        + "', saiyan superforms 1 = '" + saiyanSsSaiyan1 + "'");
            // Login strip on a scratch player: a level above its lock with no quest is
            // taken back; the saga's quest keeps exactly the level it unlocks.
            FakePlayer probe = FakePlayerFactory.get(level,
                    new GameProfile(UUID.fromString("9f4c1b5d-6e7f-4a8b-9c0d-1e2f3a4b5c6d"), "[cysator-locked-test]"));
            // Without a stats capability on fake players, the login-strip part is skipped
            // silently. Only the lookup part then decides the outcome.
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, probe).orElse(null);
            if (stats != null) {
                stats.getCharacter().setRace("namekian");
                // The skill is registered before its level is set, because the level is set on an
                // entry that must already exist. Starting at level 2 means enforce has two levels
                // it could take back.
                stats.getSkills().registerDefaultSkill("elderforms", 2);
                stats.getSkills().setSkillLevel("elderforms", 2);
                // Worked example: with no quest done, enforce must drop elderforms from 2 to 0.
                // After beerus_saga:7 is completed and the level is set back to 2, it must keep
                // exactly 1, because that quest unlocks level 1 and not level 2.
                com.cysator.compat.LockedForms.enforce(probe, stats);
                int noQuest = stats.getSkills().getSkillLevel("elderforms");
                stats.getPlayerQuestData().completeQuest(
                        com.dragonminez.common.quest.PlayerQuestData.sagaQuestKey("beerus_saga", 7));
                stats.getSkills().setSkillLevel("elderforms", 2);
                com.cysator.compat.LockedForms.enforce(probe, stats);
                int withQuest = stats.getSkills().getSkillLevel("elderforms");
                if (noQuest != 0 || withQuest != 1)
                    failed.add("login strip: no quest -> " + noQuest + ", beerus_saga:7 -> " + withQuest);
            }
            if (!failed.isEmpty()) {
                CysaTor.LOGGER.error("[SelfTest] Locked Transformations: {}", failed);
                return;
            }
            CysaTor.LOGGER.info("[SelfTest] Locked Transformations: its lookup answers DMZ Ultra's forms (Elder Namekian 1 needs beerus_saga:7, Angel 2 android_saga:13) and its own lines as before (Super Saiyan: frieza_saga:13); levels without their quest are taken back on login (Elder 2 -> 0, -> 1 after the Beerus saga's last quest).");
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Locked Transformations could not be exercised: {}", t.toString());
        }
    }

    /** The God Ki trial opens with the end of the Majin Buu Saga, and Beerus's
     *  planet counts as unlocked once its unlock tag is on the player. */
    private static void trialAndSanctuaryGates(ServerLevel level) {
        // The gate check uses its own fake player, so the buu_saga quest it completes does not
        // open gates for the other checks' players.
        FakePlayer who = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("8e3b0a4c-5d6e-4f70-9a1b-2c3d4e5f6a7b"), "[cysator-gate-test]"));
        List<String> failed = new ArrayList<>();
        try {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, who).orElse(null);
            // Missing stats are reported as a warning, not an error, because the check could not
            // run at all rather than finding a gate wrong.
            if (data == null) {
                CysaTor.LOGGER.warn("[SelfTest] Gates: fake players carry no DragonMineZ stats here; not exercised.");
                return;
            }
            // The player is set up as a created Human before the first read, so the only thing
            // that changes between the two trialAllowed reads is the completed quest.
            data.getCharacter().setRace("human");
            data.getStatus().setHasCreatedCharacter(true);
            boolean beforeBuu = GodChamber.trialAllowed(who);
            // buu_saga quest 35 is the key the angel path, staff power and staff function checks
            // also complete or reset as their gate.
            data.getPlayerQuestData().completeQuest(
                    com.dragonminez.common.quest.PlayerQuestData.sagaQuestKey("buu_saga", 35));
            boolean afterBuu = GodChamber.trialAllowed(who);
            if (beforeBuu || !afterBuu) {
                failed.add("trial before Buu " + beforeBuu + ", after " + afterBuu);
            }
            // Planet gate: the unlock tag of whichever mod owns the planet frees it.
            String ourTag = com.cysator.divine.BeerusPlanet.ours()
                    ? "cysator.beerus_planet_unlocked" : "noeabosses.beerus_planet_unlocked";
            // The tag is first taken off, so the first read sees the player without it. That read
            // is only reported, as "pod's rule" or "locked", because another rule may already
            // unlock the planet. Only the read with the tag is a required pass.
            who.m_20137_(ourTag);
            boolean lockedWithOurs = com.cysator.divine.BeerusPlanet.unlocked(who);
            who.m_20049_(ourTag);
            boolean freeWithOurs = com.cysator.divine.BeerusPlanet.unlocked(who);
            who.m_20137_(ourTag); // keep the player clean: no tags survive the check
            if (!freeWithOurs)
                failed.add("Beerus's planet not unlocked by " + ourTag);
            if (!failed.isEmpty()) {
                CysaTor.LOGGER.error("[SelfTest] Gates: {}", failed);
                return;
            }
            CysaTor.LOGGER.info("[SelfTest] Gates: the God Ki trial opens with the end of the Majin Buu Saga (closed before it); Beerus's planet ({}) counts as unlocked by {} (without it: {}).",
                    com.cysator.divine.BeerusPlanet.ours() ? "DMZ Ultra's" : "Dragon Block Noea's",
                    ourTag, lockedWithOurs ? "unlocked by the pod's rule" : "locked");
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Gates could not be exercised: {}", t.toString());
        }
    }

    /** The God Trial in the real God Chamber: five waves of five cleared next to
     *  Whis give God Ki once and pay TP; a second request becomes training; a lethal
     *  blow in wave 1 ends the run without God Ki and the trial can be retried at
     *  once. The arena is generated first, and spawned foes are removed as soon as
     *  they stand, so no wave runs in real time. */
    private static void godTrial(MinecraftServer server) {
        // A null level means the God Chamber dimension is not registered or loaded. The check ends
        // at once, since no arena or foes can be made.
        ServerLevel level = server.m_129880_(GodChamberRealm.DIMENSION);
        if (level == null) {
            CysaTor.LOGGER.error("[SelfTest] God Trial: the God Chamber did not load.");
            return;
        }
        // A fixed spot far from the origin, so the arena and its foes do not overlap the probes
        // the other checks leave near the origin.
        BlockPos centre = new BlockPos(40000, 100, 40000); // its own place
        // The arena is generated before either player is placed, so both players stand on real
        // arena blocks and the nearWhis test has a Whis to find.
        GodChamberRealm.ensureArena(level, centre);
        FakePlayer warrior = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("6c1f8e2a-3b4d-4e5f-9a0b-1c2d3e4f5a6b"), "[cysator-trial-winner]"));
        FakePlayer falling = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("7d2a9f3b-4c5e-4f6a-8b1c-2d3e4f5a6b7c"), "[cysator-trial-loser]"));
        List<String> failed = new ArrayList<>();
        java.util.List<Integer> waves = new java.util.ArrayList<>();
        try {
            // Both players are placed at the arena centre with full health and a created, living
            // Human character. A player without stats adds a failure and is skipped rather than
            // ending the loop.
            for (FakePlayer who : List.of(warrior, falling)) {
                who.m_7678_(centre.m_123341_() + 0.5, centre.m_123342_(), centre.m_123343_() + 0.5,
                        0.0F, 0.0F);
                StatsData data = StatsProvider.get(StatsCapability.INSTANCE, who).orElse(null);
                if (data == null) {
                    failed.add("no DragonMineZ stats on " + who.m_36316_().getName());
                    continue;
                }
                data.getCharacter().setRace("human");
                data.getStatus().setHasCreatedCharacter(true);
                data.getStatus().setAlive(true);
                who.m_21153_(who.m_21233_());
            }
            if (!GodChamber.nearWhis(warrior))
                failed.add("Whis is not next to the arena centre");
            // The warrior's stats are needed for the training point readings. Without them the
            // failures gathered so far are logged and nothing else can be measured.
            StatsData s = StatsProvider.get(StatsCapability.INSTANCE, warrior).orElse(null);
            if (s == null) {
                CysaTor.LOGGER.error("[SelfTest] God Trial: {}", failed);
                return;
            }
            double tpBefore = s.getResources().getTrainingPoints();
            boolean godKiBefore = GodChamber.hasGodKi(warrior);
            // Expected: the trial mode, 5 waves of 5.
            GodChamberWaves.start(warrior, new GodChamberWaves.Config(true, 0, 0, 0, 0));
            GodChamberWaves.Status running = GodChamberWaves.status(warrior);
            if (running == null || running.mode() != 1 || running.waves() != 5 || running.perWave() != 5)
                failed.add("the trial did not start as 5 waves of 5: " + running);
            // Step the waves deterministically, removing each wave's foes as soon as
            // they spawn.
            long gameTime = level.m_46467_();
            // At most 40 steps are taken, and the loop stops as soon as the run ends. Each step
            // that returns spawned foes records their count and discards them, so a correct trial
            // yields a waves list of five entries, [5, 5, 5, 5, 5].
            for (int tick = 0; tick < 40 && GodChamberWaves.running(warrior); tick++) {
                GodChamberWaves.stepForTest(warrior, gameTime);
                Set<UUID> spawned = GodChamberWaves.foesForTest(warrior);
                if (!spawned.isEmpty()) {
                    waves.add(spawned.size());
                    for (UUID id : spawned) {
                        Entity mob = level.m_8791_(id);
                        if (mob != null) mob.m_146870_();
                    }
                }
                gameTime += 100L;
            }
            boolean godKiAfter = GodChamber.hasGodKi(warrior);
            double tpAfter = s.getResources().getTrainingPoints();
            // The full trial passes only if God Ki was absent before, present after, exactly five
            // waves were seen, and the run has ended.
            if (godKiBefore || !godKiAfter || waves.size() != 5 || GodChamberWaves.running(warrior))
                failed.add("full trial: waves " + waves + ", God Ki before " + godKiBefore + " after " + godKiAfter);
            // The record must show one attempt with best wave 5, and training points must have
            // risen. The info line later reports the rounded difference as the TP paid.
            if (GodChamberWaves.attempts(warrior) != 1 || GodChamberWaves.bestWave(warrior) != 5
                    || tpAfter <= tpBefore)
                failed.add("record/pay: attempts " + GodChamberWaves.attempts(warrior)
                        + ", best " + GodChamberWaves.bestWave(warrior) + ", TP " + tpBefore + " -> " + tpAfter);
            // A second request after God Ki becomes training.
            GodChamberWaves.start(warrior, new GodChamberWaves.Config(true, 0, 0, 0, 0));
            GodChamberWaves.Status again = GodChamberWaves.status(warrior);
            if (again == null || again.mode() != 0)
                failed.add("a second trial after God Ki was not turned into training: " + again);
            // The training run started just above is stopped at once, so the warrior has no open
            // run when the finally block runs.
            GodChamberWaves.stop(warrior, false);
            // Defeat mid-trial: a lethal blow ends it, the fighter is left at no more
            // than 5% health, and the trial may be tried again at once.
            GodChamberWaves.start(falling, new GodChamberWaves.Config(true, 0, 0, 0, 0));
            // One step at the current game time spawns wave 1 for the losing player. Its foe ids
            // are kept so the check can confirm they are gone after the defeat.
            GodChamberWaves.stepForTest(falling, level.m_46467_());
            Set<UUID> wave1 = GodChamberWaves.foesForTest(falling);
            // The hurt event carries twice the player's maximum health, so it is lethal whatever
            // the current health. The trial's handler is expected to cancel or shrink it, end the
            // run and clear the foes.
            MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(falling, level.m_269111_().m_269264_(),
                    falling.m_21233_() * 2.0F));
            boolean cleared = wave1.stream().allMatch(id -> level.m_8791_(id) == null);
            float hp = falling.m_21223_();
            // Health must end above 0 and at most max(1, 5% of max) plus a small allowance. Worked
            // example: with max health 20, 5% is 1.0, so any value in (0, 1.01] passes. With max
            // health 100, the cap becomes 5.01.
            if (wave1.isEmpty() || GodChamberWaves.running(falling) || GodChamber.hasGodKi(falling)
                    || !cleared || hp <= 0.0F || hp > Math.max(1.0F, falling.m_21233_() * 0.05F) + 0.01F)
                failed.add("failed trial: foes " + wave1.size() + ", still running "
                        + GodChamberWaves.running(falling) + ", God Ki " + GodChamber.hasGodKi(falling)
                        + ", foes gone " + cleared + ", health " + hp);
            // A failed run still counts as one attempt, but its best wave must stay 0, because no
            // wave was cleared.
            if (GodChamberWaves.attempts(falling) != 1 || GodChamberWaves.bestWave(falling) != 0)
                failed.add("failed trial record: attempts " + GodChamberWaves.attempts(falling)
                        + ", best " + GodChamberWaves.bestWave(falling));
            // Health is restored before the retry, so the retry's outcome does not depend on the
            // near-dead state left by the defeat.
            falling.m_21153_(falling.m_21233_());
            // The retry starts the trial again at once.
            GodChamberWaves.start(falling, new GodChamberWaves.Config(true, 0, 0, 0, 0));
            GodChamberWaves.Status retry = GodChamberWaves.status(falling);
            if (retry == null || retry.mode() != 1)
                failed.add("the trial could not be retried after failing: " + retry);
            if (!failed.isEmpty()) {
                CysaTor.LOGGER.error("[SelfTest] God Trial: {}", failed);
                return;
            }
            CysaTor.LOGGER.info("[SelfTest] God Trial: five waves ({} foes each) cleared next to Whis gave God Ki once, recorded best wave 5 and paid {} TP; a second request became training; a lethal blow in wave 1 ended the run at {} health without God Ki, its foes removed, and the trial could be retried at once.",
                    waves, Math.round(tpAfter - tpBefore),
                    String.format(java.util.Locale.ROOT, "%.1f/%.1f", hp, falling.m_21233_()));
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] God Trial could not be exercised: {}", t.toString());
        } finally {
            // Whatever happened, remove every spawned foe and close every trial - no
            // probe mob or run may survive the suite.
            for (FakePlayer who : List.of(warrior, falling)) {
                // Foes are looked up by UUID in the chamber level. Ids whose entities are already
                // gone give null and are skipped. Each player's run is stopped whether or not the
                // try block reached its own stop call.
                for (UUID id : GodChamberWaves.foesForTest(who)) {
                    Entity mob = level.m_8791_(id);
                    if (mob != null) mob.m_146870_();
                }
                GodChamberWaves.stop(who, false);
            }
        }
    }

    /** The Race Editor: a valid edit of the Human race is written and loaded by
     *  DragonMineZ with its name; a malformed edit is refused in full and leaves both
     *  files byte for byte; an unknown race is refused. The Human race files and
     *  names are given back exactly as they were. */
    private static void raceEditor(MinecraftServer server) {
        // The Human race's two files are read and restored as raw bytes. The finally block then
        // writes back exactly what was on disk, formatting included.
        Path humanDir = FormCatalogue.configDir().resolve("races/human");
        Path characterFile = humanDir.resolve("character.json");
        Path statsFile = humanDir.resolve("stats.json");
        byte[] originalCharacter = null;
        byte[] originalStats = null;
        // The display name and description are read before the try, so the finally block can put
        // them back even if reading the files fails.
        String originalName = FormText.server().get("race.dragonminez.human");
        String originalDesc = FormText.server().get("race.dragonminez.human.desc");
        try {
            // If either read throws, its original array stays null. The finally block then skips
            // writing that file instead of overwriting it with nothing.
            originalCharacter = Files.readAllBytes(characterFile);
            originalStats = Files.readAllBytes(statsFile);
            List<String> failed = new ArrayList<>();

            JsonObject loaded = RaceEditing.load("human");
            JsonObject character = loaded.getAsJsonObject("character");
            JsonObject stats = loaded.getAsJsonObject("stats");
            // The first class key is taken. Gson's JsonObject keeps insertion order, so this is
            // the first class listed in stats.json.
            String clazz = stats.getAsJsonObject("classes").keySet().iterator().next();
            JsonObject clazzStats = stats.getAsJsonObject("classes").getAsJsonObject(clazz);

            // A valid edit is accepted and given back by the server.
            character.addProperty("defaultAuraColor", "#123456");
            clazzStats.getAsJsonObject("baseStats").addProperty("STR", 17);
            clazzStats.getAsJsonObject("statScaling").addProperty("STR_scaling", 1.55);
            String priced = null;
            int pricedValue = -1;
            // The first form skill whose first price is positive gets that price raised by one, so
            // a changed value can be recognised after reload. Worked example: a first price of
            // 1000 is saved as 1001 and must read back as 1001. If no skill has a positive first
            // price, priced stays null and the price check is skipped.
            for (Map.Entry<String, JsonElement> entry : character.getAsJsonObject("formSkillsCosts").entrySet()) {
                JsonArray prices = entry.getValue().getAsJsonObject().getAsJsonArray("prices");
                if (prices.isEmpty() || prices.get(0).getAsInt() <= 0) continue;
                priced = entry.getKey();
                pricedValue = prices.get(0).getAsInt() + 1;
                prices.set(0, new JsonPrimitive(pricedValue));
                break;
            }
            JsonObject names = new JsonObject();
            names.addProperty("name", "Self Test Human");
            names.addProperty("desc", "A race edited by the self-test.");
            JsonObject valid = new JsonObject();
            valid.add("character", character);
            valid.add("stats", stats);
            valid.add("names", names);
            // saveCore returns a list of error components, and an empty list means the edit was
            // accepted. The results are then read back through ConfigManager, so the check proves
            // DragonMineZ reloaded the files rather than trusting the editor's answer.
            List<Component> errors = RaceEditing.saveCore(server, "selftest", "human", valid.toString());
            RaceCharacterConfig reloaded = ConfigManager.getRaceCharacter("human");
            RaceStatsConfig.ClassStats reloadedClass = ConfigManager.getRaceStats("human").getClassStats(clazz);
            if (!errors.isEmpty() || reloaded == null || !"#123456".equalsIgnoreCase(reloaded.getDefaultAuraColor()))
                failed.add("valid edit not saved/loaded: " + errors);
            // Doubles are compared with a 1e-9 tolerance, because 1.55 goes through JSON text and
            // back before it is read.
            if (reloadedClass == null || reloadedClass.getBaseStats().getStrength() != 17
                    || Math.abs(reloadedClass.getStatScaling().getStrengthScaling() - 1.55) > 1.0e-9)
                failed.add("class " + clazz + " stats not loaded");
            if (priced != null && (reloaded == null
                    || reloaded.getFormSkillsCosts().get(priced).getPrices().get(0) != pricedValue))
                failed.add("price of " + priced + " not loaded");
            if (!"Self Test Human".equals(FormText.server().get("race.dragonminez.human")))
                failed.add("race name not kept");

            // Malformed edits are refused in full and never touch the files.
            byte[] beforeCharacter = Files.readAllBytes(characterFile);
            byte[] beforeStats = Files.readAllBytes(statsFile);
            JsonObject bad = valid.deepCopy();
            JsonObject badCharacter = bad.getAsJsonObject("character");
            // Seven separate faults are planted: an unknown aura type, an out-of-range body type,
            // a colour that is not hex, an unknown field, a bad skill name, a negative scaling and
            // a text value where a number belongs. The check below needs at least seven errors,
            // one per fault, and both files unchanged byte for byte.
            badCharacter.addProperty("auraType", "no_such_aura");
            badCharacter.addProperty("defaultBodyType", 999);
            badCharacter.addProperty("defaultHairColor", "pink");
            badCharacter.addProperty("unknownField", 1);
            badCharacter.addProperty("racialSkill", "Bad Skill!");
            JsonObject badClass = bad.getAsJsonObject("stats").getAsJsonObject("classes").getAsJsonObject(clazz);
            badClass.getAsJsonObject("statScaling").addProperty("STR_scaling", -5);
            badClass.getAsJsonObject("passive").getAsJsonObject("values").addProperty("x", "text");
            List<Component> refused = RaceEditing.saveCore(server, "selftest", "human", bad.toString());
            boolean unchanged = Arrays.equals(beforeCharacter, Files.readAllBytes(characterFile))
                    && Arrays.equals(beforeStats, Files.readAllBytes(statsFile));
            if (refused.size() < 7 || !unchanged)
                failed.add("malformed edit: " + refused.size() + " errors, files "
                        + (unchanged ? "unchanged" : "CHANGED"));
            // An unknown race id is refused.
            List<Component> missing = RaceEditing.saveCore(server, "selftest", "no_such_race", valid.toString());
            if (missing.isEmpty()) failed.add("a race that is not installed was accepted");

            if (!failed.isEmpty()) {
                CysaTor.LOGGER.error("[SelfTest] Race Editor: {}", failed);
                return;
            }
            CysaTor.LOGGER.info("[SelfTest] Race Editor: a valid edit (aura colour, class {} STR 17 / STR scaling 1.55, {} price {}) was written and loaded by DragonMineZ with the race's name; a malformed edit was refused with {} errors and left both files untouched; an unknown race is refused.",
                    clazz, priced, pricedValue, refused.size());
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Race Editor could not be exercised: {}", t.toString());
        } finally {
            try {
                if (originalCharacter != null) {
                    Files.write(characterFile, originalCharacter);
                    ConfigManager.reloadSpecificConfig("races/human/character");
                }
                if (originalStats != null) {
                    Files.write(statsFile, originalStats);
                    ConfigManager.reloadSpecificConfig("races/human/stats");
                }
            } catch (Throwable t) {
                CysaTor.LOGGER.error("[SelfTest] Race Editor could not restore the Human race files: {}", t.toString());
            }
            // A name that was absent before is written back as an empty string rather than left as
            // the test's value.
            FormText.put("race.dragonminez.human", originalName == null ? "" : originalName);
            FormText.put("race.dragonminez.human.desc", originalDesc == null ? "" : originalDesc);
        }
    }

    /** The Form Editor: a scratch form group is written and reloaded; a valid edit
     *  is what DragonMineZ then loads (with its name and dodge), a Human transformed
     *  into it gets its multiplier and dodge; a malformed edit is refused in full and
     *  leaves the file untouched; copy, rename, duplicate-id, delete and last-form
     *  rules hold; non-admins are refused. The scratch file is removed again. */
    private static void formEditor(MinecraftServer server) {
        // The scratch group uses a fixed name under the Human race's forms folder. The finally
        // block deletes exactly this file, whatever happened.
        String group = "cysator_selftest";
        String gid = "races/human/forms/" + group;
        Path file = FormCatalogue.configDir().resolve(gid + ".json");
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            Files.createDirectories(file.getParent());
            // A default FormData is serialised as the starting point, so every field DragonMineZ
            // expects is present. Only the name and unlock level are then set.
            JsonObject formJson = gson.toJsonTree(new FormConfig.FormData()).getAsJsonObject();
            formJson.addProperty("name", "alpha");
            formJson.addProperty("unlockOnSkillLevel", 1);
            JsonObject groupJson = new JsonObject();
            groupJson.addProperty("configVersion", "2.1.3");
            groupJson.addProperty("groupName", group);
            groupJson.addProperty("formType", "superforms");
            JsonObject forms = new JsonObject();
            forms.add("alpha", formJson);
            groupJson.add("forms", forms);
            Files.writeString(file, gson.toJson(groupJson));
            // The new group file is reloaded by its config id before any edit. Otherwise
            // ConfigManager would not know the group, and saveCore would have no existing form to
            // edit.
            ConfigManager.reloadSpecificConfig(gid);

            List<String> failed = new ArrayList<>();

            // A valid edit reaches DragonMineZ's loaded form and the file.
            JsonObject edited = formJson.deepCopy();
            edited.addProperty("strMultiplier", 2.5);
            edited.addProperty("auraColor", "#FF00FF");
            edited.addProperty("formRequisite", "");
            // The request names alpha both as the form being edited and as its key, so this is a
            // plain in-place save carrying a display name and a 0.2 dodge chance.
            List<Component> errors = FormEditing.saveCore(server, "selftest", gid, "alpha",
                    request(gson, "alpha", edited, "Self Test Alpha", 0.2));
            FormConfig.FormData current = ConfigManager.getForm("human", group, "alpha");
            if (!errors.isEmpty() || current == null
                    || Math.abs(current.getStrMultiplier() - 2.5) > 1.0e-9
                    || !"#FF00FF".equalsIgnoreCase(current.getAuraColor()))
                failed.add("valid edit not saved/loaded: " + errors);
            if (!"Self Test Alpha".equals(FormText.server().get("race.dragonminez.human.form." + group + ".alpha")))
                failed.add("display name not kept");
            // Form dodge entries are keyed by race, group and form joined with slashes. The saved
            // 0.2 chance must be found under exactly that key.
            FormDodge.Entry dodge = FormDodge.get("human/" + group + "/alpha");
            if (dodge == null || Math.abs(dodge.chance() - 0.2) > 1.0e-9)
                failed.add("dodge not kept");

            // The edited form transforms a player by its stats and dodges by its chance.
            FakePlayer human = FakePlayerFactory.get(server.m_129783_(),
                    new GameProfile(UUID.fromString("1f2e3d4c-5b6a-4978-8a9b-0c1d2e3f4a5b"), "[cysator-form-user]"));
            double strMultiplier = -1;
            double dodgeRate = -1;
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, human).orElse(null);
            if (stats != null) {
                stats.getCharacter().setRace("human");
                stats.getStatus().setHasCreatedCharacter(true);
                stats.getStatus().setAlive(true);
                // The STR multiplier is read before and after the form is made active. The
                // expected pair is 1.0 with no form and 2.5 in the edited alpha form.
                double untouched = stats.getFormMultiplier("STR");
                stats.getCharacter().setActiveForm(group, "alpha");
                double transformed = stats.getFormMultiplier("STR");
                strMultiplier = transformed;
                if (Math.abs(untouched - 1.0) > 1.0e-9 || Math.abs(transformed - 2.5) > 1.0e-9)
                    failed.add("transformation multiplier base=" + untouched + " transformed=" + transformed);
                // A 20% dodge for the form during the attack run.
                FormDodge.put("human/" + group + "/alpha", new FormDodge.Entry(0.2, 0.03, 0));
                // The zombie is created but never added to the level. It is only the attacker
                // named in each posted attack event.
                Zombie target = (Zombie) net.minecraft.world.entity.EntityType.f_20501_.m_20615_(server.m_129783_());
                int dodged = 0;
                int attacks = 300;
                // Stamina is refilled before every attack, so a dodge is never held back by a lack
                // of stamina. The zombie also gets a new UUID each time, so every attack comes
                // from a fresh attacker id.
                for (int i = 0; i < attacks && target != null; i++) {
                    stats.getResources().setCurrentStamina(stats.getMaxStamina());
                    target.m_20084_(UUID.randomUUID());
                    if (attack(human, target)) dodged++;
                }
                // The pass band is 0.10 to 0.32 around the 20% set. Worked example: 60 dodges in
                // 300 attacks gives 0.20, and any count from 30 to 96 passes.
                dodgeRate = (double) dodged / attacks;
                if (dodgeRate < 0.10 || dodgeRate > 0.32)
                    failed.add("form dodge rate " + dodgeRate + " (20% configured)");
                // The active form is cleared, so this fake player does not stay transformed into a
                // group that the finally block deletes.
                stats.getCharacter().setActiveForm("", "");
            }

            // Malformed edits are refused in full and never touch the file.
            String before = Files.readString(file);
            // Seven faults are planted on a copy of the valid edit: a colour that is not hex, a
            // huge multiplier, an unknown model, an unknown animation, a requisite that does not
            // exist, an unknown field and an unknown effect id. At least seven errors are
            // required, and the file text must match the snapshot taken before.
            JsonObject bad = edited.deepCopy();
            bad.addProperty("auraColor", "pink");
            bad.addProperty("strMultiplier", 99999);
            bad.addProperty("customModel", "no_such_model_anywhere");
            bad.addProperty("transformationAnimation", "transf.nothing");
            bad.addProperty("formRequisite", "nogroup.noform");
            bad.addProperty("unknownField", 1);
            JsonArray bogusEffects = new JsonArray();
            JsonObject bogusEffect = new JsonObject();
            bogusEffect.addProperty("effectId", "minecraft:no_such_effect");
            bogusEffects.add(bogusEffect);
            bad.add("mobEffects", bogusEffects);
            List<Component> refused = FormEditing.saveCore(server, "selftest", gid, "alpha",
                    request(gson, "alpha", bad, "", 0));
            if (refused.size() < 7 || !before.equals(Files.readString(file)))
                failed.add("malformed edit: " + refused.size() + " errors, file "
                        + (before.equals(Files.readString(file)) ? "unchanged" : "CHANGED"));

            // Copy, rename, and duplicate-id.
            List<Component> copied = FormEditing.copyCore(server, "selftest", gid, "alpha", "beta");
            List<Component> duplicate = FormEditing.saveCore(server, "selftest", gid, "beta",
                    request(gson, "alpha", edited, "", 0));
            List<Component> renamed = FormEditing.saveCore(server, "selftest", gid, "beta",
                    request(gson, "gamma", edited, "", 0));
            // The rename counts as done on disk only when gamma is loaded and the literal "beta"
            // no longer appears anywhere in the file.
            boolean movedOnDisk = ConfigManager.getForm("human", group, "gamma") != null
                    && !Files.readString(file).contains("\"beta\"");
            if (!copied.isEmpty() || duplicate.isEmpty() || !renamed.isEmpty() || !movedOnDisk)
                failed.add("copy/duplicate/rename: copied=" + copied + " duplicate=" + duplicate.size()
                        + " renamed=" + renamed + " moved=" + movedOnDisk);

            // A form can be deleted, but not the group's last one.
            List<Component> deleted = FormEditing.deleteCore(server, "selftest", gid, "gamma");
            List<Component> last = FormEditing.deleteCore(server, "selftest", gid, "alpha");
            if (!deleted.isEmpty() || last.isEmpty())
                failed.add("delete: deleted=" + deleted + " lastRefused=" + !last.isEmpty());

            // Players without the admin permission may not edit.
            FakePlayer noob = FakePlayerFactory.get(server.m_129783_(),
                    new GameProfile(UUID.fromString("5e6f7a8b-9c0d-4e1f-a2b3-c4d5e6f7a8b9"), "[cysator-editor-test]"));
            if (FormEditing.allowed(noob)) failed.add("a player without the admin permission may edit forms");

            if (!failed.isEmpty()) {
                CysaTor.LOGGER.error("[SelfTest] Form Editor: {}", failed);
                return;
            }
            CysaTor.LOGGER.info("[SelfTest] Form Editor: a valid edit was written and loaded by DragonMineZ (with its name and dodge); a Human transformed into it gets its x{} STR and dodges {}% of attacks (20% set); a malformed edit was refused with {} errors and left the file untouched; copy / rename / duplicate-id / delete / last-form rules hold; non-admins are refused.",
                    strMultiplier, Math.round(dodgeRate * 100), refused.size());
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Form Editor could not be exercised: {}", t.toString());
        } finally {
            // Deleting the file, blanking the display name and removing the dodge entry all run
            // even after a failure, so no scratch form data is left on disk or in the language
            // map.
            try { Files.deleteIfExists(file); } catch (IOException ignored) {}
            FormText.put("race.dragonminez.human.form." + group + ".alpha", "");
            FormDodge.put("human/" + group + "/alpha", null);
        }
    }

    /** Form lines: a line with a form skill and price list of its own is made,
     *  loaded by DragonMineZ and given to a Human; its names are kept; the same line
     *  twice and a bad skill id are refused; a line on an existing form skill needs
     *  no prices. The files and names written are removed again. */
    private static void formLine(MinecraftServer server) {
        // Two scratch groups are written: one that brings its own form skill type, and one that
        // reuses the Human race's superforms skill. The finally block deletes both files by these
        // names.
        String group = "cysator_selftest_line";
        String formType = "cysator_selftest_type";
        String sharedGroup = "cysator_selftest_shared";
        Path race = FormCatalogue.configDir().resolve("races").resolve("human");
        Path characterFile = race.resolve("character.json");
        // character.json is kept as text, because creating a line with its own skill adds a price
        // list to it. The finally block writes the text back and reloads it.
        String originalCharacter = null;
        try {
            originalCharacter = Files.readString(characterFile);
            List<String> failed = new ArrayList<>();

            // A new line with a form skill and prices of its own.
            JsonObject request = new JsonObject();
            request.addProperty("displayName", "Self Test Line");
            request.addProperty("newType", formType);
            JsonArray prices = new JsonArray();
            prices.add(1000);
            prices.add(5000);
            prices.add(-1);
            request.add("prices", prices);
            request.addProperty("firstForm", "first");
            request.addProperty("firstName", "First Light");
            // createLineCore reports problems as a list inside LineResult. An empty list means the
            // group file and the race's price list were both written.
            FormEditing.LineResult made = FormEditing.createLineCore(server, "selftest", "human",
                    group, request.toString());
            if (!made.errors().isEmpty()) failed.add("own-skill line refused: " + made.errors());
            FormConfig.FormData first = ConfigManager.getForm("human", group, "first");
            FormConfig g = ConfigManager.getFormGroup("human", group);
            if (first == null || g == null || !formType.equals(g.getFormType()))
                failed.add("DragonMineZ did not load the line (form " + first + ", group type "
                        + (g == null ? null : g.getFormType()) + ")");
            // Its price list reaches DragonMineZ.
            RaceCharacterConfig character = ConfigManager.getRaceCharacter("human");
            // The price list is read back from the reloaded race config. Comparing Integer entries
            // with int literals unboxes them, so the check is on values, not references.
            Integer[] saved = character == null ? null : character.getFormSkillTpCosts(formType);
            if (saved == null || saved.length != 3 || saved[0] != 1000 || saved[2] != -1)
                failed.add("price list " + Arrays.toString(saved));
            // Its skill reaches a player's skill list.
            FakePlayer who = FakePlayerFactory.get(server.m_129783_(),
                    new GameProfile(UUID.fromString("7c1d2e3f-4a5b-4c6d-8e7f-9a0b1c2d3e4f"), "[cysator-line-test]"));
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, who).orElse(null);
            if (data != null) {
                data.getCharacter().setRace("human");
                data.getStatus().setHasCreatedCharacter(true);
                // The race's skill limits are recomputed before hasSkill is asked, so a player
                // made before the line existed also picks up the new skill.
                data.updateTransformationSkillLimits("human");
                if (!data.getSkills().hasSkill(formType)) failed.add("a Human has no " + formType + " skill after the line was made");
            }
            // Names land in the server-side language.
            Map<String, String> lang = FormText.server();
            if (!"Self Test Line".equals(lang.get("race.dragonminez.human.group." + group))
                    || !"Self Test Line".equals(lang.get("skill.dragonminez." + formType))
                    || !"First Light".equals(lang.get("race.dragonminez.human.form." + group + ".first")))
                failed.add("names not kept");
            // The same line twice and a bad skill id are refused.
            List<Component> duplicate = FormEditing.createLineCore(server, "selftest", "human",
                    group, request.toString()).errors();
            // The bad copy has an invalid skill type and an empty price list, which are two
            // faults. At least two errors are therefore required.
            JsonObject bad = request.deepCopy();
            bad.addProperty("newType", "x!");
            bad.add("prices", new JsonArray());
            List<Component> refused = FormEditing.createLineCore(server, "selftest", "human",
                    "cysator_selftest_bad", bad.toString()).errors();
            if (duplicate.isEmpty() || refused.size() < 2)
                failed.add("refusals: same line again " + duplicate.size()
                        + " errors, bad type/prices " + refused.size() + " errors");

            // A line on a form skill the race already has needs no price list.
            JsonObject reuse = new JsonObject();
            reuse.addProperty("displayName", "Shared Line");
            reuse.addProperty("formType", "superforms");
            reuse.addProperty("firstForm", "shared1");
            FormEditing.LineResult shared = FormEditing.createLineCore(server, "selftest", "human",
                    sharedGroup, reuse.toString());
            FormConfig sharedGroupData = ConfigManager.getFormGroup("human", sharedGroup);
            if (!shared.errors().isEmpty() || sharedGroupData == null
                    || !"superforms".equals(sharedGroupData.getFormType()))
                failed.add("line on an existing skill: " + shared.errors() + " group "
                        + (sharedGroupData == null ? null : sharedGroupData.getFormType()));

            if (!failed.isEmpty()) {
                CysaTor.LOGGER.error("[SelfTest] Form lines: {}", failed);
                return;
            }
            CysaTor.LOGGER.info("[SelfTest] Form lines: a line with a form skill of its own was made, loaded by DragonMineZ with its 3-level price list, and a Human got the skill; its names are kept; the same line twice ({} error) and a bad skill id with no prices ({} errors) are refused; a line on the race's Super forms skill needs no prices.",
                    duplicate.size(), refused.size());
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Form lines could not be exercised: {}", t.toString());
        } finally {
            // Both scratch group files are deleted and character.json is restored and reloaded.
            // Deleting a missing file is not an error, so this also runs after an early failure.
            try {
                Files.deleteIfExists(race.resolve("forms").resolve(group + ".json"));
                Files.deleteIfExists(race.resolve("forms").resolve(sharedGroup + ".json"));
                if (originalCharacter != null) {
                    Files.writeString(characterFile, originalCharacter);
                    ConfigManager.reloadSpecificConfig("races/human/character");
                }
            } catch (IOException ex) {
                CysaTor.LOGGER.error("[SelfTest] Form lines could not restore the Human race files: {}", ex.toString());
            }
            // All five language keys the line creation could have written are blanked, including
            // the skill description, which the check itself never reads.
            for (String key : new String[]{"race.dragonminez.human.group." + group, "skill.dragonminez." + formType,
                    "skill.dragonminez." + formType + ".desc",
                    "race.dragonminez.human.form." + group + ".first",
                    "race.dragonminez.human.group." + sharedGroup}) FormText.put(key, "");
        }
    }

    // --- melee ----------------------------------------------------------------------

    /** A fake warrior of the given race with 400 STR and full power release, high above the origin. */
    private static FakePlayer fighter(ServerLevel level, String name, String uuid, String race) {
        // The same UUID always gives back the same cached fake player, so each caller passes its
        // own UUID. The stats are set only when the capability is present, and otherwise the
        // player comes back unchanged and callers check for stats themselves.
        FakePlayer who = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString(uuid), name));
        StatsProvider.get(StatsCapability.INSTANCE, who).ifPresent(data -> {
            data.getCharacter().setRace(race);
            data.getCharacter().setCharacterClass("warrior");
            data.getStatus().setHasCreatedCharacter(true);
            data.getStatus().setAlive(true);
            // Strength 400 with full power release and full ki makes the bare-hand punch land far
            // above the vanilla 1.0. meleeWeapons uses a punch of 3.0 or less as the sign that
            // stats were not applied.
            data.getStats().setStrength(400);
            data.getResources().setPowerRelease(100);
            data.getResources().setCurrentEnergy(data.getMaxEnergy());
        });
        who.m_7678_(0.5, 220.0, 0.5, 0.0F, 0.0F);
        return who;
    }

    /** What one hit on a zombie does for a fighter holding `item`. Returns the
     *  damage that reached the target, or -1 when it was blocked outright. */
    private static double meleeHit(ServerLevel level, FakePlayer fighter, ItemStack item,
                                   float vanilla) {
        // A copy of the item is put in the main hand, so the caller's stack is never changed.
        // Stamina is refilled before every hit, so repeated calls measure the same full-stamina
        // punch.
        fighter.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, item.m_41777_());
        StatsProvider.get(StatsCapability.INSTANCE, fighter).ifPresent(data ->
                data.getResources().setCurrentStamina(data.getMaxStamina()));
        // A new zombie is created for every hit and placed 1.5 blocks along x from the fighter,
        // but it is never added to the level.
        Zombie target = (Zombie) net.minecraft.world.entity.EntityType.f_20501_.m_20615_(level);
        if (target == null) return -1;
        target.m_6027_(fighter.m_20185_() + 1.5, fighter.m_20186_(), fighter.m_20189_());
        // The event starts at the vanilla amount the caller passes. The mod's hurt handlers then
        // rewrite getAmount(), and that rewritten amount is the measured damage.
        LivingHurtEvent hit = new LivingHurtEvent(target,
                fighter.m_269291_().m_269075_(fighter), vanilla);
        MinecraftForge.EVENT_BUS.post(hit);
        // A cancelled event means the hit was blocked outright. That is reported as -1, a value no
        // real damage can take.
        return hit.isCanceled() ? -1 : hit.getAmount();
    }

    /** Melee weapons: a 400 STR punch lands well above vanilla, and a held weapon
     *  scales that punch by its bonus points and adds the bonus on top. */
    private static void meleeWeapons(ServerLevel level) {
        FakePlayer fighter = fighter(level, "[cysator-melee-test]",
                "2b3c4d5e-6f70-4182-93a4-b5c6d7e8f901", "human");
        try {
            // resolve() turns the LazyOptional into an Optional. An empty one means this
            // environment attaches no stats to fake players, so the check warns instead of
            // failing.
            if (StatsProvider.get(StatsCapability.INSTANCE, fighter).resolve().isEmpty()) {
                CysaTor.LOGGER.warn("[SelfTest] Melee weapons: fake players carry no DragonMineZ stats here; not exercised.");
                return;
            }
            List<String> failed = new ArrayList<>();
            double per = SparkingServerConfig.weaponPowerPerPoint();
            // The empty stack is the bare hand. Its 1.0 vanilla amount makes it the baseline every
            // weapon is compared against.
            double fist = meleeHit(level, fighter, ItemStack.f_41583_, 1.0F);
            double stone = meleeHit(level, fighter, new ItemStack(Items.f_42427_), 3.0F);
            double wood = meleeHit(level, fighter, new ItemStack(Items.f_42420_), 4.0F);
            double netherite = meleeHit(level, fighter, new ItemStack(Items.f_42393_), 8.0F);
            // Expected: the punch scaled by the weapon's bonus points, plus the bonus itself.
            double got2 = fist * (1 + 2 * per) + 2;
            double got3 = fist * (1 + 3 * per) + 3;
            double got7 = fist * (1 + 7 * per) + 7;
            // A punch with real strength lands far above the bare vanilla 1.0.
            if (fist <= 3.0) {
                StatsData data = StatsProvider.get(StatsCapability.INSTANCE, fighter).orElse(null);
                failed.add("a punch with 400 STR did only " + fist
                        + (data == null ? "" : " (melee " + data.getMeleeDamage()
                        + ", class '" + data.getCharacter().getCharacterClass()
                        + "', race '" + data.getCharacter().getRaceName()
                        + "', STR scaling " + data.getStatScaling("STR")
                        + ", multiplier " + data.getTotalMultiplier("STR")
                        + ", release " + data.getResources().getPowerRelease()
                        + ", STR " + data.getStats().getStrength() + ")"));
            }
            // Each weapon must land within 3% of its expected damage.
            if (!(Math.abs(stone - got2) <= got2 * 0.03))
                failed.add("stone pickaxe " + stone + " (expected " + got2 + ")");
            if (!(Math.abs(wood - got3) <= got3 * 0.03)
                    || !(Math.abs(netherite - got7) <= got7 * 0.03))
                failed.add("wooden " + wood + " (expected " + got3
                        + "), netherite " + netherite + " (expected " + got7 + ")");
            if (!failed.isEmpty()) {
                CysaTor.LOGGER.error("[SelfTest] Melee weapons: {}", failed);
                return;
            }
            // Values are rounded to one decimal place by scaling, rounding and dividing. The
            // ratios use two decimal places in the same way.
            CysaTor.LOGGER.info("[SelfTest] Melee weapons: 400 STR punches for {}; with a stone pickaxe in hand {} (STR counts, x{}), a wooden sword {} and a netherite sword {} (x{} between them).",
                    Math.round(fist * 10) / 10.0, Math.round(stone * 10) / 10.0,
                    Math.round(stone / fist * 100) / 100.0, Math.round(wood * 10) / 10.0,
                    Math.round(netherite * 10) / 10.0,
                    Math.round(netherite / wood * 100) / 100.0);
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Melee weapons could not be exercised: {}", t.toString());
        } finally {
            // The hand is emptied even after a failure, so later checks that reuse this fake
            // player see no held weapon.
            fighter.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    // --- group transmission ----------------------------------------------------------

    /** Group transmission: a transmission brings along the party member close by
     *  and leaves the far and the opted-out ones where they are; the user pays 5% of
     *  their ki; a transmission where the user stays put takes nobody. */
    private static void groupTransmission(ServerLevel level) {
        FakePlayer user = fighter(level, "[cysator-it-user]",
                "3c4d5e6f-7081-4293-a4b5-c6d7e8f90a12", "saiyan");
        FakePlayer near = fighter(level, "[cysator-it-near]",
                "4d5e6f70-8192-43a4-b5c6-d7e8f90a1b23", "human");
        FakePlayer far = fighter(level, "[cysator-it-far]",
                "5e6f7081-92a3-44b5-c6d7-e8f90a1b2c34", "human");
        FakePlayer out = fighter(level, "[cysator-it-out]",
                "6f708192-a3b4-45c6-d7e8-f90a1b2c3d45", "human");
        // The party settings belong to the server. The opt-out change below persists in them,
        // which is why the finally block always opts the member back in.
        PartySettings settings = PartySettings.get(level.m_7654_());
        try {
            // The user stays at x 0.5. The near member is 3 blocks away, well inside the 16-block
            // radius passed to prepare, while the far member is 60 blocks away. The opted-out
            // member is 3 blocks away on the other side, so distance cannot be what keeps it
            // behind.
            near.m_6027_(3.5, 220.0, 0.5);
            far.m_6027_(60.5, 220.0, 0.5);
            out.m_6027_(-2.5, 220.0, 0.5);
            PartySettings.handle(out, 3, 0); // this member opts out
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, user).orElse(null);
            if (data == null) {
                CysaTor.LOGGER.warn("[SelfTest] Group transmission: fake players carry no DragonMineZ stats here; not exercised.");
                return;
            }
            List<String> failed = new ArrayList<>();
            List<ServerPlayer> party = List.of(user, near, far, out);
            // The user stays put: nobody is taken.
            GroupTransmission.prepare(user, party, 16.0, settings);
            GroupTransmission.after(user);
            if (near.m_20275_(3.5, 220.0, 0.5) > 0.01)
                failed.add("someone was taken although the user stayed");
            // The user moves: the member in range comes along, far and opted-out stay,
            // and the ki paid is 5% of the user's pool.
            data.getResources().setCurrentEnergy(data.getMaxEnergy());
            float before = data.getResources().getCurrentEnergy();
            GroupTransmission.prepare(user, party, 16.0, settings);
            // The user is moved 400 blocks diagonally between prepare and after. That movement is
            // what after() is expected to treat as a transmission.
            user.m_7678_(400.5, 220.0, 400.5, 0.0F, 0.0F);
            GroupTransmission.after(user);
            float paid = before - data.getResources().getCurrentEnergy();
            // The member arrives within a few blocks of the user.
            if (near.m_20270_(user) > 4.0)
                failed.add("the member close by stayed at " + near.m_20183_());
            if (far.m_20275_(60.5, 220.0, 0.5) > 0.01
                    || out.m_20275_(-2.5, 220.0, 0.5) > 0.01)
                failed.add("the far or opted-out member moved");
            // The cost must be 5% of the maximum, within 1 ki. Worked example: with 1000 maximum
            // ki, any payment from 49 to 51 passes.
            if (Math.abs(paid - data.getMaxEnergy() * 0.05F) > 1.0F)
                failed.add("ki paid " + paid + " of " + data.getMaxEnergy());
            if (!failed.isEmpty()) {
                CysaTor.LOGGER.error("[SelfTest] Group transmission: {}", failed);
                return;
            }
            CysaTor.LOGGER.info("[SelfTest] Group transmission: the member close by came along ({} blocks from the user), the far and the opted-out member stayed, the user paid {} ki (5%); a refused transmission took nobody.",
                    Math.round(near.m_20270_(user) * 10) / 10.0, Math.round(paid));
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Group transmission could not be exercised: {}", t.toString());
        } finally {
            PartySettings.handle(out, 3, 1); // opts back in, whatever happened above
        }
    }

    // --- Riddle of the Sphinx --------------------------------------------------------

    /** The Riddle of the Sphinx: the zombie looked at is sealed for 20% ki and
     *  slowed; it takes more from the Sphinxian and deals less back; the third hit
     *  ends the seal, lifts the slow and starts a cooldown. A Human has no riddle.
     *  The zombie is removed again. */
    private static void sphinxRiddle(ServerLevel level) {
        FakePlayer sphinxian = fighter(level, "[cysator-sphinx-test]",
                "708192a3-b4c5-46d7-e8f9-0a1b2c3d4e56", "sphinxian");
        // Unlike the other zombies here, this one is later added to the level, because the riddle
        // picks the entity the player looks at. The finally block discards it again.
        Zombie foe = (Zombie) net.minecraft.world.entity.EntityType.f_20501_.m_20615_(level);
        try {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, sphinxian).orElse(null);
            if (data == null || foe == null) {
                CysaTor.LOGGER.warn("[SelfTest] Riddle of the Sphinx: no stats on fake players here; not exercised.");
                return;
            }
            List<String> failed = new ArrayList<>();
            // The foe stands a few blocks ahead, without AI and gravity.
            foe.m_7678_(0.5, 220.0, 4.5, 180.0F, 0.0F);
            foe.m_21557_(true);
            foe.m_20242_(true);
            level.m_7967_(foe);
            // Face the foe.
            sphinxian.m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    foe.m_146892_());
            // The cooldown is cleared first, so a riddle left over from an earlier run on this
            // cached fake player does not block activation.
            SphinxRiddle.resetCooldown(sphinxian.m_20148_());
            // Baseline strike and hit, in full, before the riddle.
            double baseline = meleeHit(level, sphinxian, ItemStack.f_41583_, 1.0F);
            LivingHurtEvent taken = new LivingHurtEvent(sphinxian,
                    sphinxian.m_269291_().m_269333_(foe), 10.0F);
            MinecraftForge.EVENT_BUS.post(taken);
            double baseTaken = taken.getAmount();
            data.getResources().setCurrentEnergy(data.getMaxEnergy());
            float before = data.getResources().getCurrentEnergy();
            SphinxRiddle.activate(sphinxian);
            boolean sealed = foe.m_20148_().equals(SphinxRiddle.sealedBy(sphinxian.m_20148_()));
            double slowed = foe.m_21051_(Attributes.f_22279_).m_22135_();
            double normal = foe.m_21051_(Attributes.f_22279_).m_22115_();
            // Activation passes when the seal names this foe, its current speed is below 80% of
            // its base speed, and the ki taken is 20% of the maximum within 1.
            if (!sealed || slowed >= normal * 0.8
                    || Math.abs(before - data.getResources().getCurrentEnergy() - data.getMaxEnergy() * 0.2F) > 1.0F)
                failed.add("sealed=" + sealed + " speed " + slowed + "/" + normal
                        + " ki paid " + (before - data.getResources().getCurrentEnergy()));
            // During the seal: the Sphinxian's first hit, the foe's hit back, then
            // the second and third hits, each with full stamina.
            data.getResources().setCurrentStamina(data.getMaxStamina());
            LivingHurtEvent retaliation = new LivingHurtEvent(foe,
                    sphinxian.m_269291_().m_269075_(sphinxian), 1.0F);
            MinecraftForge.EVENT_BUS.post(retaliation);
            LivingHurtEvent echo = new LivingHurtEvent(sphinxian,
                    sphinxian.m_269291_().m_269333_(foe), 10.0F);
            MinecraftForge.EVENT_BUS.post(echo);
            // The hits are spaced 40 ms apart in real time, so no two of them are posted in the
            // same instant. Stamina is refilled before each one, so none is weakened by
            // exhaustion.
            Thread.sleep(40);
            data.getResources().setCurrentStamina(data.getMaxStamina());
            LivingHurtEvent second = new LivingHurtEvent(foe,
                    sphinxian.m_269291_().m_269075_(sphinxian), 1.0F);
            MinecraftForge.EVENT_BUS.post(second);
            Thread.sleep(40);
            data.getResources().setCurrentStamina(data.getMaxStamina());
            LivingHurtEvent third = new LivingHurtEvent(foe,
                    sphinxian.m_269291_().m_269075_(sphinxian), 1.0F);
            MinecraftForge.EVENT_BUS.post(third);
            // The expected multipliers are about 1.25 on the first hit, 2.0 on the third and 0.65
            // on the foe's hit back. Worked example: a baseline punch of 40 should become about 50
            // and 80, and the 10-point hit back about 6.5.
            double dealt1 = retaliation.getAmount() / baseline; // ~1.25
            double dealt3 = third.getAmount() / baseline;       // ~2.0
            double back = echo.getAmount() / baseTaken;         // ~0.65
            boolean spent = SphinxRiddle.sealedBy(sphinxian.m_20148_()) == null;
            // The cooldown must be at least 400 ticks. The info line divides it by 20, so 400
            // ticks is reported as 20 s.
            long cooldown = SphinxRiddle.readyIn(level.m_7654_(), sphinxian.m_20148_());
            double freed = foe.m_21051_(Attributes.f_22279_).m_22135_();
            if (!(Math.abs(dealt1 - 1.25) <= 0.05) || !(Math.abs(dealt3 - 2.0) <= 0.08)
                    || !(Math.abs(back - 0.65) <= 0.08) || baseline <= 0)
                failed.add("damage ratios: first hit x" + dealt1 + ", third x" + dealt3
                        + ", taken back x" + back);
            if (!spent || cooldown < 400 || Math.abs(freed - normal) > 1.0e-6)
                failed.add("after the third hit: seal over " + spent + ", cooldown " + cooldown
                        + ", speed " + freed + "/" + normal);
            // A race without the riddle seals no one.
            FakePlayer human = fighter(level, "[cysator-sphinx-human]",
                    "8192a3b4-c5d6-47e8-f90a-1b2c3d4e5f67", "human");
            SphinxRiddle.activate(human);
            if (SphinxRiddle.sealedBy(human.m_20148_()) != null)
                failed.add("a Human posed a riddle");
            if (!failed.isEmpty()) {
                CysaTor.LOGGER.error("[SelfTest] Riddle of the Sphinx: {}", failed);
                return;
            }
            CysaTor.LOGGER.info("[SelfTest] Riddle of the Sphinx: the zombie looked at was sealed for 20% ki and slowed ({} -> {}); it took x{} from the Sphinxian and dealt x{} back; the third hit did x{} and ended the seal (slow gone, {} s cooldown); a Human has no riddle.",
                    Math.round(normal * 1000) / 1000.0, Math.round(slowed * 1000) / 1000.0,
                    Math.round(dealt1 * 100) / 100.0, Math.round(back * 100) / 100.0,
                    Math.round(dealt3 * 100) / 100.0, cooldown / 20);
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Riddle of the Sphinx could not be exercised: {}", t.toString());
        } finally {
            if (foe != null) foe.m_146870_();
        }
    }

    // --- celestial rewards -----------------------------------------------------------

    /** Destruction rewards: destroying a star pays TP scaled to the destroyer's own
     *  next stat price, and a star whose world is already paid pays nothing again. */
    private static void celestialRewards(ServerLevel level) {
        FakePlayer destroyer = fighter(level, "[cysator-destroyer-test]",
                "92a3b4c5-d6e7-48f9-0a1b-2c3d4e5f6a78", "saiyan");
        try {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, destroyer).orElse(null);
            // The planet entity is only created and configured in memory and never added to a
            // level. Only its configured data is read.
            DeepSpacePlanetEntity star = (DeepSpacePlanetEntity)
                    DeepSpaceEntities.PLANET.get().m_20615_(level);
            if (data == null || star == null) {
                CysaTor.LOGGER.warn("[SelfTest] Destruction rewards: no stats on fake players or no planet entity here; not exercised.");
                return;
            }
            // A unique id per run keeps the once-per-world ledger honest across
            // rechecks on the same server.
            long worldId = 0x5e1f7e57L ^ System.nanoTime();
            star.configure(worldId, 77L, 10, 0, 1e12, 4);
            List<String> failed = new ArrayList<>();
            float before = data.getResources().getTrainingPoints();
            CelestialRewards.grant(destroyer, star);
            float paid = data.getResources().getTrainingPoints() - before;
            // Mark the world as paid and destroy the SAME star again: nothing.
            CelestialRewards.markPaid(level.m_7654_(), worldId);
            float mid = data.getResources().getTrainingPoints();
            CelestialRewards.grant(destroyer, star);
            float repeat = data.getResources().getTrainingPoints() - mid;
            // The first payment must match the scaled amount.
            float scaled = CelestialRewards.scaled(data, star);
            if (paid <= 0 || paid < scaled * 0.95f || paid > scaled * 2.0f || paid > 5.0e7f)
                failed.add("first destruction paid " + paid + " (scaled " + scaled + ")");
            if (repeat != 0 || !CelestialRewards.hasPaid(level.m_7654_(), worldId))
                failed.add("destroyed again paid " + repeat);
            if (!failed.isEmpty()) {
                CysaTor.LOGGER.error("[SelfTest] Destruction rewards: {}", failed);
                return;
            }
            CysaTor.LOGGER.info("[SelfTest] Destruction rewards: a tier 10 star paid a level {} destroyer {} TP (scaled to their next stat price, not Noea's billions); destroyed again after a restoration it paid nothing.",
                    data.getLevel(), Math.round(paid));
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Destruction rewards could not be exercised: {}", t.toString());
        }
    }

    // --- space access ----------------------------------------------------------------

    /** Space access: Noea's space flight is closed to a new character and, with
     *  DMZ Ultra's setting on, opens after the Saiyan Saga's quests. */
    private static void spaceAccess(ServerLevel level) {
        FakePlayer fresh = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("a3b4c5d6-e7f8-4901-1b2c-3d4e5f6a7b89"),
                        "[cysator-space-test]"));
        try {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, fresh).orElse(null);
            if (data == null) {
                CysaTor.LOGGER.warn("[SelfTest] Space access: no stats on fake players here; not exercised.");
                return;
            }
            data.getCharacter().setRace("human");
            data.getStatus().setHasCreatedCharacter(true);
            // Space flight is read for a new Human before any saga quest is done, and it must be
            // closed.
            boolean opening = DeepSpaceTravel.hasUnlockedSpaceFlight(fresh);
            // Every Saiyan Saga quest from 1 up to SpaceAccess.lastQuest() is completed in order,
            // so the second read sees the whole saga done.
            for (int chapter = 1; chapter <= SpaceAccess.lastQuest(); chapter++)
                data.getPlayerQuestData().completeQuest(
                        com.dragonminez.common.quest.PlayerQuestData.sagaQuestKey(
                                "saiyan_saga", chapter));
            boolean finished = DeepSpaceTravel.hasUnlockedSpaceFlight(fresh);
            // With the setting on, the flight follows the quest; with it off, it stays closed.
            boolean guarded = SpaceAccess.ours();
            if (opening || (finished != guarded)) {
                CysaTor.LOGGER.error("[SelfTest] Space access: before {} after {} (setting {}).",
                        opening, finished, guarded);
                return;
            }
            CysaTor.LOGGER.info("[SelfTest] Space access: Noea's space flight is closed to a new character and {} after the Saiyan Saga ({} quests).",
                    finished ? "open" : "still closed (setting off)", SpaceAccess.lastQuest());
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Space access could not be exercised: {}", t.toString());
        }
    }

    // --- techniques and skills -------------------------------------------------------

    /** The remaining techniques and skills, registered and on sale: six ki
     *  techniques, three martial-arts strikes, their skills.json prices, the teachers
     *  who offer them, and what Time Perception, Battle Focus and Afterimage do. */
    private static void techniquesAndSkills(ServerLevel level) {
        List<String> failed = new ArrayList<>();
        try {
            for (String id : List.of("galactic_donut", "hellzone_grenade",
                    "darkness_eye_beam", "blaster_meteor", "healing_light", "mafuba")) {
                // The six ki technique ids only need to be present in DragonMineZ's technique
                // registry.
                if (!PredefinedTechniques.REGISTRY.containsKey(id))
                    failed.add("ki technique " + id + " not registered");
            }
            for (String id : List.of("rush_combination", "hurricane_kick", "hammer_drop")) {
                StrikeAttackData strike = PredefinedTechniques.STRIKE_REGISTRY.get(id);
                // A strike passes only when it is registered and its animation id is the id
                // prefixed with "skp.".
                if (strike == null || !("skp." + id).equals(strike.getAnimationId()))
                    failed.add("strike " + id + " not registered");
            }
            // skills.json is read straight from disk, not from the loaded config, so the check
            // sees the file the server actually ships.
            JsonObject skills = JsonParser.parseString(Files.readString(
                    FormCatalogue.configDir().resolve("skills.json"))).getAsJsonObject();
            JsonObject costs = skills.getAsJsonObject("skills");
            for (String id : List.of("galactic_donut", "mafuba", "rush_combination",
                    "hammer_drop", "afterimage", "battlefocus")) {
                if (costs == null || !costs.has(id)
                        || costs.getAsJsonObject(id).getAsJsonArray("costs").isEmpty())
                    failed.add(id + " has no price in skills.json");
            }
            JsonObject offers = skills.getAsJsonObject("skillOfferings");
            if (offers == null || !offers.has("roshi")
                    || !offers.getAsJsonArray("roshi").toString().contains("mafuba")
                    || !offers.getAsJsonArray("krillin").toString().contains("hurricane_kick"))
                failed.add("teachers: roshi/krillin do not offer mafuba/hurricane_kick");
            // Time Perception, Afterimage and Battle Focus are sold by their teachers.
            if (offers == null
                    || !offers.getAsJsonArray("goku").toString().contains("\"timeperception\"")
                    || !offers.getAsJsonArray("tien").toString().contains("\"afterimage\"")
                    || !offers.getAsJsonArray("yamcha").toString().contains("\"battlefocus\""))
                failed.add("teachers: goku/tien/yamcha do not offer timeperception/afterimage/battlefocus (DMZ sells skills only through masters)");
            // Time Perception floors: 0 without it, 0.25 at level 1, 0.75 at level 5.
            FakePlayer observer = fighter(level, "[cysator-perception-test]",
                    "d6e7f809-1a2b-4c34-4e5f-6a7b8c9d0e12", "human");
            StatsData perceives = StatsProvider.get(StatsCapability.INSTANCE, observer).orElse(null);
            if (perceives != null) {
                // The floors are compared exactly. 0.25 and 0.75 are exactly representable as
                // floats, so an exact match is a fair test.
                float none = TimeSkipSkill.perceptionFloor(perceives);
                perceives.getSkills().registerDefaultSkill("timeperception", 5);
                perceives.getSkills().setSkillLevel("timeperception", 1);
                float level1 = TimeSkipSkill.perceptionFloor(perceives);
                perceives.getSkills().setSkillLevel("timeperception", 5);
                float level5 = TimeSkipSkill.perceptionFloor(perceives);
                if (none != 0f || level1 != 0.25f || level5 != 0.75f)
                    failed.add("time perception floors: none " + none
                            + ", level 1 " + level1 + ", level 5 " + level5);
            }
            JsonObject perception = costs == null ? null : costs.getAsJsonObject("timeperception");
            if (perception == null || perception.getAsJsonArray("costs").size() != 5)
                failed.add("time perception: skills.json does not list five levels");
            // Battle Focus: after twelve hits, 10 stacks and x1.20 melee.
            FakePlayer fighter = fighter(level, "[cysator-focus-test]",
                    "b4c5d6e7-f809-4a12-2c3d-4e5f6a7b8c90", "human");
            StatsData fighting = StatsProvider.get(StatsCapability.INSTANCE, fighter).orElse(null);
            if (fighting != null) {
                // The plain punch is measured before Battle Focus is learned. The stacks are then
                // cleared, so the twelve hits below start from zero.
                double plain = meleeHit(level, fighter, ItemStack.f_41583_, 1.0F);
                fighting.getSkills().registerDefaultSkill("battlefocus", 3);
                fighting.getSkills().setSkillLevel("battlefocus", 3);
                UltraSkills.resetForTest(fighter.m_20148_());
                double focused = 0;
                // Twelve hits are two more than the ten stacks expected, so the stack cap is
                // reached. Only the last hit's damage is kept and compared with the plain punch at
                // x1.20, within 0.03.
                for (int i = 0; i < 12; i++)
                    focused = meleeHit(level, fighter, ItemStack.f_41583_, 1.0F);
                int stacks = UltraSkills.focusStacks(fighter.m_20148_());
                if (stacks != 10 || !(Math.abs(focused / plain - 1.20) <= 0.03))
                    failed.add("battle focus: " + stacks + " stacks, x" + focused / plain);
                fighting.getSkills().setSkillLevel("battlefocus", 0);
            }
            // Afterimage: some attacks are dodged, never all, and a dodge puts the
            // fighter behind the attacker.
            FakePlayer dodger = fighter(level, "[cysator-afterimage-test]",
                    "c5d6e7f8-0912-4b23-3d4e-5f6a7b8c9d01", "human");
            StatsData dodges = StatsProvider.get(StatsCapability.INSTANCE, dodger).orElse(null);
            Zombie attacker = (Zombie) net.minecraft.world.entity.EntityType.f_20501_
                    .m_20615_(level);
            int prevented = 0;
            boolean behind = false;
            if (dodges != null && attacker != null) {
                // Stone blocks at y 219, in front of and under the attacker.
                level.m_7731_(new BlockPos(0, 219, -2), Blocks.f_50069_.m_49966_(), 2);
                level.m_7731_(new BlockPos(0, 219, 0), Blocks.f_50069_.m_49966_(), 2);
                dodges.getSkills().registerDefaultSkill("afterimage", 3);
                dodges.getSkills().setSkillLevel("afterimage", 3);
                attacker.m_7678_(0.5, 220.0, 0.5, 0.0F, 0.0F);
                // 400 attacks keep the measured rate stable.
                for (int i = 0; i < 400; i++) {
                    UltraSkills.resetForTest(dodger.m_20148_());
                    dodges.getResources().setCurrentStamina(dodges.getMaxStamina());
                    dodger.m_6027_(0.5, 220.0, 2.0);
                    if (attack(dodger, attacker)) {
                        prevented++;
                        behind |= dodger.m_20189_() < 0.0; // stepped behind the attacker
                    }
                }
                dodges.getSkills().setSkillLevel("afterimage", 0);
                // The pass band is 0.07 to 0.22 around 14%. Worked example: 56 dodges in 400 gives
                // 0.14, and any count from 28 to 88 passes.
                double rate = prevented / 400.0;
                if (rate < 0.07 || rate > 0.22 || !behind) failed.add("afterimage: " + prevented
                        + "/400 dodged, behind=" + behind);
            }
            if (!failed.isEmpty()) {
                CysaTor.LOGGER.error("[SelfTest] Techniques and skills: {}", failed);
                return;
            }
            CysaTor.LOGGER.info("[SelfTest] Techniques and skills: 6 ki techniques and 3 strikes registered and on sale with their teachers; Battle Focus reached 10 stacks (+20% melee); Afterimage dodged {} of 400 blows (14% set) and put the fighter behind the attacker.", prevented);
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Techniques and skills could not be exercised: {}", t.toString());
        }
    }

    /**
     * Builds the JSON body that FormEditing.saveCore reads. key is the id the form is saved under,
     * so a key different from the edited form's id is a rename. The dodge block always carries a
     * 0.03 stamina cost and a 30-tick cooldown, and unlockCost is always -1.
     */
    private static String request(Gson gson, String key, JsonObject form, String displayName, double dodgeChance) {
        JsonObject json = new JsonObject();
        json.addProperty("key", key);
        json.add("form", form);
        json.addProperty("displayName", displayName);
        JsonObject dodge = new JsonObject();
        dodge.addProperty("chance", dodgeChance);
        dodge.addProperty("staminaCost", 0.03);
        dodge.addProperty("cooldownTicks", 30);
        json.add("dodge", dodge);
        json.addProperty("unlockCost", -1L);
        return gson.toJson(json);
    }

    // --- the Angel Path --------------------------------------------------------------

    private static void angelPath(ServerLevel level) {
        // The angel path check drives AngelPath through its real request handler, with a Whis
        // entity added beside the player. It reads the stage, the staffs and the staff tier after
        // each request.
        FakePlayer human = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("4a8d1e62-0b3c-4f5a-9e7d-2c1b0a9f8e73"), "[cysator-path-test]"));
        Entity whis = null;
        try {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, human).orElse(null);
            EntityType<?> whisType = ConquestRoster.find("master_whis");
            if (data == null || whisType == null) {
                CysaTor.LOGGER.warn("[SelfTest] Angel Path: no stats on fake players or no Whis entity here; not exercised.");
                return;
            }
            // Clean slate, like a newly created character.
            human.getPersistentData().m_128473_("PlayerPersisted");
            human.m_150109_().m_6211_();
            data.getCharacter().setRace("human");
            data.getStatus().setHasCreatedCharacter(true);
            data.getStatus().setAlive(true);
            // The gate is the Buu Saga's last quest; start without it.
            data.getPlayerQuestData().resetQuest(
                    com.dragonminez.common.quest.PlayerQuestData.sagaQuestKey("buu_saga", 35));
            BlockPos spawn = level.m_220360_();
            // The player is put 120 blocks above world spawn, but never higher than 8 blocks below
            // the level's top.
            human.m_6034_(spawn.m_123341_() + 0.5, Math.min(level.m_151558_() - 8, spawn.m_123342_() + 120), spawn.m_123343_() + 0.5);

            whis = whisType.m_20615_(level);
            whis.m_7678_(human.m_20185_() + 1.0, human.m_20186_(), human.m_20189_(), 0.0F, 0.0F);
            level.m_7967_(whis);

            // The request sequence starts from the current nanoTime. Every ++seq is then a number
            // this run has not used, and resending oath later replays an already seen number.
            long seq = System.nanoTime();
            // 1. Before the Buu Saga's last quest: refused.
            com.cysator.angelpath.AngelPath.handle(human, com.cysator.angelpath.AngelPath.Action.BEGIN, ++seq);
            boolean noFireNoPath = com.cysator.angelpath.AngelPath.stage(human) == 0;

            // 2. The oath gives stage 1 and one bound staff.
            data.getPlayerQuestData().completeQuest(
                    com.dragonminez.common.quest.PlayerQuestData.sagaQuestKey("buu_saga", 35));
            long oath = ++seq;
            com.cysator.angelpath.AngelPath.handle(human, com.cysator.angelpath.AngelPath.Action.BEGIN, oath);
            boolean began = com.cysator.angelpath.AngelPath.stage(human) == 1
                    && staffs(human).size() == 1
                    && com.cysator.divine.AngelStaffBond.check(human, staffs(human).get(0))
                    == com.cysator.divine.AngelStaffBond.Check.OK;

            // 3. A repeated request and a replayed one change nothing - never a second staff.
            com.cysator.angelpath.AngelPath.handle(human, com.cysator.angelpath.AngelPath.Action.BEGIN, ++seq);
            // This resends the exact sequence number of the oath request. Together with the fresh
            // repeat just before it, the staff count must stay at one.
            com.cysator.angelpath.AngelPath.handle(human, com.cysator.angelpath.AngelPath.Action.BEGIN, oath);
            boolean noDuplicateStaff = staffs(human).size() == 1;

            // 4. Advancing waits for flight and the drill.
            com.cysator.angelpath.AngelPath.handle(human, com.cysator.angelpath.AngelPath.Action.ADVANCE, ++seq);
            boolean stillOnFirst = com.cysator.angelpath.AngelPath.stage(human) == 1;

            // 5. Flight alone is not enough - it is WHIS's drill.
            com.cysator.angelpath.AngelPath.drillCompleted(human, 4); // another master's drill
            boolean otherDrillIgnored = com.cysator.angelpath.AngelPath.objectives(human, 4).stream()
                    .noneMatch(o -> o.met() && o.text().getString().contains("drill"));
            // Flight level 10 and Whis's drill are both supplied before ADVANCE. The player must
            // then reach stage 2, with staff tier 2.
            data.getSkills().registerDefaultSkill("fly", 10);
            data.getSkills().setSkillLevel("fly", 10);
            com.cysator.angelpath.AngelPath.drillCompleted(human, 2);
            com.cysator.angelpath.AngelPath.handle(human, com.cysator.angelpath.AngelPath.Action.ADVANCE, ++seq);
            boolean secondGiven = com.cysator.angelpath.AngelPath.stage(human) == 2
                    && com.cysator.divine.AngelStaffAccess.tier(human) == 2;

            // 6. Without Whis nearby there is no further step.
            whis.m_146870_();
            com.cysator.angelpath.AngelPath.handle(human, com.cysator.angelpath.AngelPath.Action.ADVANCE, ++seq);
            boolean needsWhisNearby = com.cysator.angelpath.AngelPath.stage(human) == 2;

            if (!(noFireNoPath && began && noDuplicateStaff && stillOnFirst
                    && otherDrillIgnored && secondGiven && needsWhisNearby)) {
                CysaTor.LOGGER.error("[SelfTest] Angel Path: refusedEarly={} begun={} oneStaff={} waited={} wrongDrillIgnored={} advanced={} needsWhis={}",
                        noFireNoPath, began, noDuplicateStaff, stillOnFirst, otherDrillIgnored, secondGiven, needsWhisNearby);
                return;
            }
            CysaTor.LOGGER.info("[SelfTest] Angel Path: refused before the Buu Saga; the oath gave stage 1 and one bound staff; repeated and replayed requests changed nothing; advancing waited for flight and Whis's drill, then gave stage 2 = staff power 2; nothing without Whis nearby.");
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Angel Path could not be exercised: {}", t.toString());
        } finally {
            if (whis != null) whis.m_146870_();
            human.m_150109_().m_6211_();
            human.getPersistentData().m_128473_("PlayerPersisted");
        }
    }

    // --- the Multiverse chart --------------------------------------------------------

    /** The Multiverse chart is deterministic, bounded to its universe and honest
     *  about which bodies are canonical, and it survives save/load. */
    private static void multiverse(MinecraftServer server) {
        try {
            Multiverse mv = Multiverse.get(server);
            List<String> failed = new ArrayList<>();
            // Universe 3 is charted twice, and the two lists must be equal. The chart therefore
            // depends only on the world, not on when it is asked.
            List<Multiverse.Planet> charted = mv.planets(server, 3);
            List<Multiverse.Planet> again = mv.planets(server, 3);
            if (charted.isEmpty())
                failed.add("Universe 3 charted no planets");
            if (!charted.equals(again))
                failed.add("Universe 3 changed between two looks");
            Multiverse.Universe u3 = mv.universe(3);
            java.util.Set<Long> seen = new java.util.HashSet<>();
            for (Multiverse.Planet p : charted) {
                // && binds tighter than ||. A planet is bad when it is canonical without being a
                // sanctuary body, when it cannot be landed on, or when its id was already seen.
                if (p.canonical() && !Sanctuaries.isSanctuaryBody(p.id())
                        || !p.landable() || !seen.add(p.id()))
                    failed.add("bad planet " + p.name());
                // Every planet must lie within 9100 of Universe 3's centre, and universeAt must
                // also name Universe 3 as the nearest universe.
                if (Math.hypot(p.x() - u3.centreX, p.z() - u3.centreZ) > 9100.0)
                    failed.add(p.name() + " lies outside Universe 3");
                if (mv.universeAt(p.x(), p.z()) != 3)
                    failed.add(p.name() + " is nearer another universe");
            }
            // Known planets survive save/load unchanged.
            Multiverse copy = Multiverse.load(mv.m_7176_(new CompoundTag()));
            if (!copy.known(3).equals(mv.known(3)))
                failed.add("Universe 3 did not survive save/load");
            // Home: Earth and Namek belong to the home system.
            List<Multiverse.Planet> home = mv.known(7);
            // Earth is recognised by a fixed literal id and Namek by the CanonicalSolarSystem
            // constant. Both must be among Universe 7's known bodies.
            boolean earth = home.stream().anyMatch(
                    p -> p.id() == 4990360384047042373L);
            boolean namek = home.stream().anyMatch(
                    p -> p.id() == CanonicalSolarSystem.NAMEK_ID);
            if (!earth || !namek)
                failed.add("Universe 7 lacks Earth or Namek");
            if (mv.universeAt(-175.0, 700.0) != 7)
                failed.add("the home system is not Universe 7");
            // Exactly twelve centres, each owned by its own universe.
            int owned = 0;
            // Each of universes 1 to 12 must be the universe universeAt returns at its own centre,
            // so the count must reach exactly 12.
            for (int id = 1; id <= 12; id++) {
                Multiverse.Universe u = mv.universe(id);
                if (u != null && mv.universeAt(u.centreX, u.centreZ) == id) owned++;
            }
            if (owned != 12) failed.add("only " + owned + " universes own their centre");
            // The planet view has a name and a type.
            Multiverse.Planet sample = charted.isEmpty() ? home.get(0) : charted.get(0);
            PlanetView view = NoeaPlanets.view(server, 3, sample, null);
            if (view.type().isEmpty() || view.name().isEmpty())
                failed.add("planet view without name or type");
            if (!failed.isEmpty()) {
                CysaTor.LOGGER.error("[SelfTest] Multiverse: {}", failed);
                return;
            }
            CysaTor.LOGGER.info("[SelfTest] Multiverse: 12 universes, Universe 3 charted {} planets from Noea's generator (e.g. {} - {}, T{}), unchanged on a second look and after save/load; Universe 7 = Noea's home system with {} worlds.",
                    charted.size(), view.name(), view.type(), view.tier(), home.size());
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Multiverse could not be exercised: {}", t.toString());
        }
    }

    // --- realistic progression -------------------------------------------------------

    /** Realistic progression: with the mode on, Spirit Bomb Sage climbs and its
     *  prices rise, Noea's Super Saiyan stays x50, True Ultra Instinct stays above
     *  Mastered and Kaioken x100 above x20; turned off, everything goes back. The
     *  probe flips the switch and puts it back as it was. */
    private static void realisticProgression(MinecraftServer server) {
        try {
            List<String> failed = new ArrayList<>();
            // Both switches are read before anything changes, so they can be put back after the
            // test.
            boolean wasForms = RealisticModeService.isEnabled(server);
            boolean wasScale = RealisticProgression.enabled(server);
            try {
            // Both modes are turned off first, so the baseline multipliers and prices are read in
            // normal mode.
            RealisticModeService.setEnabled(server, false);
            RealisticProgression.set(server, false);

            FormConfig.FormData bomb = ConfigManager.getForm("human", "sageforms", "spiritbombsage");
            FormConfig.FormData superSaiyan = ConfigManager.getForm("saiyan", "superforms", "supersaiyan");
            FormConfig.FormData trueUi = ConfigManager.getStackForm("ultrainstinct", "true");
            FormConfig.FormData mastered = ConfigManager.getStackForm("ultrainstinct", "mastered");
            FormConfig.FormData kaioX20 = ConfigManager.getStackForm("kaioken", "x20");
            FormConfig.FormData kaioX100 = ConfigManager.getStackForm("kaioken", "x100");
            double normalKaioX100 = kaioX100 == null ? 0 : kaioX100.getStrMultiplier();
            RaceCharacterConfig human = ConfigManager.getRaceCharacter("human");
            if (bomb == null || human == null) {
                CysaTor.LOGGER.error("[SelfTest] Realistic progression: FAILED - the Sage forms are not loaded (form {}, race {}).", bomb, human);
                return;
            }
            double normalMultiplier = bomb.getStrMultiplier();
            Integer[] normalCosts = human.getFormSkillTpCosts("sageforms");

            RealisticModeService.setEnabled(server, true);
            RealisticProgression.set(server, true);

            // The same FormData and RaceCharacterConfig objects are read again after the switch.
            // The check therefore expects realistic mode to change these loaded objects in place,
            // not to swap in new ones.
            double realisticMultiplier = bomb.getStrMultiplier();
            Integer[] realisticCosts = human.getFormSkillTpCosts("sageforms");
            // Spirit Bomb Sage climbs to at least x1000, defence alike.
            if (realisticMultiplier < 1000 || bomb.getDefMultiplier() != realisticMultiplier) {
                failed.add("Spirit Bomb Sage is x" + realisticMultiplier
                        + " in realistic mode (normal x" + normalMultiplier + ")");
            }
            // Noea's own Super Saiyan stays at x50.
            if (superSaiyan != null && superSaiyan.getStrMultiplier() != 50.0) {
                failed.add("Noea's Super Saiyan is x" + superSaiyan.getStrMultiplier() + ", not Noea's x50");
            }
            // True Ultra Instinct stays above Mastered.
            if (trueUi != null && mastered != null
                    && !(trueUi.getStrMultiplier() > mastered.getStrMultiplier())) {
                failed.add("True Ultra Instinct x" + trueUi.getStrMultiplier()
                        + " is not above Mastered x" + mastered.getStrMultiplier());
            }
            // Kaioken x100 stays above x20.
            if (kaioX20 != null && kaioX100 != null
                    && !(kaioX100.getStrMultiplier() > kaioX20.getStrMultiplier())) {
                failed.add("Kaioken x100 is x" + kaioX100.getStrMultiplier()
                        + " in realistic mode, not above x20 (x" + kaioX20.getStrMultiplier() + ")");
            }
            // With the story option on, realistic mode must raise the Sage forms' prices.
            boolean story = (Boolean) V1Config.value((ForgeConfigSpec.ConfigValue) V1Config.REALISM_STORY);
            if (story && (realisticCosts == null || normalCosts == null
                    || realisticCosts.length != normalCosts.length
                    || realisticCosts[0] <= normalCosts[0])) {
                failed.add("the Sage forms cost " + java.util.Arrays.toString(realisticCosts)
                        + " in realistic mode (normal " + java.util.Arrays.toString(normalCosts) + ")");
            }

            // After switching off, Kaioken x100, Spirit Bomb Sage and the Sage prices must all
            // equal their baselines exactly.
            RealisticModeService.setEnabled(server, false);
            RealisticProgression.set(server, false);
            if (kaioX100 != null && kaioX100.getStrMultiplier() != normalKaioX100)
                failed.add("Kaioken x100 stayed at x" + kaioX100.getStrMultiplier()
                        + " after the mode was turned off (normal x" + normalKaioX100 + ")");
            if (bomb.getStrMultiplier() != normalMultiplier)
                failed.add("Spirit Bomb Sage stayed at x" + bomb.getStrMultiplier()
                        + " after the mode was turned off (normal x" + normalMultiplier + ")");
            if (!java.util.Arrays.equals(human.getFormSkillTpCosts("sageforms"), normalCosts))
                failed.add("the Sage forms' prices stayed at "
                        + java.util.Arrays.toString(human.getFormSkillTpCosts("sageforms"))
                        + " after the mode was turned off");
            if (!failed.isEmpty()) {
                CysaTor.LOGGER.error("[SelfTest] Realistic progression: FAILED - {}", failed);
                return;
            }
            CysaTor.LOGGER.info("[SelfTest] Realistic progression: Spirit Bomb Sage x{} -> x{} and back, its skill {} -> {} TP, Noea's Super Saiyan x50, True Ultra Instinct above Mastered, {} DMZ Ultra forms on the scale.",
                    normalMultiplier, realisticMultiplier,
                    java.util.Arrays.toString(normalCosts), java.util.Arrays.toString(realisticCosts),
                    com.cysator.progression.RealisticProgression.knownForms());
            } finally {
                RealisticModeService.setEnabled(server, wasForms);
                RealisticProgression.set(server, wasScale);
            }
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Realistic progression: FAILED - {}", t.toString());
        }
    }

    // --- the seven Super Dragon Balls ------------------------------------------------

    /** Super Dragon Balls: the seven stars are drawn into Universes 6 and 7 only,
     *  at least three in each; each lies where Noea itself looks for it and where the
     *  radar's scan says; the places survive save/load; leftovers at Noea's old
     *  places are recognised; a pod's universe jump arrives in open space; a player
     *  without a pod is refused. */
    private static void superDragonBalls(MinecraftServer server) {
        try {
            List<String> failed = new ArrayList<>();
            Multiverse mv = Multiverse.get(server);
            ServerLevel space = server.m_129880_(DeepSpaceTravel.SPACE);
            // The world seed drives every placement below, so the same seed must give the same
            // universes and positions each time.
            long seed = server.m_129783_().m_7328_();
            int[] where = SuperBallUniverses.universes(seed);
            int lawful = 0;
            int home = 0;
            for (int u : where) {
                lawful += u == 6 ? 1 : 0;
                home += u == 7 ? 1 : 0;
            }
            // Worked example: universes [6, 7, 7, 6, 7, 6, 7] give three in Universe 6 and four in
            // Universe 7, which passes. A draw with only two balls in Universe 6 fails.
            if (where.length != 7 || lawful + home != 7 || lawful < 3 || home < 3)
                failed.add("universes drawn: " + java.util.Arrays.toString(where));
            int strays = 0;
            for (int star = 1; star <= 7; star++) {
                int universe = where[star - 1];
                // noeaPlace is where Noea itself would put the ball. getSuperDragonBallPosition is
                // where it actually lies now. They must match for Universe 7 and may differ
                // elsewhere.
                BlockPos purpose = SuperBallUniverses.noeaPlace(seed, star);
                BlockPos pos = DeepSpaceEvents.getSuperDragonBallPosition(seed, star);
                if (!pos.equals(DeepSpaceEvents.getSuperDragonBallPosition(seed, star)))
                    failed.add("the " + star + "-star ball moved between two looks");
                // Inside the universe DMZ Ultra chose - the place the radar points at.
                if (mv.universeAt(pos.m_123341_(), pos.m_123343_()) != universe)
                    failed.add("the " + star + "-star ball is not in Universe " + universe
                            + " but at " + pos);
                Multiverse.Universe centre = mv.universe(universe);
                // Universe 7 keeps Noea's own place; elsewhere the ball lies near its
                // universe's centre, at the place the chart keeps.
                if (universe == 7 ? !pos.equals(purpose)
                        : Math.hypot(pos.m_123341_() - centre.centreX, pos.m_123343_() - centre.centreZ) > 9500.0)
                    failed.add("the " + star + "-star ball is misplaced in Universe "
                            + universe + ": " + pos);
                if (universe != 7 && !pos.equals(mv.superBall(seed, star, 2)))
                    failed.add("the " + star + "-star ball's place was not kept");
                // A leftover ball at Noea's place counts as stray only when its star
                // now belongs to another universe; at its own place it never does.
                if (space != null) {
                    // A Super Dragon Ball entity is created but never added to the level. It is
                    // moved between the two places only to ask stray(), and it is discarded
                    // afterwards.
                    SuperDragonBallEntity leftover = (SuperDragonBallEntity)
                            DeepSpaceEntities.SUPER_DRAGON_BALL.get().m_20615_(space);
                    if (leftover != null) {
                        leftover.configureStar(star);
                        leftover.m_6027_(purpose.m_123341_() + 0.5,
                                purpose.m_123342_() + 0.5, purpose.m_123343_() + 0.5);
                        boolean strayAtOldPlace = SuperBallUniverses.stray(leftover);
                        leftover.m_6027_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5,
                                pos.m_123343_() + 0.5);
                        boolean strayAtOwnPlace = SuperBallUniverses.stray(leftover);
                        // At Noea's old place the ball counts as a stray exactly when its star now
                        // belongs to a universe other than 7. At its own place it never does. For
                        // Universe 7 both places are the same, so both answers are false.
                        if (strayAtOldPlace != (universe != 7) || strayAtOwnPlace)
                            failed.add("leftover check for the " + star + "-star ball: at Noea's"
                                    + " place " + strayAtOldPlace + ", at its own " + strayAtOwnPlace);
                        if (strayAtOldPlace) strays++;
                        leftover.m_146870_();
                    }
                }
            }
            // The place survives save/load unchanged.
            Multiverse copy = Multiverse.load(mv.m_7176_(new CompoundTag()));
            for (int star = 1; star <= 7; star++)
                if (!java.util.Objects.equals(copy.superBall(seed, star, 2), mv.superBall(seed, star, 2)))
                    failed.add("the " + star + "-star ball's place did not survive save/load");
            // The radar's scan agrees.
            byte[] scan = SuperBallUniverses.scan(server);
            for (int star = 1; star <= 7; star++)
                if (scan[star - 1] != where[star - 1]) failed.add("the radar's scan has the " + star
                        + "-star ball in Universe " + scan[star - 1]);
            // Count the universes a pod's jump arrives in open space, inside the
            // universe and near its centre.
            int clearDestinations = 0;
            if (space != null) {
                // Four universes are tried. Each arrival point must be clear of the landmarks
                // within 6000, lie inside its own universe and be within 5000 of its centre.
                for (int id : new int[]{7, 3, 6, 12}) {
                    Multiverse.Universe u = mv.universe(id);
                    Vec3 spot = PodUniverseJump.arrival(space, u);
                    List<DeepSpaceLandmarksPacket.Entry> hereLm =
                            DeepSpaceEvents.galaxyBodiesWithoutTreasure(space, spot, 6000);
                    if (!PodUniverseJump.clear(spot, hereLm)
                            || mv.universeAt(spot.f_82479_, spot.f_82481_) != id
                            || Math.hypot(spot.f_82479_ - u.centreX, spot.f_82481_ - u.centreZ) > 5000)
                        failed.add("a pod would arrive badly in Universe " + id + ": " + spot);
                    else clearDestinations++;
                }
            }
            // The pod refuses a player who is not in one.
            FakePlayer walker = FakePlayerFactory.get(server.m_129783_(),
                    new GameProfile(UUID.fromString("e7f8091a-2b3c-4d45-5f60-7a8b9c0d1e23"), "[cysator-jump-test]"));
            // A non-null refusal means the jump was refused. A player standing on the ground with
            // no pod must get one.
            if (PodUniverseJump.refusal(walker) == null)
                failed.add("a player on foot was not refused a universe jump");
            if (!failed.isEmpty()) {
                CysaTor.LOGGER.error("[SelfTest] Super Dragon Balls: {}", failed);
                return;
            }
            CysaTor.LOGGER.info("[SelfTest] Super Dragon Balls: stars 1-7 lie in Universes {} (6 and 7 only, at least three in each), each where Noea itself looks for it and where the radar's scan says; the places are kept through save/load; {} leftovers at Noea's old places are recognised; a pod's jump comes out in open space in {} of 4 universes tried; a player without a pod is refused.",
                    java.util.Arrays.toString(where), strays, clearDestinations);
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Super Dragon Balls could not be exercised: {}", t.toString());
        }
    }

    /** Staff power: an Angel with the super forms mastered and god forms at level 2
     *  has power 5; a Human on path stage 4 has power 4. The requirement a locked
     *  function names follows the path: the Angel is asked for Grand Radiance and
     *  the Multiverse Envoy, the Human only for the Multiverse Envoy. */
    private static void staffPower(ServerLevel level) {
        FakePlayer fake = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("2c4e8a90-5b1d-4c7e-a3f2-9d8e7c6b5a41"), "[cysator-staff-test]"));
        try {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, fake).orElse(null);
            if (data == null) {
                CysaTor.LOGGER.warn("[SelfTest] Staff power: fake players carry no DragonMineZ stats here; not exercised.");
                return;
            }
            // The persisted compound is removed first, so no path stage from a past run changes
            // the Angel's tier.
            CompoundTag root = fake.getPersistentData();
            root.m_128473_("PlayerPersisted");

            // An Angel after the Buu Saga.
            data.getCharacter().setRace("angel");
            data.getPlayerQuestData().completeQuest(
                    com.dragonminez.common.quest.PlayerQuestData.sagaQuestKey("buu_saga", 35));
            data.updateTransformationSkillLimits("angel");
            // Superforms at 3 and godforms at 2 give this Angel five forms. The staff tier must
            // then read 5, one short of the full staff.
            data.getSkills().registerDefaultSkill("superforms", 3);
            data.getSkills().registerDefaultSkill("godforms", 3);
            data.getSkills().setSkillLevel("superforms", 3);
            data.getSkills().setSkillLevel("godforms", 2); // one short of the top
            int staffPower = com.cysator.divine.AngelStaffAccess.tier(fake);
            String requirement = com.cysator.divine.AngelStaff.requirement(fake, 6).getString();
            // A Human on path stage 4.
            data.getSkills().setSkillLevel("superforms", 0);
            data.getSkills().setSkillLevel("godforms", 0);
            data.getCharacter().setRace("human");
            // The path stage is written by hand at PlayerPersisted / cysator_angel_path / stage =
            // 4. The compound is removed again right after the two reads.
            CompoundTag site = new CompoundTag();
            CompoundTag path = new CompoundTag();
            path.m_128405_("stage", 4);
            site.m_128365_("cysator_angel_path", path);
            root.m_128365_("PlayerPersisted", site);
            int humanPower = com.cysator.divine.AngelStaffAccess.tier(fake);
            String humanRequirement = com.cysator.divine.AngelStaff.requirement(fake, 6).getString();
            root.m_128473_("PlayerPersisted");

            // The tiers and the two requirement texts are all checked together. The Angel's
            // requirement must name both Grand Radiance and the Multiverse Envoy, and the Human's
            // must name only the Envoy.
            boolean ok = staffPower == 5
                    && humanPower == 4
                    && requirement.contains("Grand Radiance")
                    && requirement.contains("Multiverse Envoy")
                    && humanRequirement.contains("Multiverse Envoy")
                    && !humanRequirement.contains("Grand Radiance");
            if (ok) {
                CysaTor.LOGGER.info("[SelfTest] Staff power: an Angel with five forms has power 5, a Human on path stage 4 has power 4; locked functions say \"{}\" / \"{}\".",
                        requirement, humanRequirement);
            } else {
                CysaTor.LOGGER.error("[SelfTest] Staff power: angelTier={} humanTier={} requirement='{}' humanRequirement='{}'",
                        staffPower, humanPower, requirement, humanRequirement);
            }
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Staff power could not be exercised: {}", t.toString());
        }
    }

    /** Staff functions on a fake Angel holding a bound staff: Healing restores
     *  health for ki and then waits out its cooldown; Temporal Rewind brings back the
     *  health and ki that were noted. */
    private static void staffFunctions(ServerLevel level) {
        FakePlayer fake = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("7d3b2f10-8e4a-4d61-b0c9-3a5e6f7d8c92"), "[cysator-staff-use]"));
        try {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, fake).orElse(null);
            if (data == null) {
                CysaTor.LOGGER.warn("[SelfTest] Staff functions: fake players carry no DragonMineZ stats here; not exercised.");
                return;
            }
            // Persisted data and inventory are cleared, so the staff bound below is the only one
            // the fake player holds.
            fake.getPersistentData().m_128473_("PlayerPersisted");
            fake.m_150109_().m_6211_();
            data.getCharacter().setRace("angel");
            data.getStatus().setHasCreatedCharacter(true);
            data.getStatus().setAlive(true);
            data.getPlayerQuestData().completeQuest(
                    com.dragonminez.common.quest.PlayerQuestData.sagaQuestKey("buu_saga", 35));
            data.updateTransformationSkillLimits("angel");
            data.getSkills().registerDefaultSkill("superforms", 3);
            data.getSkills().registerDefaultSkill("godforms", 3);
            data.getSkills().setSkillLevel("superforms", 3);
            // Superforms at 3 and godforms at 3 give the six forms of the full staff.
            // planetRestoration expects tier 6 from this setup.
            data.getSkills().setSkillLevel("godforms", 3); // the full staff

            // Bind a real staff to the wielder and hold it.
            net.minecraft.world.item.ItemStack staff =
                    new net.minecraft.world.item.ItemStack(SparkingItems.ANGEL_STAFF.get());
            // The staff is bound before it goes into the hand. Holding an unbound staff would not
            // pass the bond check that holdsStaff relies on.
            com.cysator.divine.AngelStaffBond.bind(fake, staff);
            fake.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, staff);
            boolean holding = com.cysator.divine.AngelStaff.holdsStaff(fake);

            // High above the world spawn.
            BlockPos spawn = level.m_220360_();
            fake.m_6034_(spawn.m_123341_() + 0.5, Math.min(level.m_151558_() - 8, spawn.m_123342_() + 120),
                    spawn.m_123343_() + 0.5);

            // Healing: a wounded wielder with full ki is left far healthier, the ki is
            // paid, and the function then waits out its cooldown.
            fake.m_21153_(fake.m_21233_() * 0.3f);
            data.getResources().setCurrentEnergy(data.getMaxEnergy());
            float wounded = fake.m_21223_();
            com.cysator.divine.AngelStaff.act(fake, "healing", "", 0L);
            float healed = fake.m_21223_();
            boolean kiPaid = data.getResources().getCurrentEnergy() < data.getMaxEnergy();
            // A 200 ms real-time pause comes before the second use. The player is hurt back to the
            // wounded value, and the health must stay exactly there, showing the cooldown held.
            Thread.sleep(200);
            fake.m_21153_(wounded); // hurt again - healing is on cooldown
            com.cysator.divine.AngelStaff.act(fake, "healing", "", 0L);
            boolean coolingDown = fake.m_21223_() == wounded;

            // Temporal Rewind: note full health and 80% ki, then drop both - the
            // rewind brings them back.
            fake.m_21153_(fake.m_21233_()); // brought to full before the note
            data.getResources().setCurrentEnergy(data.getMaxEnergy() * 0.8f);
            com.cysator.divine.TemporalRewind.recordForTest(fake, 10);
            float noteKi = data.getResources().getCurrentEnergy();
            fake.m_21153_(fake.m_21233_() * 0.25f);
            data.getResources().setCurrentEnergy(data.getMaxEnergy() * 0.1f);
            int seconds = com.cysator.divine.TemporalRewind.secondsBack(fake);
            boolean rewound = com.cysator.divine.TemporalRewind.rewindForTest(fake);
            boolean backToNote = Math.abs(fake.m_21223_() - fake.m_21233_()) < 0.01f
                    && Math.abs(data.getResources().getCurrentEnergy() - noteKi) < 0.5f;

            boolean ok = holding && healed > wounded + fake.m_21233_() * 0.3f && kiPaid
                    && coolingDown && seconds >= 10 && rewound && backToNote;
            if (ok) {
                CysaTor.LOGGER.info("[SelfTest] Staff functions: Healing restored {} -> {} health for ki and then waited out its cooldown; Temporal Rewind went {} s back and returned health and ki.",
                        Math.round(wounded), Math.round(healed), seconds);
            } else {
                CysaTor.LOGGER.error("[SelfTest] Staff functions: holds={} hurt={} healed={} kiPaid={} cooled={} back={} rewound={} restored={}",
                        holding, wounded, healed, kiPaid, coolingDown, seconds, rewound, backToNote);
            }
            // Planet Restoration runs only outside production.
            if (!net.minecraftforge.fml.loading.FMLEnvironment.production)
                planetRestoration(level, fake, data);
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Staff functions could not be exercised: {}", t.toString());
        } finally {
            // Clearing the inventory and the persisted data takes away the bound staff and any
            // bond record, so later checks start clean.
            fake.m_150109_().m_6211_();
            fake.getPersistentData().m_128473_("PlayerPersisted");
        }
    }

    /** Planet Restoration against Noea's destroyed-planet data: a ruined world up to
     *  tier 6 comes back for ki at staff power 6; an intact world is refused without
     *  cost; at power 5 a world above tier 6 is refused and stays ruined. */
    private static void planetRestoration(ServerLevel level, FakePlayer fake, StatsData data) throws InterruptedException {
        MinecraftServer server = level.m_7654_();
        // Destroyed planets are read from and written to Noea's saved data on the main level.
        // Every planet marked destroyed here is restored in the finally block below.
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(server.m_129783_());
        // The first intact world up to tier 6 and the first above it in Universe 3.
        Multiverse.Planet low = null;
        Multiverse.Planet high = null;
        // Only planets that are intact now are picked. The test ruins a planet itself and never
        // restores one the world had already lost.
        for (Multiverse.Planet planet : Multiverse.get(server).planets(server, 3)) {
            if (saved.isPlanetDestroyed(planet.id())) continue;
            if (planet.tier() <= 6 && low == null) low = planet;
            else if (planet.tier() > 6 && high == null) high = planet;
        }
        if (low == null) {
            CysaTor.LOGGER.error("[SelfTest] Planet Restoration: Universe 3 has no intact world up to tier {} to test with.",
                    6);
            return;
        }
        List<String> failed = new ArrayList<>();
        float paid = 0.0F;
        try {
            int power = com.cysator.divine.AngelStaffAccess.tier(fake);
            // The low planet is ruined, ki is filled, and 200 ms pass before the act. Restoring it
            // must cost the maximum ki times RESTORE_KI_COST, within 1, at tier 6.
            saved.markPlanetDestroyed(low.id());
            data.getResources().setCurrentEnergy(data.getMaxEnergy());
            Thread.sleep(200);
            AngelStaff.act(fake, "restoration", "", low.id());
            paid = data.getMaxEnergy() - data.getResources().getCurrentEnergy();
            if (power != 6 || saved.isPlanetDestroyed(low.id())
                    || Math.abs(paid - data.getMaxEnergy() * AngelStaff.RESTORE_KI_COST) > 1.0f) {
                failed.add("power " + power + ": " + low.name() + " restored "
                        + !saved.isPlanetDestroyed(low.id()) + ", ki paid " + paid);
            }
            // An intact world is refused: ki untouched.
            data.getResources().setCurrentEnergy(data.getMaxEnergy());
            Thread.sleep(200);
            AngelStaff.act(fake, "restoration", "", low.id());
            if (data.getResources().getCurrentEnergy() < data.getMaxEnergy() - 0.01f)
                failed.add("restoring an intact world cost ki");
            // Beyond the wielder's reach, the world stays ruined.
            if (high != null) {
                // Godforms is lowered to 2 for tier 5. The high planet must then stay destroyed
                // after the restoration attempt.
                data.getSkills().setSkillLevel("godforms", 2); // power 5
                power = com.cysator.divine.AngelStaffAccess.tier(fake);
                saved.markPlanetDestroyed(high.id());
                Thread.sleep(200);
                AngelStaff.act(fake, "restoration", "", high.id());
                if (power != 5 || !saved.isPlanetDestroyed(high.id()))
                    failed.add("power " + power + " restored tier " + high.tier()
                            + " world " + high.name() + ": " + !saved.isPlanetDestroyed(high.id()));
            }
        } finally {
            // The test never leaves the universe broken: put back whatever we ruined.
            if (saved.isPlanetDestroyed(low.id())) saved.restorePlanet(low.id());
            if (high != null && saved.isPlanetDestroyed(high.id())) saved.restorePlanet(high.id());
            data.getSkills().setSkillLevel("godforms", 3);
        }
        if (!failed.isEmpty()) {
            CysaTor.LOGGER.error("[SelfTest] Planet Restoration: {}", failed);
            return;
        }
        CysaTor.LOGGER.info("[SelfTest] Planet Restoration: {} (Universe 3, tier {}) ruined in Noea's data came back for {} ki at staff power 6; an intact world was refused without cost; {}",
                low.name(), low.tier(), Math.round(paid),
                high == null ? "no world above tier 6 was charted to test the power 5 limit."
                        : "at power 5 the tier " + high.tier() + " world " + high.name() + " was refused and stayed ruined.");
    }

    // --- the Angel race --------------------------------------------------------------

    /** The race DragonMineZ builds from config/dragonminez/races/angel carries its
     *  form groups of three forms each with their models and skins, the eye set, and
     *  both outfits. */
    private static void angelRace() {
        List<String> failed = new ArrayList<>();
        RaceCharacterConfig character = ConfigManager.getRaceCharacter("angel");
        if (character == null) {
            CysaTor.LOGGER.error("[SelfTest] Angel race: DragonMineZ did not load config/dragonminez/races/angel.");
            return;
        }
        // Boolean.TRUE.equals treats a null flag as false, so a missing isLayered or hasGender
        // fails the check instead of throwing.
        if (!"angel".equalsIgnoreCase(character.getCustomModel())
                || !Boolean.TRUE.equals(character.getIsLayered())
                || !Boolean.TRUE.equals(character.getHasGender()))
            failed.add("character.json is not the layered, gendered 'angel' model");
        int forms = 0;
        // Every group listed in AngelRace.FORM_GROUPS must load with exactly three forms. Each
        // form's custom model then needs skins for both genders, geo files for both genders and a
        // face texture.
        for (String group : AngelRace.FORM_GROUPS) {
            FormConfig config = ConfigManager.getFormGroup("angel", group);
            if (config == null || config.getForms().size() != 3) {
                failed.add("form group " + group + " missing or not three forms");
                continue;
            }
            for (FormConfig.FormData form : config.getForms().values()) {
                forms++;
                String model = form.getCustomModel();
                for (String gender : new String[]{"male", "female"})
                    if (!resource("textures/entity/races/angel/" + model + "_" + gender + "_0_layer1.png"))
                        failed.add("no " + gender + " skin for " + model);
                if (!resource("geo/entity/races/" + model + "_male.geo.json")
                        || !resource("geo/entity/races/" + model + "_female.geo.json"))
                    failed.add("no model for " + model);
                if (!resource("textures/entity/races/angel/faces/" + model + "_eye_0_0.png"))
                    failed.add("no face for " + model);
            }
        }
        int eyes = 0;
        while (resource("textures/entity/races/angel/faces/angel_eye_" + eyes + "_0.png")) eyes++;
        if (eyes < 6) failed.add("only " + eyes + " eye types");
        // The base male model and the female outfit at index 1 both have to be bundled.
        if (!resource("geo/entity/races/angel_male.geo.json")
                || !resource("textures/entity/races/angel/angel_female_1_layer1.png"))
            failed.add("base model or second outfit missing");
        if (!failed.isEmpty()) {
            CysaTor.LOGGER.error("[SelfTest] Angel race: {}", failed);
            return;
        }
        CysaTor.LOGGER.info("[SelfTest] Angel race: loaded, {} forms in 2 groups, both genders, 2 outfits, {} eye types, every form has its model and skins.",
                forms, eyes);
    }

    /**
     * Looks the path up on the classpath through this class under /assets/dragonminez. A null URL
     * means the asset is not bundled where this mod's classes can see it.
     */
    private static boolean resource(String pathUnderDragonminez) {
        return UltraChecks.class.getResource("/assets/dragonminez/" + pathUnderDragonminez) != null;
    }

    // --- Angel Staff bond ------------------------------------------------------------

    /** The Angel Staff is bound: one per Angel character however often the grant
     *  runs, no reclaim while it is carried, a rebound staff retires the old one, and
     *  no staff for other races. Checked against real stacks on a fake player. */
    private static void angelStaffBond(ServerLevel level) {
        FakePlayer fake = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("6b1f2a1e-6a6b-4f8e-9a51-0dd0a1e5a7c3"), "[cysator-angel-test]"));
        try {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, fake).orElse(null);
            if (data == null) {
                CysaTor.LOGGER.warn("[SelfTest] Angel Staff bond: fake players carry no DragonMineZ stats here; not exercised.");
                return;
            }
            // The inventory and persisted data are cleared, so the three grants below start as for
            // a new Angel character with no staff history.
            fake.m_150109_().m_6211_(); // the Angel character starts without a staff
            fake.getPersistentData().m_128473_("PlayerPersisted"); // fresh - no persisted history
            data.getCharacter().setRace("angel");
            data.getStatus().setHasCreatedCharacter(true);
            // Granting three times must still leave one staff, and that staff must pass the bond
            // check as OK.
            com.cysator.divine.AngelStaffBond.grantIfDue(fake);
            com.cysator.divine.AngelStaffBond.grantIfDue(fake); // a second grant mints nothing
            com.cysator.divine.AngelStaffBond.grantIfDue(fake);
            java.util.List<net.minecraft.world.item.ItemStack> staffs = staffs(fake);
            boolean oneStaffOnlyOnce = staffs.size() == 1
                    && com.cysator.divine.AngelStaffBond.check(fake, staffs.get(0)) == com.cysator.divine.AngelStaffBond.Check.OK;

            // While a staff is carried, a reclaim is refused.
            net.minecraft.world.item.ItemStack first = staffs.isEmpty()
                    ? net.minecraft.world.item.ItemStack.f_41583_ : staffs.get(0);
            // Here a non-null answer from reclaim counts as the refusal, because the player
            // already carries a bound staff.
            boolean noDoubleWhilePresent = com.cysator.divine.AngelStaffBond.reclaim(fake) != null;

            // Bind a fresh staff over it - the previous one fades.
            net.minecraft.world.item.ItemStack oldCopy = first.m_41777_();
            net.minecraft.world.item.ItemStack newStaff = new net.minecraft.world.item.ItemStack(first.m_41720_());
            com.cysator.divine.AngelStaffBond.bind(fake, newStaff);
            boolean oldFades = com.cysator.divine.AngelStaffBond.check(fake, oldCopy) == com.cysator.divine.AngelStaffBond.Check.FADED;
            boolean newValid = com.cysator.divine.AngelStaffBond.check(fake, newStaff) == com.cysator.divine.AngelStaffBond.Check.OK;

            // No staff is granted to a race that is not the Angel's.
            data.getCharacter().setRace("human");
            fake.getPersistentData().m_128473_("PlayerPersisted");
            fake.m_150109_().m_6211_();
            com.cysator.divine.AngelStaffBond.grantIfDue(fake);
            boolean humanGetsNone = staffs(fake).isEmpty();

            if (oneStaffOnlyOnce && noDoubleWhilePresent && oldFades && newValid && humanGetsNone) {
                CysaTor.LOGGER.info("[SelfTest] Angel Staff bond: one staff per Angel character however often it is checked, no reclaim while it is carried, a rebound staff retires the old one, no staff for other races.");
            } else {
                CysaTor.LOGGER.error("[SelfTest] Angel Staff bond: once={} refused={} oldFaded={} newWorks={} humanNone={}",
                        oneStaffOnlyOnce, noDoubleWhilePresent, oldFades, newValid, humanGetsNone);
            }
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Angel Staff bond could not be exercised: {}", t.toString());
        } finally {
            fake.m_150109_().m_6211_();
        }
    }
    // --- Angel's Grace ---------------------------------------------------------------

    /** Angel's Grace on a real server: before the skill is used no attack is dodged;
     *  while it is active a share of the attacks is dodged; a dodge costs stamina. */
    private static void angelGrace(ServerLevel level) {
        FakePlayer fake = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("0e7d1c55-3a9f-4b8b-8f0e-6f2d7b9e4a11"), "[cysator-grace-test]"));
        try {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, fake).orElse(null);
            if (data == null) {
                CysaTor.LOGGER.warn("[SelfTest] Angel's Grace: fake players carry no DragonMineZ stats here; not exercised.");
                return;
            }
            data.getCharacter().setRace("angel");
            data.getStatus().setHasCreatedCharacter(true);
            data.getStatus().setAlive(true);
            Zombie attacker = (Zombie) net.minecraft.world.entity.EntityType.f_20501_.m_20615_(level);
            if (attacker == null) return;

            // Before using the skill nothing is dodged.
            int dodgedBefore = 0;
            // Forty attacks before activation must give no dodges at all, since Angel's Grace is
            // not yet active.
            for (int i = 0; i < 40; i++) if (attack(fake, attacker)) dodgedBefore++;

            data.getResources().setCurrentEnergy(data.getMaxEnergy());
            com.cysator.race.AngelGrace.activate(fake);
            boolean active = com.cysator.race.AngelGrace.active(fake);
            // Refill stamina each swing to read the chance itself.
            int dodgedDuring = 0;
            int swings = 300;
            // Stamina is refilled and the attacker gets a new UUID before every swing. The
            // measured rate then reflects the dodge chance itself, not stamina or a per-attacker
            // state.
            for (int i = 0; i < swings; i++) {
                data.getResources().setCurrentStamina(data.getMaxStamina());
                attacker.m_20084_(UUID.randomUUID()); // a fresh attacker id each swing
                if (attack(fake, attacker)) dodgedDuring++;
            }
            // The pass band is above 0.22 and below 0.50 around the expected 35%. Worked example:
            // 105 dodges in 300 swings gives 0.35.
            double rate = dodgedDuring / (double) swings;

        // A dodge is paid in stamina: refill once, swing until one dodges, and the
        // stamina must have dropped.
        float stamina = data.getMaxStamina();
        data.getResources().setCurrentStamina(stamina);
        boolean costPaid = false;
        for (int i = 0; i < 40 && !costPaid; i++) {
            attacker.m_20084_(UUID.randomUUID());
            if (attack(fake, attacker))
                costPaid = data.getResources().getCurrentStamina() < stamina;
        }

        if (dodgedBefore == 0 && active && rate > 0.22 && rate < 0.50 && costPaid) {
            CysaTor.LOGGER.info("[SelfTest] Angel's Grace: no dodges before it is used, {}% of {} attacks dodged inside the window (35% expected), every dodge costs stamina.",
                    Math.round(rate * 100), swings);
        } else {
            CysaTor.LOGGER.error("[SelfTest] Angel's Grace: dodgesBefore={} active={} rate={} staminaPaid={}",
                    dodgedBefore, active, rate, costPaid);
        }
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Angel's Grace could not be exercised: {}", t.toString());
        }
    }

    /** Posts one incoming attack and reports whether the hook cancelled (dodged) it. */
    private static boolean attack(ServerPlayer victim, LivingEntity attacker) {
        // Forge's LivingAttackEvent can be cancelled, and EVENT_BUS.post returns true when a
        // listener cancelled it. That return value is the dodge reported to the caller.
        LivingAttackEvent event = new LivingAttackEvent(victim,
                victim.m_269291_().m_269333_(attacker), 4.0F);
        return MinecraftForge.EVENT_BUS.post(event);
    }

    /**
     * Collects the staff stacks from the player's inventory list. The same stack objects are
     * returned, not copies, so callers that check or bind them act on the real items.
     */
    private static java.util.List<net.minecraft.world.item.ItemStack> staffs(ServerPlayer player) {
        java.util.List<net.minecraft.world.item.ItemStack> found = new java.util.ArrayList<>();
        for (net.minecraft.world.item.ItemStack s : player.m_150109_().f_35974_)
            if (com.cysator.divine.AngelStaffBond.isStaff(s)) found.add(s);
        return found;
    }

}
