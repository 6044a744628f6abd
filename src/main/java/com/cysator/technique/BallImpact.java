/*
 * Carves a spherical crater where certain fired ki blast balls are removed from a server level.
 * The leave event is filtered to firing balls whose removal reason passes m_146965_ and whose
 * technique id has a radius. crater then walks the cube around the ball and clears positions
 * inside the sphere, skipping some states as listed. Particles, a sound and a debug log follow
 * only when at least one block was changed.
 */
package com.cysator.technique;

import com.cysator.CysaTor;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;
import com.dragonminez.common.init.MainGameRules;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cysator")
public final class BallImpact {

    /**
     * Crater radius in blocks. Techniques absent here leave no crater.
     */
    private static final Map<String, Float> RADIUS = Map.of(
            "vanishing_ball", 7F,
            "supercharged_death_ball", 8F,
            "golden_death_ball", 10F
    );

    /**
     * Blocks with explosion resistance at or above this value are left in place.
     */
    private static final float INDESTRUCTIBLE = 1000F;

    private BallImpact() {}

    @SubscribeEvent
    public static void onDisappear(EntityLeaveLevelEvent event) {

        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Balls that leave while still charging produce nothing.
        if (!(event.getEntity() instanceof KiBlastEntity ball) || !ball.isFiring()) {
            return;
        }
        // Only a fired ball that is destroyed (not merely unloaded) leaves a crater.
        Entity.RemovalReason reason = ball.m_146911_();
        // A null reason is treated the same as one that fails the check.
        if (reason == null || !reason.m_146965_()) {
            return;
        }
        String id = ball.getTechniqueId();
        // Map.of throws on a null key in get, so a null id is turned into "no radius" first.
        Float radius = id != null ? RADIUS.get(id) : null;
        if (radius == null) {
            return;
        }
        crater(level, ball, radius);
    }

    private static void crater(ServerLevel level, KiBlastEntity ball, float radius) {
        BlockPos center = BlockPos.m_274561_(ball.m_20185_(), ball.m_20186_(), ball.m_20189_());
        // Radius 7 gives reach 7, so a 15×15×15 cube of 3375 positions is scanned. The test below
        // keeps (7,0,0), since 49 is not above 49, but drops (5,5,0), since 50 is above 49.
        int reach = Math.round(radius);
        float radiusSquared = radius * radius;
        int removedCount = 0;
        for (int x = -reach; x <= reach; x++) {
            for (int y = -reach; y <= reach; y++) {
                for (int z = -reach; z <= reach; z++) {
                    if (x * x + y * y + z * z > radiusSquared) {

                        continue;
                    }
                    BlockPos pos = center.m_7918_(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    // States passing m_60795_ are skipped and not counted.
                    if (state.m_60795_()) {
                        continue;
                    }
                    if (state.getExplosionResistance(level, pos, null) >= INDESTRUCTIBLE) {
                        continue;
                    }
                    // The game rule gets the position and the ball's m_19749_, so protection is
                    // decided per block.
                    if (!MainGameRules.canKiGrief(level, pos, ball.m_19749_())) {

                        continue;
                    }
                    // Each replacement with the default state of Blocks.f_50016_ counts toward
                    // removedCount.
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                    removedCount++;
                }
            }
        }
        // A ball whose sphere held nothing removable, or only protected blocks, makes no particles
        // or sound.
        if (removedCount == 0) {

            return;
        }
        // The radius is scaled into the particle call: radius 10 passes 18.
        level.m_8767_((SimpleParticleType) MainParticles.KI_EXPLOSION.get(),
                ball.m_20185_(), ball.m_20186_(), ball.m_20189_(),
                0, radius * 1.8, 0.0, 0.0, 1.0);
        level.m_6263_(null, ball.m_20185_(), ball.m_20186_(), ball.m_20189_(),
                UltraSounds.KI_IMPACT.get(), SoundSource.BLOCKS, 5.0F, 0.9F);
        level.m_8767_(UltraParticles.SHOCKWAVE.get(),
                ball.m_20185_(), ball.m_20186_(), ball.m_20189_(),
                1, 0.0, 0.0, 0.0, 0.0);
        CysaTor.LOGGER.debug("[Technique] {}: crater of radius {}, {} blocks removed.",
                ball.getTechniqueId(), radius, removedCount);
    }
}
