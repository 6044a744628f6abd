package com.cysator.potara;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.butterjaffa.noeabosses.MasterFusionService;
import com.cysator.Play;
import com.cysator.item.AngelPothala;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import top.theillusivec4.curios.api.CuriosApi;

/** An angel fusion is shown to the clients (AngelFusionS2CPacket) until it ends. */
class AngelFusionTest {

    @Test
    void aBegunFusionReachesTheClientAndEnds() {
        Play.character("human");
        AngelFusionState.begin(Play.player());
        Play.run("tick");
        assertTrue(AngelFusionState.fusedClient(Play.player().m_20148_()));
        AngelFusionState.end(Play.player());
        Play.run("tick");
        assertFalse(AngelFusionState.fusedClient(Play.player().m_20148_()));
    }

    /** Wearing the Angel right earring and using the left at a master fuses with that master (the pair used up); the
     *  defuse key ends it and gives both halves back. */
    @Test
    void theAngelPairFusesWithAMasterUntilTheDefuseKey() {
        Play.character("human");
        ServerPlayer p = Play.player();
        p.m_150109_().m_6211_();
        try {
            Play.run("slot 1");
            Play.run("/give cysator:angel_pothala_right");
            Play.run("curio head_tech");
            Play.run("/give cysator:angel_pothala_left");
            Play.run("/summon dragonminez:master_whis");
            String fused = Play.run("interact master_whis");
            assertTrue(fused.contains("The Angel Potara bond lasts until you end it with the defuse key."), fused);
            assertTrue(MasterFusionService.isActive(p) && AngelFusionState.isFused(p));
            Play.press("angel_defuse");
            Play.run("tick");
            assertFalse(MasterFusionService.isActive(p) || AngelFusionState.isFused(p));
            assertTrue(p.m_150109_().f_35974_.stream().anyMatch(AngelPothala::isAngelLeft)
                    && p.m_150109_().f_35974_.stream().anyMatch(AngelPothala::isAngelRight));
        } finally {
            cleanUp(p);
        }
    }

    /** A worn half is saved with the player at a quit and read back at the next start (the host's PlayerList), and the
     *  fusion at Whis then works. */
    @Test
    void aWornHalfIsStillWornAfterARestart() {
        Play.character("human");
        ServerPlayer p = Play.player();
        p.m_150109_().m_6211_();
        var players = Play.host().server().m_6846_();
        try {
            Play.run("slot 1");
            Play.run("/give cysator:angel_pothala_right");
            Play.run("curio head_tech");
            players.remove(p);
            CuriosApi.clear(p);
            players.placeNewPlayer(p);
            assertTrue(AngelPothala.isWornAngelRight(p));
            Play.run("/give cysator:angel_pothala_left");
            Play.run("/summon dragonminez:master_whis");
            assertTrue(Play.run("interact master_whis").contains("The Angel Potara bond lasts"));
        } finally {
            MasterFusionService.revert(p, false);
            cleanUp(p);
        }
    }

    private static void cleanUp(ServerPlayer p) {
        CuriosApi.clear(p);
        p.m_284548_().m_142646_().m_142273_().forEach(e -> {
            if (e instanceof com.dragonminez.common.init.entities.MastersEntity) e.m_146870_();
        });
    }
}
