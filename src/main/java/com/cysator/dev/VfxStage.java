/*
 * Stages visual effects around one server player by changing their ki stats, building ki
 * projectiles, placing temporary walls, sending particle bursts, moving the player and spawning a
 * rival husk and an armour-stand eye. Every stat change ends with sync so clients see the new
 * values. Positions are worked out from the player's horizontal gaze, with a fixed fallback
 * direction. Walls are kept in one static list shared by every caller, while spawned entities are
 * found again by their tags within 96 blocks. clear removes all of it in one call.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiDiskEntity;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.phys.Vec3;

/**
 * Helpers that set up a visual-effects stage around a player: stats, ki attacks, walls, particle bursts,
 * a rival husk and an armour-stand eye. Stage entities carry {@link #TAG} (the eye carries {@link #EYE}),
 * so {@link #clear} can find and remove them again.
 */
public final class VfxStage {

    /**
     * Scoreboard tag on the rival husk; clear also removes any entity carrying it, within reach of
     * the player.
     */
    public static final String TAG = "cysator_vfx_stage";

    /**
     * Separate tag for the eye stand, so removeEyes can replace the eye without touching the rest
     * of the stage.
     */
    public static final String EYE = "cysator_vfx_eye";

    /**
     * Static helpers only, so no instance is ever made.
     */
    private VfxStage() {
    }

    private static void sync(ServerPlayer player) {
        // Sends the whole stats object to the player and to everyone tracking them; each stat
        // setter below relies on this call to show its change.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
    }

