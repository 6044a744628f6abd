/*
 * Drives a scripted screenshot run from the client tick. When the cysator.screenAudit property
 * names a scenario, script turns it into an ordered list of Step records. Each step holds a wait
 * in ticks, an optional shot name, an action for the server player and an action for the client.
 * onClientTick runs one step each time the shared countdown reaches zero: it hands the server
 * action to the integrated server thread and runs the client action in place. onRender saves the
 * step's shot on the last frame of the wait into the audit folder, and the game quits after the
 * last step.
 */
package com.cysator.dev;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DeepSpaceEntities;
import com.butterjaffa.noeabosses.DestroyerAdminService;
import com.butterjaffa.noeabosses.client.GalaxyMapScreen;
import com.butterjaffa.noeabosses.entity.DeepSpaceBlackHoleEntity;
import com.cysator.CysaTor;
import com.cysator.EntitySweep;
import com.cysator.UltraClientConfig;
import com.cysator.angelpath.AngelAttire;
import com.cysator.angelpath.AngelPath;
import com.cysator.battlepower.BattlePowerApply;
import com.cysator.client.AngelPathKey;
import com.cysator.client.AngelStaffScreen;
import com.cysator.client.AtlasUniverseClient;
import com.cysator.client.FighterSelectScreen;
import com.cysator.client.GodChamberScreen;
import com.cysator.client.PartySettingsScreen;
import com.cysator.client.TransformCutsceneClient;
import com.cysator.client.TravelScreen;
import com.cysator.client.cast.CastLooks;
import com.cysator.client.utilities.FormBrowserScreen;
import com.cysator.client.utilities.FormEditorScreen;
import com.cysator.client.utilities.FormLineScreen;
import com.cysator.client.utilities.RaceBrowserScreen;
import com.cysator.client.utilities.RaceEditorScreen;
import com.cysator.command.PlayerSwitches;
import com.cysator.divine.AngelStaff;
import com.cysator.divine.AngelStaffAccess;
import com.cysator.divine.GodChamber;
import com.cysator.divine.GodChamberRealm;
import com.cysator.divine.GodChamberWaves;
import com.cysator.divine.TimeChamber;
import com.cysator.multiverse.Multiverse;
import com.cysator.multiverse.MultiverseService;
import com.cysator.multiverse.UniverseTravel;
import com.cysator.party.PartySettings;
import com.cysator.quest.TimeMachine;
import com.cysator.quest.TravelDestinations;
import com.cysator.race.SphinxRiddle;
import com.cysator.race.TimeSkip;
import com.cysator.world.WorldEvents;
import com.dragonminez.client.gui.character.CharacterCustomizationScreen;
import com.dragonminez.client.gui.character.PartyMenuScreen;
import com.dragonminez.client.gui.character.RaceSelectionScreen;
import com.dragonminez.client.gui.character.SkillsMenuScreen;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Scripted screenshot run on the client. Opt-in via {@code -Dcysator.screenAudit=<scenario>};
 * each scenario queues steps that act on the server player and on the client, and the
 * shots land in the {@code audit} folder of the game directory.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class ScreenAudit {

    /**
     * Read once when the class loads. The empty default keeps both event handlers idle, because
     * active() is then false. script matches by substring, so one value can enable several
     * scenarios.
     */
    private static final String SCENARIO = System.getProperty("cysator.screenAudit", "");
    /**
     * Built lazily by onClientTick on the first tick where the player, the level and the
     * integrated server all exist, so script never runs before a world is loaded.
     */
    private static List<Step> steps;
    /**
     * Index of the next step to run. It is incremented before the step executes, so Recorder.mark
     * reports a 1-based step number.
     */
    private static int index;
    /**
     * Ticks left before the next step runs. The starting 160 is a grace period after the world
     * appears. After that, each step stores its own delay here, and the death handling raises the
     * value to at least 60.
     */
    private static int countdown = 160;
    /**
     * Shot name armed by onRender for capture in the same frame. While it is non-null,
     * onClientTick returns early, so the countdown is frozen and no step can start before the
     * image is written.
     */
    private static String pendingShot;
    /**
     * Set once the step list is exhausted, so the tick handler does nothing more while the game
     * shuts down.
     */
    private static boolean finished;
    /**
     * Request counter for pathRequest. It is seeded from System.nanoTime, so the numbers differ
     * from run to run, and it is pre-incremented on every use, so each request gets a larger
     * number than the last.
     */
    private static long pathSequence = System.nanoTime();
    /**
     * The current step's shot, parked here until the countdown reaches 1; onRender then promotes
     * it to pendingShot.
     */
    private static String pendingShotAfterWait;

    private ScreenAudit() {}

    /**
     * True whenever any scenario was given. The name is never checked against the known scenarios,
     * so an unknown name runs only the opening stage step and then quits.
     */
    public static boolean active() {
        return !SCENARIO.isEmpty();
    }

    /**
     * Builds the whole step list for one scenario string. Each block is enabled by a substring
     * test, and blocks always run in the order of these if statements, not the order of words in
     * the property. For example, "kaipath" contains "path" and so adds path(s) before KaiAudit;
     * "godsledger" also contains "gods"; "space" enables space, SpaceAudit and EndAudit. "all"
     * enables every block except cast, hair, endreal, lineup and soloteach, which need their own
     * word.
     */
    private static List<Step> script(String scenario) {
        List<Step> s = new ArrayList<>();
        // Opening step for every scenario. The server stages the player. The client passes null to
        // the same call open uses, so no screen stays open, and sets third-person front with
        // option value 30, the values home and most scenario endings restore.
        s.add(new Step(20, null, AuditServer::stage, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92126_ = false;
            mc.m_91152_(null);
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.m_231837_().m_231514_(30);
            mc.f_91066_.f_92062_ = true;
        }));
        if (scenario.contains("angel") || scenario.equals("all")) angel(s);
        // Other audit classes receive an adder that wraps their four arguments into a Step. Their
        // steps therefore interleave into this same list at this point in the order.
        if (scenario.contains("staff") || scenario.equals("all")) StaffAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("path") || scenario.equals("all")) path(s);
        if (scenario.contains("chamber") || scenario.equals("all")) chamber(s);
        if (scenario.contains("editor") || scenario.equals("all")) editor(s);
        if (scenario.contains("races") || scenario.equals("all")) races(s);
        if (scenario.contains("arrival") || scenario.equals("all")) arrival(s);
        if (scenario.contains("departure") || scenario.equals("all")) departure(s);
        // && binds tighter than ||. The form audit runs for "all", or for a name that contains
        // "forms" but not "formscenes"; the exclusion is needed because "formscenes" itself
        // contains "forms".
        if (scenario.contains("forms") && !scenario.contains("formscenes") || scenario.equals("all")) forms(s);
        if (scenario.contains("journal") || scenario.equals("all")) JournalAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("conquest") || scenario.equals("all")) ConquestAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("gods") || scenario.equals("all")) DomainAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("vegeta") || scenario.equals("all")) VegetaAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        // cast is left out of "all"; it takes its list of members from the cysator.auditCast
        // property.
        if (scenario.contains("cast")) cast(s);
        if (scenario.contains("attire") || scenario.equals("all")) attire(s);
        if (scenario.contains("lkey") || scenario.equals("all")) angelPathKey(s);
        // Each shader preview mode in turn, then with layers hidden
        if (scenario.contains("shaders") || scenario.equals("all")) {
            // Switches to first person with option value 70 so the preview fills the view.
            // f_92062_ goes false here and back to true at the end of the block.
            s.add(new Step(20, null, null, () -> {
                var mc = Minecraft.m_91087_();
                mc.f_91066_.f_92062_ = false;
                mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
                mc.f_91066_.m_231837_().m_231514_(70);
            }));
            // Reference shot with no preview mode, taken 20 ticks after the camera change.
            s.add(new Step(20, "shader_none", null, () -> {}));
            // Each mode is set at the start of its 12-tick step and shot at the end, so every shot
            // shows the mode in its file name. The lambda captures the loop's own mode variable.
            for (String mode : new String[]{"flash", "flash_full", "lens_small", "lens_mid",
                    "lens_void", "wormhole_a", "wormhole_b", "space_earth", "space_namek",
                    "space_dive"}) {
                s.add(new Step(12, "shader_" + mode, null,
                        () -> ShaderPreview.mode = mode));
            }
            // Both hide variants keep wormhole_a. The second step changes only hide, so it shows
            // the same mode with just the vignette hidden.
            s.add(new Step(12, "shader_wormhole_hideall", null, () -> {
                ShaderPreview.mode = "wormhole_a";
                ShaderPreview.hide = "all";
            }));
            s.add(new Step(12, "shader_wormhole_hidevignette", null,
                    () -> ShaderPreview.hide = "vignette"));
            // Clears both preview fields back to empty strings so later scenarios render without a
            // preview, and restores the default camera.
            s.add(new Step(5, null, null, () -> {
                ShaderPreview.hide = "";
                ShaderPreview.mode = "";
                var mc = Minecraft.m_91087_();
                mc.f_91066_.f_92062_ = true;
                mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
                mc.f_91066_.m_231837_().m_231514_(30);
            }));
        }
        if (scenario.contains("timeskip") || scenario.equals("all")) timeSkip(s);
        if (scenario.contains("commands") || scenario.equals("all")) testCommands(s);
        if (scenario.contains("voyage") || scenario.equals("all")) TravelAudit.voyage((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("atlas") || scenario.equals("all")) atlas(s);
        if (scenario.contains("wormhole") || scenario.equals("all")) TravelAudit.wormhole((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("blackhole") || scenario.equals("all")) BlackHoleAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("icons") || scenario.equals("all")) icons(s);
        if (scenario.contains("popo") || scenario.equals("all")) popo(s);
        if (scenario.contains("m1") || scenario.equals("all")) m1(s);
        if (scenario.contains("screens") || scenario.equals("all")) screens(s);
        if (scenario.contains("swing") || scenario.equals("all")) swingEnds(s);
        if (scenario.contains("transform") || scenario.equals("all")) transform(s);
        if (scenario.contains("trueui") || scenario.equals("all")) trueUi(s);
        if (scenario.contains("hair")) hairPresets(s);
        if (scenario.contains("events") || scenario.equals("all")) events(s);
        if (scenario.contains("space") || scenario.equals("all")) space(s);
        // "space" adds the body audit as well. "bodies" on its own gives SpaceAudit without the
        // black hole steps of space().
        if (scenario.contains("bodies") || scenario.contains("space") || scenario.equals("all")) SpaceAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        // endreal takes precedence over the plain end audit. Since "endreal" contains "end", the
        // else keeps the two from both running.
        if (scenario.contains("endreal")) EndAudit.real((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        else if (scenario.contains("end") || scenario.contains("space") || scenario.equals("all")) EndAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("techfx") || scenario.equals("all")) techFx(s);
        if (scenario.contains("lineup")) lineUp(s);
        if (scenario.contains("dmzmenus") || scenario.equals("all")) DmzLookAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("testcmds") || scenario.equals("all")) TestCommandAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("hud") || scenario.equals("all")) HudAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("sagaedit") || scenario.equals("all")) SagaAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("formtools") || scenario.equals("all")) FormsAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("racechooser") || scenario.equals("all")) RaceAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("kaipath") || scenario.equals("all")) KaiAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("heavenly") || scenario.equals("all")) AngelAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("soloteach")) AngelAudit.solo((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("formscenes") || scenario.equals("all")) CutSceneAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("cutpage") || scenario.equals("all")) CutAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("divinehub") || scenario.equals("all")) HubAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("godsledger") || scenario.equals("all")) DestroyerAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("ascension") || scenario.equals("all")) TreeAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("guide") || scenario.equals("all")) GuideAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("vfx") || scenario.equals("all")) VfxAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        // Same guard as the forms line: "dmzmenus" contains "menus" and "formscenes" contains
        // "scenes", so those names don't also pull in MenusAudit or SceneAudit.
        if (scenario.contains("menus") && !scenario.contains("dmzmenus") || scenario.equals("all")) MenusAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        if (scenario.contains("scenes") && !scenario.contains("formscenes") || scenario.equals("all")) SceneAudit.script((delay, shot, server, client) -> s.add(new Step(delay, shot, server, client)));
        return s;
    }

    /**
     * {@code screens} — the Utilities hub, the form browser and form line, the party
     * menus and the sphinx riddle.
     */
    private static void screens(List<Step> s) {
        // Starts from a plain human on the stage, with the Utilities hub requested on the server.
        // The client goes to first person with option value 70 for the screen shots.
        s.add(new Step(40, null, player -> {
            AuditServer.character(player, "human", "male", 0);
            AuditServer.stage(player);
            AuditServer.openUtilities(player);
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.f_91066_.m_231837_().m_231514_(70);
        }));
        // The browser is passed the current screen (f_91080_), which is whatever the hub request
        // left open 40 ticks earlier.
        s.add(new Step(30, "screens_form_browser", null, () ->
                open(new FormBrowserScreen(Minecraft.m_91087_().f_91080_))));
        // Acts only while the browser from the previous step is still current. Otherwise nothing
        // is selected, and the shot still records whatever is open.
        s.add(new Step(30, "screens_form_browser_human", null, () -> {
            var current = Minecraft.m_91087_().f_91080_;
            if (current instanceof FormBrowserScreen browser) {
                browser.select("human", "races/human/forms/superforms", "");
            }
        }));
        s.add(new Step(30, "screens_form_line", null, () ->
                open(new FormLineScreen(Minecraft.m_91087_().f_91080_, "human"))));
        s.add(new Step(40, "screens_party_menu", null,
                () -> open(new PartyMenuScreen())));
        // Client-side request with no server action. It comes before the step that creates a
        // party.
        s.add(new Step(30, "screens_party_settings_alone", null,
                PartySettingsScreen::request));
        // getOrCreateParty puts the player in a party before PartySettings.handle. The empty
        // client action keeps the open screen, whereas a null client action would close it.
        s.add(new Step(30, "screens_party_settings_leader", player -> {
            PartyManager.getOrCreateParty(player);
            PartySettings.handle(player, 1, 1);
        }, () -> {}));
        // The sphinx riddle, cast on a dummy
        s.add(new Step(20, null, player -> {
            PartyManager.leaveParty(player);
            AuditServer.character(player, "sphinxian", "male", 0);
            AuditServer.spawnDummy(player, false);
        }, () -> {
            Minecraft.m_91087_().m_91152_(null);
            Minecraft.m_91087_().f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            Minecraft.m_91087_().f_91066_.m_231837_().m_231514_(60);
        }));
        // Energy is raised to its maximum and the cooldown for this player's UUID is reset right
        // before activate, so an earlier cast in the same session can't block this one. The shot
        // lands 6 ticks after activation.
        s.add(new Step(6, "screens_riddle_cast", player -> {
            StatsProvider.get(StatsCapability.INSTANCE, player)
                    .ifPresent(data -> data.getResources().setCurrentEnergy(data.getMaxEnergy()));
            SphinxRiddle.resetCooldown(player.m_20148_());
            SphinxRiddle.activate(player);
        }, () -> {}));
        s.add(new Step(20, "screens_riddle_sealed", null, () -> {}));
        // Restore the player camera for the next scenario
        s.add(new Step(10, null, player -> {
            AuditServer.removeDummy(player);
            AuditServer.character(player, "human", "male", 0);
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.m_231837_().m_231514_(30);
        }));
    }

    /**
     * {@code m1} — each weapon's attack combo, four shots per attack.
     * File names read {@code m1_<item>_<attack><a-d>}.
     */
    private static void m1(List<Step> s) {
        // Human on the stage, third-person front, with option value 55 for the weapon shots.
        s.add(new Step(30, null, player -> {
            AuditServer.character(player, "human", "male", 0);
            AuditServer.stage(player);
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.m_231837_().m_231514_(55);
        }));
        // Item id, ki weapon kind, number of attacks
        String[][] weapons = {
                {"minecraft:diamond_sword", "", "4"}, {"minecraft:iron_axe", "", "3"},
                {"minecraft:trident", "", "3"}, {"", "blade", "4"},
                {"", "scythe", "3"}, {"", "clawlance", "3"}};
        // Each row is an item id, a ki weapon kind and an attack count; exactly one of the first
        // two is empty. The file name part is the id without its namespace, or ki_ plus the kind:
        // {"minecraft:iron_axe", "", "3"} gives iron_axe, and {"", "scythe", "3"} gives ki_scythe.
        for (String[] w : weapons) {
            String name = w[0].isEmpty() ? "ki_" + w[1] : w[0].substring("minecraft:".length());
            // Equips the weapon on the server 30 ticks before the first attack; the lambda
            // captures this row's w.
            s.add(new Step(30, null, player -> AuditServer.weapon(player, w[0], w[1]), () -> {}));
            int swings = Integer.parseInt(w[2]);
            // For each attack, the key is pressed at the start of the a step. Shots follow 3, 6,
            // 10 and 14 ticks after the press, then 8 idle ticks, for 22 ticks before the next
            // press. A weapon with four attacks yields _1a through _4d.
            for (int swing = 1; swing <= swings; swing++) {
                s.add(new Step(3, "m1_" + name + "_" + swing + "a", null, ScreenAudit::attack));
                s.add(new Step(3, "m1_" + name + "_" + swing + "b", null, () -> {}));
                s.add(new Step(4, "m1_" + name + "_" + swing + "c", null, () -> {}));
                s.add(new Step(4, "m1_" + name + "_" + swing + "d", null, () -> {}));
                s.add(new Step(8, null, null, () -> {}));
            }
        }
        // Empty strings clear the weapon, and removeDummy runs in the same step.
        s.add(new Step(10, null, player -> {
            AuditServer.weapon(player, "", "");
            AuditServer.removeDummy(player);
        }, () -> Minecraft.m_91087_().f_91066_.m_231837_().m_231514_(30)));
    }

    /**
     * {@code swing} — the sword swing sampled every two ticks, in two rounds that start
     * one tick apart.
     */
    private static void swingEnds(List<Step> s) {
        // Human on the stage holding a diamond sword, third-person front with option value 38.
        s.add(new Step(30, null, player -> {
            AuditServer.character(player, "human", "male", 0);
            AuditServer.stage(player);
            AuditServer.weapon(player, "minecraft:diamond_sword", "");
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.m_231837_().m_231514_(38);
        }));
        // Shots are named swing_<attack>_<tick>
        for (int round = 0; round < 2; round++) {
            // 70 idle ticks before each round let the previous combo finish.
            s.add(new Step(70, null, null, () -> {}));
            // Four attacks per round, numbered by takt in the file names. Round 0 starts sampling
            // at tick 9 after the press (9, 11, 13, 15). Round 1 starts at 10 (10, 12, 14, 16).
            // Together the two rounds cover every tick from 9 to 16.
            for (int takt = 1; takt <= 4; takt++) {
                int first = 9 + round;
                // The first shot's step carries the attack itself: the key is pressed when the
                // step starts, and the shot lands first ticks later.
                s.add(new Step(first, String.format(Locale.ROOT, "swing_%d_%02d", takt, first),
                        null, ScreenAudit::attack));
                // For first = 9 this adds t = 11, 13 and 15; for first = 10 it adds t = 12, 14 and
                // 16. Each 2-tick step moves the shot time on by 2.
                for (int t = first + 2; t <= 16; t += 2) {
                    s.add(new Step(2, String.format(Locale.ROOT, "swing_%d_%02d", takt, t),
                            null, () -> {}));
                }
                // Pads each attack to 22 ticks. Round 0 spends 9 + 3×2 = 15 and waits 22 − 15 = 7;
                // round 1 spends 10 + 3×2 = 16 and waits 6. The formula holds only while both
                // rounds have exactly three follow-up shots.
                s.add(new Step(22 - (first + 6), null, null, () -> {}));
            }
        }
        s.add(new Step(10, null, player -> AuditServer.weapon(player, "", ""), () ->
                Minecraft.m_91087_().f_91066_.m_231837_().m_231514_(30)));
    }

    /**
     * {@code transform} — the transformation cutscenes: the first Super Saiyan, a repeat,
     * one in front of bystanders, then an audition of every other form family.
     */
    private static void transform(List<Step> s) {
        // Turns transformation cutscenes on for this player; the method's last step turns them off
        // again.
        s.add(new Step(30, null, player -> {
            AuditServer.character(player, "saiyan", "male", 0);
            AuditServer.stage(player);
            PlayerSwitches.setTransformCutscenes(player, true);
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.f_91066_.m_231837_().m_231514_(70);
        }));
        // forgetScenes before the first form makes it play as the first-time cutscene. The "again"
        // run later skips this call, so it shows the repeat.
        s.add(new Step(20, null, player -> {
            AuditServer.field(player);
            PlayerSwitches.forgetScenes(player);
        }, () -> {}));
        // The form is applied 5 ticks before shot 00. Twenty more shots follow 7 ticks apart,
        // covering 5 + 140 = 145 ticks.
        s.add(new Step(5, "cut_rage_00", player -> AuditServer.form(player, "ssgrades", "supersaiyan", "superforms", 1), () -> {}));
        for (int i = 1; i <= 20; i++) {
            s.add(new Step(7, String.format(Locale.ROOT, "cut_rage_%02d", i), null, () -> {}));
        }
        // 60 ticks with the form cleared, then the same form again, this time without
        // forgetScenes.
        s.add(new Step(60, null, AuditServer::clearForm, () -> {}));
        s.add(new Step(5, "cut_again_00", player -> AuditServer.form(player, "ssgrades", "supersaiyan", "superforms", 1),
                () -> {}));
        for (int i = 1; i <= 8; i++) {
            s.add(new Step(6, String.format(Locale.ROOT, "cut_again_%02d", i), null, () -> {}));
        }
        // Spawns bystanders and forgets the scenes again, so the crowd run is once more a
        // first-time cutscene.
        s.add(new Step(60, null, player -> {
            AuditServer.clearForm(player);
            AuditServer.field(player);
            AuditServer.bystanders(player);
            PlayerSwitches.forgetScenes(player);
        }, () -> {}));
        // Third-person front for the before shot. The step that applies the form switches back to
        // first person.
        s.add(new Step(30, "cut_crowd_before", null,
                () -> Minecraft.m_91087_().f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT)));
        s.add(new Step(5, "cut_crowd_00", player -> AuditServer.form(player, "ssgrades", "supersaiyan", "superforms", 1),
                () -> Minecraft.m_91087_().f_91066_.m_92157_(CameraType.FIRST_PERSON)));
        for (int i = 1; i <= 14; i++) {
            s.add(new Step(10, String.format(Locale.ROOT, "cut_crowd_%02d", i), null, () -> {}));
        }
        s.add(new Step(40, null, player -> {
            AuditServer.clearForm(player);
            AuditServer.field(player);
        }, () -> {}));
        // Shot name, race, form group, form, level, aura colour
        String[][] others = {{"divine", "human", "fistforms", "divinemartialist", "5", "FFD86B"},
                {"dark", "demon", "abyssforms", "demonsovereign", "5", "C7336C"},
                {"frost", "frostdemon", "glacierforms", "emperorfrost", "3", "BFF3FF"},
                {"primal", "namekian", "elderforms", "dragonnamekian", "4", "39E27A"},
                {"instinct", "human", "sageforms", "spiritbombsage", "1", "DCE6F5"},
                {"bio", "bioandroid", "coreforms", "evolutionarycore", "4", "5EEBFF"},
                {"time", "taimujin", "eonforms", "chronowarrior", "4", "5FD3FF"},
                {"cosmic", "alien", "cosmosforms", "eventhorizon", "1", "7A4DFF"},
                {"martial", "human", "fistforms", "limitbreaker", "1", "7FE0FF"}};
        // Each row holds a shot name, race, form group, form, level and aura colour in hex. The
        // level and colour are parsed here, outside the lambdas: "FFD86B" read in base 16 gives
        // 16767083.
        for (String[] o : others) {
            int level = Integer.parseInt(o[4]);
            int rgb = Integer.parseInt(o[5], 16);
            // Only the instinct row auditions a different name than the form it applies: it
            // applies spiritbombsage but auditions ultrainstinct.
            String asked = o[0].equals("instinct") ? "ultrainstinct" : o[3];
            // The group id o[2] also serves as the skill argument of form. The race and form are
            // set 40 ticks before the audition starts.
            s.add(new Step(40, null, player -> {
                AuditServer.character(player, o[1], "male", 0);
                AuditServer.form(player, o[2], o[3], o[2], level);
            }, () -> {}));
            // The audition starts on the client 3 ticks before shot 00. Nineteen more shots at
            // 7-tick spacing bring the row to 3 + 133 = 136 ticks, followed by 30 idle ticks
            // before the next row.
            s.add(new Step(3, "cut_" + o[0] + "_00", null,
                    () -> TransformCutsceneClient.audition(o[1], o[2], asked, rgb, true)));
            for (int i = 1; i <= 19; i++) {
                s.add(new Step(7, String.format(Locale.ROOT, "cut_%s_%02d", o[0], i), null, () -> {}));
            }
            s.add(new Step(30, null, null, () -> {}));
        }
        // Turns cutscenes back off, clears the form and restores the default camera.
        s.add(new Step(10, null, player -> {
            PlayerSwitches.setTransformCutscenes(player, false);
            AuditServer.clearForm(player);
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.m_231837_().m_231514_(30);
        }));
    }

    /** {@code hair} — one shot per hair preset, 0 to 24; file names {@code hair_##}. */
    private static void hairPresets(List<Step> s) {
        // Angel race on the stage, third-person front, with option value 22.
        s.add(new Step(30, null, player -> {
            AuditServer.character(player, "angel", "male", 0);
            AuditServer.stage(player);
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.m_231837_().m_231514_(22);
        }));
        // 25 presets, 0 to 24 inclusive. id copies the loop variable because the lambda needs an
        // effectively final value. Each preset is applied at the start of its 14-tick step, so
        // hair_07 shows preset 7.
        for (int preset = 0; preset <= 24; preset++) {
            int id = preset;
            s.add(new Step(14, String.format(Locale.ROOT, "hair_%02d", id),
                    player -> AuditServer.hair(player, id), () -> {}));
        }
        // Back to preset 0, and option value 30 restored.
        s.add(new Step(5, null, player -> AuditServer.hair(player, 0),
                () -> Minecraft.m_91087_().f_91066_.m_231837_().m_231514_(30)));
    }

    /** {@code trueui} — the form HUD with each stacked Ultra Instinct stage. */
    private static void trueUi(List<Step> s) {
        s.add(new Step(30, null, player -> {
            AuditServer.character(player, "saiyan", "male", 0);
            AuditServer.stage(player);
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.m_231837_().m_231514_(30);
        }));
        // Three stages stacked in turn, each with 50 ticks to settle. Every call stacks
        // ultrainstinct with a different head string.
        for (String head : new String[]{"sign", "mastered", "true"}) {
            s.add(new Step(50, "trueui_" + head, player ->
                    AuditServer.stackForm(player, "ultrainstinct", head), () -> {}));
        }
        // Remove the stacked form again
        s.add(new Step(10, null, player -> AuditServer.stackForm(player, "", ""), () -> {}));
    }

    /** {@code events} — the invasion, outbreak and ambush world events from alert to end. */
    private static void events(List<Step> s) {
        // Sets the level time to 6000, survival mode and the m_20331_ flag to true. The method's
        // last step undoes the last two, setting the flag false and returning to creative; the
        // time is left as set.
        s.add(new Step(40, null, player -> {
            AuditServer.character(player, "human", "male", 0);
            AuditServer.stage(player);
            AuditServer.field(player);
            player.m_284548_().m_8615_(6000L);
            player.m_143403_(GameType.SURVIVAL);
            player.m_20331_(true);
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            mc.f_91066_.m_231837_().m_231514_(80);
        }));
        // Invasion: alert, the pods coming down, then the waves beaten one by one
        s.add(new Step(9, "events_invasion_alert_0", player ->
                WorldEvents.start(player, WorldEvents.Kind.INVASION, 7), () -> {}));
        // From the start call, the alert shots land at ticks 9, 23 and 53.
        s.add(new Step(14, "events_invasion_alert_1", null, () -> {}));
        s.add(new Step(30, "events_invasion_alert_2", null, () -> {}));
        // Five pod frames: the first 14 ticks after alert_2, the others 4 ticks apart.
        for (int frame = 0; frame < 5; frame++) {
            s.add(new Step(frame == 0 ? 14 : 4, "events_invasion_pods_" + frame, null, () -> {}));
        }
        s.add(new Step(16, "events_invasion_landed", null, () -> {}));
        s.add(new Step(40, "events_invasion_tracker", null, () -> {}));
        // beatEventFoes runs at the start of the step, and the shot waits 90 ticks for the next
        // wave to appear. The following two steps repeat the call for later waves.
        s.add(new Step(90, "events_invasion_wave2_coming", AuditServer::beatEventFoes, () -> {}));
        s.add(new Step(12, "events_invasion_wave2", null, () -> {}));
        s.add(new Step(110, "events_invasion_wave3", AuditServer::beatEventFoes, () -> {}));
        s.add(new Step(22, "events_invasion_won_0", AuditServer::beatEventFoes, () -> {}));
        s.add(new Step(24, "events_invasion_won_1", null, () -> {}));
        // stop runs 24 ticks after the last win shot and is followed by a 70-tick wait, so the
        // invasion is gone before the outbreak starts.
        s.add(new Step(70, null, WorldEvents::stop, () -> {}));
        // Outbreak
        s.add(new Step(24, "events_outbreak_alert", player ->
                WorldEvents.start(player, WorldEvents.Kind.OUTBREAK, 7), () -> {}));
        s.add(new Step(62, "events_outbreak_sprouting", null, () -> {}));
        s.add(new Step(14, "events_outbreak_up", null, () -> {}));
        // Ambush
        s.add(new Step(10, null, WorldEvents::stop, () -> {}));
        // The ambush starts only after the stop in the step before, so the two events never
        // overlap. Its last argument is 6, where the other two events use 7.
        s.add(new Step(24, "events_ambush_alert", player ->
                WorldEvents.start(player, WorldEvents.Kind.AMBUSH, 6), () -> {}));
        s.add(new Step(10, "events_ambush_coming", null, () -> {}));
        s.add(new Step(22, "events_ambush_ring", null, () -> {}));
        // withdraw runs at the start of the over step, and the shot shows the state 40 ticks
        // later; stop follows in the cleanup step.
        s.add(new Step(40, "events_ambush_over", WorldEvents::withdraw, () -> {}));
        s.add(new Step(10, null, player -> {
            WorldEvents.stop(player);
            player.m_20331_(false);
            player.m_143403_(GameType.CREATIVE);
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.m_231837_().m_231514_(30);
        }));
    }

    /** {@code space} — the black hole from several distances, then each kind of body. */
    private static void space(List<Step> s) {
        // watchHole is called with three first arguments, 900, 480 and 300, for the far, above and
        // edge shots. The client goes to first person with option value 70.
        s.add(new Step(60, null, player -> AuditServer.watchHole(player, 900.0, 10.0), () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.f_91066_.m_231837_().m_231514_(70);
        }));
        s.add(new Step(40, "space_hole_far", null, () -> {}));
        // Same position as the far shot, with the option value dropped to 30 for the zoom; the
        // next step sets it back to 70.
        s.add(new Step(20, "space_hole_far_zoom", null, () -> Minecraft.m_91087_().f_91066_.m_231837_().m_231514_(30)));
        s.add(new Step(40, null, player -> AuditServer.watchHole(player, 480.0, 38.0),
                () -> Minecraft.m_91087_().f_91066_.m_231837_().m_231514_(70)));
        s.add(new Step(40, "space_hole_above", null, () -> {}));
        s.add(new Step(40, null, player -> AuditServer.watchHole(player, 300.0, 6.0), () -> {}));
        s.add(new Step(40, "space_hole_edge", null, () -> {}));
        // The black hole as an entity in the world
        s.add(new Step(60, null, player -> AuditServer.spaceWatcher(player, 6000.5, 120.0, 6000.5, 0.0F, 0.0F), () -> {}));
        // Creates the black hole on the server at x 6000.5, height 120, z 6165.5. That is 165
        // blocks along z from the watcher the previous step placed at z 6000.5. If the entity type
        // yields null, nothing is added.
        s.add(new Step(30, "space_hole_entity", player -> {
            DeepSpaceBlackHoleEntity hole = DeepSpaceEntities.BLACK_HOLE.get().m_20615_(player.m_284548_());
            if (hole != null) {
                hole.m_7678_(6000.5, 120.0, 6165.5, 0.0F, 0.0F);
                player.m_284548_().m_7967_(hole);
            }
        }, () -> {}));
        // Moves the watcher to 6060.5, 230, 6055.5, with two angle arguments, for the view from
        // above.
        s.add(new Step(30, "space_hole_entity_above",
                player -> AuditServer.spaceWatcher(player, 6060.5, 230.0, 6055.5, 28.6F, 41.7F), () -> {}));
        // Sweeps every DeepSpaceBlackHoleEntity out of the server level with EntitySweep. This
        // catches the one added above as well as any other.
        s.add(new Step(10, null,
                player -> EntitySweep.sweep(player.m_284548_().m_8583_(), e -> e instanceof DeepSpaceBlackHoleEntity),
                () -> Minecraft.m_91087_().f_91066_.m_231837_().m_231514_(70)));
        // names is indexed by kind, not by loop order: the order 0, 1, 3, 2, 4 shoots world, moon,
        // ringed, gas, star.
        String[] names = {"world", "moon", "gas", "ringed", "star"};
        for (int kind : new int[]{0, 1, 3, 2, 4}) {
            // Each kind is watched first with 3.4 and then with 1.9 as the last argument; the
            // second gives the _near shot. The shots wait 70 and 60 ticks after each move.
            s.add(new Step(30, null, player -> AuditServer.watchBody(player, kind, 3.4), () -> {}));
            s.add(new Step(70, "space_" + names[kind], null, () -> {}));
            s.add(new Step(30, null, player -> AuditServer.watchBody(player, kind, 1.9), () -> {}));
            s.add(new Step(60, "space_" + names[kind] + "_near", null, () -> {}));
        }
        home(s);
    }

    /**
     * {@code techfx} — six techniques cast at a target, shot from cast to impact, then the
     * four marks.
     */
    private static void techFx(List<Step> s) {
        // removeDummy runs before techTarget, so a leftover target from an earlier scenario
        // doesn't stand beside the new one placed with 9.0.
        s.add(new Step(50, null, player -> {
            AuditServer.character(player, "human", "male", 0);
            AuditServer.stage(player);
            AuditServer.removeDummy(player);
            AuditServer.techTarget(player, 9.0);
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            mc.f_91066_.m_231837_().m_231514_(70);
        }));
        // For each technique, techCast runs at the start of the cast step, with its shot 14 ticks
        // later. techFire runs at the start of the flight step. Shots follow 5, 8, 12 and 18 ticks
        // after firing, then 30 idle ticks before the next technique.
        for (String id : new String[]{"galactic_donut", "hellzone_grenade", "darkness_eye_beam",
                "blaster_meteor", "healing_light", "mafuba"}) {
            s.add(new Step(14, "techfx_" + id + "_cast", player -> AuditServer.techCast(player, id), () -> {}));
            s.add(new Step(5, "techfx_" + id + "_flight", player -> AuditServer.techFire(player, id), () -> {}));
            s.add(new Step(3, "techfx_" + id + "_flight2", null, () -> {}));
            s.add(new Step(4, "techfx_" + id + "_hit", null, () -> {}));
            s.add(new Step(6, "techfx_" + id + "_after", null, () -> {}));
            s.add(new Step(30, null, null, () -> {}));
        }
        // Each of the four marks passes a number from 2 to 5, a hex value and a flag, with 70 idle
        // ticks between them. Only mend passes false.
        s.add(new Step(16, "techfx_mark_bind", player -> AuditServer.techMark(player, 2, 0xE0479F, true), () -> {}));
        s.add(new Step(70, null, null, () -> {}));
        s.add(new Step(16, "techfx_mark_seal", player -> AuditServer.techMark(player, 3, 0x3CCB8F, true), () -> {}));
        s.add(new Step(70, null, null, () -> {}));
        s.add(new Step(16, "techfx_mark_curse", player -> AuditServer.techMark(player, 4, 0x6A1FB8, true), () -> {}));
        s.add(new Step(70, null, null, () -> {}));
        s.add(new Step(16, "techfx_mark_mend", player -> AuditServer.techMark(player, 5, 0x7DE89A, false), () -> {}));
        // removeDummy takes away the target placed in the first step.
        s.add(new Step(70, null, AuditServer::removeDummy, () -> {}));
        home(s);
    }

    /** {@code lineup} — two rows of mobs side by side, each shot whole and zoomed. */
    private static void lineUp(List<Step> s) {
        // Two rows of five entity ids; lineUp places each row side by side.
        String[][] units = {
                {"dragonminez:saga_friezasoldier01", "dragonminez:saga_friezasoldier02",
                 "dragonminez:saga_cui", "dragonminez:red_ribbon_soldier",
                 "dragonminez:saga_saibaman1"},
                {"dragonminez:robot1", "dragonminez:robotxv",
                 "dragonminez:saga_morosoldier", "dragonminez:saga_slug_soldier",
                 "dragonminez:saga_saibaman4"}};
        s.add(new Step(40, null, player -> {
            AuditServer.character(player, "human", "male", 0);
            AuditServer.stage(player);
            AuditServer.removeDummy(player);
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.f_91066_.m_231837_().m_231514_(55);
        }));
        // For each row: lineUp at the start of the 40-tick step and the full shot; then the zoom
        // with option value 22; then removeDummy clears the row and 55 is restored before the next
        // row.
        for (int row = 0; row < units.length; row++) {
            // train is a final copy of this row for the lambda.
            final String[] train = units[row];
            s.add(new Step(40, "lineup_" + row, player -> AuditServer.lineUp(player, train), () -> {}));
            s.add(new Step(10, "lineup_" + row + "_zoom", null, () ->
                    Minecraft.m_91087_().f_91066_.m_231837_().m_231514_(22)));
            s.add(new Step(10, null, AuditServer::removeDummy, () ->
                    Minecraft.m_91087_().f_91066_.m_231837_().m_231514_(55)));
        }
        home(s);
    }

    /**
     * {@code cast} — the cast members four to a row, old and new model, front and back;
     * the ones listed with {@code move:} in {@code -Dcysator.auditCast} walking, three to
     * a row; then every member on the fighter select screen.
     */
    private static void cast(List<Step> s) {
        List<String> ids = new ArrayList<>();
        List<String> moving = new ArrayList<>();
        // Splits the property on commas and trims each entry. Entries starting with move: lose
        // those five characters and go to moving; blank entries are dropped. For example, "a,
        // move:b," gives ids [a] and moving [b].
        for (String wanted : System.getProperty("cysator.auditCast", "").split(",")) {
            if (wanted.trim().startsWith("move:")) {
                moving.add(wanted.trim().substring(5));
            } else if (!wanted.isBlank()) {
                ids.add(wanted.trim());
            }
        }
        // With nothing listed, every id from CastLooks is shot, and no moving rows are made.
        if (ids.isEmpty() && moving.isEmpty()) {
            ids.addAll(CastLooks.ids());
        }
        s.add(new Step(40, null, player -> {
            AuditServer.character(player, "human", "male", 0);
            AuditServer.stage(player);
            AuditServer.removeDummy(player);
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.f_91066_.m_231837_().m_231514_(55);
        }));
        int at = 0;
        int row = 0;
        // Rows hold at most four ids: ten ids give rows 00 and 01 with four each and row 02 with
        // two. Each id gets the cysator: prefix before lineUp.
        while (at < ids.size()) {
            String[] names = ids.subList(at, Math.min(ids.size(), at + 4)).stream().map(id -> "cysator:" + id)
                    .toArray(String[]::new);
            String shot = String.format(Locale.ROOT, "cast_%02d", row);
            CysaTor.LOGGER.info("[Audit] {}: {}", shot, String.join(" ", names));
            // The old model is selected on the client in the step that places the row. The next
            // step switches to the new model on the same row. The zoom then uses option value 34,
            // and lineUpBacks shows the backs.
            s.add(new Step(40, shot + "_old", player -> AuditServer.lineUp(player, names),
                    () -> UltraClientConfig.setNoeaStyleCast(false)));
            s.add(new Step(14, shot + "_new", null, () -> UltraClientConfig.setNoeaStyleCast(true)));
            s.add(new Step(10, shot + "_new_zoom", null, () -> Minecraft.m_91087_().f_91066_.m_231837_().m_231514_(34)));
            s.add(new Step(30, shot + "_new_back", player -> AuditServer.lineUpBacks(player, names), () -> {}));
            // Clears the row and restores option value 55 before the next row.
            s.add(new Step(10, null, AuditServer::removeDummy,
                    () -> Minecraft.m_91087_().f_91066_.m_231837_().m_231514_(55)));
            at += 4;
            row++;
        }
        int movingAt = 0;
        int movingRow = 0;
        // Moving rows hold at most three ids, and each row is restaged first. lineUpMoving starts
        // the walk with the new model, and the shots _a to _h land 14, 21, 28, 35, 42, 49, 59 and
        // 73 ticks after it.
        while (movingAt < moving.size()) {
            String[] names = moving.subList(movingAt, Math.min(moving.size(), movingAt + 3)).stream()
                    .map(id -> "cysator:" + id).toArray(String[]::new);
            String shot = String.format(Locale.ROOT, "castmove_%02d", movingRow);
            CysaTor.LOGGER.info("[Audit] {}: {}", shot, String.join(" ", names));
            s.add(new Step(40, null, AuditServer::stage, () -> {}));
            s.add(new Step(14, shot + "_a", player -> AuditServer.lineUpMoving(player, names),
                    () -> UltraClientConfig.setNoeaStyleCast(true)));
            s.add(new Step(7, shot + "_b", null, () -> {}));
            s.add(new Step(7, shot + "_c", null, () -> {}));
            s.add(new Step(7, shot + "_d", null, () -> {}));
            s.add(new Step(7, shot + "_e", null, () -> {}));
            s.add(new Step(7, shot + "_f", null, () -> {}));
            s.add(new Step(10, shot + "_g", null, () -> {}));
            s.add(new Step(14, shot + "_h", null, () -> {}));
            // stopMoving ends the walk before the next row is restaged.
            s.add(new Step(10, null, AuditServer::stopMoving, () -> {}));
            movingAt += 3;
            movingRow++;
        }
        // Only moving members were listed, so the fighter select part is skipped and the player
        // goes home.
        if (ids.isEmpty()) {
            home(s);
            return;
        }
        // offered is a copy of ids, and powers holds 100000 for each entry, so both lists have the
        // same size.
        List<String> offered = new ArrayList<>(ids);
        List<Long> powers = new ArrayList<>();
        for (int i = 0; i < offered.size(); i++) {
            powers.add(100000L);
        }
        // Opens the select screen on the client under the name audit with those two lists.
        s.add(new Step(30, null, null, () -> {
            Minecraft.m_91087_().f_91066_.f_92062_ = false;
            FighterSelectScreen.open("audit", offered, powers);
        }));
        for (String id : offered) {
            // Each member gets 16 ticks. If showForAudit returns false, a warning is logged and
            // the shot is still taken. If the current screen is no longer the select screen,
            // nothing is shown.
            s.add(new Step(16, "cast_select_" + id, null, () -> {
                var current = Minecraft.m_91087_().f_91080_;
                if (current instanceof FighterSelectScreen select && !select.showForAudit(id)) {
                    CysaTor.LOGGER.warn("[Audit] {} is not offered by the fighter select screen", id);
                }
            }));
        }
        // The last member again with the old model; the next step switches back to the new model
        // and closes the screen.
        s.add(new Step(16, "cast_select_old_model", null, () -> UltraClientConfig.setNoeaStyleCast(false)));
        s.add(new Step(10, null, null, () -> {
            UltraClientConfig.setNoeaStyleCast(true);
            Minecraft.m_91087_().m_91152_(null);
        }));
        home(s);
    }

    /** Presses the attack key once, as a real left click would. */
    private static void attack() {
        // The key comes from f_92096_ at call time. m1 and swing call this from a step's client
        // action, which runs when the step starts, so the wait counts from the press.
        KeyMapping.m_90835_(Minecraft.m_91087_().f_91066_.f_92096_.getKey());
    }

    /** {@code icons} — the forms tree of the skills menu. */
    private static void icons(List<Step> s) {
        // Saiyan with superforms registered and set to level 3 on the server, staged afterwards.
        s.add(new Step(30, null, player -> {
            AuditServer.character(player, "saiyan", "male", 0);
            // Unlock the super forms so the tree has something to show
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
                data.getSkills().registerDefaultSkill("superforms", 3);
                data.getSkills().setSkillLevel("superforms", 3);
            });
            AuditServer.stage(player);
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;
        }));
        // Skills menu opened 30 ticks after setup; the next step opens the forms tree.
        s.add(new Step(30, null, null,
                () -> open(new SkillsMenuScreen())));
        // Reads the private formsButton field from the current screen and presses it with m_5691_.
        // A field that doesn't exist, or a value that isn't a Button, is logged as a warning, and
        // the shot shows the menu as it is.
        s.add(new Step(40, "icons_forms_tree", null, () -> {
            // Open the transformations tree through its own button
            try {
                Field field = SkillsMenuScreen.class.getDeclaredField("formsButton");
                field.setAccessible(true);
                ((Button) field.get(Minecraft.m_91087_().f_91080_)).m_5691_();
            } catch (ReflectiveOperationException | ClassCastException e) {
                CysaTor.LOGGER.warn("[Audit] could not open the forms tree: {}", e.toString());
            }
        }));
        // Closes the menu, so the next scenario starts with no screen.
        s.add(new Step(10, null, null,
                () -> Minecraft.m_91087_().m_91152_(null)));
    }

    /**
     * {@code popo} — Master Popo's dialogue, the Time Chamber menu, a wave run started and
     * left again; the run's state is logged along the way.
     */
    private static void popo(List<Step> s) {
        // All six stats set to 1500 before staging; first person with option value 70 for the
        // dialogue screens.
        s.add(new Step(30, null, player -> {
            AuditServer.character(player, "human", "male", 0);
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
                data.getStats().setStrength(1500);
                data.getStats().setStrikePower(1500);
                data.getStats().setResistance(1500);
                data.getStats().setVitality(1500);
                data.getStats().setKiPower(1500);
                data.getStats().setEnergy(1500);
            });
            AuditServer.stage(player);
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.f_91066_.m_231837_().m_231514_(70);
        }));
        // Because the client action is null, any open screen is also closed when Popo is spawned.
        s.add(new Step(40, null, AuditServer::spawnPopo, null));
        // talkTo runs 40 ticks after the spawn, giving the entity time to reach the client.
        s.add(new Step(60, "popo_dialogue", null, () -> talkTo("master_popo")));
        // TimeChamber.request runs on the server while the client closes the dialogue in the same
        // step. The menu shot waits 120 ticks.
        s.add(new Step(120, "popo_chamber_menu", TimeChamber::request,
                () -> Minecraft.m_91087_().m_91152_(null)));
        // Logs the dimension and position where the request left the player.
        s.add(new Step(10, null, player -> CysaTor.LOGGER.info(
                "[Audit] Popo took the player to {} at {}", player.m_9236_().m_46472_().m_135782_(),
                player.m_20183_()), () -> {}));
        s.add(new Step(40, "popo_chamber_dialogue", null, () -> talkTo("master_popo")));
        // Starts a run with action 2 and the given Config while the client closes any screen. The
        // run HUD shot waits 100 ticks.
        s.add(new Step(100, "popo_run_hud", player -> TimeChamber.action(player, 2,
                new GodChamberWaves.Config(true, 3, 5, 9, 100)),
                () -> Minecraft.m_91087_().m_91152_(null)));
        // status is null when no run exists; otherwise its mode, wave count and alive count are
        // logged. The next log, 110 ticks later, repeats the line and adds the player's battle
        // power for comparison.
        s.add(new Step(10, null, player -> {
            GodChamberWaves.Status status = GodChamberWaves.status(player);
            CysaTor.LOGGER.info("[Audit] Time Chamber run: {}",
                    status == null ? "none"
                            : "mode " + status.mode() + ", wave " + status.wave() + "/" + status.waves()
                                    + ", alive " + status.alive());
        }, () -> {}));
        s.add(new Step(100, "popo_run_later", null, () -> {}));
        s.add(new Step(10, null, player -> {
            GodChamberWaves.Status status = GodChamberWaves.status(player);
            CysaTor.LOGGER.info("[Audit] Time Chamber run 5 s later: {} (player BP {})",
                    status == null ? "none"
                            : "mode " + status.mode() + ", wave " + status.wave() + "/" + status.waves()
                                    + ", alive " + status.alive(),
                    BattlePowerApply.trueValue(player));
        }, () -> {}));
        // sendState with true brings the run menu up for the shot.
        s.add(new Step(40, "popo_run_menu", player -> TimeChamber.sendState(player, true, null), () -> {}));
        // Action 1 with a null config leaves the chamber. The following log step records where the
        // player ended and whether a run is still going, then removes the masters.
        s.add(new Step(60, "popo_left", player -> TimeChamber.action(player, 1, null),
                () -> Minecraft.m_91087_().m_91152_(null)));
        s.add(new Step(10, null, player -> {
            CysaTor.LOGGER.info("[Audit] after leaving the Time Chamber: {} at {}, run {}",
                    player.m_9236_().m_46472_().m_135782_(), player.m_20183_(),
                    GodChamberWaves.running(player));
            AuditServer.removeMasters(player);
        }, () -> {}));
        home(s);
    }

    /** Opens the dialogue of the nearest named master within reach through the real interaction path. */
    private static void talkTo(String master) {
        // Returns quietly if the client level, the player or f_91072_ is null.
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91072_ == null) return;
        Entity found = null;
        // Scans the client's entity list for the type whose registry path equals master, in any
        // namespace, at an m_20270_ distance under 8.0, keeping the nearest. With two matches at
        // 3.0 and 5.0, the one at 3.0 wins.
        for (Entity e : mc.f_91073_.m_104735_()) {
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
            if (key != null && key.m_135815_().equals(master)
                    && e.m_20270_(mc.f_91074_) < 8.0F
                    && (found == null || e.m_20270_(mc.f_91074_) < found.m_20270_(mc.f_91074_))) {
                found = e;
            }
        }
        // Interacts with the chosen entity through f_91072_ using the main hand. With no match,
        // only a warning is logged, and the shot is taken anyway.
        if (found != null) {
            mc.f_91072_.m_105226_(mc.f_91074_, found, InteractionHand.MAIN_HAND);
        } else CysaTor.LOGGER.warn("[Audit] no {} within reach to talk to", master);
    }

    /** Back to Earth and the stage, with the default camera. */
    private static void home(List<Step> s) {
        // Rides back with TimeMachine using the destination erde and restages. The client restores
        // the same camera as the opening step.
        s.add(new Step(40, null, player -> {
            TimeMachine.ride(player, "erde");
            AuditServer.stage(player);
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.m_231837_().m_231514_(30);
        }));
    }

    /**
     * {@code attire} — the Angel Attire from the front and back, shifted in hue, on the
     * female model, put away, and the Angel Path menu.
     */
    private static void attire(List<Step> s) {
        // AngelPath.finish runs on the server before the front shot; the camera option goes to 45.
        s.add(new Step(40, "attire_worn_front", player -> {
            AuditServer.character(player, "human", "male", 0);
            AngelPath.finish(player);
        }, () -> Minecraft.m_91087_().f_91066_.m_231837_().m_231514_(45)));
        // turn(180) plus the back camera. The method's last step turns 180 again, which brings the
        // yaw back to where it started.
        s.add(new Step(30, "attire_worn_back", null, () -> {
            turn(180.0F);
            Minecraft.m_91087_().f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        }));
        // The hue shots are cumulative: hue_0 is taken after one shift, and hue_120 after nine
        // (one here and eight in the next step).
        s.add(new Step(30, "attire_hue_0", player ->
                AngelAttire.shiftHue(player, 1), () -> {}));
        s.add(new Step(30, "attire_hue_120", player -> {
            for (int i = 0; i < 8; i++) AngelAttire.shiftHue(player, 1);
        }, () -> {}));
        s.add(new Step(30, "attire_female", player -> AuditServer.character(player, "human", "female", 0), () -> {}));
        // One toggle puts the attire away. The next step toggles it back before opening the menu
        // through pathRequest.
        s.add(new Step(30, "attire_put_away", player ->
                AngelAttire.toggle(player), () -> {}));
        s.add(new Step(40, "attire_menu", player -> {
            AngelAttire.toggle(player);
            pathRequest(player, AngelPath.Action.OPEN);
        }, () -> {}));
        // Resets the path stage to 0 and the human model, closes the menu and undoes the 180°
        // turn.
        s.add(new Step(10, null, player -> {
            AuditServer.pathStage(player, 0);
            AuditServer.character(player, "human", "male", 0);
        }, () -> {
            Minecraft.m_91087_().m_91152_(null);
            turn(180.0F);
            Minecraft.m_91087_().f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            Minecraft.m_91087_().f_91066_.m_231837_().m_231514_(30);
        }));
    }

    /**
     * {@code timeskip} — the Taimujin time skip cast among targets; on the third frame the
     * state of every living entity nearby is logged.
     */
    private static void timeSkip(List<Step> s) {
        // Taimujin in the timewalker form at level 2, first person with option value 70.
        s.add(new Step(30, null, player -> {
            AuditServer.character(player, "taimujin", "male", 0);
            AuditServer.form(player, "eonforms", "timewalker", "eonforms", 2);
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.f_91066_.m_231837_().m_231514_(70);
        }));
        // timeSkipTargets runs at the start of the before step, and strengthenTimeSkipTarget runs
        // 40 ticks later.
        s.add(new Step(40, "timeskip_before", AuditServer::timeSkipTargets, () -> {}));
        s.add(new Step(10, null, AuditServer::strengthenTimeSkipTarget, () -> {}));
        // Energy is set to its maximum just before activate; shot 00 comes 6 ticks after.
        s.add(new Step(6, "timeskip_00", player -> {
            StatsProvider.get(StatsCapability.INSTANCE, player)
                    .ifPresent(data -> data.getResources().setCurrentEnergy(data.getMaxEnergy()));
            TimeSkip.activate(player);
        }, () -> {}));
        // Six frames, 8 ticks apart. The fixed "0" prefix gives timeskip_01 to timeskip_06, which
        // works only while frame stays below 10.
        for (int frame = 1; frame <= 6; frame++) {
            // Only the third frame carries a server action. It logs each LivingEntity that m_6249_
            // returns for the box m_20191_().m_82400_(16.0), with its frozen state and the
            // m_22135_ value of its f_22279_ attribute, or "-" when that attribute is absent. The
            // other frames pass null.
            s.add(new Step(8, "timeskip_0" + frame, frame == 3 ? (player -> {
                for (Entity e : player.m_284548_().m_6249_(player, player.m_20191_().m_82400_(16.0),
                        other -> other instanceof LivingEntity)) {
                    CysaTor.LOGGER.info("[Audit] time skip: {} frozen={} speed modifier={}",
                            e.m_6095_().m_147048_(), TimeSkip.frozen(e),
                            ((LivingEntity) e).m_21051_(Attributes.f_22279_) == null ? "-"
                                    : ((LivingEntity) e).m_21051_(Attributes.f_22279_).m_22135_());
                }
            }) : null, () -> {}));
        }
        s.add(new Step(30, "timeskip_after", null, () -> {}));
        // clearTimeSkipTargets removes what the before step set up, and the human model and
        // default camera come back.
        s.add(new Step(10, null, player -> {
            AuditServer.clearTimeSkipTargets(player);
            AuditServer.character(player, "human", "male", 0);
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.m_231837_().m_231514_(30);
        }));
    }

    /**
     * {@code commands} — the status and {@code /dmzu test} commands typed as an operator,
     * with the resulting state logged.
     */
    private static void testCommands(List<Step> s) {
        // Passes the player's profile to m_5749_ so the typed commands run as an operator, and
        // logs the level that m_129944_ reports for that profile.
        s.add(new Step(20, null, player -> {
            AuditServer.character(player, "human", "male", 0);
            AuditServer.pathStage(player, 0);
            player.f_8924_.m_6846_().m_5749_(player.m_36316_());
            CysaTor.LOGGER.info("[Audit] permission level {}", player.f_8924_.m_129944_(player.m_36316_()));
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_231837_().m_231514_(45);
        }));
        // Commands go through the client connection without a leading slash. status is sent first
        // with no shot; each test command then gets 40 ticks before its shot.
        s.add(new Step(20, null, null, () -> Minecraft.m_91087_().f_91074_.f_108617_.m_246623_("cysator status")));
        s.add(new Step(40, "commands_destroyerpath", null,
                () -> Minecraft.m_91087_().f_91074_.f_108617_.m_246623_("dmzu test destroyerpath")));
        s.add(new Step(40, "commands_angelpath", null,
                () -> Minecraft.m_91087_().f_91074_.f_108617_.m_246623_("dmzu test angelpath")));
        // Logs the path stage, the attire state and the DestroyerAdminService report for the
        // source built with m_81325_(4); revoke later uses the same expression.
        s.add(new Step(10, null, player -> CysaTor.LOGGER.info(
                "[Audit] after the test commands: Angel Path stage {}, attire unlocked {}, Destroyer view {}",
                AngelStaffAccess.pathStage(player), AngelAttire.unlocked(player),
                DestroyerAdminService.report(player.m_20203_().m_81325_(4), player)), () -> {}));
        // turn(180) with the back camera for the outfits; the cleanup step turns back.
        s.add(new Step(30, "commands_outfits_back", null, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = true;
            turn(180.0F);
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        }));
        // revoke and pathStage 0 undo what the two test commands set.
        s.add(new Step(10, null, player -> {
            DestroyerAdminService.revoke(player.m_20203_().m_81325_(4), player);
            AuditServer.pathStage(player, 0);
        }, () -> {
            turn(180.0F);
            Minecraft.m_91087_().f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            Minecraft.m_91087_().f_91066_.m_231837_().m_231514_(30);
        }));
    }

    /** {@code lkey} — the Angel Path key pressed, and the screen it opened logged. */
    private static void angelPathKey(List<Step> s) {
        // Closes any screen first, so the logged result names only what the key press opened. The
        // press happens at the start of the next step.
        s.add(new Step(10, null, null, () -> Minecraft.m_91087_().m_91152_(null)));
        s.add(new Step(40, "lkey_menu", null, () -> KeyMapping.m_90835_(AngelPathKey.KEY.getKey())));
        // 40 ticks after the press, logs the simple class name of the current screen (or
        // "nothing"), then closes it.
        s.add(new Step(10, null, null, () -> {
            var mc = Minecraft.m_91087_();
            CysaTor.LOGGER.info("[Audit] L key opened: {}",
                    mc.f_91080_ == null ? "nothing" : mc.f_91080_.getClass().getSimpleName());
            mc.m_91152_(null);
        }));
    }

    /**
     * {@code atlas} — the galaxy map on a pod: a jump to Universe 3, then from Earth a
     * launch and a jump to Universe 6.
     */
    private static void atlas(List<Step> s) {
        // podPilot with true sets up the first flight; the Earth run later calls it with false.
        s.add(new Step(60, null, player -> AuditServer.podPilot(player, true), () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.f_91066_.m_231837_().m_231514_(70);
        }));
        // boardPod runs 60 ticks after setup. whereabouts is logged at the start of the next step,
        // and the radar shot follows 50 ticks later.
        s.add(new Step(20, null, AuditServer::boardPod, () -> {}));
        s.add(new Step(50, "atlas_radar_home",
                player -> CysaTor.LOGGER.info("[Audit] pod pilot: {}", AuditServer.whereabouts(player)), () -> {}));
        s.add(new Step(40, "atlas_home", null, () -> open(new GalaxyMapScreen())));
        // select(3) picks Universe 3 on the map opened in the previous step; the jump runs 20
        // ticks later.
        s.add(new Step(20, "atlas_picked", null, () -> AtlasUniverseClient.select(3)));
        // The jump runs when this step starts. atlas_jump_00 lands 6 ticks after it, and the 13
        // following shots land at 16 to 136 ticks.
        s.add(new Step(6, "atlas_jump_00", null, AtlasUniverseClient::jump));
        for (int i = 1; i <= 13; i++) {
            s.add(new Step(10, String.format(Locale.ROOT, "atlas_jump_%02d", i), null, () -> {}));
        }
        s.add(new Step(40, "atlas_radar_universe3",
                player -> CysaTor.LOGGER.info("[Audit] after the jump: {}", AuditServer.whereabouts(player)), () -> {}));
        s.add(new Step(60, "atlas_universe3", null, () -> open(new GalaxyMapScreen())));
        s.add(new Step(10, null, null, () -> Minecraft.m_91087_().m_91152_(null)));
        // Removes the pods, then rides back with erde before the Earth run.
        s.add(new Step(60, null, player -> {
            AuditServer.removePods(player);
            TimeMachine.ride(player, "erde");
        }, () -> {}));
        s.add(new Step(40, null, player -> AuditServer.podPilot(player, false), () -> {}));
        s.add(new Step(40, "atlas_earth",
                player -> CysaTor.LOGGER.info("[Audit] pod pilot on Earth: {}", AuditServer.whereabouts(player)),
                () -> open(new GalaxyMapScreen())));
        s.add(new Step(20, "atlas_earth_picked", null, () -> AtlasUniverseClient.select(6)));
        // The Universe 6 jump takes no shot of its own. The 15 launch shots land 46 to 606 ticks
        // after it, 40 ticks apart.
        s.add(new Step(6, null, null, AtlasUniverseClient::jump));
        for (int i = 0; i <= 14; i++) {
            s.add(new Step(40, String.format(Locale.ROOT, "atlas_launch_%02d", i), null, () -> {}));
        }
        s.add(new Step(10, null, player -> {
            CysaTor.LOGGER.info("[Audit] after the launch and jump: {}", AuditServer.whereabouts(player));
            AuditServer.removePods(player);
        }, () -> {}));
        // whereabouts is logged and the pods removed first, then home restages on Earth.
        home(s);
    }

    /** {@code arrival} — arriving by staff travel on a planet of Universe 3, the moon and Namek. */
    private static void arrival(List<Step> s) {
        // staffHolder with 6; first person with option value 70.
        s.add(new Step(30, null, player -> AuditServer.staffHolder(player, 6), () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.f_91066_.m_231837_().m_231514_(70);
        }));
        // Travels by staff to the fourth planet of Universe 3 (index 3), and only when the list
        // has more than three planets; otherwise no travel happens. The null client action closes
        // any screen.
        s.add(new Step(100, null, player -> {
            List<Multiverse.Planet> planets = Multiverse.get(player.f_8924_).planets(player.f_8924_, 3);
            if (planets.size() > 3) {
                MultiverseService.handle(player, 1, MultiverseService.Mode.TRAVEL, MultiverseService.Source.STAFF, 3,
                        planets.get(3).id());
            }
        }, null));
        // 12 shots 40 ticks apart, the first 140 ticks after the travel request. Their null client
        // actions also close any screen that opens during the arrival.
        for (int i = 0; i < 12; i++) {
            s.add(new Step(40, String.format(Locale.ROOT, "arrival_%02d", i), null, null));
        }
        // Worlds of Universe 7, named as in the shots
        String[] names = {"moon", "namek"};
        // Parallel to names: index 0 is the moon and index 1 is Namek. world copies the element
        // for the lambda.
        long[] worlds = {5570758461820454209L, CanonicalSolarSystem.NAMEK_ID};
        for (int w = 0; w < worlds.length; w++) {
            long world = worlds[w];
            // Each world gets a travel request in Universe 7, then ten shots (arrival_moon_00 to
            // _09, and likewise for namek) from 140 to 500 ticks after it.
            s.add(new Step(100, null,
                    player -> MultiverseService.handle(player, 1, MultiverseService.Mode.TRAVEL,
                            MultiverseService.Source.STAFF, 7, world), null));
            for (int i = 0; i < 10; i++) {
                s.add(new Step(40, String.format(Locale.ROOT, "arrival_%s_%02d", names[w], i), null,
                        null));
            }
        }
        // Back with erde and restaged, with the default camera restored.
        s.add(new Step(30, null, player -> {
            TimeMachine.ride(player, "erde");
            AuditServer.stage(player);
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.m_231837_().m_231514_(30);
        }));
    }

    /** {@code departure} — leaving by staff travel for a planet of Universe 3. */
    private static void departure(List<Step> s) {
        // Staged first, then staffHolder with 6, so the departure starts from the stage.
        s.add(new Step(40, null, player -> {
            AuditServer.stage(player);
            AuditServer.staffHolder(player, 6);
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.f_91066_.m_231837_().m_231514_(70);
        }));
        // Requests travel to the fifth planet of Universe 3 (index 4), only when more than four
        // exist; shot 0 is taken 8 ticks later.
        s.add(new Step(8, "departure_0", player -> {
            List<Multiverse.Planet> planets = Multiverse.get(player.f_8924_).planets(player.f_8924_, 3);
            if (planets.size() > 4) {
                MultiverseService.handle(player, 1, MultiverseService.Mode.TRAVEL, MultiverseService.Source.STAFF, 3,
                        planets.get(4).id());
            }
        }, null));
        // Shots 1 to 8 every 8 ticks, 9 to 13 every 10, then six after-shots every 40. So
        // departure_8 lands 72 ticks after the request, departure_13 at 122, and departure_after_5
        // at 362.
        for (int i = 1; i <= 8; i++) {
            s.add(new Step(8, "departure_" + i, null, null));
        }
        for (int i = 9; i <= 13; i++) {
            s.add(new Step(10, "departure_" + i, null, null));
        }
        for (int i = 0; i < 6; i++) {
            s.add(new Step(40, "departure_after_" + i, null, null));
        }
        s.add(new Step(30, null, player -> {
            TimeMachine.ride(player, "erde");
            AuditServer.stage(player);
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.m_231837_().m_231514_(30);
        }));
    }

    /** Turns the local player, head and body, by the given angle. */
    private static void turn(float degrees) {
        // Reads the yaw from m_146908_, adds degrees, and writes the result to every yaw setter
        // and field listed, so all of them agree. Two calls with 180 return to the starting yaw;
        // attire, forms and commands undo their back views this way.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // With no client player, nothing turns.
        if (player != null) {
            float yaw = player.m_146908_() + degrees;
            player.m_146922_(yaw);
            player.f_19859_ = yaw;
            player.m_5616_(yaw);
            player.f_20886_ = yaw;
            player.m_5618_(yaw);
            player.f_20884_ = yaw;
        }
    }

    /** {@code races} — the race browser and each tab of the race editor, one edit saved and one refused. */
    private static void races(List<Step> s) {
        // Angel race; the null client action closes any screen.
        s.add(new Step(30, null, player -> AuditServer.character(player, "angel", "male", 0), null));
        // raceEditorSetup runs on the server at the start of the hub shot; raceEditorCleanup runs
        // in the method's last step.
        s.add(new Step(50, "utilities_hub_races", AuditServer::raceEditorSetup, () -> {}));
        // The browser is passed the current screen.
        s.add(new Step(30, "race_browser", null, () -> open(new RaceBrowserScreen(Minecraft.m_91087_().f_91080_))));
        s.add(new Step(20, "race_browser_angel", null, () -> {
            var current = Minecraft.m_91087_().f_91080_;
            // Acts only while the browser is current.
            if (current instanceof RaceBrowserScreen browser) {
                browser.select("angel");
            }
        }));
        // browser.edit opens the editor for the selected race; each tab after it gets 25 ticks.
        s.add(new Step(40, "race_editor_identity", null, () -> {
            var current = Minecraft.m_91087_().f_91080_;
            if (current instanceof RaceBrowserScreen browser) {
                browser.edit();
            }
        }));
        for (String tab : new String[]{"names", "body", "colors", "classes", "costs"}) {
            s.add(new Step(25, "race_editor_" + tab, null, () -> RaceEditorScreen.showTab(tab)));
        }
        // A colour string for defaultAuraColor is the accepted edit. The next edit passes 999 for
        // defaultBodyType, which the shot name marks as refused.
        s.add(new Step(40, "race_editor_saved", null, () -> RaceEditorScreen.auditEdit("defaultAuraColor", "#FFE680")));
        s.add(new Step(40, "race_editor_refused", null, () -> RaceEditorScreen.auditEdit("defaultBodyType", 999)));
        s.add(new Step(10, null, AuditServer::raceEditorCleanup, () -> Minecraft.m_91087_().m_91152_(null)));
    }

    /**
     * {@code forms} — every race form from the bundled race index, front and back. With
     * {@code -Dcysator.auditForms} only the listed forms are shot; otherwise each race's
     * base look too, and of genome groups only the last form.
     */
    private static void forms(List<Step> s) {
        // Loads the bundled race index. If getResourceAsStream returns null, or parsing fails, the
        // exception is caught and logged, and no steps are added at all, not even the camera step
        // below.
        JsonObject index;
        try (InputStream in = ScreenAudit.class.getResourceAsStream("/cysator/extra/races/index.json")) {
            index = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception failure) {
            CysaTor.LOGGER.error("[Audit] no form index", failure);
            return;
        }
        // Option value 60 for the form shots; the last step sets 30 again.
        s.add(new Step(5, null, null, () -> Minecraft.m_91087_().f_91066_.m_231837_().m_231514_(60)));
        Set<String> only = new HashSet<>();
        // cysator.auditForms holds form names, comma-separated and trimmed; an empty set means no
        // filter.
        for (String wanted : System.getProperty("cysator.auditForms", "").split(",")) {
            if (!wanted.isBlank()) {
                only.add(wanted.trim());
            }
        }
        // Races that already got their base shot, so each race is shot in its base look once even
        // when it has several groups.
        Set<String> bases = new HashSet<>();
        for (JsonElement e : index.getAsJsonArray("groups")) {
            JsonObject group = e.getAsJsonObject();
            String race = group.get("race").getAsString();
            // Saiyan groups are always skipped, with or without a filter.
            if ("saiyan".equals(race)) {
                continue;
            }
            boolean genome = group.has("genome");
            // Base shots happen only without a filter; bases.add returns false the second time a
            // race appears.
            if (only.isEmpty() && bases.add(race)) {
                s.add(new Step(30, "form_" + race + "__base", player -> AuditServer.character(player, race, "male", 0), null));
            }
            String name = group.get("group").getAsString();
            JsonArray forms = group.getAsJsonArray("forms");
            // level counts forms by position from 1; lv is its effectively final copy for the
            // lambdas.
            int level = 0;
            for (JsonElement f : forms) {
                level++;
                String form = f.getAsJsonObject().get("name").getAsString();
                int lv = level;
                // Without a filter, genome groups shoot only their last form: with three forms, lv
                // 1 and 2 are skipped and lv 3 is shot, while other groups shoot every form. With
                // a filter, only listed names are shot, genome group or not.
                if (only.isEmpty() ? genome && lv != forms.size() : !only.contains(form)) {
                    continue;
                }
                // The race is reset 8 ticks before each form so forms don't build on one another.
                // The group name also serves as the skill argument, with lv as the level.
                s.add(new Step(8, null, player -> AuditServer.character(player, race, "male", 0), null));
                s.add(new Step(30, "form_" + race + "_" + form, player -> AuditServer.form(player, name, form, name, lv), null));
                // turn(180) with the back camera for the _back shot; the next 5-tick step turns
                // back to the front.
                s.add(new Step(20, "form_" + race + "_" + form + "_back", null, () -> {
                    turn(180.0F);
                    Minecraft.m_91087_().f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
                }));
                s.add(new Step(5, null, null, () -> {
                    turn(180.0F);
                    Minecraft.m_91087_().f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
                }));
            }
        }
        s.add(new Step(5, null, null, () -> Minecraft.m_91087_().f_91066_.m_231837_().m_231514_(30)));
    }

    /**
     * {@code editor} — the Utilities hub, the form browser and each tab of the form
     * editor, one edit saved and one refused.
     */
    private static void editor(List<Step> s) {
        // Angel race; the null client action closes any screen.
        s.add(new Step(30, null, player -> AuditServer.character(player, "angel", "male", 0), null));
        // formEditorSetup runs on the server at the start of the hub shot; formEditorCleanup runs
        // in the method's last step.
        s.add(new Step(50, "utilities_hub", AuditServer::formEditorSetup, () -> {}));
        s.add(new Step(30, "form_browser", null, () -> open(
                new FormBrowserScreen(Minecraft.m_91087_().f_91080_))));
        s.add(new Step(30, "form_browser_angel", null, () -> {
            var current = Minecraft.m_91087_().f_91080_;
            if (current instanceof FormBrowserScreen browser) {
                // select receives the angel race, a forms folder and the form haloawakening, which
                // the next step opens in the editor.
                browser.select("angel", "races/angel/forms/cysator_audit", "haloawakening");
            }
        }));
        s.add(new Step(50, "form_editor_identity", null, () -> {
            var current = Minecraft.m_91087_().f_91080_;
            if (current instanceof FormBrowserScreen browser) {
                browser.edit("haloawakening");
            }
        }));
        // Each tab is shown through the FormEditorScreen static and gets 25 ticks.
        for (String tab : new String[]{"colors", "aura", "stats", "drains", "mastery", "shader", "dodge", "buffs"}) {
            s.add(new Step(25, "form_editor_" + tab, null, () ->
                    FormEditorScreen.showTab(tab)));
        }
        // strMultiplier 1.8 with a new display name is the accepted edit; the refused edit below
        // passes null for the name.
        s.add(new Step(40, "form_editor_saved", null, () ->
                FormEditorScreen.auditEdit("strMultiplier", 1.8, "Halo (edited)")));
        // A value the field can't take: the edit is refused
        s.add(new Step(40, "form_editor_refused", null, () ->
                FormEditorScreen.auditEdit("auraColor", "violet", null)));
        s.add(new Step(10, null, AuditServer::formEditorCleanup, () ->
                Minecraft.m_91087_().m_91152_(null)));
    }

    /**
     * {@code chamber} — the God Chamber realm: its three tabs, then a wave run with the
     * HUD and the menu.
     */
    private static void chamber(List<Step> s) {
        // staffHolder with 3, path stage 1, then entry into the realm; the null client action
        // closes any screen.
        s.add(new Step(40, null, player -> {
            AuditServer.staffHolder(player, 3);
            AuditServer.pathStage(player, 1);
            GodChamberRealm.enter(player);
        }, null));
        // sendState with true brings up the chamber menu for the trial shot; first person is set
        // in the same step.
        s.add(new Step(60, "chamber_trial", player -> GodChamber.sendState(player, true, null),
                () -> Minecraft.m_91087_().f_91066_.m_92157_(CameraType.FIRST_PERSON)));
        // Tabs 1 and 2 are switched on the client screen that is already open.
        s.add(new Step(30, "chamber_training", null, () -> GodChamberScreen.showTab(1)));
        s.add(new Step(30, "chamber_drill", null, () -> GodChamberScreen.showTab(2)));
        // Starts a wave run with its Config while the client closes the menu; the HUD shot waits
        // 100 ticks.
        s.add(new Step(100, "chamber_run_hud", player -> GodChamberWaves
                .start(player, new GodChamberWaves.Config(false, 2, 3, 0, 25)),
                () -> {
            Minecraft.m_91087_().m_91152_(null);
            Minecraft.m_91087_().f_91066_.f_92062_ = false;
        }));
        // Brings the menu up again during the run for the shot.
        s.add(new Step(40, "chamber_run_menu", player ->
                GodChamber.sendState(player, true, null), () -> {}));
        // Ends the run before leaving the realm, then resets the path stage and restages.
        s.add(new Step(20, null, player -> {
            GodChamberWaves.stop(player, false);
            GodChamberRealm.leave(player);
            AuditServer.pathStage(player, 0);
            AuditServer.stage(player);
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
        }));
    }

    /** Sends an Angel Path action with the next request number. */
    private static void pathRequest(ServerPlayer player, AngelPath.Action action) {
        // Pre-increment: the first request uses the seed plus 1 and each later one adds 1, so no
        // two requests in a run share a number.
        AngelPath.handle(player, action, ++pathSequence);
    }

    /**
     * {@code path} — the Angel Path from unbegun through Whis's dialogue, the oath and
     * stage 2, ending on the staff.
     */
    private static void path(List<Step> s) {
        // Human, path stage 0, and m_6211_ called on the inventory, so the path starts unbegun;
        // the null client action closes any screen.
        s.add(new Step(30, null, player -> {
            AuditServer.character(player, "human", "male", 0);
            AuditServer.pathStage(player, 0);
            player.m_150109_().m_6211_();
        }, null));
        // sendState with true shows the path state before Whis exists.
        s.add(new Step(40, "path_unbegun_far", player -> AngelPath.sendState(player, true, null), () -> {}));
        // spawnWhis runs with a null client action. The dialogue step 40 ticks later then finds
        // Whis on the client.
        s.add(new Step(40, null, AuditServer::spawnWhis, null));
        // Works like talkTo, but with a 6.0 reach and the first match rather than the nearest. If
        // Whis isn't found, nothing happens and no warning is logged.
        s.add(new Step(60, "whis_dialogue", null, () -> {
            var mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91072_ == null) return;
            for (Entity entity : mc.f_91073_.m_104735_()) {
                ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
                if (key != null && key.m_135815_().equals("master_whis")
                        && entity.m_20270_(mc.f_91074_) < 6.0F) {
                    mc.f_91072_.m_105226_(mc.f_91074_, entity, InteractionHand.MAIN_HAND);
                    break;
                }
            }
        }));
        // Passes (10.0, 10.0, 0) to m_6375_ of the current screen, if there is one, 60 ticks into
        // the dialogue.
        s.add(new Step(30, "whis_services", null, () -> {
            var mc = Minecraft.m_91087_();
            if (mc.f_91080_ != null) mc.f_91080_.m_6375_(10.0, 10.0, 0);
        }));
        // OPEN, BEGIN and ADVANCE each go through pathRequest, so each carries a fresh number.
        s.add(new Step(40, "path_unbegun_whis", player -> pathRequest(player, AngelPath.Action.OPEN), () -> {}));
        s.add(new Step(40, "path_oath", player -> pathRequest(player, AngelPath.Action.BEGIN), () -> {}));
        // Sets fly to 10 and marks drill 2 completed before sending the state, which prepares
        // stage 2 for the ADVANCE in the next step.
        s.add(new Step(40, "path_stage2_ready", player -> {
            AuditServer.skill(player, "fly", 10);
            AngelPath.drillCompleted(player, 2);
            AngelPath.sendState(player, true, null);
        }, () -> {}));
        s.add(new Step(40, "path_stage2_done", player -> pathRequest(player, AngelPath.Action.ADVANCE), () -> {}));
        // AngelStaff.open runs on the server; the cleanup step removes Whis and resets the stage.
        s.add(new Step(40, "path_staff_after", AngelStaff::open, () -> {}));
        s.add(new Step(10, null, player -> {
            AuditServer.removeWhis(player);
            AuditServer.pathStage(player, 0);
        }, null));
    }

    /**
     * The angel staff at power 1 and 6 with each function focused, the Insight and travel
     * screens, the same at GUI scale 2, and a trip to Universe 3.
     */
    private static void staff(List<Step> s) {
        // mars is the id passed to ruin both times: set with true while power 6 is shown, and with
        // false in the GUI-scale reset step.
        long mars = CanonicalSolarSystem.MARS_ID;
        s.add(new Step(30, null, player -> AuditServer.staffHolder(player, 1), null));
        s.add(new Step(40, "staff_power1", AngelStaff::open, () -> {}));
        s.add(new Step(30, "staff_power1_universe", null, () -> focus("universe")));
        s.add(new Step(30, null, player -> {
            AuditServer.staffHolder(player, 6);
            AuditServer.ruin(player, mars, true);
        }, null));
        s.add(new Step(40, "staff_power6_insight", AngelStaff::open, () -> {}));
        s.add(new Step(30, "staff_power6_passage", null, () -> focus("passage")));
        s.add(new Step(30, "staff_power6_healing", null, () -> focus("healing")));
        s.add(new Step(30, "staff_power6_restoration", null, () -> focus("restoration")));
        s.add(new Step(30, "staff_power6_rewind", null, () -> focus("rewind")));
        // INSIGHT for Universes 7 and 3, then TRAVEL for Universe 5, each opened by the server for
        // a shot 40 ticks later.
        s.add(new Step(40, "insight_u7",
                player -> MultiverseService.open(player, MultiverseService.Mode.INSIGHT, MultiverseService.Source.STAFF, 7, null),
                () -> {}));
        s.add(new Step(40, "insight_u3",
                player -> MultiverseService.open(player, MultiverseService.Mode.INSIGHT, MultiverseService.Source.STAFF, 3, null),
                () -> {}));
        s.add(new Step(40, "multiverse_u5",
                player -> MultiverseService.open(player, MultiverseService.Mode.TRAVEL, MultiverseService.Source.STAFF, 5, null),
                () -> {}));
        // The TravelScreen is built on the client from whisDestinations for the local player.
        s.add(new Step(30, "whis_travel", null, () -> {
            var mc = Minecraft.m_91087_();
            open(new TravelScreen(TravelDestinations.whisDestinations(mc.f_91074_)));
        }));
        // GUI scale 2
        s.add(new Step(30, null, null, () -> {
            var mc = Minecraft.m_91087_();
            // m_5741_ follows each scale change; the reset step sets 0 and calls it again.
            mc.f_91066_.m_231928_().m_231514_(2);
            mc.m_5741_();
        }));
        s.add(new Step(40, "staff_power6_gui2", player -> AngelStaff.sendView(player, "restoration", null), () -> {}));
        s.add(new Step(40, "insight_u3_gui2",
                player -> MultiverseService.open(player, MultiverseService.Mode.INSIGHT, MultiverseService.Source.STAFF, 3, null),
                () -> {}));
        s.add(new Step(10, null, player -> AuditServer.ruin(player, mars, false), () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.m_231928_().m_231514_(0);
            mc.m_5741_();
            mc.m_91152_(null);
        }));
        // Travels to the first planet of Universe 3, if there is one, and waits 400 ticks before
        // the trip shot. The next step logs where the player ended and whether Universe 3 counts
        // as visited.
        s.add(new Step(400, "trip_universe3", player -> {
            Multiverse mv = Multiverse.get(player.f_8924_);
            List<Multiverse.Planet> planets = mv.planets(player.f_8924_, 3);
            if (!planets.isEmpty()) {
                MultiverseService.handle(player, 1, MultiverseService.Mode.TRAVEL, MultiverseService.Source.STAFF, 3,
                        planets.get(0).id());
            }
        }, null));
        s.add(new Step(30, null,
                player -> CysaTor.LOGGER.info("[Audit] after the trip: {} at {} (visited Universe 3: {})",
                        player.m_9236_().m_46472_().m_135782_(), player.m_20183_(),
                        UniverseTravel.visited(player, 3)), null));
        // Back with erde; the null client action closes any screen.
        s.add(new Step(60, null, player -> {
            TimeMachine.ride(player, "erde");
            AuditServer.stage(player);
        }, null));
    }

    private static void focus(String function) {
        // Acts only while the staff screen is current; otherwise the shot shows whatever is open.
        if (Minecraft.m_91087_().f_91080_ instanceof AngelStaffScreen screen) {
            screen.focus(function);
        }
    }

    /**
     * Reads the local player's character through the capability. If the capability is absent the
     * result is null, and the creator screens receive that null.
     */
    private static com.dragonminez.common.stats.character.Character localCharacter() {
        var mc = Minecraft.m_91087_();
        return StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_)
                .map(data -> data.getCharacter()).orElse(null);
    }

    /**
     * {@code angel} — the Angel race in the character creator, both models and outfits,
     * and every Angel form.
     */
    private static void angel(List<Step> s) {
        // Angel male, set 30 ticks before the creator screens so they show the angel race.
        s.add(new Step(30, null, player -> AuditServer.character(player, "angel", "male", 0), null));
        s.add(new Step(50, "angel_creator_race", null, () -> open(new RaceSelectionScreen(localCharacter()))));
        // The customization screen receives null and the local character.
        s.add(new Step(50, "angel_creator_customize", null,
                () -> open(new CharacterCustomizationScreen(null, localCharacter()))));
        // Base looks with outfit argument 0 and then 1 for each model; each call replaces the
        // previous look.
        s.add(new Step(60, "angel_male_base", player -> AuditServer.character(player, "angel", "male", 0), null));
        s.add(new Step(40, "angel_female_base", player -> AuditServer.character(player, "angel", "female", 0), null));
        s.add(new Step(40, "angel_male_outfit1", player -> AuditServer.character(player, "angel", "male", 1), null));
        s.add(new Step(40, "angel_female_outfit1", player -> AuditServer.character(player, "angel", "female", 1), null));
        // Group, form, skill, level
        String[][] forms = {{"angelforms", "haloawakening", "superforms", "1"},
                {"angelforms", "attendant", "superforms", "2"}, {"angelforms", "celestialguide", "superforms", "3"},
                {"godforms", "highangel", "godforms", "1"}, {"godforms", "autonomousgrace", "godforms", "2"},
                {"godforms", "grandradiance", "godforms", "3"}};
        // Each form row is group, form, skill, level. The model is reset to the male base before
        // every form, so none builds on the previous one.
        for (String[] f : forms) {
            s.add(new Step(10, null, player -> AuditServer.character(player, "angel", "male", 0), null));
            s.add(new Step(50, "angel_male_" + f[1], player -> AuditServer.form(player, f[0], f[1], f[2], Integer.parseInt(f[3])),
                    null));
        }
        s.add(new Step(10, null, player -> AuditServer.character(player, "angel", "female", 0), null));
        s.add(new Step(50, "angel_female_grandradiance",
                player -> AuditServer.form(player, "godforms", "grandradiance", "godforms", 3), null));
        // Back camera with option value 55. The next two steps leave it, so
        // angel_male_highangel_back is also shot from behind.
        s.add(new Step(40, "angel_female_grandradiance_back", null, () -> {
            Minecraft.m_91087_().f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            Minecraft.m_91087_().f_91066_.m_231837_().m_231514_(55);
        }));
        s.add(new Step(10, null, player -> AuditServer.character(player, "angel", "male", 0), null));
        s.add(new Step(50, "angel_male_highangel_back",
                player -> AuditServer.form(player, "godforms", "highangel", "godforms", 1), null));
        // Front camera and option value 30 restored.
        s.add(new Step(10, null, null, () -> {
            Minecraft.m_91087_().f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            Minecraft.m_91087_().f_91066_.m_231837_().m_231514_(30);
        }));
    }

    /** Runs the next step once the previous one's wait is over; quits the game at the end. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts once per client tick, in the END phase, and not at all after the finish.
        if (!active() || finished || event.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.m_91087_();
        // Waits for a player, a level and the integrated server, which server actions need. It
        // also waits while a shot is armed, so no step starts before that image is saved.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null || pendingShot != null) return;
        // script runs here rather than at class load, once the world is ready, and the step count
        // is logged once.
        if (steps == null) {
            steps = script(SCENARIO);
            CysaTor.LOGGER.info("[Audit] scenario '{}': {} steps", SCENARIO, steps.size());
        }
        // A dead player or a death screen triggers m_7583_, closes the screen and keeps at least
        // 60 ticks on the countdown. index does not move, so a waiting shot is delayed rather than
        // lost.
        if (mc.f_91074_.m_21224_() || mc.f_91080_ instanceof DeathScreen) {
            // Dead: respawn and give the world time before the next step
            mc.f_91074_.m_7583_();
            mc.m_91152_(null);
            countdown = Math.max(countdown, 60);
            return;
        }
        // While recording, the main hand is kept empty
        if (Recorder.active() && !SCENARIO.contains("staff")) {
            UUID filmed = mc.f_91074_.m_20148_();
            if (!mc.f_91074_.m_21205_().m_41619_()) {
                // The inventory change runs on the server thread, with the player looked up again
                // by UUID.
                mc.m_91092_().execute(() -> {
                    ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(filmed);
                    if (player != null) {
                        player.m_150109_().m_6836_(player.m_150109_().f_35977_, ItemStack.f_41583_);
                    }
                });
            }
        }
        // The step runs on the tick where the count reaches 0.
        if (--countdown > 0) return;
        // End of the script: finish the recorder, log the folder and quit with m_91395_. finished
        // keeps later ticks from repeating this.
        if (index >= steps.size()) {
            finished = true;
            Recorder.finish();
            CysaTor.LOGGER.info("[Audit] done - screenshots in {}", dir().getAbsolutePath());
            mc.m_91395_();
            return;
        }
        Step step = steps.get(index++);
        UUID id = mc.f_91074_.m_20148_();
        // The server action is queued on the integrated server thread and runs asynchronously,
        // usually after the client action below; the step's delay gives it time to take effect.
        // The player is looked up again by UUID, and any Throwable is logged so one failing step
        // doesn't end the run.
        if (step.server() != null) {
            mc.m_91092_().execute(() -> {
                ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(id);
                if (player != null) {
                    try {
                        step.server().accept(player);
                    } catch (Throwable failure) {
                        CysaTor.LOGGER.error("[Audit] server step failed", failure);
                    }
                }
            });
        }
        // A null client action closes any open screen, while an empty lambda leaves it open. Steps
        // that need a screen to stay for the shot use the empty lambda.
        if (step.client() != null) {
            step.client().run();
        } else if (mc.f_91080_ != null) {
            mc.m_91152_(null);
        }
        // Arms the wait and the shot; onRender picks up the shot once the countdown reaches 1.
        countdown = step.delay();
        pendingShotAfterWait = step.shot();
        // The mark gets the 1-based step number and, for shot steps, the name and delay, such as
        // "step 5 -> hair_03 in 14 ticks".
        Recorder.mark("step " + index
                + (step.shot() == null ? "" : " -> " + step.shot() + " in " + step.delay() + " ticks"));
    }

    /** Takes the step's shot on the last frame of its wait. */
    @SubscribeEvent
    public static void onRender(TickEvent.RenderTickEvent event) {
        if (!active() || event.phase != TickEvent.Phase.END) return;
        // Example with delay 30 set on tick T: the tick at T+29 brings the count to 1, and the
        // next rendered frame promotes the shot. The tick at T+30 is held until a frame has saved
        // it, so the image is the last frame before the next step runs.
        if (pendingShotAfterWait != null && countdown <= 1) {
            pendingShot = pendingShotAfterWait;
            pendingShotAfterWait = null;
        }
        if (pendingShot == null) return;
        var mc = Minecraft.m_91087_();
        // While recording, a shot is only a mark in the recording
        if (Recorder.active()) {
            Recorder.mark("shot " + pendingShot);
            pendingShot = null;
            return;
        }
        // Captures through Screenshot.m_92279_ from m_91385_, writes <shot>.png into the audit
        // folder, and closes the image with try-with-resources. A failure is logged and that shot
        // is dropped; pendingShot is cleared either way, so the run never stalls on one image.
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            File out = new File(dir(), pendingShot + ".png");
            image.m_85056_(out);
            CysaTor.LOGGER.info("[Audit] shot {}", out.getName());
        } catch (Exception failure) {
            CysaTor.LOGGER.error("[Audit] screenshot {} failed: {}", pendingShot, failure.toString());
        }
        pendingShot = null;
    }

    /**
     * Sets the screen immediately on the calling thread; step client actions call it from
     * onClientTick.
     */
    public static void open(Screen screen) {
        Minecraft.m_91087_().m_91152_(screen);
    }

    private static File dir() {
        // The audit folder under f_91069_, created with mkdirs on every call if it doesn't exist
        // yet.
        File d = new File(Minecraft.m_91087_().f_91069_, "audit");
        d.mkdirs();
        return d;
    }

    /**
     * One scripted step: its wait in ticks, the shot taken at the end of the wait (or none),
     * and what it does on the server and on the client.
     */
    private record Step(int delay, String shot, Consumer<ServerPlayer> server, Runnable client) {}
}
