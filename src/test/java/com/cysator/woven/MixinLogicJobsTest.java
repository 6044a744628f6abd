/*
 * The mixin-driven jobs whose logic no other test reaches. The host weaves the
 * mixins, so each test runs the woven target (a private one by reflection, as the game calls it)
 * and checks the effect the job is for.
 */
package com.cysator.woven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.butterjaffa.noeabosses.DeepSpaceCommands;
import com.butterjaffa.noeabosses.DeepSpaceEntities;
import com.butterjaffa.noeabosses.DeepSpaceEvents;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.DestroyerAction;
import com.butterjaffa.noeabosses.DestroyerProgressData;
import com.butterjaffa.noeabosses.DestroyerRoleService;
import com.butterjaffa.noeabosses.MasterFusionService;
import com.butterjaffa.noeabosses.PlanetMissionService;
import com.cysator.Play;
import com.cysator.SparkingItems;
import com.cysator.UltraClientConfig;
import com.cysator.client.TransformCutsceneClient;
import com.cysator.client.dmzlook.DmzLook;
import com.cysator.conquest.Conquest;
import com.cysator.divine.DivinePlay;
import com.cysator.divine.GodChamberRealm;
import com.cysator.divine.Sanctuaries;
import com.cysator.item.AngelPothala;
import com.cysator.journal.Journal;
import com.cysator.journal.Missions;
import com.cysator.net.TransformCutsceneS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.potara.AngelFusionState;
import com.cysator.tournament.TournamentArena;
import com.cysator.tournament.TournamentService;
import com.cysator.tournament.TournamentState;
import com.dragonminez.client.gui.BetaAccessVerificationScreen;
import com.dragonminez.client.gui.InstantTransmissionScreen;
import com.dragonminez.client.gui.quest.QuestNPCDialogueScreen;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.init.item.PothalaPairItem;
import com.dragonminez.common.network.ITTargetEntry;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/**
 * Each test drives the running host through Play and these reflective helpers. Several tests undo
 * what they change (open screen, level, spawned entities, config switches, fusion) so later tests
 * start from the usual state.
 */
class MixinLogicJobsTest {

    /** Calls a method the class declares (a private one as well), as the game calls it. */
    static Object call(Class<?> owner, Object self, String name, Object... args) throws Throwable {
        // Only methods the class itself declares are searched, not inherited ones, and a match is
        // by name and argument count alone. Argument types are left to invoke, which unboxes, so
        // passing 0 reaches an int parameter such as selectDestination's.
        for (Method m : owner.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            // Without this, invoking a private method throws IllegalAccessException.
            m.setAccessible(true);
            try {
                // self is null for static targets, as with
                // DeepSpaceEvents.attemptPlanetDestruction and
                // MasterFusionService.consumeForceLeftPotara.
                return m.invoke(self, args);
            } catch (InvocationTargetException e) {
                // Rethrows the target's own exception, so a failure inside the woven code reaches
                // the test as itself and not wrapped in InvocationTargetException.
                throw e.getCause();
            }
        }
        // Reached only when no declared method matched, and the message names it, for example
        // InstantTransmissionScreen.loadDestinations.
        throw new NoSuchMethodException(owner.getSimpleName() + "." + name);
    }

    /**
     * Reads a field declared by owner, private ones included. Owner is passed apart from self
     * because getDeclaredField does not look into superclasses.
     */
    static Object get(Object self, Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(self);
    }

    /**
     * Writes a field found the same way. A boxed Integer is unboxed by Field.set when the field is
     * an int, as with panelX below.
     */
    static void set(Object self, Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(self, value);
    }

    /** The translation key of a widget's label, or its text. */
    static String label(AbstractWidget w) {
        // Translatable labels give their key, for example gui.cysator.god_chamber.train, which the
        // tests below look up by. Other labels give their plain text.
        return w.m_6035_().m_214077_() instanceof TranslatableContents t ? t.m_237508_() : w.m_6035_().getString();
    }

