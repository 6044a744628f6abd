package com.cysator.potara;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.butterjaffa.noeabosses.MasterFusionService;
import com.cysator.g4.Play;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import top.theillusivec4.curios.api.CuriosApi;

/** J4-47: an angel fusion is shown to the clients (AngelFusionS2CPacket) until it ends. */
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

    /** Wearing the Angel right earring and using the left at a master fuses with that master; the defuse key ends it. */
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
        } finally {
            CuriosApi.clear(p);
            p.m_284548_().m_142646_().m_142273_().forEach(e -> {
                if (e instanceof com.dragonminez.common.init.entities.MastersEntity) e.m_146870_();
            });
        }
    }
}
