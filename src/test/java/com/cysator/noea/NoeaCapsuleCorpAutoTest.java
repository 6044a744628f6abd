package com.cysator.noea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.butterjaffa.noeabosses.CapsuleCorpSavedData;
import com.cysator.Play;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.server.ServerStartedEvent;

import org.junit.jupiter.api.Test;

/** While Capsule Corp is unbuilt, a search every 100 ticks finds level dry ground near spawn and has it built there. */
class NoeaCapsuleCorpAutoTest {

    @Test
    void levelGroundNearSpawnGetsCapsuleCorp() {
        ServerLevel overworld = Play.host().server().m_129783_();
        // The plain ground stands above the sea: the search's first look, 100 blocks out from spawn, finds it level.
        double angle = new Random(overworld.m_7328_() ^ 0x43435F4E4541L).nextDouble() * Math.PI * 2.0;
        BlockPos spawn = overworld.m_220360_();
        int x = spawn.m_123341_() + (int) Math.round(Math.cos(angle) * 100);
        int z = spawn.m_123343_() + (int) Math.round(Math.sin(angle) * 100);
        NoeaCapsuleCorpAuto.onServerStarted(new ServerStartedEvent(Play.host().server()));
        Play.run("tick 100");
        CapsuleCorpSavedData data = CapsuleCorpSavedData.get(overworld);
        assertTrue(data.isBuilt());
        assertEquals(new BlockPos(x, overworld.groundHeight() - 2, z), data.getPosition());
    }
}
