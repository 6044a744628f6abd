package com.cysator.noea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.butterjaffa.noeabosses.CapsuleCorpSavedData;
import com.cysator.g4.Play;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.server.ServerStartedEvent;

import org.junit.jupiter.api.Test;

/** J4-55: while Capsule Corp is unbuilt, a search every 100 ticks finds level dry ground near spawn and has it built there. */
class NoeaCapsuleCorpAutoTest {

    @Test
    void levelGroundNearSpawnGetsCapsuleCorp() {
        ServerLevel overworld = Play.host().server().m_129783_();
        // A level plot of dry ground where the search looks first: 100 blocks out from spawn.
        double angle = new Random(overworld.m_7328_() ^ 0x43435F4E4541L).nextDouble() * Math.PI * 2.0;
        BlockPos spawn = overworld.m_220360_();
        int x = spawn.m_123341_() + (int) Math.round(Math.cos(angle) * 100);
        int z = spawn.m_123343_() + (int) Math.round(Math.sin(angle) * 100);
        for (int dx = -24; dx <= 24; dx += 24) {
            for (int dz = -24; dz <= 24; dz += 24) {
                overworld.m_7731_(new BlockPos(x + dx, 70, z + dz), Blocks.f_50069_.m_49966_(), 3);
            }
        }
        NoeaCapsuleCorpAuto.onServerStarted(new ServerStartedEvent(Play.host().server()));
        Play.run("tick 100");
        CapsuleCorpSavedData data = CapsuleCorpSavedData.get(overworld);
        assertTrue(data.isBuilt());
        assertEquals(new BlockPos(x, 69, z), data.getPosition());
    }
}
