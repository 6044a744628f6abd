package com.cysator.majin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;
import com.cysator.client.AbsorptionClientState;
import com.cysator.divine.SparkingNetwork;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.server.util.RacialSkillLogic;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** An absorption is recorded and synced, and the absorption menu's requests change the worn look. */
class AbsorptionTest {

    /** One of DragonMineZ' fighters beside the player (a Majin absorbs only those). */
    private static LivingEntity fighter() {
        LivingEntity foe = MainEntities.SAGA_SAIBAMAN.get().m_20615_(Play.player().m_284548_());
        foe.m_6034_(Play.player().m_20185_() + 2, Play.player().m_20186_(), Play.player().m_20189_());
        Play.player().m_284548_().m_7967_(foe);
        return foe;
    }

    @Test
    void aRecordedAbsorptionIsWornAndTheMenuChangesIt() {
        Play.character("majin");
        Play.player().getPersistentData().m_128473_(AbsorptionState.TAG);
        LivingEntity foe = fighter();
        // DragonMineZ finishes an absorption; MajinAbsorptionRecordMixin records it (handleMajinAbsorption).
        RacialSkillLogic.handleMajinAbsorption(Play.player(), Play.stats(), foe);
        foe.m_146870_();
        Play.run("tick");
        int id = Play.player().m_19879_();
        assertEquals(1, AbsorptionState.of(Play.player()).entries().size());
        assertNotNull(AbsorptionClientState.of(id), "the look reached the client");

        SparkingNetwork.requestAbsorption(AbsorptionRequestC2SPacket.DEACTIVATE);
        Play.run("tick");
        assertTrue(Play.told("message.cysator.absorb.none"));
        assertNull(AbsorptionClientState.active(id));

        SparkingNetwork.requestAbsorption(0);
        Play.run("tick");
        assertTrue(Play.told("message.cysator.absorb.wearing"));
        assertNotNull(AbsorptionClientState.active(id));
    }

    /** A Majin takes DragonMineZ' racial skill in the utility menu, absorbs the fighter under the crosshair with the action
     *  key, and the menu's Absorption entry reverts (right click) and wears it again (click). */
    @Test
    void theRacialSkillAbsorbsAndTheUtilityMenuRevertsAndWears() {
        Play.character("majin");
        Play.player().getPersistentData().m_128473_(AbsorptionState.TAG);
        Play.away(() -> {
            try {
                Play.run("/tp 4000 64 4000");
                Play.press("utility_menu");
                Play.run("click Racial skill");
                Play.run("/summon dragonminez:mini_buu");
                Play.press("action_key 30");
                assertEquals(1, AbsorptionState.of(Play.player()).entries().size());
                Play.press("utility_menu");
                String reverted = Play.run("click right Mini Buu");
                assertTrue(reverted.contains("Absorption, 1 stored"), reverted);
                String worn = Play.run("click Absorption");
                assertTrue(worn.contains("Mini Buu, Worn"), worn);
            } finally {
                Play.stats().getStatus().setSelectedAction(ActionMode.FORM);
                Play.host().minecraft().m_91152_(null);
            }
        });
    }

    /** A new watcher and a player logging in are told the look (the StartTracking and login sender). */
    @Test
    void watchersAndTheLoggedInPlayerAreToldTheLook() {
        Play.character("majin");
        AbsorptionRecorder.record(Play.player(), Play.player());
        int id = Play.player().m_19879_();
        AbsorptionClientState.clear();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(Play.player(), Play.player()));
        Play.run("tick");
        assertNotNull(AbsorptionClientState.of(id));
        AbsorptionClientState.clear();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(Play.player()));
        Play.run("tick");
        assertNotNull(AbsorptionClientState.of(id));
        Play.player().getPersistentData().m_128473_(AbsorptionState.TAG);
        AbsorptionSync.broadcast(Play.player());
    }
}