    /** GodChamberButtonMixin: Whis' dialogue gets his service buttons, and the God Chamber one takes a God Ki holder in. */
    @Test
    void whisDialogueOffersHisServicesAndTheChamberButtonTakesThePlayerIn() throws Throwable {
        Play.character("human");
        // Switches God Ki on, so the player is a holder the chamber takes in.
        Play.run("/cysator test godki on");
        // The spawned Whis is removed in the finally block.
        QuestNPCEntity whis = DivinePlay.npc("master_whis", "Whis");
        var mc = Play.host().minecraft();
        try {
            // The last argument is this Whis's entity id, which ties the dialogue to him.
            QuestNPCDialogueScreen dialogue = new QuestNPCDialogueScreen("whis", List.of(), List.of(), List.of(), true, whis.m_19879_());
            // The screen is opened before the panel is laid out, so its own fields are set when
            // panelX is worked out from one of them.
            mc.m_91152_(dialogue);
            set(dialogue, QuestNPCDialogueScreen.class, "panelX", dialogue.f_96543_ / 2 - 100);
            set(dialogue, QuestNPCDialogueScreen.class, "panelW", 200);
            // initButtons is private, and the buttons are placed against the panelX and panelW
            // just set by hand.
            call(QuestNPCDialogueScreen.class, dialogue, "initButtons");

            // Keyed by label; two widgets with the same label would leave only the last one in the
            // map.
            Map<String, AbstractWidget> buttons = new HashMap<>();
            dialogue.m_6702_().forEach(w -> buttons.put(label((AbstractWidget) w), (AbstractWidget) w));
            assertTrue(buttons.containsKey("gui.cysator.angel_path.button"), buttons.keySet().toString());
            AbstractWidget potara = buttons.get("gui.cysator.angel_potara.button");
            assertFalse(potara.f_93623_, "Angel Potara waits for the Godfall saga");

            ((Button) buttons.get("gui.cysator.god_chamber.train")).m_5691_();
            Play.run("tick");
            assertTrue(GodChamberRealm.isIn(Play.player()), "the chamber request reached the server");
        } finally {
            // Removes Whis, takes the player out of the chamber and closes the screen, even when
            // an assertion failed.
            whis.m_146870_();
            Play.run("/cysator test chamber leave");
            mc.m_91152_(null);
        }
    }

    @SuppressWarnings("unchecked")
    static List<String> names(InstantTransmissionScreen screen) throws Exception {
        // The rows the screen lists, in order, by the name each private destinations entry shows.
        return ((List<ITTargetEntry>) get(screen, InstantTransmissionScreen.class, "destinations")).stream().map(ITTargetEntry::getName).toList();
    }

    /** TransmissionGroupsMixin: one person in two levels is one row, which opens into its levels and back. */
    @Test
    @SuppressWarnings("unchecked")
    void aPersonInTwoLevelsIsOneRowThatOpensIntoItsLevels() throws Throwable {
        // Three entries: Goku in two levels and Vegeta in one.
        InstantTransmissionScreen screen = new InstantTransmissionScreen(List.of(
                new ITTargetEntry(ITTargetEntry.Type.PARTY, "g", "Goku", "minecraft:overworld", true),
                new ITTargetEntry(ITTargetEntry.Type.PARTY, "g", "Goku", "dragonminez:kaio_planet", true),
                new ITTargetEntry(ITTargetEntry.Type.PARTY, "v", "Vegeta", "minecraft:overworld", true)), 0);
        // Grouping by person folds Goku's two entries into one row, so three entries give the two
        // rows Goku and Vegeta.
        call(InstantTransmissionScreen.class, screen, "loadDestinations");
        assertEquals(List.of("Goku", "Vegeta"), names(screen));

        // Row 0 opens Goku's group: a back row followed by one row per level. Opening a group
        // picks nothing, so selectedIndex stays -1.
        call(InstantTransmissionScreen.class, screen, "selectDestination", 0);
        assertEquals(List.of("\u2039 Goku", "Overworld", "Kaio Planet"), names(screen));
        assertEquals(-1, get(screen, InstantTransmissionScreen.class, "selectedIndex"));
        // Row 2 is now Kaio Planet, a level, so the selection passes through and selectedIndex
        // becomes 2.
        call(InstantTransmissionScreen.class, screen, "selectDestination", 2);
        assertEquals(2, get(screen, InstantTransmissionScreen.class, "selectedIndex"), "a level goes through to DragonMineZ");

        // Row 0 is now the back row, which restores the grouped list.
        call(InstantTransmissionScreen.class, screen, "selectDestination", 0);
        assertEquals(List.of("Goku", "Vegeta"), names(screen));
    }

