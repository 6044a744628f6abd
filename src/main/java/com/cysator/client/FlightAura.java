/*
 * Computes a render-time world displacement for a flying player's aura from their flight pose. A
 * player counts as flying through the fly skill or either of two player flags. Fast flight is
 * reported by FlySkillEvent. Other players are then split into moving or idle by horizontal
 * travel, while the local player is classified by held movement keys. The pose's up and along
 * offsets are turned by the body yaw into x and z. The first use is logged once.
 */
package com.cysator.client;

import com.cysator.CysaTor;
import com.dragonminez.client.events.FlySkillEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Where the flight aura sits on a flying player. Each flight pose has an offset in
 * pixels, up and along the body, which is rotated into world space by the body yaw.
 *
 * <p>This is render-time only: it never touches the player's hitbox or position.
 */
public final class FlightAura {

    /** One block is sixteen pixels. */
    private static final double PIXEL = 1.0 / 16.0;

    /** Positive along-body offsets point behind the body. */
    private static final double FORWARD_SIGN = -1.0;

    // -- Pose offsets, in pixels (up, along) ----------------------------------

    private enum Pose {
        /** Flying without moving. */
        IDLE(2, -6),
        /** Flying forward. */
        FRONT(0, 0),
        /** Flying backward. */
        BACK(13, -12),
        /** Strafing while flying. */
        SIDE(6, -9),
        /** Flying fast. */
        FAST(4, 15);

        /**
         * Stored in blocks: BACK(13, -12) becomes up 0.8125 and along -0.75.
         */
        final double up;
        final double along;

        Pose(double upPixels, double alongPixels) {
            this.up = upPixels * PIXEL;
            this.along = alongPixels * PIXEL;
        }
    }

    /**
     * Static and set once, so only the first pose ever seen is logged.
     */
    private static boolean announced;

    private FlightAura() {
    }

    /**
     * World-space displacement for a flying player's aura. Zero when they are not
     * flying or the pose has no offset.
     */
    public static Vec3 offset(Player player) {
        if (player == null) return Vec3.f_82478_;
        Pose pose = pose(player);
        // FRONT is (0, 0), so forward flight always returns ZERO here.
        if (pose == null || (pose.up == 0 && pose.along == 0)) return Vec3.f_82478_;

        float yaw = player.f_20883_;
        float yawRad = yaw * ((float) Math.PI / 180f);
        double sin = Mth.m_14031_(yawRad);
        double cos = Mth.m_14089_(yawRad);
        // The sign flip turns BACK's along of -0.75 into 0.75.
        double along = pose.along * FORWARD_SIGN;

        if (!announced) {
            announced = true;
            CysaTor.LOGGER.info(
                    "[FlightAura] Active - {} shifts the aura by {} up and {} along the body.",
                    pose, pose.up, along);
        }
        // along is split into x and z with the sin and cos of the body yaw; the up part is not
        // rotated.
        return new Vec3(-sin * along, pose.up, cos * along);
    }

    /**
     * The flight pose, or {@code null} when they are not flying.
     *
     * <p>Other players are judged by how far they moved; the local player by the
     * movement keys.
     */
    private static Pose pose(Player player) {
        // A missing capability or skill set counts as not flying.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
        if (data == null || data.getSkills() == null) return null;

        boolean flying = data.getSkills().isSkillActive("fly")
                || player.m_21255_()
                || player.m_150110_().f_35935_;
        if (!flying) return null;

        // Fast flight is checked before everything else, but only for client player instances.
        if (player instanceof AbstractClientPlayer ccp && FlySkillEvent.getInstance().isFlyingFast(ccp)) {
            return Pose.FAST;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (player != mc.f_91074_) {
            // Other players: moving or hovering, judged by horizontal travel.
            double dx = player.m_20185_() - player.f_19790_;
            double dz = player.m_20189_() - player.f_19792_;
            // Example: dx 0.03 and dz 0.04 give exactly 0.05, which is not above the threshold, so
            // the pose is IDLE.
            return Math.sqrt(dx * dx + dz * dz) > 0.05 ? Pose.FRONT : Pose.IDLE;
        }
        // Only the first held key counts: forward beats back, and back beats strafing, so forward
        // plus strafe gives FRONT.
        if (mc.f_91066_.f_92085_.m_90857_()) return Pose.FRONT;
        if (mc.f_91066_.f_92087_.m_90857_()) return Pose.BACK;
        if (mc.f_91066_.f_92086_.m_90857_() || mc.f_91066_.f_92088_.m_90857_()) return Pose.SIDE;
        return Pose.IDLE;
    }
}
