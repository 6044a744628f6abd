/*
 * Ground for the conquest: the floor of a column is one above its highest solid block with room
 * above it, a spot is found round a centre only where there is ground, and the waves of a
 * waves-only conquest grow with the tier and the wave.
 */
package com.cysator.conquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.StandInHost;

import java.nio.file.Path;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ConquestSitesTest {

    @Test
    void groundIsFoundWhereABodyFits() {
        ServerLevel level = StandInHost.shared("Dev", Path.of("target", "standin")).player().m_284548_();
        int x = 5000, z = 5000;
        level.m_46597_(new BlockPos(x, 90, z), Blocks.f_50069_.m_49966_());
        assertEquals(91, ConquestSites.floor(level, x, z, 0.6f, 1.8f));
        // a roof two above leaves no room for a body of three
        level.m_46597_(new BlockPos(x, 93, z), Blocks.f_50069_.m_49966_());
        assertEquals(94, ConquestSites.floor(level, x, z, 0.6f, 3.0f));
        Vec3 spot = ConquestSites.spot(level, new Random(1), x + 0.5, z + 0.5, 0.0, 0.5,
                EntityType.f_20501_);
        assertNotNull(spot);
        assertEquals(x + 0.5, spot.f_82479_);
    }

    @Test
    void wavesGrowWithTierAndWave() {
        assertTrue(WaveConquest.waveCount(9) > WaveConquest.waveCount(2));
        assertTrue(WaveConquest.waveSize(2, 5) > WaveConquest.waveSize(1, 5));
        assertTrue(WaveConquest.waveSize(1, 8) > WaveConquest.waveSize(1, 2));
    }
}
