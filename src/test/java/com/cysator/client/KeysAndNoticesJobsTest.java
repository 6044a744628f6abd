/*
 * Client jobs, driven as the player: keys pressed with no screen open, test commands
 * typed, and packets the server sends through the mod's channel; then what the screens, the HUD,
 * the action bar and the client caches show.
 */
package com.cysator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;
import com.cysator.client.cutscene.SceneKey;
import com.cysator.client.cutscenes.CutsceneSettingsScreen;
import com.cysator.client.cutscenes.SkipVeil;
import com.cysator.client.divine.DivineHubScreen;
import com.cysator.client.divine.DomainClient;
import com.cysator.client.hud.HudSettings;
import com.cysator.client.journal.JournalScreen;
import com.cysator.form.OnePress;
import com.cysator.net.CutsceneSkippedS2CPacket;
import com.cysator.net.DomainStateS2CPacket;
import com.cysator.net.RegaliaS2CPacket;
import com.cysator.net.SceneModeS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.net.UltraNoticeS2CPacket;
import com.cysator.net.WorldEventS2CPacket;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.extras.ActionMode;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class KeysAndNoticesJobsTest {

    static Minecraft mc() {
        return Play.host().minecraft();
    }

    /** Sends a packet from the server to the player and lets it arrive; what the player then sees. */
    static String fromServer(Object packet) {
        UltraNetwork.toPlayer(Play.player(), packet);
        // A card is laid out at the frame after it arrives, so two lines are read.
        return Play.run("tick") + Play.run("tick");
    }

    /** Runs ticks until the player has seen the text (cards queue behind earlier ones); all that was seen. */
    static String until(String seen, String text) {
        StringBuilder all = new StringBuilder(seen);
        for (int i = 0; i < 40 && !all.toString().toLowerCase().contains(text.toLowerCase()); i++) {
            all.append(Play.run("tick 5"));
        }
        return all.toString();
    }

    static String text(String key) {
        return Component.m_237115_(key).getString();
    }

    @AfterEach
    void closeScreen() {
        mc().m_91152_(null);
    }

    /** The cutscene page key opens the settings page with its scene rows. */
    @Test
    void cutscenePageKeyOpensTheSettings() {
        String seen = Play.press("key.cysator.cutscene_page") + Play.run("tick 2");
        assertInstanceOf(CutsceneSettingsScreen.class, mc().f_91080_, seen);
    }

    /** The cutscene page come back to from Controls asks the server again and shows its rows. */
    @Test
    void cutscenePageShowsItsRowsAfterControls() {
        Play.run("/cysator test cutscenes page");
        String seen = Play.run("click Controls") + Play.run("click Done") + Play.run("tick 20");
        assertTrue(seen.contains(text("gui.cysator.cutscenes.scene.0")), seen);
    }

    /** The length key asks the server to switch the transformation scenes' length. */
    @Test
    void cutsceneLengthKeySwitchesTheLength() {
        String seen = Play.press("key.cysator.cutscene_length") + Play.run("tick 2");
        assertTrue(seen.contains("Transformation cutscenes") || seen.contains("message.cysator.switch.transforms"), seen);
    }

    /** The hub key asks the server, which answers with the divine hub. */
    @Test
    void divineHubKeyOpensTheHub() {
        String seen = Play.press("key.cysator.divine_hub") + Play.run("tick 2");
        assertInstanceOf(DivineHubScreen.class, mc().f_91080_, seen);
    }

    /** The guide key asks for the index (the chat command), whose view opens the index screen. */
    @Test
    void guideKeyOpensTheIndex() {
        String seen = Play.press("key.cysator.guide") + Play.run("tick 2");
        assertInstanceOf(com.cysator.client.guide.GuideIndexScreen.class, mc().f_91080_, seen);
    }

    /** The journal key asks for the first page; the server's view opens the journal. */
    @Test
    void journalKeyOpensTheJournal() {
        String seen = Play.press("key.cysator.journal") + Play.run("tick 2");
        assertInstanceOf(JournalScreen.class, mc().f_91080_, seen);
    }

    /** Off the Kai path the key only says so. */
    @Test
    void kaiKeyOffThePathSaysSo() {
        String seen = Play.press("key.cysator.kai_path") + Play.run("tick 2");
        assertTrue(seen.contains(text("gui.cysator.kai.key_not_on_path")), seen);
    }

    /** The tracker key cycles the quest card's mode and the target key switches the panel; both are kept. */
    @Test
    void trackerAndTargetKeysSwitchTheirPieces() {
        HudSettings.TrackerMode mode = HudSettings.trackerMode();
        boolean panel = HudSettings.targetPanel();
        Play.press("key.cysator.cycle_tracker");
        Play.press("key.cysator.toggle_target_panel");
        Play.run("tick");
        assertTrue(HudSettings.trackerMode() != mode);
        assertEquals(!panel, HudSettings.targetPanel());
        HudSettings.set(mode, panel);
    }

    /** A notice from the server goes up as a card at the right. */
    @Test
    void serverNoticeGoesUpAsACard() {
        com.cysator.client.notify.UltraNotices.clear();
        String seen = until(fromServer(new UltraNoticeS2CPacket("p9", UltraNoticeS2CPacket.SUCCESS, UltraNoticeS2CPacket.SEAL_INFO,
                Component.m_237113_("Notice head P9"), Component.m_237113_("notice line"), List.of(), -1f,
                UltraNoticeS2CPacket.LIGHT)), "notice head p9");
        // The card is up (the HUD draws it unless a scene or menu hides the HUD at that moment).
        String queue = com.cysator.client.notify.UltraNotices.describe();
        assertTrue(seen.toLowerCase().contains("notice head p9") || !queue.startsWith("0 shown"), queue + seen);
    }

    /** The test command opens the three menus the client supports. */
    @Test
    void lookTestOpensTheFileEditBetaAndHexagonMenus() {
        for (String menu : new String[] {"fileedit", "beta", "hexagon"}) {
            String seen = Play.run("/cysator test menu " + menu) + Play.run("tick");
            assertTrue(mc().f_91080_ != null && !seen.contains("menu.unknown"), menu + ": " + seen);
        }
    }

    /** A worn title arrives and is put before the player's name when the name is built. */
    @Test
    void regaliaTitleGoesBeforeTheName() {
        int me = mc().f_91074_.m_19879_();
        fromServer(new RegaliaS2CPacket(me, "hunter", -1, -1, -1));
        assertTrue(name().contains(text(com.cysator.journal.Regalia.titleKey("hunter"))), name());
        fromServer(new RegaliaS2CPacket(me, "", -1, -1, -1));
        assertEquals(mc().f_91074_.m_7755_().getString(), name());
    }

    /** The local player's name as Forge builds it for display. */
    static String name() {
        PlayerEvent.NameFormat event = new PlayerEvent.NameFormat(mc().f_91074_, mc().f_91074_.m_7755_());
        MinecraftForge.EVENT_BUS.post(event);
        return event.getDisplayname().getString();
    }

    /** The domain state the server sends is what the client's screens read. */
    @Test
    void domainStateIsKept() {
        fromServer(new DomainStateS2CPacket(3, 2, 5, 1, 4, 1 << 3, 0));
        assertEquals(3, DomainClient.here());
        assertEquals(4, DomainClient.rank());
        assertTrue(DomainClient.charted(3));
    }

    /** World event alerts (NoticeClient samples, WorldEventS2CPacket): a started event holds the centre plate. */
    @Test
    void worldEventStartRaisesThePlate() {
        fromServer(new WorldEventS2CPacket(0, 1, 7, 1, 3, 10, 10, 100));
        assertTrue(WorldEventHud.plateUp());
        fromServer(new WorldEventS2CPacket(9, 1, 7, 0, 0, 0, 0, 0));
    }

    /** A skip the server confirms raises the veil. */
    @Test
    void confirmedSkipRaisesTheVeil() {
        fromServer(new CutsceneSkippedS2CPacket(1));
        assertTrue(SkipVeil.amount() > 0f);
    }

    /** Once the server allows it, a press of DragonMineZ' action key in form mode is one transform. */
    @Test
    void actionKeyInFormModeIsOnePressTransform() {
        StatsData data = Play.character("saiyan");
        ConfigManager.applyJson("races/saiyan/forms/ssgrades", "{\"groupName\":\"ssgrades\",\"formType\":\"superform\","
                + "\"forms\":{\"ssj1\":{\"name\":\"ssj1\",\"unlockOnSkillLevel\":1,\"energyDrain\":0.0,"
                + "\"staminaDrain\":0.0,\"healthDrain\":0.0}}}");
        Play.player().m_143403_(net.minecraft.world.level.GameType.SURVIVAL);
        data.getCharacter().clearActiveForm();
        data.getCharacter().setSelectedFormGroup("ssgrades");
        data.getSkills().setSkillLevel("superform", 1);
        data.getStatus().setSelectedAction(ActionMode.FORM);
        Play.sync();
        Play.run("/cysator test cutscenes set transforms quick");
        fromServer(new SceneModeS2CPacket(true));
        assertTrue(SceneKey.armed());
        // What DragonMineZ reads through SceneKeyFilterMixin (KeyMapping.isDown): the key is swallowed, the press is sent.
        KeyBinds.ACTION_KEY.m_7249_(true);
        assertFalse(KeyBinds.ACTION_KEY.m_90857_());
        Play.run("tick");
        assertTrue(OnePress.busy(Play.player()), "the server plays the one-press transform");
        KeyBinds.ACTION_KEY.m_7249_(false);
        KeyBinds.ACTION_KEY.m_90857_();
        Play.run("tick 60");
        assertEquals("ssj1", data.getCharacter().getActiveForm());
        // The scene runs on the client's clock; it is cut so that later jobs see the HUD.
        TransformCutsceneClient.cancel(mc().f_91074_.m_19879_());
        data.getCharacter().clearActiveForm();
        fromServer(new SceneModeS2CPacket(false));
        // Disarmed, the key passes through as it is.
        KeyBinds.ACTION_KEY.m_7249_(true);
        assertTrue(KeyBinds.ACTION_KEY.m_90857_());
        KeyBinds.ACTION_KEY.m_7249_(false);
        KeyBinds.ACTION_KEY.m_90857_();
    }

    /** Client setup put the absorption wheel into DragonMineZ' utility menu. */
    @Test
    void absorptionWheelIsInTheUtilityMenu() {
        Play.host();
        assertTrue(com.dragonminez.client.gui.UtilityMenuScreen.getMenuSlots().stream()
                .anyMatch(slot -> slot instanceof com.cysator.client.majin.AbsorptionMenuSlot));
    }

    /** The particle providers give each of the mod's twelve particle types a sprite set. */
    @Test
    void everyParticleTypeGetsAProvider() {
        Play.host();
        var event = new net.minecraftforge.client.event.RegisterParticleProvidersEvent();
        com.cysator.client.particle.UltraParticle.Providers.registerUltraParticles(event);
        assertEquals(12, event.getSpriteSets().size());
    }
}