    /** NoeaSanctuaryShieldMixin: a blast at a sanctuary's world is stopped and the shooter told why. */
    @Test
    void aBlastAtASanctuaryWorldIsStoppedAndTheShooterTold() throws Throwable {
        ServerPlayer p = Play.player();
        var world = DeepSpaceEntities.PLANET.get().m_20615_(p.m_284548_());
        // The world gets the id Sanctuaries gives body 6, which makes it a sanctuary's world.
        world.configure(Sanctuaries.bodyId(6), 7L, 1, 0, 0.0, 0);
        KiBlastEntity blast = new KiBlastEntity(p.m_284548_(), p);
        // attemptPlanetDestruction is static and private, so it is called with a null self.
        call(DeepSpaceEvents.class, null, "attemptPlanetDestruction", blast, world);
        assertTrue(blast.m_213877_(), "the blast is gone");
        // A tick delivers the message to the shooter before Play.told checks it.
        Play.run("tick");
        assertTrue(Play.told("message.cysator.sanctuary.indestructible"));

        // The same world reconfigured under an id that is not a sanctuary's.
        world.configure(4242L, 7L, 1, 0, 0.0, 0);
        KiBlastEntity other = new KiBlastEntity(p.m_284548_(), p);
        call(DeepSpaceEvents.class, null, "attemptPlanetDestruction", other, world);
        assertTrue(world.isDetonating(), "any other world is Noea's to destroy");
    }

    /** NoeaAbandonedWavesMixin, NoeaMissionLifecycleMixin: a mission Noea starts while the player acts on its world begins a campaign he leads. */
    @Test
    void noeasMissionStartBeginsACampaignLedByTheActingPlayer() throws Throwable {
        Play.character("human");
        // Stops any running campaign, so the null check on the campaign below starts from a clean
        // state.
        Play.run("/cysator test stop");
        DeepSpaceTravel.setStoryCompleted(Play.player(), true);
        ServerPlayer p = Play.player();
        // The player is moved into deep space, where the body is spawned and entered from.
        p.m_8999_(Play.host().server().m_129880_(DeepSpaceTravel.SPACE), 0.5, 200, 0.5, 0, 0);
        var body = DeepSpaceEntities.PLANET.get().m_20615_(p.m_284548_());
        // The id is 7,000,000 plus nanoTime modulo 1,000,000, a fresh id for each run, so no
        // campaign left on an earlier run's planet is found.
        body.configure(7_000_000L + System.nanoTime() % 1_000_000L, 42L, 3, 0, 0.0, 1);
        // The body sits 30 blocks below the player.
        body.m_7678_(0.5, 170, 0.5, 0, 0);
        DeepSpaceTravel.completePlanetEntry(p, body);
        int x = (int) Math.floor(p.m_20185_()), z = (int) Math.floor(p.m_20189_());
        // Lays an 81 by 81 floor at y 79 (dx and dz from -40 to 40 inclusive) around the landing
        // spot, so the player has ground to stand on while the mission runs.
        for (int dx = -40; dx <= 40; dx++) {
            for (int dz = -40; dz <= 40; dz++) {
                p.m_284548_().m_7731_(new BlockPos(x + dx, 79, z + dz), Blocks.f_50069_.m_49966_(), 2);
            }
        }
        // The id of the world the player landed on, used for every campaign lookup below.
        long planet = Conquest.planetOf(p);
        assertEquals(null, Conquest.campaign(Play.host().server(), planet));
        try {
            // Action 0 is started while the player stands on that world, which is the case the
            // campaign is tied to.
            PlanetMissionService.action(p, planet, 0);
            // Twenty ticks give the campaign time to begin before it is checked.
            Play.run("tick 20");
            assertNotNull(Conquest.campaign(Play.host().server(), planet), "the campaign began");
            assertTrue(Conquest.abandonedStart(p, planet), "Noea's completion is left to the campaign");
            // The description names the acting player, Dev, as the one leading the campaign.
            assertTrue(Conquest.describe(p).contains("Dev"), Conquest.describe(p));
        } finally {
            Play.run("/cysator test stop");
            // Takes the player back out of the planet's level, so later tests do not start there.
            p.m_8999_(Play.host().server().m_129783_(), 0.5, 64.0, 0.5, 0.0F, 0.0F);
        }
    }

