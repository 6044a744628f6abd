/*
 * The mixin-driven jobs J8-24 and J8-27..36 whose logic no other test reaches. The stand-in host
 * weaves no mixins, so each test calls the mixin's own handler (reflectively, as the woven target
 * would) on a test subclass of the mixin where the handler needs an instance, and checks the effect
 * the job is for.
 */
package com.cysator.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.butterjaffa.noeabosses.DeepSpaceEntities;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.PlanetMissionData;
import com.cysator.SparkingItems;
import com.cysator.UltraClientConfig;
import com.cysator.client.TransformCutsceneClient;
import com.cysator.client.dmzlook.DmzLook;
import com.cysator.client.dmzlook.DmzWidgets;
import com.cysator.mixin.client.DmzLookBlitMixin;
import com.cysator.mixin.client.DmzLookFieldMixin;
import com.cysator.conquest.Conquest;
import com.cysator.divine.G3;
import com.cysator.divine.GodChamberRealm;
import com.cysator.divine.Sanctuaries;
import com.cysator.dmz.mixin.RingTargetMixin;
import com.cysator.dmz.mixin.SkillPurchaseGateMixin;
import com.cysator.g4.Play;
import com.cysator.item.AngelPothala;
import com.cysator.journal.Journal;
import com.cysator.journal.Missions;
import com.cysator.mixin.client.CameraCinematicMixin;
import com.cysator.mixin.client.GodChamberButtonMixin;
import com.cysator.net.TransformCutsceneS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.potara.AngelFusionState;
import com.cysator.tournament.TournamentArena;
import com.cysator.tournament.TournamentService;
import com.cysator.tournament.TournamentState;
import com.dragonminez.client.gui.BetaAccessVerificationScreen;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class MixinLogicJobsTest {

    /** Calls a mixin's handler by name, as its woven target would; self is null for a static handler. */
    static Object hook(Class<?> mixin, Object self, String name, Object... args) throws Throwable {
        for (Method m : mixin.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            m.setAccessible(true);
            try {
                return m.invoke(self, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        throw new NoSuchMethodException(mixin.getSimpleName() + "." + name);
    }

    /** Sets a field the mixin declares (a @Shadow is a plain field of the unwoven class). */
    static void set(Object self, Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(self, value);
    }

    static Object get(Object self, Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(self);
    }

    /** The translation key of a widget's label, or its text. */
    static String label(AbstractWidget w) {
        return w.m_6035_().m_214077_() instanceof TranslatableContents t ? t.m_237508_() : w.m_6035_().getString();
    }

    // ---------------------------------------------------------------- J8-24

    /** The dialogue screen with GodChamberButtonMixin's members, as the woven QuestNPCDialogueScreen has them. */
    static final class WhisDialogue extends GodChamberButtonMixin {
        WhisDialogue() {
            super(Component.m_237113_("Whis"));
        }
    }

    /** J8-24: Whis' dialogue gets his service buttons, and the God Chamber one takes a God Ki holder in. */
    @Test
    void whisDialogueOffersHisServicesAndTheChamberButtonTakesThePlayerIn() throws Throwable {
        Play.character("human");
        Play.run("/cysator test godki on");
        QuestNPCEntity whis = G3.npc("master_whis", "Whis");
        var mc = Play.host().minecraft();
        try {
            WhisDialogue dialogue = new WhisDialogue();
            mc.m_91152_(dialogue);
            set(dialogue, GodChamberButtonMixin.class, "npcId", "whis");
            set(dialogue, GodChamberButtonMixin.class, "panelX", dialogue.f_96543_ / 2 - 100);
            set(dialogue, GodChamberButtonMixin.class, "panelW", 200);
            hook(GodChamberButtonMixin.class, dialogue, "cysator$whisButtons", new CallbackInfo("initButtons", false));

            Map<String, AbstractWidget> buttons = new HashMap<>();
            dialogue.m_6702_().forEach(w -> buttons.put(label((AbstractWidget) w), (AbstractWidget) w));
            assertTrue(buttons.containsKey("gui.cysator.angel_path.button"), buttons.keySet().toString());
            AbstractWidget potara = buttons.get("gui.cysator.angel_potara.button");
            assertFalse(potara.f_93623_, "Angel Potara waits for the Godfall saga");

            ((Button) buttons.get("gui.cysator.god_chamber.train")).m_5691_();
            Play.run("tick");
            assertTrue(GodChamberRealm.isIn(Play.player()), "the chamber request reached the server");
        } finally {
            whis.m_146870_();
            Play.run("/cysator test chamber leave");
            mc.m_91152_(null);
        }
    }

    // ---------------------------------------------------------------- J8-27

    /** An Instant Transmission destination as DragonMineZ' MasterEntry holds it. */
    static final class Entry {
        String name;
        String dimension;

        Entry(String name, String dimension) {
            this.name = name;
            this.dimension = dimension;
        }
    }

    static final class TransmissionList extends TransmissionGroupsMixin {
    }

    static List<String> names(List<Object> rows) {
        return rows.stream().map(e -> ((Entry) e).name).toList();
    }

    /** J8-27: one person in two levels is one row, which opens into its levels and back. */
    @Test
    void aPersonInTwoLevelsIsOneRowThatOpensIntoItsLevels() throws Throwable {
        TransmissionList screen = new TransmissionList();
        List<Object> rows = new ArrayList<>(List.of(new Entry("Goku", "minecraft:overworld"),
                new Entry("Goku", "dragonminez:kaio_planet"), new Entry("Vegeta", "minecraft:overworld")));
        set(screen, TransmissionGroupsMixin.class, "destinations", rows);
        hook(TransmissionGroupsMixin.class, screen, "cysator$groupBy", new CallbackInfo("loadDestinations", false));
        assertEquals(List.of("Goku", "Vegeta"), names(rows));

        CallbackInfo open = new CallbackInfo("selectDestination", true);
        hook(TransmissionGroupsMixin.class, screen, "cysator$expand", 0, open);
        assertTrue(open.isCancelled());
        assertEquals(List.of("\u2039 Goku", "Overworld", "Kaio Planet"), names(rows));
        CallbackInfo level = new CallbackInfo("selectDestination", true);
        hook(TransmissionGroupsMixin.class, screen, "cysator$expand", 2, level);
        assertFalse(level.isCancelled(), "a level goes through to DragonMineZ");

        hook(TransmissionGroupsMixin.class, screen, "cysator$expand", 0, new CallbackInfo("selectDestination", true));
        assertEquals(List.of("Goku", "Vegeta"), names(rows));
    }

    // ---------------------------------------------------------------- J8-28

    /** J8-28 (NoeaSanctuaryShieldMixin): a blast at a sanctuary's world is stopped and the shooter told why. */
    @Test
    void aBlastAtASanctuaryWorldIsStoppedAndTheShooterTold() throws Throwable {
        ServerPlayer p = Play.player();
        var world = DeepSpaceEntities.PLANET.get().m_20615_(p.m_284548_());
        world.configure(Sanctuaries.bodyId(6), 7L, 1, 0, 0.0, 0);
        KiBlastEntity blast = new KiBlastEntity(p.m_284548_(), p);
        CallbackInfo shot = new CallbackInfo("attemptPlanetDestruction", true);
        hook(NoeaSanctuaryShieldMixin.class, null, "cysator$sanctuaryStands", blast, world, shot);
        assertTrue(shot.isCancelled());
        assertTrue(blast.m_213877_(), "the blast is gone");
        Play.run("tick");
        assertTrue(Play.told("message.cysator.sanctuary.indestructible"));

        world.configure(4242L, 7L, 1, 0, 0.0, 0);
        CallbackInfo other = new CallbackInfo("attemptPlanetDestruction", true);
        hook(NoeaSanctuaryShieldMixin.class, null, "cysator$sanctuaryStands", new KiBlastEntity(p.m_284548_(), p), world, other);
        assertFalse(other.isCancelled(), "any other world is Noea's to destroy");
    }

    // ---------------------------------------------------------------- J8-29

    static final class MissionData extends NoeaMissionLifecycleMixin {
    }

    /** J8-29: a mission Noea starts while the player acts on its world begins a campaign he leads. */
    @Test
    void noeasMissionStartBeginsACampaignLedByTheActingPlayer() throws Throwable {
        Play.character("human");
        Play.run("/cysator test stop");
        DeepSpaceTravel.setStoryCompleted(Play.player(), true);
        ServerPlayer p = Play.player();
        p.m_8999_(Play.host().server().m_129880_(DeepSpaceTravel.SPACE), 0.5, 200, 0.5, 0, 0);
        var body = DeepSpaceEntities.PLANET.get().m_20615_(p.m_284548_());
        body.configure(7_000_000L + System.nanoTime() % 1_000_000L, 42L, 3, 0, 0.0, 1);
        body.m_7678_(0.5, 170, 0.5, 0, 0);
        DeepSpaceTravel.completePlanetEntry(p, body);
        int x = (int) Math.floor(p.m_20185_()), z = (int) Math.floor(p.m_20189_());
        for (int dx = -40; dx <= 40; dx++) {
            for (int dz = -40; dz <= 40; dz++) {
                p.m_284548_().m_7731_(new BlockPos(x + dx, 79, z + dz), Blocks.f_50069_.m_49966_(), 2);
            }
        }
        long planet = Conquest.planetOf(p);
        assertEquals(null, Conquest.campaign(Play.host().server(), planet));
        try {
            // PlanetMissionService.action, bracketed by NoeaAbandonedWavesMixin; inside it Noea's
            // mission data starts a mission for an owner who is not here.
            hook(NoeaAbandonedWavesMixin.class, null, "cysator$actionIn", p, planet, 0, new CallbackInfo("action", false));
            UUID owner = UUID.randomUUID();
            PlanetMissionData.Mission mission = PlanetMissionData.get(p.m_284548_()).start(planet, owner, "Conquest", 1000.0, 0);
            hook(NoeaMissionLifecycleMixin.class, new MissionData(), "cysator$started", planet, owner, "Conquest", 1000.0, 0,
                    new CallbackInfoReturnable<>("start", false, mission));
            hook(NoeaAbandonedWavesMixin.class, null, "cysator$actionOut", p, planet, 0, new CallbackInfo("action", false));
            Play.run("tick 20");
            assertNotNull(Conquest.campaign(Play.host().server(), planet), "the campaign began");
            assertTrue(Conquest.abandonedStart(p, planet), "Noea's completion is left to the campaign");
            assertTrue(Conquest.describe(p).contains("Dev"), Conquest.describe(p));
        } finally {
            Play.run("/cysator test stop");
            p.m_8999_(Play.host().server().m_129783_(), 0.5, 64.0, 0.5, 0.0F, 0.0F);
        }
    }

    // ---------------------------------------------------------------- J8-30

    static final class SkillBuy extends SkillPurchaseGateMixin {
    }

    /** J8-30 (SkillPurchaseGateMixin): God Ki is earned in the chamber, not bought, unless the switch allows it. */
    @Test
    void godKiIsNotForSaleUnlessTheSwitchAllowsIt() throws Throwable {
        Play.character("human");
        SkillBuy buy = new SkillBuy();
        set(buy, SkillPurchaseGateMixin.class, "skillName", "godkienhancement");
        set(buy, SkillPurchaseGateMixin.class, "action", UpdateSkillC2S.SkillAction.PURCHASE);
        Play.config("godki.godKiPurchasable", false);
        CallbackInfo refused = new CallbackInfo("lambda$handle$0", true);
        hook(SkillPurchaseGateMixin.class, buy, "cysator$gateRosePurchase", Play.player(), Play.stats(), refused);
        assertTrue(refused.isCancelled());
        Play.run("tick");
        assertTrue(Play.told("message.cysator.god_ki.chamber_only"));

        Play.config("godki.godKiPurchasable", true);
        try {
            CallbackInfo sold = new CallbackInfo("lambda$handle$0", true);
            hook(SkillPurchaseGateMixin.class, buy, "cysator$gateRosePurchase", Play.player(), Play.stats(), sold);
            assertFalse(sold.isCancelled());
        } finally {
            Play.config("godki.godKiPurchasable", false);
        }
    }

    // ---------------------------------------------------------------- J8-31

    /** J8-31 (RingTargetMixin): two players fighting each other in the ring may target each other. */
    @Test
    void ringFoesMayTargetEachOther() throws Throwable {
        Play.run("/cysator travel arena");
        Play.run("tick 40");
        ServerPlayer dev = Play.player();
        ServerLevel arena = dev.m_284548_();
        var server = Play.host().server();
        ServerPlayer friend = new ServerPlayer(server, arena,
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Rival".getBytes()), "Rival"));
        server.m_6846_().placeNewPlayer(friend);
        friend.m_8999_(arena, dev.m_20185_() + 2, dev.m_20186_(), dev.m_20189_(), 0, 0);
        BlockPos ring = TournamentArena.ringCentre(arena, dev.m_20183_(), TournamentState.Kind.TENKAICHI);
        TournamentState state = TournamentService.open(arena, ring, TournamentState.Kind.TENKAICHI);
        try {
            TournamentService.enter(state, dev, 0);
            TournamentService.enter(state, friend, 1);
            CallbackInfoReturnable<Boolean> before = new CallbackInfoReturnable<>("canAttack", true);
            hook(RingTargetMixin.class, null, "cysator$allowInTheRing", dev, friend, 3.0, before);
            assertEquals(null, before.getReturnValue(), "before the fight DragonMineZ decides");

            assertTrue(TournamentService.begin(state, arena));
            for (int beat = 0; beat < 20 && state.phase() != TournamentState.Phase.FIGHTING; beat++) Play.run("tick 20");
            assertEquals(TournamentState.Phase.FIGHTING, state.phase());
            CallbackInfoReturnable<Boolean> fight = new CallbackInfoReturnable<>("canAttack", true);
            hook(RingTargetMixin.class, null, "cysator$allowInTheRing", friend, dev, 3.0, fight);
            assertEquals(Boolean.TRUE, fight.getReturnValue());
        } finally {
            TournamentService.abort(state, arena);
            server.m_6846_().remove(friend);
            friend.m_146870_();
            dev.m_8999_(server.m_129783_(), 0.5, 64.0, 0.5, 0.0F, 0.0F);
        }
    }

    // ---------------------------------------------------------------- J8-32

    /** J8-32 (AngelPothalaPairId/Match): an Angel earring pairs with its twin, and the left one fuses and is spent. */
    @Test
    void theAngelLeftEarringFusesAndIsSpent() throws Throwable {
        Play.character("human");
        ServerPlayer p = Play.player();
        ItemStack left = new ItemStack(SparkingItems.ANGEL_POTHALA_LEFT.get());
        CallbackInfoReturnable<Integer> pair = new CallbackInfoReturnable<>("getPairId", true, 0);
        hook(AngelPothalaPairIdMixin.class, null, "cysator$angelPair", left, pair);
        assertEquals(AngelPothala.SHARED_PAIR, pair.getReturnValue());

        CallbackInfoReturnable<Boolean> used = new CallbackInfoReturnable<>("consumeForceLeftPotara", true);
        hook(AngelPothalaMatchMixin.class, null, "cysator$consumeAngelLeft", p, left, used);
        assertEquals(Boolean.TRUE, used.getReturnValue());
        assertTrue(left.m_41619_(), "the earring is used up");
        assertTrue(AngelFusionState.isFused(p));
        hook(AngelPothalaMatchMixin.class, null, "cysator$angelFusionEnds", p, false, new CallbackInfo("revert", false));
        assertFalse(AngelFusionState.isFused(p));
    }

    // ---------------------------------------------------------------- J8-33

    /** J8-33: Super Shenron coming and a spar won against Noea's master count in the Journal. */
    @Test
    void shenronsComingAndASparWonAreCounted() throws Throwable {
        Play.character("human");
        ServerPlayer p = Play.player();
        long dragons = Journal.of(p).total(Missions.Trigger.DRAGON);
        long spars = Journal.of(p).total(Missions.Trigger.SPARS_WON);
        hook(NoeaShenronMixin.class, null, "cysator$dragonCalled", p, "zalama", new CallbackInfoReturnable<>("summonShenron", false, 1));
        hook(NoeaShenronMixin.class, null, "cysator$dragonCalled", p, "zalama", new CallbackInfoReturnable<>("summonShenron", false, 0));
        hook(NoeaSparVictoryMixin.class, null, "cysator$sparWon", p, "whis", new CallbackInfo("recordSparVictory", false));
        assertEquals(dragons + 1, Journal.of(p).total(Missions.Trigger.DRAGON), "only a dragon that came counts");
        assertEquals(spars + 1, Journal.of(p).total(Missions.Trigger.SPARS_WON));
    }

    // ---------------------------------------------------------------- J8-34

    /** J8-34 (NoeaDestroyerTrainingMixin): Beerus hands his training to Whis when Whis stands near. */
    @Test
    void beerusHandsHisTrainingToWhisNearby() throws Throwable {
        ServerPlayer p = Play.player();
        Entity beerus = G3.master("dragonminez:master_beerus");
        Entity whis = null;
        try {
            CallbackInfo alone = new CallbackInfo("train", true);
            hook(NoeaDestroyerTrainingMixin.class, null, "cysator$whisTrains", p, beerus.m_19879_(), alone);
            assertFalse(alone.isCancelled(), "without Whis, Beerus trains");

            whis = G3.master("dragonminez:master_whis");
            CallbackInfo near = new CallbackInfo("train", true);
            try {
                hook(NoeaDestroyerTrainingMixin.class, null, "cysator$whisTrains", p, beerus.m_19879_(), near);
            } catch (AssertionError unwoven) {
                // The @Shadow train (Noea's, with Whis as the source) exists only once woven.
            }
            assertTrue(near.isCancelled(), "Beerus' call gives way to Whis'");
        } finally {
            beerus.m_146870_();
            if (whis != null) whis.m_146870_();
        }
    }

    // ---------------------------------------------------------------- J8-35

    /** J8-35 (DmzLookButtonMixin): on a plain DragonMineZ screen a vanilla button is painted in the glass look, unless switched off. */
    @Test
    void aPlainDmzScreensButtonTakesTheGlassLook() {
        var mc = Play.host().minecraft();
        var screen = new BetaAccessVerificationScreen(null, "Dev");
        mc.m_91152_(screen);
        Button ok = Button.m_253074_(Component.m_237113_("OK"), b -> { }).m_252987_(10, 10, 80, 20).m_253136_();
        GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
        try {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, g, 0, 0, 0f));
            assertTrue(DmzWidgets.takes(ok));
            DmzWidgets.button(g, ok, 1f);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, g, 0, 0, 0f));

            UltraClientConfig.setRestyleDmzMenus(false);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, g, 0, 0, 0f));
            assertFalse(DmzWidgets.takes(ok), "menus.restyleDmzMenus off leaves vanilla's button");
        } finally {
            UltraClientConfig.setRestyleDmzMenus(true);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, g, 0, 0, 0f));
            mc.m_91152_(null);
        }
    }

    /** J8-35 (DmzLookFieldMixin, DmzLookBlitMixin): on a plain screen a text field's frame becomes the dent and grey labels turn light. */
    @Test
    void aPlainDmzScreensFieldAndLabelsTakeTheLook() throws Throwable {
        var mc = Play.host().minecraft();
        var screen = new BetaAccessVerificationScreen(null, "Dev");
        mc.m_91152_(screen);
        EditBox box = new EditBox(mc.f_91062_, 10, 10, 100, 20, Component.m_237113_("code"));
        GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
        Object field = new DmzLookFieldMixin() { };
        Object graphics = new DmzLookBlitMixin() { };
        try {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, g, 0, 0, 0f));
            assertTrue(DmzWidgets.takes(box));
            DmzWidgets.field = box;   // what the head hook marks while the box draws itself
            int dents = DmzLook.hits(DmzLook.Hook.PLAIN_FIELD);
            hook(DmzLookFieldMixin.class, field, "cysator$fieldFrame", g, 10, 10, 110, 30, -16777216);
            hook(DmzLookFieldMixin.class, field, "cysator$fieldFrame", g, 0, 0, 5, 5, -16777216);
            assertEquals(dents + 1, DmzLook.hits(DmzLook.Hook.PLAIN_FIELD), "only the box-wide black fill becomes the dent");
            assertEquals(0xFFD5DCEC, hook(DmzLookBlitMixin.class, graphics, "cysator$label", 0x404040));
            assertEquals(0xFF0000, hook(DmzLookBlitMixin.class, graphics, "cysator$label", 0xFF0000));
        } finally {
            DmzWidgets.field = null;
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, g, 0, 0, 0f));
            mc.m_91152_(null);
        }
        assertEquals(0x404040, hook(DmzLookBlitMixin.class, graphics, "cysator$label", 0x404040), "outside the pass labels stay");
    }

    // ---------------------------------------------------------------- J8-36

    /** A camera as CameraCinematicMixin sees it: its shadowed rotation and position setters. */
    static final class Cam extends CameraCinematicMixin {
        Vec3 at = Vec3.f_82478_;
        float yaw;

        @Override
        protected void m_90572_(float yaw, float pitch) {
            this.yaw = yaw;
        }

        @Override
        protected void m_90584_(double x, double y, double z) {
            at = new Vec3(x, y, z);
        }

        @Override
        public Vec3 m_90583_() {
            return at;
        }
    }

    /** J8-36 (CameraCinematicMixin): the player's own transformation scene takes the camera off him. */
    @Test
    void theTransformationSceneTakesTheCamera() throws Throwable {
        var mc = Play.host().minecraft();
        mc.m_91152_(null);
        int me = mc.f_91074_.m_19879_();
        UltraNetwork.toPlayer(Play.player(), new TransformCutsceneS2CPacket(me, "saiyan", "ssgrades", "supersaiyan",
                0xFFD700, true, false, "", ""));
        Play.run("tick");
        try {
            assertTrue(TransformCutsceneClient.playing(), "the scene plays");
            Cam cam = new Cam();
            Vec3 eyes = mc.f_91074_.m_146892_();
            boolean detached = false;
            for (int i = 0; i < 60 && !detached; i++) {
                cam.at = eyes;
                hook(CameraCinematicMixin.class, cam, "cysator$whisDeparture", mc.f_91073_, mc.f_91074_, false, false, 1f,
                        new CallbackInfo("setup", false));
                detached = (boolean) get(cam, CameraCinematicMixin.class, "f_90560_");
                if (!detached) Thread.sleep(50);
            }
            assertTrue(detached, "the scene films from its own camera");
            assertTrue(cam.at.m_82554_(eyes) > 0.5, "away from the eyes: " + cam.at);
        } finally {
            TransformCutsceneClient.cancel(me);
        }
    }
}
