/*
 * Handles entity-join events on the server for newly created space pods. If the pod's block or the
 * one above it has a collision shape, it moves the pod straight up to the heightmap surface of the
 * same column and logs the move. Pods loaded from disk and joins on the client are ignored, so
 * saved pods keep their position.
 */
package com.cysator.divine;

import com.cysator.CysaTor;
import com.dragonminez.common.init.entities.SpacePodEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lifts a freshly spawned space pod that arrives inside solid blocks up to the surface.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class PodLanding {

    private PodLanding() {}

    @SubscribeEvent
    public static void onPodJoin(EntityJoinLevelEvent event) {
        // Skipping entities loaded from disk limits the adjustment to new spawns.
        if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof SpacePodEntity pod)) return;

        // The pod counts as buried when the block at its feet or the one above has collision.
        BlockPos centre = pod.m_20183_();
        // Fetches the chunk holding the pod first so the block reads below come from a loaded
        // chunk.
        level.m_46865_(centre);
        BlockState atCentre = level.m_8055_(centre);
        BlockState headBlock = level.m_8055_(centre.m_7494_());
        boolean buried = !atCentre.m_60812_(level, centre).m_83281_()
                || !headBlock.m_60812_(level, centre.m_7494_()).m_83281_();
        if (!buried) return;

        // Move straight up to the surface at the same x/z, only if that is actually higher.
        int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                centre.m_123341_(), centre.m_123343_());
        // There is no lift when the surface is at or below the world's minimum height or not above
        // the pod. For example, a pod at y 40 with surface 64 rises 24, while a surface of 40 or
        // lower leaves it in place.
        if (surface <= level.m_141937_() || surface <= centre.m_123342_()) return;

        // Centres the pod on its block column with +0.5 and sets its feet at the surface height,
        // just above the topmost motion-blocking, non-leaf block.
        pod.m_6034_(centre.m_123341_() + 0.5, surface, centre.m_123343_() + 0.5);
        // Logs the dimension, the start position, both block names and the lift distance (24 in
        // the example above).
        CysaTor.LOGGER.info("[PodLanding] {}: a pod arrived at {} inside {} (head {}) - lifted to "
                        + "the surface at y {} ({} blocks up).",
                level.m_46472_().m_135782_(), centre, atCentre.m_60734_().m_49954_().getString(),
                headBlock.m_60734_().m_49954_().getString(), surface, surface - centre.m_123342_());
    }
}
