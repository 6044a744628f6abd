/*
 * The dev area's jobs as a player or the person starting the game runs them: the dev items used
 * with a right-click, the spawn watch switched on in the server config, the mixin audit asked for
 * by its system property, LAN auto-open in a game started with -Dcysator.devLan, and the
 * server-start self-test whose findings /cysator status lists.
 */
package com.cysator.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;
import com.cysator.SelfTest;
import com.cysator.SparkingItems;
import com.cysator.form.SparkingServerConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import host.StandInHost;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DevJobsTest {

    private static StandInHost host() {
        return DevLog.host();
    }

    /** A right-click with the item in the main hand, as the game posts it on the server. */
    private static PlayerInteractEvent.RightClickItem use(Item item, ItemStack held) {
        ServerPlayer player = host().player();
        ItemStack stack = held != null ? held : new ItemStack(item);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        PlayerInteractEvent.RightClickItem click = new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND);
        MinecraftForge.EVENT_BUS.post(click);
        return click;
    }

    /** A one-shot dev item answers in chat, syncs the stats and takes the click. */
    @Test
    void theEndAuditFindsAGasGiantARingedWorldAndAStarNearHome() {
        for (int kind = 2; kind <= 4; kind++) assertTrue(EndAudit.body(host().player(), kind) != null, "kind " + kind);
    }

    @Test
    void aDevItemUnlocksAndTakesTheClick() {
        host().run("tick");
        var click = use(SparkingItems.DEV_MASTERY.get(), null);
        String shown = host().run("tick");
        assertTrue(click.isCanceled(), shown);
        assertEquals(InteractionResult.SUCCESS, click.getCancellationResult());
        assertTrue(shown.contains("[chat] ") && shown.toLowerCase().contains("master"), shown);
        assertTrue(StatsProvider.get(StatsCapability.INSTANCE, host().player()).isPresent());
    }

    /** The power item steps through the sagas in its stack, and back while sneaking. */
    @Test
    void thePowerItemStepsForwardAndBackWhileSneaking() {
        ItemStack power = new ItemStack(SparkingItems.DEV_POWER.get());
        ServerPlayer player = host().player();
        player.m_20260_(false);
        use(null, power);
        use(null, power);
        assertEquals(2, power.m_41784_().m_128451_("cysator_step"));
        String forward = host().run("tick");
        player.m_20260_(true);
        use(null, power);
        player.m_20260_(false);
        assertEquals(1, power.m_41784_().m_128451_("cysator_step"));
        assertTrue(forward.contains("Frieza Saga"), forward);
    }

    /** The power item raises a character's stats: its maximum health is DragonMineZ' figure, and the restore fills it. */
    @Test
    void aCharactersHealthFollowsItsStatsAsTheyRise() {
        var stats = StatsProvider.get(StatsCapability.INSTANCE, host().player()).orElse(null);
        stats.getStatus().setHasCreatedCharacter(true);
        host().run("/give Dev cysator:dev_power");
        String shown = host().run("use") + host().run("tick");
        assertTrue(stats.getMaxHealth() > 20.0F, shown);
        assertEquals(stats.getMaxHealth(), host().player().m_21233_(), 1e-3, shown);
        assertEquals(stats.getMaxHealth(), host().player().m_21223_(), 1e-3, shown);
        var players = host().server().m_6846_();
        players.remove(host().player());
        host().player().m_21051_(Attributes.f_22276_).m_22100_(20.0D);
        players.placeNewPlayer(host().player());
        assertEquals(stats.getMaxHealth(), host().player().m_21223_(), 1e-3, "health read back at a restart");
    }

    /** With diagnosis.spawnWatch on, a minute of ticks reports the spawns by type and reason (/summon's too). */
    @Test
    void theSpawnWatchTalliesAMinuteOfSpawns() {
        Object refuse = new Object() {
            @SubscribeEvent
            public void refuse(MobSpawnEvent.FinalizeSpawn spawn) {
                if (spawn.getSpawnType() == MobSpawnType.EVENT) spawn.setSpawnCancelled(true);
            }
        };
        spawnWatch(true);
        // No world event may start in these two minutes: its foes would still be after the player in the tests that follow.
        Play.config("worldEvents.enabled", false);
        MinecraftForge.EVENT_BUS.register(refuse);
        try {
            var level = host().server().m_129783_();
            var at = host().player().m_20183_().m_7918_(3, 0, 0);
            List<String> report = DevLog.lines("[SpawnWatch]", () -> {
                host().run("tick 1200");
                assertTrue(host().run("/summon minecraft:zombie").contains("Summoned new"));
                assertEquals(null, EntityType.f_20501_.m_20592_(level, null, null, at, MobSpawnType.EVENT, false, false));
                host().run("tick 1200");
            });
            assertTrue(report.stream().anyMatch(l -> l.matches(".*\\[SpawnWatch\\] \\d+ spawns in the last minute:")), report.toString());
            assertTrue(report.stream().anyMatch(l -> l.contains("1 x minecraft:zombie  COMMAND") && !l.contains("cancelled")), report.toString());
            assertTrue(report.stream().anyMatch(l -> l.contains("1 x minecraft:zombie  EVENT  (cancelled)")), report.toString());
        } finally {
            MinecraftForge.EVENT_BUS.unregister(refuse);
            Play.config("worldEvents.enabled", true);
            spawnWatch(false);
        }
    }

    /** Sets diagnosis.spawnWatch in the server config, as its owner would in the file. */
    private static void spawnWatch(boolean on) {
        try {
            var field = SparkingServerConfig.class.getDeclaredField("SPAWN_WATCH");
            field.setAccessible(true);
            ((net.minecraftforge.common.ForgeConfigSpec.BooleanValue) field.get(null)).set(on);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        assertEquals(on, SparkingServerConfig.spawnWatch());
    }

    /** Asked for, the mixin audit loads the targets of both configs once a screen is open. */
    @Test
    void theMixinAuditLoadsEveryTargetOnce() {
        System.setProperty("cysator.mixinAudit", "true");
        try {
            host().minecraft().m_91152_(new Screen(Component.m_237113_("audit")) {});
            List<String> said = DevLog.lines("[MixinAudit]", () -> host().run("tick 2"));
            assertEquals(2, said.size(), said.toString());
            assertTrue(said.get(1).contains("Done - no mixin failed to apply."), said.toString());
        } finally {
            System.clearProperty("cysator.mixinAudit");
            host().minecraft().m_91152_(null);
        }
    }

    /** The self-test ran at server start, and /cysator status lists what it found. */
    @Test
    void statusListsTheSelfTestFindings() {
        String status = host().run("/cysator status");
        List<String> findings = new ArrayList<>();
        SelfTest.check(host().server()).forEach(findings::add);
        assertFalse(findings.stream().anyMatch(f -> f.startsWith("the self-test stopped")), findings.toString());
        for (String finding : findings) {
            assertTrue(status.contains(finding.length() > 60 ? finding.substring(0, 60) : finding), finding);
        }
    }

    /** The shipped data its readers need: the GT saga's quests, each End of a world shader's own uniforms, the Angel race's
     *  forms, the guide's texts with as many %s as their entries pass. */
    @Test
    void statusFindsTheShippedDataItsReadersNeed() {
        String status = host().run("/cysator status");
        for (String gap : new String[] {"Saga Editor", "has no uniform", "which the client never sets", "Angel race", "Guide:"}) {
            assertFalse(status.contains(gap), status);
        }
    }

    /** The findings of a self-test run are the "[SelfTest]" error lines its checks logged, no more and no fewer. */
    @Test
    void theSelfTestKeepsTheErrorLinesItsChecksLog() {
        var started = new net.minecraftforge.event.server.ServerStartedEvent(host().server());
        List<String> logged = DevLog.lines("[SelfTest]", () -> SelfTest.onServerStarted(started)).stream()
                .filter(l -> l.contains("ERROR")).map(l -> l.substring(l.indexOf("[SelfTest]") + 10).trim()).toList();
        List<String> findings = new ArrayList<>();
        SelfTest.check(host().server()).forEach(findings::add);
        assertEquals(logged, findings);
    }

    /** A game started with -Dcysator.devLan opens its world on that port once the player has lived 100 ticks. */
    @Test
    void aGameStartedForLanOpensItsWorld(@TempDir Path run) throws IOException, InterruptedException {
        String said = game(run, "-Dcysator.devLan=25599", "tick 90\ntick 20\nquit\n");
        int at = said.indexOf("(90 ticks");
        assertTrue(at > 0, said);
        assertFalse(said.substring(0, at).contains("[DevLan]"), said);
        assertEquals(1, said.lines().filter(l -> l.contains("[DevLan] The world is open on localhost:25599")).count(), said);
    }

    /** The popo audit raises a new character's stats to 1500: its health keeps its share of the maximum, so the Time
     *  Chamber run it starts goes on. */
    @Test
    void thePopoAuditsTimeChamberRunStarts(@TempDir Path run) throws IOException, InterruptedException {
        String said = game(run, "-Dcysator.screenAudit=popo", "tick 100000\n");
        assertTrue(said.contains("[Audit] Time Chamber run: mode 0, wave 1/5, alive 3"), said);
    }

    /** One audited game for the two audit jobs: the words "commands" and "shaders", run to its own close. */
    private static String audited;
    private static Path auditDir;

    private static synchronized String audited() throws IOException, InterruptedException {
        if (audited == null) {
            Path run = Files.createTempDirectory("cysator-audit");
            audited = game(run, "-Dcysator.screenAudit=commands,shaders", "tick 900\n");
            auditDir = run.resolve("run/audit");
        }
        return audited;
    }

    /** A game started with -Dcysator.screenAudit runs the words' steps, saves each shot and closes itself. */
    @Test
    void aScreenAuditRunSavesItsShotsAndCloses() throws IOException, InterruptedException {
        String said = audited();
        assertTrue(said.contains("[Audit] scenario 'commands,shaders': 23 steps"), said);
        assertTrue(said.contains("(the game was closed after"), said);
        for (String shot : new String[] {"commands_destroyerpath", "commands_angelpath", "commands_outfits_back"}) {
            assertTrue(said.contains("[Audit] shot " + shot + ".png"), said);
            assertTrue(Files.size(auditDir.resolve(shot + ".png")) > 0, shot);
        }
    }

    /** The audit's word "shaders" shows every preview mode, and the layers hidden, one shot each. */
    @Test
    void theShaderPreviewIsShotModeByMode() throws IOException, InterruptedException {
        String said = audited();
        for (String mode : new String[] {"none", "flash", "flash_full", "lens_small", "lens_mid", "lens_void", "wormhole_a",
                "wormhole_b", "space_earth", "space_namek", "space_dive", "wormhole_hideall", "wormhole_hidevignette"}) {
            assertTrue(said.contains("[Audit] shot shader_" + mode + ".png"), mode);
        }
    }

    /** With a mode set, "all" hides every other layer, any other word only the vignette, and no mode hides nothing. */
    @Test
    void thePreviewHidesOnlyTheLayersAskedFor() {
        var vignette = net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.VIGNETTE.type();
        var hotbar = net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.HOTBAR.type();
        var own = new net.minecraftforge.client.gui.overlay.NamedGuiOverlay(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("cysator", "cysator_shader_preview"), null);
        try {
            ShaderPreview.mode = "wormhole_a";
            ShaderPreview.hide = "all";
            assertTrue(hidden(hotbar) && hidden(vignette) && !hidden(own));
            ShaderPreview.hide = "vignette";
            assertTrue(hidden(vignette) && !hidden(hotbar));
            ShaderPreview.mode = "";
            assertFalse(hidden(vignette));
        } finally {
            ShaderPreview.mode = "";
            ShaderPreview.hide = "";
        }
    }

    private static boolean hidden(net.minecraftforge.client.gui.overlay.NamedGuiOverlay overlay) {
        var pre = new net.minecraftforge.client.event.RenderGuiOverlayEvent.Pre(null, null, 1f, overlay);
        MinecraftForge.EVENT_BUS.post(pre);
        return pre.isCanceled();
    }

    /** Starts a game beside this test with a system property, types the lines into its console and returns all it printed. */
    private static String game(Path run, String property, String lines) throws IOException, InterruptedException {
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                property, "-cp", classPath(), "host.StandInHost", "Dev")
                .directory(run.toFile()).redirectErrorStream(true).start();
        game.getOutputStream().write(lines.getBytes(StandardCharsets.UTF_8));
        game.getOutputStream().close();
        String said = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(game.waitFor(120, TimeUnit.SECONDS));
        return said;
    }

    /** The class path of this test run, for a game started beside it. */
    private static String classPath() {
        List<String> parts = new ArrayList<>();
        for (ClassLoader loader = DevJobsTest.class.getClassLoader(); loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader urls) {
                for (URL url : urls.getURLs()) parts.add(new File(url.getPath()).getPath());
            }
        }
        parts.add(System.getProperty("java.class.path"));
        return String.join(File.pathSeparator, parts);
    }
}
