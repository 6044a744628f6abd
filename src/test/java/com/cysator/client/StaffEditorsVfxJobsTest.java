/*
 * The staff, editor and effect jobs, driven as the player: the Angel Staff used in hand, its
 * look and its pocket; a save from the form, race and saga editors reached from the utilities hub;
 * the effects that replace DragonMineZ' auras, charge dust and ki splashes.
 */
package com.cysator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;
import com.cysator.SparkingItems;
import com.cysator.UltraClientConfig;
import com.cysator.client.staff.StaffClient;
import com.cysator.client.staff.StaffItemClient;
import com.cysator.client.staff.StaffPocketScreen;
import com.cysator.client.staff.StaffRingScreen;
import com.cysator.client.utilities.FormBrowserScreen;
import com.cysator.client.utilities.FormEditorScreen;
import com.cysator.client.utilities.RaceBrowserScreen;
import com.cysator.client.utilities.RaceEditorScreen;
import com.cysator.client.utilities.saga.SagaBrowserScreen;
import com.cysator.client.utilities.saga.SagaChainScreen;
import com.cysator.client.utilities.saga.SagaConfirmScreen;
import com.cysator.client.utilities.saga.SagaQuestScreen;
import com.cysator.client.vfx.VfxBlasts;
import com.cysator.client.vfx.VfxImpacts;
import com.cysator.divine.AngelStaffBond;
import com.cysator.utilities.FormCatalogue;
import com.cysator.utilities.FormGuide;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StaffEditorsVfxJobsTest {

    static Minecraft mc() {
        return Play.host().minecraft();
    }

    /** Clicks the button with this text key, as the player reads it; what the player then sees. */
    static String click(String key) {
        return Play.run("click " + Component.m_237115_(key).getString()) + Play.run("tick");
    }

    /** Waits out the servers' request gaps (staff 150 ms, editors 120 ms). */
    static void gap() {
        try {
            Thread.sleep(170);
        } catch (InterruptedException stop) {
            Thread.currentThread().interrupt();
        }
    }

    @AfterEach
    void closeScreen() {
        mc().m_91152_(null);
        mc().f_91066_.f_92095_.m_7249_(false);
        mc().f_91074_.m_20260_(false);
        Play.player().m_6915_();
    }

    /** An Angel on the path with the bonded staff in the main hand, on the server and (as the inventory sync does) the client. */
    static ItemStack holdStaff() {
        Play.run("/cysator test angelpath");
        mc().m_91152_(null);
        var inventory = Play.player().m_150109_();
        ItemStack staff = ItemStack.f_41583_;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (AngelStaffBond.isStaff(inventory.m_8020_(slot))) {
                staff = inventory.m_8020_(slot);
                inventory.m_6836_(slot, ItemStack.f_41583_);
            }
        }
        assertFalse(staff.m_41619_(), "the path hands the staff");
        inventory.m_6836_(0, staff);
        inventory.f_35977_ = 0;
        mc().f_91074_.m_21008_(InteractionHand.MAIN_HAND, staff.m_41777_());
        return staff;
    }

    /** The use key goes down on the staff in hand: the game calls the item's use on the client. */
    static void useStaff() {
        SparkingItems.ANGEL_STAFF.get().m_7203_(mc().f_91073_, mc().f_91074_, InteractionHand.MAIN_HAND);
    }

    /** Held, the use key opens the ring; a tap repeats the last action on the server; a crouched tap opens the page. */
    @Test
    void usingTheStaffHoldsForTheRingTapsToRepeatAndCrouchTapsForThePage() {
        holdStaff();
        var use = mc().f_91066_.f_92095_;
        useStaff();
        use.m_7249_(true);
        String held = Play.run("tick 5");
        assertInstanceOf(StaffRingScreen.class, mc().f_91080_, held);
        use.m_7249_(false);
        mc().m_91152_(null);

        gap();
        StaffClient.ask("keeping", "", 0);
        Play.run("tick");
        assertInstanceOf(StaffPocketScreen.class, mc().f_91080_, "the keeping is the last action");
        mc().m_91152_(null);
        Play.player().m_6915_();
        gap();
        useStaff();
        String tapped = Play.run("tick") + Play.run("tick");
        assertInstanceOf(StaffPocketScreen.class, mc().f_91080_, "the tap asked the server for the keeping again: " + tapped);
        mc().m_91152_(null);

        gap();
        mc().f_91074_.m_20260_(true);
        useStaff();
        String crouched = Play.run("tick") + Play.run("tick");
        assertInstanceOf(AngelStaffScreen.class, mc().f_91080_, crouched);
    }

    /** With the mesh loaded the staff model takes the new look, and the option staff.newModel turns it back. */
    @Test
    void theStaffIsDrawnInTheRoundWhileItsOptionIsOn() {
        Play.host();
        var reload = new RegisterClientReloadListenersEvent();
        StaffItemClient.Registration.registerStaffMesh(reload);
        reload.getListeners().forEach(listener -> ((ResourceManagerReloadListener) listener).onResourceManagerReload(mc().m_91098_()));
        var look = ItemProperties.get(SparkingItems.ANGEL_STAFF.get(), StaffItemClient.IN_THE_ROUND);
        ItemStack staff = new ItemStack(SparkingItems.ANGEL_STAFF.get());
        assertEquals(1.0F, look.m_142187_(staff, mc().f_91073_, mc().f_91074_, 0));
        UltraClientConfig.setSwitch(StaffItemClient.OPTION, false);
        try {
            assertEquals(0.0F, look.m_142187_(staff, mc().f_91073_, mc().f_91074_, 0));
        } finally {
            UltraClientConfig.setSwitch(StaffItemClient.OPTION, true);
        }
    }

    /** The staff's keeping opens the pocket menu, whose screen MenuScreens makes with the tier's places. */
    @Test
    void theKeepingOpensThePocketScreen() {
        holdStaff();
        gap();
        StaffClient.ask("keeping", "", 0);
        String seen = Play.run("tick");
        var pocket = assertInstanceOf(StaffPocketScreen.class, mc().f_91080_, seen);
        assertTrue(seen.contains(Component.m_237110_("gui.cysator.angel_staff.keeping_places", pocket.m_6262_().places()).getString()), seen);
    }

    /** Opens the utilities hub and one of its editors by its label. */
    static String hub(String entry) {
        mc().m_91152_(null);
        Play.run("/cysator utilities");
        return click(entry);
    }

    /** A strength chosen in the form editor and saved reaches the line's file and comes back loaded. */
    @Test
    void theFormEditorSavesAStrengthToTheLinesFile() throws Exception {
        Path file = FormCatalogue.configDir().resolve("races/human/forms/sageforms.json");
        String kept = Files.readString(file);
        try {
            hub("gui.cysator.utilities.forms");
            var browser = assertInstanceOf(FormBrowserScreen.class, mc().f_91080_);
            browser.select("human", "races/human/forms/sageforms", "spiritbombsage");
            gap();
            String opened = click("gui.cysator.forms.browser.edit");
            assertInstanceOf(FormEditorScreen.class, mc().f_91080_, opened);
            FormGuide.Strength godly = FormGuide.STRENGTHS.get(3);
            click(godly.nameKey());
            gap();
            String saved = click("gui.cysator.forms.edit.save");
            JsonObject form = JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                    .getAsJsonObject("forms").getAsJsonObject("spiritbombsage");
            assertEquals(godly.str(), form.get("strMultiplier").getAsDouble(), 1e-9, saved);
            assertInstanceOf(FormEditorScreen.class, mc().f_91080_, "the saved line comes back to the editor");
        } finally {
            Files.writeString(file, kept);
        }
    }

    /** Revert after a new key is typed in all settings shows the saved form under its own key again. */
    @Test
    void revertAfterANewKeyShowsTheSavedFormAgain() {
        hub("gui.cysator.utilities.forms");
        var browser = assertInstanceOf(FormBrowserScreen.class, mc().f_91080_);
        browser.select("human", "races/human/forms/sageforms", "spiritbombsage");
        gap();
        click("gui.cysator.forms.browser.edit");
        click("gui.cysator.forms.edit.all");
        String typed = Play.run("click spiritbombsage") + Play.run("type x") + Play.run("tick");
        assertTrue(typed.contains("spiritbxombsage"), typed);
        gap();
        String reverted = click("gui.cysator.forms.edit.revert");
        assertTrue(reverted.contains("spiritbombsage"), reverted);
    }

    /** A line naming a form it no longer holds leaves Edit, Copy and Delete of the form locked. */
    @Test
    void aFormMissingFromItsLineCannotBeEditedCopiedOrDeleted() {
        hub("gui.cysator.utilities.forms");
        var browser = assertInstanceOf(FormBrowserScreen.class, mc().f_91080_);
        browser.select("human", "races/human/forms/sageforms", "nosuchform");
        Play.run("tick");
        for (String key : new String[] {"edit", "copy_form", "delete"}) {
            var button = browser.hostFind(Component.m_237115_("gui.cysator.forms.browser." + key).getString());
            assertFalse(button.f_93623_, key + " stays locked");
        }
    }

    /** A flag flipped in the race editor and saved reaches the race's character file. */
    @Test
    void theRaceEditorSavesAFlagToTheRaceFile() throws Exception {
        Path file = FormCatalogue.configDir().resolve("races/saiyan/character.json");
        String kept = Files.readString(file);
        boolean had = JsonParser.parseString(kept).getAsJsonObject().get("hasGender").getAsBoolean();
        try {
            hub("gui.cysator.utilities.races");
            var browser = assertInstanceOf(RaceBrowserScreen.class, mc().f_91080_);
            browser.select("saiyan");
            gap();
            String opened = click("gui.cysator.form_browser.edit");
            assertInstanceOf(RaceEditorScreen.class, mc().f_91080_, opened);
            String flipped = click(had ? "gui.cysator.form_editor.on" : "gui.cysator.form_editor.off");
            gap();
            String saved = click("gui.cysator.form_editor.save");
            JsonObject character = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            assertEquals(!had, character.get("hasGender").getAsBoolean(), flipped + saved);
        } finally {
            Files.writeString(file, kept);
        }
    }

    /** A quest opened from the saga editor, made secret and saved, is written to the world's quest file. */
    @Test
    void theSagaEditorSavesAQuestToItsFile() throws Exception {
        Path quests = Play.host().server().m_129843_(LevelResource.f_78182_).resolve("dragonminez").resolve("quests");
        Path file = quests.resolve("saga_beerus").resolve("01_the_god_of_destruction.json");
        String kept = Files.readString(file);
        try {
            String listed = hub("gui.cysator.utilities.saga") + Play.run("tick");
            var browser = assertInstanceOf(SagaBrowserScreen.class, mc().f_91080_, listed);
            browser.select("beerus_saga");
            String chain = click("gui.cysator.saga_editor.open");
            var chainScreen = assertInstanceOf(SagaChainScreen.class, mc().f_91080_, chain + sagaList());
            chainScreen.select("01_the_god_of_destruction.json");
            String quest = click("gui.cysator.saga_editor.change_quest");
            assertInstanceOf(SagaQuestScreen.class, mc().f_91080_, quest);
            click("gui.cysator.saga_editor.no");
            gap();
            String saved = click("gui.cysator.saga_editor.save");
            // The first change to a saga this add-on ships is confirmed first.
            if (mc().f_91080_ instanceof SagaConfirmScreen) saved += click("gui.cysator.saga_editor.first_save_yes");
            JsonObject written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            assertTrue(written.has("secret") && written.get("secret").getAsBoolean(), saved + written);
        } finally {
            Files.writeString(file, kept);
        }
    }

    static String sagaList() {
        return String.valueOf(com.cysator.client.utilities.saga.SagaClient.list());
    }

    /** A ki ball leaving the hands is followed for its trail, and DragonMineZ' splash at the hands becomes our muzzle ring. */
    @Test
    void aBallIsFollowedAndItsSplashAtTheHandsBecomesAMuzzleRing() {
        var me = mc().f_91074_;
        KiBlastEntity ball = new KiBlastEntity(mc().f_91073_, me);
        ball.setupKiBlast(me, 1.0F, 0.9F, 0xFFF2B0, 0xFFC83C, 0xFFFFFF, 1.0F, 2);
        var hands = me.m_20182_().m_82520_(0, 1.2, 0);
        ball.m_7678_(hands.f_82479_ + 0.5, hands.f_82480_, hands.f_82481_, 0, 0);
        mc().f_91073_.m_7967_(ball);
        try {
            Play.run("tick");
            assertTrue(VfxBlasts.followed() >= 1, "the ball is followed");
            int rings = VfxImpacts.muzzles();
            int taken = VfxImpacts.taken();
            assertTrue(VfxImpacts.particle(MainParticles.KI_SPLASH.get(), hands.f_82479_, hands.f_82480_, hands.f_82481_, 1.0, 0.8, 0.3));
            assertEquals(rings + 1, VfxImpacts.muzzles());
            assertEquals(taken, VfxImpacts.taken(), "a muzzle ring is not an impact");
            UltraClientConfig.setSwitch("vfx.blasts", false);
            try {
                assertFalse(VfxImpacts.particle(MainParticles.KI_SPLASH.get(), hands.f_82479_, hands.f_82480_, hands.f_82481_, 1.0, 0.8, 0.3),
                        "with vfx.blasts off DragonMineZ' own splash is left");
            } finally {
                UltraClientConfig.setSwitch("vfx.blasts", true);
            }
        } finally {
            mc().f_91073_.m_171642_(ball.m_19879_(), Entity.RemovalReason.DISCARDED);
            VfxImpacts.clear();
        }
    }
}
