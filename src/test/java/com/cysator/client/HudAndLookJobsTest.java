/*
 * The HUD and DragonMineZ-look jobs, driven as the player: test commands typed, lines and
 * stats from the server, mobs in the client's level, and the frames the HUD then draws.
 */
package com.cysator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;
import com.cysator.UltraClientConfig;
import com.cysator.client.dmzlook.DmzLook;
import com.cysator.client.hud.DamagePreview;
import com.cysator.client.hud.HudSettings;
import com.cysator.client.kai.KaiDeepClient;
import com.cysator.client.notify.UltraNotices;
import com.dragonminez.client.systems.kisense.KiSenseState;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.SyncQuestRegistryS2C;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.StrikeAttackData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HudAndLookJobsTest {

    static final String QUEST = PlayerQuestData.sagaQuestKey("hb_saga", 1);
    static final List<Entity> SPAWNED = new ArrayList<>();

    static Minecraft mc() {
        return Play.host().minecraft();
    }

    /** The strings the last frame drew (HUD first, then the open screen). */
    static List<GuiGraphics.Drawn> frame() {
        return GuiGraphics.lastFrame();
    }

    static boolean drawn(String text) {
        return frame().stream().anyMatch(d -> d.text().toLowerCase().contains(text.toLowerCase()));
    }

    static GuiGraphics.Drawn find(String text) {
        return frame().stream().filter(d -> d.text().toLowerCase().contains(text.toLowerCase())).findFirst().orElseThrow();
    }

    /** A named mob of this type put into the client's level three blocks from the player. */
    static <T extends LivingEntity> T near(EntityType<T> type, String name) {
        T mob = type.m_20615_(mc().f_91073_);
        var at = mc().f_91074_.m_20182_();
        mob.m_6034_(at.f_82479_ + 3, at.f_82480_, at.f_82481_);
        mob.m_6593_(Component.m_237113_(name));
        mc().f_91073_.m_7967_(mob);
        SPAWNED.add(mob);
        return mob;
    }

    /** The player turns to face the mob, as a player aims, so the pick finds it under the crosshair. */
    static void look(Entity mob) {
        Play.player().m_7618_(EntityAnchorArgument.Anchor.EYES, mob.m_20191_().m_82399_());
    }

    /** The server tracks a saga quest for the player whose objective is to kill one mob of this type. */
    static void trackKill(String entity, double health) {
        Saga saga = new Saga("hb_saga", "HB Saga", null);
        Quest quest = new Quest(1, "HB hunt", Quest.QuestType.SAGA);
        quest.getObjectives().add(new KillObjective(entity, false, 1, health, false, null));
        saga.getQuests().add(quest);
        QuestRegistry.registerSaga(saga);
        NetworkHandler.sendToPlayer(new SyncQuestRegistryS2C(Map.of(saga.getId(), saga), Map.of()), Play.player());
        StatsData data = Play.character("human");
        data.getPlayerQuestData().acceptQuest(QUEST);
        data.getPlayerQuestData().setTrackedQuestId(QUEST);
        Play.sync();
    }

    @AfterEach
    void cleanUp() {
        mc().m_91152_(null);
        Play.player().m_146922_(0F);
        Play.player().m_146926_(0F);
        KiSenseState.setActive(false);
        for (Entity e : SPAWNED) mc().f_91073_.m_171642_(e.m_19879_(), Entity.RemovalReason.DISCARDED);
        SPAWNED.clear();
        StatsData data = Play.stats();
        if (QUEST.equals(data.getPlayerQuestData().getTrackedQuestId())) {
            data.getPlayerQuestData().resetQuest(QUEST);
            data.getPlayerQuestData().setTrackedQuestId("");
            Play.sync();
        }
    }

    /** A DragonMineZ menu is classified while it renders and gets its glass pane; with the restyle off it is left alone. */
    @Test
    void dmzMenuIsRedrawnInGlassUntilTheRestyleIsSwitchedOff() {
        boolean was = UltraClientConfig.restyleDmzMenus();
        List<Object> passes = new ArrayList<>();
        // What the screen's own render does inside the pass: read the look's state, draw its background.
        Consumer<ScreenEvent.Render.Pre> render = e -> {
            passes.add(DmzLook.live ? DmzLook.family() : "plain DragonMineZ");
            e.getScreen().m_280273_(e.getGuiGraphics());
        };
        MinecraftForge.EVENT_BUS.addListener(render);
        try {
            UltraClientConfig.setRestyleDmzMenus(true);
            Play.run("/cysator test menu files");
            int panes = DmzLook.hits(DmzLook.Hook.PLAIN_PANE);
            Play.run("tick");
            assertEquals(DmzLook.Family.PLAIN, passes.get(passes.size() - 1));
            assertTrue(DmzLook.hits(DmzLook.Hook.PLAIN_PANE) > panes);

            Play.run("/cysator test look off");
            panes = DmzLook.hits(DmzLook.Hook.PLAIN_PANE);
            Play.run("tick");
            assertEquals("plain DragonMineZ", passes.get(passes.size() - 1));
            assertEquals(panes, DmzLook.hits(DmzLook.Hook.PLAIN_PANE));
        } finally {
            MinecraftForge.EVENT_BUS.unregister(render);
            UltraClientConfig.setRestyleDmzMenus(was);
        }
    }

    /** The restyled clash meter is drawn, and DragonMineZ' own three HUD layers are held back. */
    @Test
    void dmzHudPlatesTakeThePlaceOfDragonMineZsLayers() {
        Play.character("human");
        int clashes = DmzLook.hits(DmzLook.Hook.HUD_CLASH);
        String seen = Play.run("/cysator test hud clash") + Play.run("tick");
        assertTrue(DmzLook.hits(DmzLook.Hook.HUD_CLASH) > clashes, seen);
        assertTrue(drawn(Component.m_237115_("hud.cysator.dmzlook.clash.foe").getString()), seen);
        GuiGraphics g = new GuiGraphics(mc(), mc().m_91269_().m_110104_());
        for (String layer : new String[] {"techniquehud", "technique_charge_hud", "beam_clash_hud"}) {
            var pre = new RenderGuiOverlayEvent.Pre(mc().m_91268_(), g, 0f,
                    new NamedGuiOverlay(new ResourceLocation("dragonminez", layer), (gui, gg, partial, w, h) -> { }));
            MinecraftForge.EVENT_BUS.post(pre);
            assertTrue(pre.isCanceled(), layer);
        }
    }

    /** The looked-at mob is described: name, distance, health and, under Ki Sense, its power. */
    @Test
    void targetPanelDescribesTheLookedAtMob() {
        Play.character("human");
        boolean panel = HudSettings.targetPanel();
        HudSettings.set(HudSettings.trackerMode(), true);
        try {
            LivingEntity sheep = near(EntityType.f_20510_, "Panel Sheep HB");
            look(sheep);
            KiSenseState.setActive(true);
            Play.run("tick");
            long hp = Math.round(sheep.m_21233_());
            assertTrue(drawn("Panel Sheep HB"), frame().toString());
            assertTrue(drawn("3m"), frame().toString());
            assertTrue(drawn(hp + " / " + hp), frame().toString());
            assertTrue(drawn(Component.m_237110_("hud.cysator.target.bp", String.valueOf(hp)).getString()), frame().toString());
        } finally {
            HudSettings.set(HudSettings.trackerMode(), panel);
        }
    }

    /** The tracked kill target gets the saga boss bar; when it falls, a boss-down card goes up. */
    @Test
    void sagaBossBarFollowsTheTrackedTargetUntilItFalls() {
        trackKill("minecraft:zombie", 5000);
        LivingEntity boss = near(EntityType.f_20501_, "Raditz HB");
        Play.run("tick");
        assertTrue(drawn("Raditz HB"), frame().toString());
        UltraNotices.clear();
        boss.m_21153_(0f);
        Play.run("tick");
        assertFalse(drawn("Raditz HB"));
        String down = Component.m_237115_("hud.cysator.notice.boss_down").getString();
        for (int i = 0; i < 5 && !drawn(down); i++) Play.run("tick");
        assertTrue(drawn(down), UltraNotices.describe() + frame());
    }

    /** Top-centred pieces queue one below the other, and the HUD hides under a DragonMineZ menu but not under the wheel. */
    @Test
    void hudPiecesQueueAndHideUnderMenusButNotTheWheel() {
        trackKill("minecraft:zombie", 5000);
        boolean panel = HudSettings.targetPanel();
        HudSettings.set(HudSettings.trackerMode(), true);
        try {
            near(EntityType.f_20501_, "Raditz HB");
            look(near(EntityType.f_20510_, "Panel Sheep HB"));
            Play.run("tick");
            Play.run("tick");
            assertTrue(find("Panel Sheep HB").y() > find("Raditz HB").y(), frame().toString());
            Play.run("/cysator test menu stats");
            Play.run("tick");
            assertFalse(drawn("Panel Sheep HB"), frame().toString());
            Play.run("/cysator test menu radial");
            Play.run("tick");
            assertTrue(drawn("Panel Sheep HB"), frame().toString());
        } finally {
            HudSettings.set(HudSettings.trackerMode(), panel);
        }
    }

    /** A technique's damage text carries the hits it takes to kill the tracked boss. */
    @Test
    void techniqueDamageCountsTheHitsToKillTheTrackedBoss() {
        trackKill("minecraft:zombie", 1000);
        StatsData mine = StatsProvider.get(StatsCapability.INSTANCE, mc().f_91074_).orElse(null);
        StrikeAttackData strike = new StrikeAttackData();
        strike.setDamageMultiplier(3f);
        // As SkillsDamagePreviewMixin builds the text of the number it redirects.
        double owned = DamagePreview.owned(mine, strike);
        assertEquals(mine.getStrikeDamage() * 3f, owned, 1e-6);
        assertTrue(owned > 0);
        long hits = (long) Math.ceil(1000 / owned);
        String line = DamagePreview.text((int) owned, owned, false);
        assertTrue(line.endsWith(" " + Component.m_237110_("gui.cysator.technique.hits", String.valueOf(hits)).getString()), line);
        // A heal never counts hits.
        assertFalse(DamagePreview.text((int) owned, owned, true).contains(" "), line);
    }

    /** A Kai's drained energy shows on the energy panel. */
    @Test
    void kaiEnergyPanelShowsTheDrainedEnergy() {
        Play.run("/cysator test kai rank 4 6");
        try {
            String seen = Play.run("/cysator test kai energy empty") + Play.run("tick");
            String head = Component.m_237110_("gui.cysator.kai.hud.energy", 0, KaiDeepClient.state().cap()).getString();
            assertTrue(drawn(head), seen);
        } finally {
            Play.run("/cysator test kai reset");
            Play.run("/cysator test stop");
        }
    }

    /** The HUD look test command puts up sample cards, sets a HUD option, shows an action-bar line and fakes a HUD piece. */
    @Test
    void hudLookCommandReachesTheClient() {
        UltraNotices.clear();
        Play.run("/cysator test hud notices boss");
        assertFalse(UltraNotices.describe().startsWith("0 shown, 0 waiting"), UltraNotices.describe());
        boolean kit = UltraClientConfig.kitHud();
        Play.run("/cysator test hud option kit toggle");
        assertEquals(!kit, UltraClientConfig.kitHud());
        UltraClientConfig.setKitHud(kit);
        Play.run("/cysator test hud actionbar Look line HB");
        assertTrue(Play.told("Look line HB"));
        Play.run("/cysator test hud piece event_begin");
        assertTrue(WorldEventHud.plateUp());
        Play.run("/cysator test hud piece event_clear");
    }

    /** A long action-bar line from the server is wrapped and drawn on the chip; with the restyle off it is not. */
    @Test
    void aLongActionBarLineIsDrawnOnTheChip() {
        boolean restyle = UltraClientConfig.restyleActionBar();
        try {
            UltraClientConfig.setRestyleActionBar(true);
            String line = "Chip line HB " + "and the words run on ".repeat(8);
            Play.player().m_5661_(Component.m_237113_(line), true);
            Play.run("tick");
            // The stand-in's own record overlay draws nothing: what is drawn is the chip's.
            assertTrue(drawn("Chip line HB"), frame().toString());
            UltraClientConfig.setRestyleActionBar(false);
            Play.run("tick");
            assertFalse(drawn("Chip line HB"), frame().toString());
        } finally {
            UltraClientConfig.setRestyleActionBar(restyle);
        }
    }
}