    /** Set the player's power release, clamped to 5..100, unlocking potential and refilling energy. */
    public static void power(ServerPlayer player, int percent) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) {
            return;
        }
        // Example: 150 becomes 100 and 0 becomes 5, so both the limit and the release stay in
        // 5..100.
        int clamped = Math.max(5, Math.min(100, percent));
        // The skill is registered before its level is set, so the level has an entry to change.
        stats.getSkills().registerDefaultSkill("potentialunlock", 10);
        stats.getSkills().setSkillLevel("potentialunlock", 10);
        stats.getResources().setReleaseLimit(clamped);
        stats.getResources().setPowerRelease(clamped);
        // Energy is refilled to the maximum every time, even when the release goes down.
        stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
        sync(player);
    }

    /** Drop the power release back down and stop charging ki. */
    public static void rest(ServerPlayer player) {
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            stats.getResources().setReleaseLimit(0);
            stats.getResources().setPowerRelease(5);
            stats.getStatus().setChargingKi(false);
            sync(player);
        });
    }

    /** Turn the permanent aura on or off. */
    public static void standingAura(ServerPlayer player, boolean on) {
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            stats.getStatus().setPermanentAura(on);
            sync(player);
        });
    }

    /** Create and set up a ki attack of the given kind for the shooter; unknown kinds give a plain blast. */
    public static AbstractKiProjectile fire(LivingEntity shooter, String kind, int inner, int outer) {
        // Any other level type gives null, so callers must check the result.
        if (!(shooter.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        try {
            // Only the last argument of each setup call differs in meaning between kinds; inner
            // and outer are passed through unchanged. No line here adds the projectile to the
            // level.
            return switch (kind) {
                case "large" -> {
                    KiBlastEntity ball = new KiBlastEntity(level, shooter);
                    ball.setupKiLargeBlast(shooter, 1.0f, 0.9f, inner, outer, 0xFFFFFF, 2.4f, 2);
                    yield ball;
                }
                case "wave" -> {
                    KiWaveEntity wave = new KiWaveEntity(level, shooter);
                    wave.setupKiWave(shooter, 1.0f, 0.9f, inner, outer, 0xFFFFFF, 0.9f, 2);
                    yield wave;
                }
                case "disk" -> {
                    KiDiskEntity disk = new KiDiskEntity(level, shooter);
                    disk.setupKiDisk(shooter, 1.0f, 1.0f, inner, outer, 0xFFFFFF, 1.3f, 2);
                    yield disk;
                }
                case "laser" -> {
                    KiLaserEntity laser = new KiLaserEntity(level, shooter);
                    laser.setupKiLaser(shooter, 1.0f, 1.6f, inner, outer, 0xFFFFFF, 2);
                    yield laser;
                }
                default -> {
                    KiBlastEntity ball = new KiBlastEntity(level, shooter);
                    ball.setupKiBlast(shooter, 1.0f, 1.0f, inner, outer, 0xFFFFFF, 0.7f, 2);
                    yield ball;
                }
            };
        } catch (RuntimeException e) {
            CysaTor.LOGGER.error("[Vfx] a {} could not be fired", kind, e);
            return null;
        }
    }

    /**
     * Build a wall {@code blocks} ahead (clamped to 3..40) and fire a laser or a wave at it. The wave's
     * last argument grows with the distance so it can reach the wall.
     */
    public static AbstractKiProjectile beamAt(ServerPlayer shooter, String kind, int inner, int outer, double blocks) {
        if (!(shooter.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        // Example: 50 becomes 40 and 1 becomes 3. The wall is built before the projectile, at this
        // clamped range.
        double range = Math.max(3.0, Math.min(40.0, blocks));
        wall(shooter, range);
        try {
            if ("laser".equals(kind)) {
                KiLaserEntity laser = new KiLaserEntity(level, shooter);
                laser.setupKiLaser(shooter, 1.0f, 1.6f, inner, outer, 0xFFFFFF, 2);
                return laser;
            }
            KiWaveEntity wave = new KiWaveEntity(level, shooter);
            // Example: range 10 gives ceil(10 / 0.9) + 3 = ceil(11.11) + 3 = 15; the laser branch
            // keeps a fixed 2 instead.
            wave.setupKiWave(shooter, 1.0f, 0.9f, inner, outer, 0xFFFFFF, 0.9f, (int) Math.ceil(range / 0.9) + 3);
            return wave;
        } catch (RuntimeException e) {
            CysaTor.LOGGER.error("[Vfx] a {} could not be fired at a wall", kind, e);
            return null;
        }
    }

    /**
     * Build a wall five wide and five tall across the shooter's horizontal gaze, {@code blocksAhead} away.
     * Only air is replaced, and the placed positions are remembered so {@link #removeWalls} can take them
     * away again.
     */
    public static void wall(ServerPlayer shooter, double blocksAhead) {
        Vec3 look = shooter.m_20154_().m_82542_(1, 0, 1);
        // When the horizontal gaze is almost zero length, a fixed direction is used so normalising
        // never divides by zero.
        Vec3 ahead = look.m_82556_() < 1.0E-6 ? new Vec3(0, 0, -1) : look.m_82541_();
        // Swapping the two horizontal components and negating one gives a vector at right angles
        // to ahead, so across from -2 to 2 spreads five columns centred on the gaze line.
        Vec3 side = new Vec3(-ahead.f_82481_, 0, ahead.f_82479_);
        // The extra half block pushes the centre on from the chosen distance.
        Vec3 centre = shooter.m_20182_().m_82549_(ahead.m_82490_(blocksAhead + 0.5));
        ServerLevel level = shooter.m_284548_();
        for (int across = -2; across <= 2; across++) {
            for (int up = 0; up < 5; up++) {
                net.minecraft.core.BlockPos spot = net.minecraft.core.BlockPos.m_274561_(
                        centre.f_82479_ + side.f_82479_ * across, shooter.m_20186_() + up,
                        centre.f_82481_ + side.f_82481_ * across);
                // Occupied spots are left alone and not recorded, so removeWalls never restores a
                // block this method did not place.
                if (level.m_8055_(spot).m_60795_()) {
                    level.m_7731_(spot, net.minecraft.world.level.block.Blocks.f_50080_.m_49966_(), 3);
                    // Each spot is stored with its dimension, because removeWalls may run when the
                    // player is somewhere else.
                    WALLS.add(net.minecraft.core.GlobalPos.m_122643_(level.m_46472_(), spot.m_7949_()));
                }
            }
        }
    }

    /** Turn the remembered wall blocks that are still in place back into air. */
    public static void removeWalls(ServerPlayer player) {
        // The list is shared, so this removes walls built for any player, not only this one.
        for (net.minecraft.core.GlobalPos spot : WALLS) {
            ServerLevel level = player.f_8924_.m_129880_(spot.m_122640_());
            // A spot whose block has since changed is skipped, and a dimension that no longer
            // resolves is skipped too.
            if (level != null && level.m_8055_(spot.m_122646_()).m_60713_(net.minecraft.world.level.block.Blocks.f_50080_)) {
                level.m_7731_(spot.m_122646_(), net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
            }
        }
        // The list is emptied even for skipped spots, so each wall is tracked only until the next
        // removal.
        WALLS.clear();
    }

    /**
     * Shared by wall and removeWalls; it grows with every wall until removeWalls empties it.
     */
    private static final java.util.List<net.minecraft.core.GlobalPos> WALLS = new java.util.ArrayList<>();

    /** A point the given distance ahead along the player's horizontal gaze, raised by {@code up} from their feet. */
    private static Vec3 ahead(ServerPlayer player, double blocks, double up) {
        Vec3 look = player.m_20154_().m_82542_(1, 0, 1);
        Vec3 ahead = look.m_82556_() < 1.0E-6 ? new Vec3(0, 0, -1) : look.m_82541_();
        // Only the horizontal offset is scaled by blocks; up is added as it stands.
        return player.m_20182_().m_82520_(ahead.f_82479_ * blocks, up, ahead.f_82481_ * blocks);
    }

    /** Send a ki explosion burst ahead of the player, scaled by {@code radius}. */
    public static void explosion(ServerPlayer player, double blocksAhead, float radius) {
        Vec3 at = ahead(player, blocksAhead, 0.6);
        player.m_284548_().m_8767_(
                (net.minecraft.core.particles.SimpleParticleType) com.dragonminez.common.init.MainParticles.KI_EXPLOSION.get(),
                at.f_82479_, at.f_82480_, at.f_82481_, 0, radius * 1.8f, 0, 0, 1.0);
    }

    /**
     * Sends a splash-wave burst ahead of the player; the colour is masked to its low 24 bits, so
     * 0xFF00FF00 becomes 0x00FF00 (65280) before it is passed as a number.
     */
    public static void hit(ServerPlayer player, double blocksAhead, int rgb, float size) {
        Vec3 at = ahead(player, blocksAhead, 1.0);
        player.m_284548_().m_8767_(
                (net.minecraft.core.particles.SimpleParticleType) com.dragonminez.common.init.MainParticles.KI_SPLASH_WAVE.get(),
                at.f_82479_, at.f_82480_, at.f_82481_, 0, rgb & 0xFFFFFF, size, 0, 1.0);
    }

    /**
     * Sends a punch burst whose colour is split into red, green and blue fractions; for example
     * 0xFF8000 gives 1.0, about 0.502 and 0.0.
     */
    public static void blow(ServerPlayer player, double blocksAhead, int rgb) {
        Vec3 at = ahead(player, blocksAhead, 1.1);
        player.m_284548_().m_8767_(com.dragonminez.common.init.MainParticles.PUNCH_PARTICLE.get(),
                at.f_82479_, at.f_82480_, at.f_82481_, 0, ((rgb >> 16) & 0xFF) / 255.0, ((rgb >> 8) & 0xFF) / 255.0, (rgb & 0xFF) / 255.0, 1.0);
    }

    /**
     * Sends a guard-block burst ahead of the player with all three colour values at 1.0.
     */
    public static void block(ServerPlayer player, double blocksAhead) {
        Vec3 at = ahead(player, blocksAhead, 1.1);
        player.m_284548_().m_8767_(com.dragonminez.common.init.MainParticles.GUARD_BLOCK.get(),
                at.f_82479_, at.f_82480_, at.f_82481_, 0, 1.0, 1.0, 1.0, 1.0);
    }

    /**
     * Draw a landing mark {@code blocksAhead} in front of the player: a line of dust trailing back towards
     * the player and a ring of rock particles around the landing point.
     */
    public static void landing(ServerPlayer player, double blocksAhead) {
        Vec3 at = ahead(player, blocksAhead, 0.0);
        Vec3 look = player.m_20154_().m_82542_(1, 0, 1);
        Vec3 ahead = look.m_82556_() < 1.0E-6 ? new Vec3(0, 0, -1) : look.m_82541_();
        ServerLevel level = player.m_284548_();
        // Eight puffs 0.35 apart run from the landing point back toward the player, covering 0 to
        // 2.45 blocks.
        for (int i = 0; i < 8; i++) {
            Vec3 p = at.m_82546_(ahead.m_82490_(i * 0.35));
            level.m_8767_((net.minecraft.core.particles.SimpleParticleType) com.dragonminez.common.init.MainParticles.DUST.get(),
                    p.f_82479_, p.f_82480_ + 0.05, p.f_82481_, 2, 0.12, 0.05, 0.12, 0.01);
        }
        // Twenty rocks spaced 18 degrees apart sit on a circle of radius 1.2 around the landing
        // point.
        for (int i = 0; i < 20; i++) {
            double angle = (Math.PI * 2.0) * i / 20.0;
            level.m_8767_(com.dragonminez.common.init.MainParticles.ROCK.get(),
                    at.f_82479_ + Math.cos(angle) * 1.2, at.f_82480_ + 0.05, at.f_82481_ + Math.sin(angle) * 1.2,
                    1, 0.08, 0.03, 0.08, 0.01);
        }
    }

    /** Push the player forward along their horizontal gaze at the given speed. */
    public static void dash(ServerPlayer player, double speed) {
        Vec3 look = player.m_20154_().m_82542_(1, 0, 1);
        Vec3 ahead = look.m_82556_() < 1.0E-6 ? new Vec3(0, 0, -1) : look.m_82541_();
        // Horizontal speed follows the gaze, while the upward part is always 0.08 whatever the
        // speed.
        player.m_20334_(ahead.f_82479_ * speed, 0.08, ahead.f_82481_ * speed);
        player.f_19864_ = true;
    }

    /** Teleport the player {@code right} blocks to the side and {@code ahead} blocks forward, keeping their rotation. */
    public static void vanish(ServerPlayer player, double right, double ahead) {
        Vec3 look = player.m_20154_().m_82542_(1, 0, 1);
        Vec3 forward = look.m_82556_() < 1.0E-6 ? new Vec3(0, 0, -1) : look.m_82541_();
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        // Height stays the same; for example with a forward direction and right of 2, the player
        // moves two blocks along the perpendicular side axis.
        player.m_8999_(player.m_284548_(),
                player.m_20185_() + forward.f_82479_ * ahead + side.f_82479_ * right,
                player.m_20186_(),
                player.m_20189_() + forward.f_82481_ * ahead + side.f_82481_ * right,
                player.m_146908_(), player.m_146909_());
    }

    /** Spawn a tagged rival husk {@code blocksAhead} in front, facing the player, and return it. */
    public static LivingEntity rival(ServerPlayer player, double blocksAhead) {
        Husk rival = (Husk) EntityType.f_20458_.m_20615_(player.m_284548_());
        // Creating the entity can return null; the method then stops before any setup or spawning.
        if (rival == null) {
            return null;
        }
        Vec3 at = ahead(player, blocksAhead, 0.0);
        // Adding 180 degrees turns the husk's yaw opposite to the player's, so it faces back
        // toward them.
        float toward = player.m_146908_() + 180f;
        rival.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, toward, 0f);
        rival.m_5616_(toward);
        rival.m_5618_(toward);
        rival.m_21557_(true);
        rival.m_20331_(true);
        rival.m_21530_();
        // The tag lets clear remove the husk later.
        rival.m_20049_(TAG);
        player.m_284548_().m_7967_(rival);
        return rival;
    }

    /**
     * Replace any existing eye with an armour stand placed {@code right} blocks to the player's side,
     * {@code up} blocks above and {@code ahead} blocks out, turned to look at the player.
     */
    public static void eye(ServerPlayer player, double right, double up, double ahead) {
        // Any older eye is removed first, so within 96 blocks of the player there is at most one
        // eye from these calls.
        removeEyes(player);
        ArmorStand stand = (ArmorStand) EntityType.f_20529_.m_20615_(player.m_284548_());
        if (stand == null) {
            return;
        }
        Vec3 look = player.m_20154_().m_82542_(1, 0, 1);
        Vec3 forward = look.m_82556_() < 1.0E-6 ? new Vec3(0, 0, -1) : look.m_82541_();
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        Vec3 at = player.m_20182_()
                .m_82549_(forward.m_82490_(ahead))
                .m_82549_(side.m_82490_(right))
                .m_82520_(0, up, 0);
        // The stand aims at a point 1.1 blocks above the player's feet.
        Vec3 toward = player.m_20182_().m_82520_(0, 1.1, 0).m_82546_(at);
        // Example: a target straight along the positive first axis gives atan2(0, d) = 0 and a yaw
        // of -90.
        float yaw = (float) (Math.toDegrees(Math.atan2(toward.f_82481_, toward.f_82479_)) - 90.0);
        // Pitch is the negated elevation angle, so a target above the stand gives a negative
        // pitch.
        float pitch = (float) -Math.toDegrees(Math.atan2(toward.f_82480_, Math.sqrt(toward.f_82479_ * toward.f_82479_ + toward.f_82481_ * toward.f_82481_)));
        stand.m_7678_(at.f_82479_, at.f_82480_ - stand.m_20192_(), at.f_82481_, yaw, pitch);
        stand.m_5616_(yaw);
        stand.m_5618_(yaw);
        stand.m_6842_(true);
        stand.m_20242_(true);
        stand.m_20331_(true);
        stand.m_20225_(true);
        stand.m_20049_(EYE);
        player.m_284548_().m_7967_(stand);
    }

    /** Remove the eye stands near the player, leaving the rest of the stage. */
    public static void removeEyes(ServerPlayer player) {
        // Only entities inside the player's box grown by 96 blocks are found; eyes farther away
        // stay.
        List<Entity> eyes = player.m_284548_().m_6249_((Entity) null, player.m_20191_().m_82400_(96.0),
                entity -> entity.m_19880_().contains(EYE));
        for (Entity eye : eyes) {
            eye.m_146870_();
        }
    }

    /** Remove tagged stage entities and ki projectiles near the player, then the eyes and the walls. */
    public static void clear(ServerPlayer player) {
        List<Entity> stage = player.m_284548_().m_6249_((Entity) null, player.m_20191_().m_82400_(96.0),
                entity -> entity.m_19880_().contains(TAG) || entity instanceof AbstractKiProjectile);
        for (Entity entity : stage) {
            entity.m_146870_();
        }
        // Eyes carry their own tag rather than TAG, so they are removed here separately; walls
        // follow, from the shared list.
        removeEyes(player);
        removeWalls(player);
    }
}
