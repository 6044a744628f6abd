/*
 * The client's own jobs, driven as the player: keys pressed, buttons clicked, packets
 * sent from the server side through the mod's channel, and what the screens and the HUD then say.
 */
package com.cysator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.net.UltraNetwork;

import host.StandInHost;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Angel keys, the option pages, the HUDs and the shows. */
class ClientJobsTest {

    /**
     * Every helper goes through this one shared host, keyed by "Dev" and target/standin, so all
     * tests share a single client, server and player; an open screen, a gate entry or an item left
     * by one test is seen by the next.
     */
    static StandInHost host() {
        return StandInHost.shared("Dev", Path.of("target", "standin"));
    }

    static Minecraft mc() {
        return host().minecraft();
    }

    static ServerPlayer player() {
        return host().player();
    }

    /** Runs console lines; all they printed. */
    static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        // Each line's output is followed by a newline, which keeps one reply per console line;
        // with no lines the result is an empty string.
        for (String line : lines) out.append(host().run(line)).append('\n');
        return out.toString();
    }

    /** Sends a packet from the server to the player and lets it arrive; what the player then sees. */
    static String fromServer(Object packet) {
        // The one tick run after sending is what lets the packet arrive, and the returned text
        // holds only what that tick printed.
        UltraNetwork.toPlayer(player(), packet);
        return run("tick");
    }

    /** Whether the console output holds this text key, as the player reads it (translated when the language file has it). */
    static boolean shows(String seen, String key) {
        // The key is resolved before the search, so the check holds whether or not the language
        // file translates it.
        return seen.contains(net.minecraft.network.chat.Component.m_237115_(key).getString());
    }

    @AfterEach
    void closeScreen() {
        // Closing the screen after every test keeps a screen opened by one test from catching the
        // keys or clicks of the next.
        mc().m_91152_(null);
    }

    /** Forgets the server's sequence gate of the Angel Path, as logging in anew does (other tests number their packets as they like). */
    static void freshAngelPathGate() {
        // Reflection reaches the private static LAST_SEQUENCE map on AngelPath and drops this
        // player's entry, keyed by m_20148_(); any reflective failure, such as a renamed field, is
        // rethrown unchecked so the test fails at once.
        try {
            var gate = com.cysator.angelpath.AngelPath.class.getDeclaredField("LAST_SEQUENCE");
            gate.setAccessible(true);
            ((java.util.Map<?, ?>) gate.get(null)).remove(player().m_20148_());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void angelPathKeyOpensTheBookOnThePath() {
        // The screen is closed first because a key pressed over an open screen does not open the
        // book, as a later test checks; the gate reset keeps sequence numbers left by other tests
        // from carrying over.
        mc().m_91152_(null);
        freshAngelPathGate();
        String seen = run("key key.cysator.angel_path", "tick");
        assertInstanceOf(AngelPathScreen.class, mc().f_91080_, seen);
        assertTrue(shows(seen, "gui.cysator.angel_path.oath"), seen);
    }

    @Test
    void angelArtsKeyOpensTheBookOnTheArts() {
        mc().m_91152_(null);
        freshAngelPathGate();
        String seen = run("key key.cysator.angel_arts", "tick");
        assertInstanceOf(AngelPathScreen.class, mc().f_91080_, seen);
        assertTrue(shows(seen, "angelpath.cysator.art.use"), seen);
    }

    @Test
    void aKeyPressedOverAScreenDoesNotOpenTheBook() {
        // With the options page already open, the Angel Path key must leave that page in place
        // instead of swapping in the book.
        InterfaceOptionsScreen.open();
        run("key key.cysator.angel_path", "tick");
        assertInstanceOf(InterfaceOptionsScreen.class, mc().f_91080_);
    }

    @Test
    void angelDefuseKeyWithoutAFusionIsTurnedDown() {
        mc().m_91152_(null);
        // No fusion is set up here, so the defuse key is expected to print the refusal message.
        String seen = run("key key.cysator.angel_defuse", "tick");
        assertTrue(shows(seen, "message.cysator.angel_defuse.none"), seen);
    }

    @Test
    void interfaceKeyOpensTheOptionsPage() {
        mc().m_91152_(null);
        String seen = run("key key.cysator.interface", "tick");
        assertInstanceOf(InterfaceOptionsScreen.class, mc().f_91080_, seen);
    }

    @Test
    void optionsPageScenesTabShowsTheServersSwitches() {
        InterfaceOptionsScreen.open("scenes");
        String seen = run("tick", "click gui.cysator.interface.section.scenes", "tick");
        assertTrue(shows(seen, "gui.cysator.interface.scene.1"), seen);
    }

    @Test
    void partySettingsOpenLockedWithoutAParty() {
        mc().m_91152_(null);
        PartySettingsScreen.request();
        String seen = run("tick", "tick");
        assertInstanceOf(PartySettingsScreen.class, mc().f_91080_, seen);
        assertTrue(shows(seen, "gui.cysator.party.no_party"), seen);
    }

    @Test
    void worldEventHudShowsTheWaveThenTheResult() {
        mc().m_91152_(null);
        // Two packets for the same event are sent in turn; after the first, the HUD text must name
        // the invasion, and after the second, the result plate must be up.
        String wave = fromServer(new com.cysator.net.WorldEventS2CPacket(1, 0, 7, 2, 5, 4, 9, 0));
        assertTrue(shows(wave, "event.cysator.invasion.name"), wave);
        fromServer(new com.cysator.net.WorldEventS2CPacket(3, 0, 7, 5, 5, 0, 9, 120));
        assertTrue(WorldEventHud.plateUp(), "the won plate is up");
    }

    @Test
    void sceneCancelFromTheServerCutsTheOwnScene() throws Exception {
        mc().m_91152_(null);
        // The scene is started for the client player's own entity id, so the cancel sent to that
        // same id cuts the player's own scene.
        int me = mc().f_91074_.m_19879_();
        fromServer(new com.cysator.net.TransformCutsceneS2CPacket(me, "saiyan", "ssgrades", "supersaiyan", 0xFFD700,
                true, false, "", ""));
        assertTrue(TransformCutsceneClient.playing(), "the scene plays");
        fromServer(new com.cysator.net.SceneCancelS2CPacket(me));
        assertTrue(TransformCutsceneClient.ownStage().wasCut());
        // The test waits 400 ms of wall time after the cut before it expects the fade-out to have
        // ended.
        Thread.sleep(400);
        assertFalse(TransformCutsceneClient.playing(), "faded out after the cut");
    }

    @Test
    void podFoldResetForgetsNoeasGlide() throws Exception {
        // Reflection forces the private static speed field to 3.5, so the reset has a non-zero
        // value to clear; reading 0.0 afterwards shows that the packet zeroed it.
        java.lang.reflect.Field speed = com.butterjaffa.noeabosses.client.PodMotionClient.class.getDeclaredField("speed");
        speed.setAccessible(true);
        speed.setDouble(null, 3.5);
        fromServer(new com.cysator.net.PodFoldResetS2CPacket());
        assertEquals(0.0, com.butterjaffa.noeabosses.client.PodMotionClient.speed());
    }

    @Test
    void aLaunchingPodIsDrawnRaisedAndPutBack() {
        var level = mc().f_91073_;
        // A space pod is created in the client level at 0, 70, 0, and the voyage packet refers to
        // it by its entity id.
        var pod = com.dragonminez.common.init.MainEntities.SPACE_POD.get().m_20615_(level);
        pod.m_6034_(0, 70, 0);
        level.m_7967_(pod);
        fromServer(new com.cysator.net.PodVoyageS2CPacket(0, 987654, pod.m_19879_(), "earth", 0, 70, 0,
                100, 2, false, 0, 0, false));
        var pose = new com.mojang.blaze3d.vertex.PoseStack();
        var pre = new net.minecraftforge.client.event.RenderLivingEvent.Pre<>(pod, 1.0F, pose, null, 0);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(pre);
        // The matrix element m31 is its y translation: it must be above zero after the Pre
        // handlers and back at 0 after Post, which shows that every push made in Pre is popped in
        // Post.
        float lifted = pose.m_85850_().m_252922_().m31();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.client.event.RenderLivingEvent.Post<>(pod, 1.0F, pose, null, 0));
        assertTrue(lifted > 0.0F, "raised by " + lifted);
        assertEquals(0.0F, pose.m_85850_().m_252922_().m31(), "lowered again after the draw");
        // A second voyage packet is sent with the same voyage number, 987654, and the same pod id
        // before the pod is discarded.
        fromServer(new com.cysator.net.PodVoyageS2CPacket(2, 987654, pod.m_19879_(), "earth", 0, 70, 0,
                100, 2, false, 0, 0, false));
        pod.m_146870_();
    }

    @Test
    void anIdleAngelFloats() throws Exception {
        var me = mc().f_91074_;
        fromServer(new com.cysator.net.AngelLookS2CPacket(me.m_20148_(), 1, 0xFFFFFF));
        me.m_6853_(true);
        float lifted = 0;
        // Up to four frames are drawn, 60 ms apart, and the loop stops at the first one that shows
        // a lift, because the float need not show on the very first frame.
        for (int i = 0; i < 4 && lifted <= 0; i++) {
            var pose = new com.mojang.blaze3d.vertex.PoseStack();
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.client.event.RenderLivingEvent.Pre<>(me, 1.0F, pose, null, 0));
            lifted = pose.m_85850_().m_252922_().m31();
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.client.event.RenderLivingEvent.Post<>(me, 1.0F, pose, null, 0));
            Thread.sleep(60);
        }
        assertTrue(lifted > 0.0F, "floats " + lifted);
        // A second look packet with zero values is sent for the player at the end, so later render
        // tests start from it.
        fromServer(new com.cysator.net.AngelLookS2CPacket(me.m_20148_(), 0, 0));
    }

    @Test
    void theVoidDimensionsGetTheirOwnSky() {
        var event = new net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent();
        // Only skyRenderer has run at this point, so exactly four effects must be registered;
        // DestroyerPlanetSky adds beerus_planet to the same event afterwards.
        SparkingEntityRenderers.skyRenderer(event);
        var sky = event.getEffects().get(new net.minecraft.resources.ResourceLocation("cysator", "null_realm"));
        assertInstanceOf(VoidSky.class, sky);
        assertEquals(4, event.getEffects().size());
        // The sky is judged by what it returns: NaN from m_108871_ counts as no cloud level, and a
        // first colour component under 0.1 counts as fog near black.
        assertTrue(Float.isNaN(sky.m_108871_()), "no cloud level");
        assertTrue(sky.m_5927_(new net.minecraft.world.phys.Vec3(1, 1, 1), 1.0F).f_82479_ < 0.1, "the fog fades to black");
        DestroyerPlanetSky.register(event);
        var beerus = event.getEffects().get(new net.minecraft.resources.ResourceLocation("cysator", "beerus_planet"));
        assertTrue(Float.isNaN(beerus.m_108871_()), "Beerus' planet has no clouds");
    }

    @Test
    void testConsoleOpensForAnOperator() {
        mc().m_91152_(null);
        String seen = run("/cysator test", "tick");
        assertInstanceOf(TestConsoleScreen.class, mc().f_91080_, seen);
        assertTrue(shows(seen, "test.cysator.console.run"), seen);
    }

    @Test
    void blackHoleFallPlaysItsStagesUntilStopped() throws Exception {
        mc().m_91152_(null);
        // The rift is placed 40 blocks along z from the player, with destination NONE.
        var at = player().m_20182_().m_82520_(0, 0, 40);
        fromServer(com.cysator.net.BlackHoleRiftS2CPacket.begin(at, 300,
                com.cysator.net.BlackHoleRiftS2CPacket.Destination.NONE));
        assertTrue(BlackHoleRiftClient.playing(), "the fall plays");
        fromServer(com.cysator.net.BlackHoleRiftS2CPacket.cancel());
        assertFalse(BlackHoleRiftClient.playing(), "a cancel stops it");
    }

    @Test
    void podJumpShowsTheWormholeUntilItsEnd() {
        mc().m_91152_(null);
        fromServer(new com.cysator.net.PodJumpS2CPacket(com.cysator.net.PodJumpS2CPacket.BEGIN, 6, 200));
        assertTrue(PodJumpClient.playing(), "the jump plays");
        fromServer(new com.cysator.net.PodJumpS2CPacket(com.cysator.net.PodJumpS2CPacket.CANCEL, 6, 0));
        assertFalse(PodJumpClient.playing(), "cancelled");
    }

    @Test
    void planetArrivalCardShowsTheWorld() {
        mc().m_91152_(null);
        String seen = fromServer(new com.cysator.net.PlanetArrivalS2CPacket("Namek", 7, "planet", 2, "grass", "clear",
                1.0F, "plants", "", 0xFFFFFF, 0x33AA33, true, false));
        assertTrue(PlanetArrivalCard.pending(), "the card waits for its frame");
        // The card waits for a drawn frame, so the test sleeps 400 ms and then ticks, six times
        // over, adding each tick's output to the text; an interrupted sleep is ignored.
        for (int i = 0; i < 6; i++) { try { Thread.sleep(400); } catch (InterruptedException e) { } seen += run("tick"); }
        assertTrue(shows(seen, "hud.cysator.arrival.header"), seen);
    }

    @Test
    void angelReadingMarksShowAboveAll() {
        mc().m_91152_(null);
        var me = mc().f_91074_;
        // One mark is sent carrying the player's own id, placed 3 blocks along x from the player.
        fromServer(new com.cysator.net.AngelReadingS2CPacket(40, java.util.List.of(
                new com.cysator.net.AngelReadingS2CPacket.Mark(me.m_19879_(), 1, 0,
                        (float) me.m_20185_() + 3, (float) me.m_20186_(), (float) me.m_20189_()))));
        assertTrue(com.cysator.client.angel.AngelReadingHud.showing());
    }

    @Test
    void whisDepartureLightsThePillar() {
        mc().m_91152_(null);
        int me = mc().f_91074_.m_19879_();
        fromServer(new com.cysator.net.WhisDepartureS2CPacket(me, com.cysator.net.WhisDepartureS2CPacket.BEGIN));
        var here = player().m_20182_();
        // camera returns a value while the departure plays and null once the cancel has been
        // handled, which is how the test sees both states.
        assertTrue(WhisDepartureClient.camera(here, 1.0F) != null, "the camera films the departure");
        fromServer(new com.cysator.net.WhisDepartureS2CPacket(me, com.cysator.net.WhisDepartureS2CPacket.CANCEL));
        assertTrue(WhisDepartureClient.camera(here, 1.0F) == null, "cleared");
    }

    @Test
    void aWitnessSeesTheFallerStretchedThenGone() {
        var level = mc().f_91073_;
        var other = com.dragonminez.common.init.MainEntities.SPACE_POD.get().m_20615_(level);
        other.m_6034_(player().m_20185_() + 4, player().m_20186_(), player().m_20189_());
        level.m_7967_(other);
        fromServer(new com.cysator.net.FallSeenS2CPacket(other.m_19879_(), com.cysator.net.FallSeenS2CPacket.GONE,
                other.m_20182_().m_82520_(0, 0, 30)));
        var pre = new net.minecraftforge.client.event.RenderLivingEvent.Pre<>(other, 1.0F,
                new com.mojang.blaze3d.vertex.PoseStack(), null, 0);
        // post returns true when the Pre event was cancelled, and that cancel is what keeps the
        // body from being drawn.
        boolean hidden = net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(pre);
        assertTrue(hidden, "a body gone into the hole is not drawn");
        other.m_146870_();
    }

    /** A hidden pod's Pre is cancelled before the LOWEST handlers that push the pose stack, so none pushes unpopped. */
    @Test
    void aHiddenPodIsCancelledBeforeAnyPush() {
        var level = mc().f_91073_;
        var pod = com.dragonminez.common.init.MainEntities.SPACE_POD.get().m_20615_(level);
        pod.m_6034_(player().m_20185_() + 4, player().m_20186_(), player().m_20189_());
        level.m_7967_(pod);
        fromServer(new com.cysator.net.TravelSeenS2CPacket(com.cysator.net.TravelSeenS2CPacket.ARRIVE, pod.m_19879_(),
                -1, pod.m_20182_(), net.minecraft.world.phys.Vec3.f_82478_, 200, 0));
        boolean[] reached = {false};
        java.util.function.Consumer<net.minecraftforge.client.event.RenderLivingEvent.Pre> low = e -> reached[0] = true;
        var bus = net.minecraftforge.common.MinecraftForge.EVENT_BUS;
        // The LOW listener is registered with false for receiving cancelled events, so it runs
        // only if no earlier handler cancelled the Pre; reached staying false proves the cancel
        // came before LOW.
        bus.addListener(net.minecraftforge.eventbus.api.EventPriority.LOW, false,
                net.minecraftforge.client.event.RenderLivingEvent.Pre.class, low);
        boolean hidden = bus.post(new net.minecraftforge.client.event.RenderLivingEvent.Pre<>(pod, 1.0F,
                new com.mojang.blaze3d.vertex.PoseStack(), null, 0));
        // The listener comes off the shared bus before any assertion, so a failure leaves no stray
        // handler behind for other tests.
        bus.unregister(low);
        // A STAY packet for the same pod is sent before the pod is discarded, and the assertion
        // comes last, so all cleanup runs whatever the outcome.
        fromServer(new com.cysator.net.TravelSeenS2CPacket(com.cysator.net.TravelSeenS2CPacket.STAY, pod.m_19879_(),
                -1, pod.m_20182_(), net.minecraft.world.phys.Vec3.f_82478_, 0, 0));
        pod.m_146870_();
        assertTrue(hidden && !reached[0], "cancelled " + hidden + ", reached a later handler " + reached[0]);
    }

    /** Clicks the open screen's button whose label is this text key, as the player reads it. */
    static String click(String key) {
        // The label is resolved the same way as in shows, so the click finds the button whether or
        // not the key is translated; one tick follows so the click takes effect.
        return run("click " + net.minecraft.network.chat.Component.m_237115_(key).getString(), "tick");
    }

    @Test
    void godChamberWindowOpensBesideWhisAndLeaves() {
        mc().m_91152_(null);
        run("/cysator test chamber enter", "tick 40");
        assertTrue(com.cysator.divine.GodChamberRealm.isIn(player()), "in the chamber");
        // The chamber window is asked for through a client-to-server action packet, and a tick
        // later GodChamberScreen must be open.
        UltraNetwork.toServer(new com.cysator.net.GodChamberActionC2SPacket(4, false, 0, 0, 0, 0));
        run("tick");
        assertInstanceOf(GodChamberScreen.class, mc().f_91080_);
        String training = click("gui.cysator.god_trial.tab_training");
        assertTrue(shows(training, "gui.cysator.god_trial.training_header"), training);
        click("gui.cysator.god_chamber.waves.leave");
        // Forty ticks pass after Leave before the realm check, the same wait that entering was
        // given.
        run("tick 40");
        assertFalse(com.cysator.divine.GodChamberRealm.isIn(player()), "the Leave button takes the player out");
    }

    @Test
    void castFightersGetTheirOwnRendererAndSizedOnesTheirSize() {
        var event = new net.minecraftforge.client.event.EntityRenderersEvent.RegisterRenderers();
        SparkingEntityRenderers.onRegisterRenderers(event);
        var context = net.minecraft.client.renderer.entity.EntityRendererProvider.Context.ofClient();
        // Three renderer kinds are checked: HIT gets a CastRenderer and saga_gp_zenoguard a
        // SizeRenderer, both by instance check.
        var hit = event.getRenderers().get(com.cysator.entity.SparkingEntities.HIT.get());
        assertInstanceOf(com.cysator.client.cast.CastRenderer.class, hit.m_174009_(context), "listed in cast_looks.json");
        var zenoguard = event.getRenderers().get(com.cysator.entity.SparkingEntities.ALL_ENTRIES.get("saga_gp_zenoguard").get());
        assertInstanceOf(SizeRenderer.class, zenoguard.m_174009_(context));
        var jiren = event.getRenderers().get(com.cysator.entity.SparkingEntities.JIREN.get());
        // JIREN is compared by exact class, so a subclass of DBSagasRenderer would fail this
        // check.
        assertEquals(com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer.class, jiren.m_174009_(context).getClass());
    }

    @Test
    void theBrandingAndIconPacksAreOffered() {
        var event = new net.minecraftforge.event.AddPackFindersEvent(net.minecraft.server.packs.PackType.CLIENT_RESOURCES);
        BrandingPack.addPack(event);
        FormIconFallbackPack.onAddPacks(event);
        var ids = event.findPacks().stream().map(net.minecraft.server.packs.repository.Pack::m_10446_).toList();
        // Branding must carry the exact id cysator:cysator_branding, while the icon fallback only
        // needs an id that contains cysator_form_icon_fallback.
        assertTrue(ids.contains("cysator:cysator_branding"), ids.toString());
        assertTrue(ids.stream().anyMatch(id -> id.contains("cysator_form_icon_fallback")), ids.toString());
    }

    /** Puts the local player in Combat Flight (flight mode 1, fly skill on) moving down at this speed, and lets a tick pass. */
    static double afterATickInCombatFlight(double down) {
        var me = mc().f_91074_;
        // orElse(null) means a missing stats capability fails with a NullPointerException on the
        // next line.
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, me)
                .orElse(null);
        data.getStatus().setHasCreatedCharacter(true);
        data.getStatus().setFlightMode(1);
        // The fly skill is registered at level 10 and set active, and together with flight mode 1
        // this is what the helper calls Combat Flight.
        data.getSkills().registerDefaultSkill("fly", 10);
        data.getSkills().setSkillActive("fly", true);
        me.m_20334_(0, down, 0);
        run("tick");
        double after = me.m_20184_().f_82480_;
        // Only the flight mode is set back to 0 before returning; the created-character flag and
        // the active fly skill stay on the shared player.
        data.getStatus().setFlightMode(0);
        return after;
    }

    @Test
    void combatFlightHoldsItsHeight() {
        mc().m_91152_(null);
        // A gentle -0.1 descent must come out of one tick at exactly the configured combat flight
        // sink, within 1e-9.
        assertEquals(com.cysator.form.SparkingServerConfig.combatFlightSink(),
                afterATickInCombatFlight(-0.1), 1e-9);
    }

    @Test
    void aDeliberateDescentInCombatFlightIsLeftAlone() {
        mc().m_91152_(null);
        // A faster -0.5 descent must come out unchanged, so only drops slower than this are pulled
        // to the sink.
        assertEquals(-0.5, afterATickInCombatFlight(-0.5), 1e-9);
    }

    @Test
    void theSuperBallRadarPanelShowsWhileHeld() {
        mc().m_91152_(null);
        var me = player();
        // The radar is in the main hand when the packet arrives and is taken away right after; the
        // tick's output already holds the title by then.
        me.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND,
                new net.minecraft.world.item.ItemStack(com.butterjaffa.noeabosses.DeepSpaceItems.SUPER_DRAGON_BALL_RADAR.get()));
        String seen = fromServer(new com.cysator.net.SuperBallScanS2CPacket(true, 7, new byte[] {7, 6, 5, 4, 3, 2, 1}, 0));
        me.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.f_41583_);
        // The byte array is passed as it stands, and by the assertion's message ballIn(7) must
        // read 1.
        assertEquals(1, SuperBallScanHud.ballIn(7), "the one-star ball lies in Universe 7");
        assertTrue(shows(seen, "hud.cysator.super_scan.title"), seen);
    }

    @Test
    void theAtlasAsksWhichUniversesAreCharted() {
        // forget clears what the client knows, so known() can only turn true from an answer to
        // this opened() call, which one tick brings back.
        AtlasUniverseClient.forget();
        AtlasUniverseClient.opened();
        run("tick");
        assertTrue(AtlasUniverseClient.known(), "the server answered");
        // The player has no space flight here, so a refusal must be present and jumping must be
        // refused.
        assertTrue(AtlasUniverseClient.refusal() != null && !AtlasUniverseClient.canJump(), "no jump before space flight");
    }

    @Test
    void theChamberWavePanelShowsDuringTraining() {
        mc().m_91152_(null);
        run("/cysator test chamber enter", "tick 40");
        String seen = run("/cysator test chamber training 4 3 100 mixed", "tick 25");
        assertTrue(shows(seen, "hud.cysator.god_chamber.training"), seen);
        run("/cysator test chamber leave", "tick 40");
        // After leaving, no text in the frame given by GuiGraphics.lastFrame may equal the panel's
        // resolved title.
        String title = net.minecraft.network.chat.Component.m_237115_("hud.cysator.god_chamber.training").getString();
        assertTrue(net.minecraft.client.gui.GuiGraphics.lastFrame().stream().noneMatch(d -> d.text().equals(title)),
                "no panel outside the chamber");
    }

    @Test
    void chargingACatalogTechniqueTurnsTheBodyWithTheHead() {
        var me = mc().f_91074_;
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, me)
                .orElse(null);
        // The first catalog id is used, whichever it is; the test sets f_20883_ 90 degrees off
        // m_146908_() so that the turn has something to undo.
        String id = com.cysator.technique.TechniqueCatalog.ids().iterator().next();
        data.getTechniques().setChargingTechniqueId(id);
        me.f_20883_ = me.m_146908_() + 90F;
        run("tick");
        // The charging id is cleared before the assertion, so a failed check leaves no technique
        // charging on the shared player.
        data.getTechniques().setChargingTechniqueId("");
        assertEquals(me.m_146908_(), me.f_20883_, 1e-4, "the body faces where the head looks while " + id + " charges");
    }

    @Test
    void aSparringListFromTheServerOpensTheFighterSelector() {
        mc().m_91152_(null);
        // The list is sent from the server side, and one tick later the selector must be open,
        // with both fighters' names in the output.
        com.cysator.divine.SparkingNetwork.sendSparringList(player(), "saga_gp_whis", java.util.List.of("saga_hit", "saga_jiren"));
        String seen = run("tick");
        assertInstanceOf(FighterSelectScreen.class, mc().f_91080_, seen);
        assertTrue(seen.contains("Jiren") && seen.contains("Hit"), seen);
    }

    @Test
    void anAngelsYellowPotaraIsDrawnBlack() throws Exception {
        var me = mc().f_91074_;
        var yellow = new net.minecraft.resources.ResourceLocation("dragonminez", "textures/entity/races/yellowpothala.png");
        // The Angel's left pothala is equipped in the head_tech slot so that the client player
        // counts as an Angel for AngelPothalaRender.begin.
        top.theillusivec4.curios.api.CuriosApi.equip(me, "head_tech",
                new net.minecraft.world.item.ItemStack(com.cysator.SparkingItems.ANGEL_POTHALA_LEFT.get()));
        AngelPothalaRender.begin(me);
        try {
            // AngelPothalaTextureMixin swaps the texture RenderType.entityCutout (m_110458_) is made with.
            assertEquals("m_110458_(" + AngelPothalaRender.BLACK + ")", net.minecraft.client.renderer.RenderType.m_110458_(yellow).toString(),
                    "inside the bracket, on an Angel");
        } finally {
            // end runs in finally, so a failed check cannot leave the bracket open for the rest of
            // the shared client.
            AngelPothalaRender.end();
        }
        // Outside the bracket the same call must name the yellow texture unchanged; the comparison
        // is made by toString.
        assertEquals("m_110458_(" + yellow + ")", net.minecraft.client.renderer.RenderType.m_110458_(yellow).toString(), "outside any tracked draw");
        top.theillusivec4.curios.api.CuriosApi.clear(me);
    }

    @Test
    void withSkillsDeluxeLoadedTheFormNamesAreWrittenForIt() throws Exception {
        // host() is called only to make sure the shared game is up before the mod list is touched.
        host();
        // The test adds sdu to ModList, runs apply on a fresh client setup event along with its
        // queued work, and then reads generated_lang.json from the config directory.
        net.minecraftforge.fml.ModList.get().add("sdu");
        var setup = new net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent();
        SduFormNames.apply(setup);
        setup.runEnqueuedWork();
        var file = net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get().resolve("sdu").resolve("generated_lang.json");
        var doc = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(file)).getAsJsonObject();
        assertEquals("Super Saiyan", doc.get("race.dragonminez.saiyan.form.supersaiyan").getAsString());
        assertEquals("Super Saiyan Grades", doc.get("race.dragonminez.stack.group.ssgrades").getAsString());
    }

    /** Whether the client's sound manager is playing this sound of the mod. */
    static boolean playing(net.minecraftforge.registries.RegistryObject<net.minecraft.sounds.SoundEvent> sound) {
        // Only AbstractSoundInstance entries are compared, matched by identity against the
        // registered SoundEvent.
        return mc().m_91106_().playing().stream().anyMatch(i -> i instanceof net.minecraft.client.resources.sounds.AbstractSoundInstance a
                && a.sound() == sound.get());
    }

    @Test
    void aSproutingArrivalBurstsWhereTheServerSays() {
        var at = player().m_20182_();
        // The burst is placed 5 blocks along x from the player.
        fromServer(new com.cysator.net.WorldEventFxS2CPacket(2, at.f_82479_ + 5, at.f_82480_, at.f_82481_, 40));
        assertTrue(playing(com.cysator.sound.UltraSounds.SPROUT_BURST), "the sprout bursts with its sound");
    }

    @Test
    void theStaffPageLeadsToTheChartsAndBackAndClosesWhenTheStaffIsPutAway() throws Exception {
        mc().m_91152_(null);
        run("/cysator test angelpath");
        var inventory = player().m_150109_();
        var staff = net.minecraft.world.item.ItemStack.f_41583_;
        // Every slot that holds a staff is overwritten with f_41583_, and the last staff found is
        // kept in staff.
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (com.cysator.divine.AngelStaffBond.isStaff(inventory.m_8020_(slot))) {
                staff = inventory.m_8020_(slot);
                inventory.m_6836_(slot, net.minecraft.world.item.ItemStack.f_41583_);
            }
        }
        // The staff goes into slot 0 and f_35977_ is set to 0, so the player holds it in hand.
        inventory.m_6836_(0, staff);
        inventory.f_35977_ = 0;
        var me = player();
        try {
            String page = run("/cysator test staff", "tick");
            assertInstanceOf(AngelStaffScreen.class, mc().f_91080_, page);
            String charts = click("gui.cysator.angel_staff.open_charts");
            assertInstanceOf(MultiverseScreen.class, mc().f_91080_, charts);
            // A 200 ms wait of wall time separates opening the charts from clicking Back.
            Thread.sleep(200);
            click("gui.cysator.angel_staff.back");
            run("tick");
            assertInstanceOf(AngelStaffScreen.class, mc().f_91080_, "Back returns to the staff");
            // Emptying the main hand must close the page within one tick.
            me.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.f_41583_);
            run("tick");
            assertEquals(null, mc().f_91080_, "the page closes once the staff is put away");
        } finally {
            // finally puts the staff back in slot 0, since the test has taken it out of the hand.
            inventory.m_6836_(0, staff);
        }
    }

    @Test
    void aServiceButtonRunsItsServiceALockedOneDoesNotAndBackReturns() {
        mc().m_91152_(null);
        // The ran array counts each service's runs: the open service's action must run once, and
        // the locked one, built with false and a reason, must never run.
        int[] ran = {0, 0};
        var open = net.minecraft.network.chat.Component.m_237113_("Open the waves");
        var shut = net.minecraft.network.chat.Component.m_237113_("Train Ultra Instinct");
        // An anonymous Screen serves as the parent, so Back can be checked by identity against
        // that exact instance.
        var parent = new net.minecraft.client.gui.screens.Screen(net.minecraft.network.chat.Component.m_237113_("Whis")) { };
        mc().m_91152_(new WhisServicesScreen(parent, java.util.List.of(
                new WhisServicesScreen.Service(open, true, null, () -> ran[0]++),
                new WhisServicesScreen.Service(shut, false, net.minecraft.network.chat.Component.m_237113_("Not yet"), () -> ran[1]++))));
        run("click Open the waves", "click Train Ultra Instinct");
        assertEquals(1, ran[0], "the open service ran");
        assertEquals(0, ran[1], "the locked one did not");
        click("gui.cysator.angel_staff.back");
        assertTrue(mc().f_91080_ == parent, "Back returns to the screen it came from");
    }
}