    /** SkillPurchaseGateMixin: God Ki is earned in the chamber, not bought, while the switch says so. */
    @Test
    void godKiIsNotForSaleWhileTheSwitchSaysSo() {
        Play.character("human");
        // A million points rules out cost as the reason a purchase fails, leaving only the gate.
        Play.stats().getResources().setTrainingPoints(1_000_000);
        Play.config("godki.godKiPurchasable", false);
        // The purchase goes through the real client-to-server packet, the path the gate
        // intercepts.
        NetworkHandler.sendToServer(new UpdateSkillC2S("godkienhancement", UpdateSkillC2S.SkillAction.PURCHASE));
        Play.run("tick");
        assertTrue(Play.told("message.cysator.god_ki.chamber_only"));
        // The skill stays at level 0, so nothing was bought as well as the refusal being sent.
        assertEquals(0, Play.stats().getSkills().getSkillLevel("godkienhancement"));
    }

    /** RingTargetMixin: two players fighting each other in the ring may target each other, from any distance. */
    @Test
    void ringFoesMayTargetEachOther() {
        Play.run("/cysator travel arena");
        // Forty ticks let the travel to the arena settle before positions are read.
        Play.run("tick 40");
        ServerPlayer dev = Play.player();
        ServerLevel arena = dev.m_284548_();
        var server = Play.host().server();
        // A second player with the offline-style UUID for the name Rival, built from the same
        // profile format the server uses for offline names.
        ServerPlayer friend = new ServerPlayer(server, arena,
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Rival".getBytes()), "Rival"));
        server.m_6846_().placeNewPlayer(friend);
        // The rival stands two blocks from Dev along x, beyond the 1.0 reach passed to canAttack
        // below.
        friend.m_8999_(arena, dev.m_20185_() + 2, dev.m_20186_(), dev.m_20189_(), 0, 0);
        BlockPos ring = TournamentArena.ringCentre(arena, dev.m_20183_(), TournamentState.Kind.TENKAICHI);
        TournamentState state = TournamentService.open(arena, ring, TournamentState.Kind.TENKAICHI);
        try {
            TournamentService.enter(state, dev, 0);
            TournamentService.enter(state, friend, 1);
            // Before the fight the tournament has no say, so DragonMineZ's own reach check refuses
            // at a reach of 1.0.
            assertFalse(TargetHelper.canAttack(dev, friend, 1.0), "before the fight DragonMineZ decides (out of reach)");

            assertTrue(TournamentService.begin(state, arena));
            // Waits up to 20 beats of 20 ticks, at most 400 ticks, and stops as soon as the phase
            // is FIGHTING.
            for (int beat = 0; beat < 20 && state.phase() != TournamentState.Phase.FIGHTING; beat++) Play.run("tick 20");
            assertEquals(TournamentState.Phase.FIGHTING, state.phase());
            // The same 1.0 reach now succeeds, and in the other direction, because ring foes may
            // target each other from any distance.
            assertTrue(TargetHelper.canAttack(friend, dev, 1.0));
        } finally {
            // Aborts the tournament, removes the rival from the player list and the world, and
            // moves Dev back out, even after a failure.
            TournamentService.abort(state, arena);
            server.m_6846_().remove(friend);
            friend.m_146870_();
            dev.m_8999_(server.m_129783_(), 0.5, 64.0, 0.5, 0.0F, 0.0F);
        }
    }

    /** AngelPothalaPairId/Match: an Angel earring pairs with its twin, and the left one fuses and is spent. */
    @Test
    void theAngelLeftEarringFusesAndIsSpent() throws Throwable {
        Play.character("human");
        ServerPlayer p = Play.player();
        ItemStack left = new ItemStack(SparkingItems.ANGEL_POTHALA_LEFT.get());
        // The left earring carries the shared pair id, so it matches its twin.
        assertEquals(AngelPothala.SHARED_PAIR, PothalaPairItem.getPairId(left));

        // consumeForceLeftPotara is private and static. Its Boolean result says the fusion took
        // place.
        assertEquals(Boolean.TRUE, call(MasterFusionService.class, null, "consumeForceLeftPotara", p, left));
        assertTrue(left.m_41619_(), "the earring is used up");
        assertTrue(AngelFusionState.isFused(p));
        // Reverting keeps later tests from starting fused.
        MasterFusionService.revert(p, false);
        assertFalse(AngelFusionState.isFused(p));
    }

    /** NoeaShenronMixin, NoeaSparVictoryMixin: only a dragon that came and a spar won against Noea's master count in the Journal. */
    @Test
    void shenronsComingAndASparWonAreCounted() {
        Play.character("human");
        ServerPlayer p = Play.player();
        // Totals are read first and compared as differences, since the Journal keeps counts from
        // earlier tests.
        long dragons = Journal.of(p).total(Missions.Trigger.DRAGON);
        long spars = Journal.of(p).total(Missions.Trigger.SPARS_WON);
        // A summon that returns 0 brought no dragon, so the DRAGON total must not move.
        assertEquals(0, DeepSpaceCommands.summonShenron(p, "zalama"), "no dragon comes in the stand-in");
        MasterFusionService.recordSparVictory(p, "whis");
        assertEquals(dragons, Journal.of(p).total(Missions.Trigger.DRAGON));
        assertEquals(spars + 1, Journal.of(p).total(Missions.Trigger.SPARS_WON));
    }

    /** NoeaDestroyerTrainingMixin: Beerus hands his training to Whis when Whis stands near; one session either way. */
    @Test
    void beerusHandsHisTrainingToWhisNearby() {
        ServerPlayer p = Play.player();
        Entity beerus = DivinePlay.master("dragonminez:master_beerus");
        Entity whis = null;
        try {
            // Baseline for the training-point count, since earlier sessions are kept.
            int points = DestroyerProgressData.get(p).trainingPoints();
            // Asked to train with Whis while he is absent, Beerus holds the session himself, which
            // adds one point.
            DestroyerRoleService.handle(p, DestroyerAction.TRAIN_WITH_WHIS, beerus.m_19879_());
            assertEquals(points + 1, DestroyerProgressData.get(p).trainingPoints(), "without Whis, Beerus trains");

            whis = DivinePlay.master("dragonminez:master_whis");
            // With Whis near, the same call adds exactly one more point. That makes the total
            // points plus 2: his session replaces Beerus's rather than adding to it.
            DestroyerRoleService.handle(p, DestroyerAction.TRAIN_WITH_WHIS, beerus.m_19879_());
            assertEquals(points + 2, DestroyerProgressData.get(p).trainingPoints(), "Whis' session instead of Beerus'");
        } finally {
            beerus.m_146870_();
            // whis is still null if the first assertion failed before he was spawned.
            if (whis != null) whis.m_146870_();
        }
    }

    /** DmzLookButtonMixin: on a plain DragonMineZ screen a vanilla button is painted in the glass look, unless switched off. */
    @Test
    void aPlainDmzScreensButtonTakesTheGlassLook() throws Throwable {
        var mc = Play.host().minecraft();
        // Serves as a plain DragonMineZ screen with no look of its own.
        var screen = new BetaAccessVerificationScreen(null, "Dev");
        mc.m_91152_(screen);
        Button ok = Button.m_253074_(Component.m_237113_("OK"), b -> { }).m_252987_(10, 10, 80, 20).m_253136_();
        GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
        // Baseline, since the hit counter is kept from earlier renders.
        int glass = DmzLook.hits(DmzLook.Hook.PLAIN_BUTTON);
        try {
            // The look applies only between a screen's Render.Pre and Render.Post, so the button
            // is drawn inside that pass.
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, g, 0, 0, 0f));
            ok.m_88315_(g, 0, 0, 0f);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, g, 0, 0, 0f));
            assertEquals(glass + 1, DmzLook.hits(DmzLook.Hook.PLAIN_BUTTON));

            UltraClientConfig.setRestyleDmzMenus(false);
            // A new pass is opened with the switch off. Drawing the button again leaves the count
            // unchanged.
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, g, 0, 0, 0f));
            ok.m_88315_(g, 0, 0, 0f);
            assertEquals(glass + 1, DmzLook.hits(DmzLook.Hook.PLAIN_BUTTON), "menus.restyleDmzMenus off leaves vanilla's button");
        } finally {
            UltraClientConfig.setRestyleDmzMenus(true);
            // Turns the switch back on and closes the pass opened before the second draw, so no
            // pass is left open for later tests.
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, g, 0, 0, 0f));
            mc.m_91152_(null);
        }
    }

    /** The colour the last frame drew a text in. */
    static int colour(String text) {
        // reduce keeps the last match, so when a text was drawn more than once the latest draw
        // counts. orElseThrow fails if it was never drawn this frame.
        return GuiGraphics.currentFrame().stream().filter(d -> d.text().equals(text)).reduce((a, b) -> b).orElseThrow().color();
    }

    /** DmzLookFieldMixin, DmzLookBlitMixin: on a plain screen a text field's frame becomes the dent and grey labels turn light. */
    @Test
    void aPlainDmzScreensFieldAndLabelsTakeTheLook() {
        var mc = Play.host().minecraft();
        var screen = new BetaAccessVerificationScreen(null, "Dev");
        mc.m_91152_(screen);
        EditBox box = new EditBox(mc.f_91062_, 10, 10, 100, 20, Component.m_237113_("code"));
        GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
        try {
            // The pass is opened before the baseline is read, so only the field's own draw is
            // counted.
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, g, 0, 0, 0f));
            int dents = DmzLook.hits(DmzLook.Hook.PLAIN_FIELD);
            box.m_88315_(g, 0, 0, 0f);
            assertEquals(dents + 1, DmzLook.hits(DmzLook.Hook.PLAIN_FIELD), "the box-wide black fill becomes the dent");
            // A label drawn in 0x404040 inside the pass comes out as 0xFFD5DCEC.
            g.m_280056_(mc.f_91062_, "Grey label", 0, 0, 0x404040, false);
            assertEquals(0xFFD5DCEC, colour("Grey label"));
            // Any other colour, here 0xFF0000, is left as given.
            g.m_280056_(mc.f_91062_, "Red label", 0, 0, 0xFF0000, false);
            assertEquals(0xFF0000, colour("Red label"));
        } finally {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, g, 0, 0, 0f));
            mc.m_91152_(null);
        }
        // Drawn after Render.Post has closed the pass, the same grey stays 0x404040.
        g.m_280056_(mc.f_91062_, "Plain label", 0, 0, 0x404040, false);
        assertEquals(0x404040, colour("Plain label"), "outside the pass labels stay");
    }

    /** CameraCinematicMixin: the player's own transformation scene takes the camera off him. */
    @Test
    void theTransformationSceneTakesTheCamera() throws Throwable {
        var mc = Play.host().minecraft();
        // Closes any open screen before the scene starts.
        mc.m_91152_(null);
        // The player's own entity id, so the scene is his own and not one he watches.
        int me = mc.f_91074_.m_19879_();
        UltraNetwork.toPlayer(Play.player(), new TransformCutsceneS2CPacket(me, "saiyan", "ssgrades", "supersaiyan",
                0xFFD700, true, false, "", ""));
        // A tick delivers the packet to the client.
        Play.run("tick");
        try {
            assertTrue(TransformCutsceneClient.playing(), "the scene plays");
            Camera cam = new Camera();
            Vec3 eyes = mc.f_91074_.m_146892_();
            // Tries up to 60 times, 50 ms apart (about three seconds), until the camera meets the
            // condition asserted after the loop. The camera is set up again on each try.
            for (int i = 0; i < 60 && !cam.m_90594_(); i++) {
                cam.m_90575_(mc.f_91073_, mc.f_91074_, false, false, 1f);
                if (!cam.m_90594_()) Thread.sleep(50);
            }
            assertTrue(cam.m_90594_(), "the scene films from its own camera");
            // The camera must be more than 0.5 blocks from the eye position taken before the scene
            // moved it.
            assertTrue(cam.m_90583_().m_82554_(eyes) > 0.5, "away from the eyes: " + cam.m_90583_());
        } finally {
            // Cancels the scene even when an assertion failed, so the camera is handed back to the
            // player.
            TransformCutsceneClient.cancel(me);
        }
    }
}
