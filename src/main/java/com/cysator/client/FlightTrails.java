/*
 * Once per client tick at END, unless there is no world or local player or mc.m_91104_() is true,
 * the per-tick counts are read from the server config. Every player within 64 blocks whose fly
 * skill is on and who moved faster than the configured minimum gets trail particles. The backward
 * direction comes from FlightHeading, falling back to this tick's movement, and an orthonormal
 * right and up frame is built around it. Either VfxParticles motes are spawned, or vanilla aura
 * plume particles plus ki-trail motes. Colour and body scale come from the player's stats.
 */
package com.cysator.client;

import com.cysator.CysaTor;
import com.cysator.client.vfx.VfxAuras;
import com.cysator.client.vfx.VfxParticles;
import com.cysator.form.SparkingServerConfig;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.particles.AuraParticle;
import com.dragonminez.common.init.particles.KiTrailParticle;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Emits a flight aura behind every flying player in range: a plume of aura
 * particles around the backward ray plus a line of ki-trail motes, or VFX particles
 * when {@link VfxAuras} replaces auras. The colour follows the active stack form,
 * then the active form, then the character's own aura colour.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class FlightTrails {

    private static final float[] FALLBACK_COLOR = {1.0f, 1.0f, 1.0f};

    /** Height of the body's centre above the entity origin, in blocks. */
    private static final double BODY_CENTRE = 0.9;

    /** How far behind the body the plume reaches, in blocks. */
    private static final double SWEEP_LENGTH = 2.0;

    /** How much the plume narrows toward its far end. */
    private static final double SWEEP_TAPER = 0.65;

    /** Plume radius range around the backward ray. */
    private static final double RING_MIN = 0.15;
    /**
     * Plume radius runs from 0.15 to 0.6 before body scale and taper.
     */
    private static final double RING_SPAN = 0.45;

    /** Drift of plume particles, outward and backward. */
    private static final double OUTWARD_DRIFT = 0.030;
    private static final double BACKWARD_DRIFT = 0.040;

    /** Spread and backward drift of ki-trail motes. */
    private static final double MOTE_SPREAD = 0.22D;
    private static final double MOTE_DRIFT = 0.015D;

    /** Players farther than this from the local player get no trail. */
    private static final double VISIBLE_RANGE = 64.0;
    /**
     * One shared random source used for every particle placement.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private static boolean announced;

    private FlightTrails() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) return;
        // The aura latch's stamps of players long out of the air are dropped here, once a tick.
        FlightAuraLatch.forgetStale(mc.f_91073_.m_46467_());

        int sweep = SparkingServerConfig.flightAuraSweepPerTick();
        int motes = SparkingServerConfig.flightTrailsPerTick();
        // Both counts at or below zero disable trails entirely.
        if (sweep <= 0 && motes <= 0) return;
        double minSpeed = SparkingServerConfig.flightTrailMinSpeed();

        for (Player player : mc.f_91073_.m_6907_()) {
            // Compared against the squared range, 4096.
            if (player.m_20280_(mc.f_91074_) > VISIBLE_RANGE * VISIBLE_RANGE) continue;
            emit(mc, player, sweep, motes, minSpeed);
        }
    }

    private static void emit(Minecraft mc, Player player, int sweep, int motes,
                             double minSpeed) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || data.getSkills() == null || !data.getSkills().isSkillActive("fly")) return;

        Vec3 movement = new Vec3(
                player.m_20185_() - player.f_19854_,
                player.m_20186_() - player.f_19855_,
                player.m_20189_() - player.f_19856_);
        double speed = movement.m_82553_();
        if (speed <= minSpeed) return;

        float[] color = auraColor(data);
        float modelScale = bodyScale(data);
        // The fallback is the unit reverse of this tick's movement, used until FlightHeading has
        // an entry for the player.
        Vec3 flightBack = FlightHeading.back(player, movement.m_82490_(-1.0 / speed));
        // The helper axis must not be nearly parallel to back. For near-vertical flight the x axis
        // is used, so the cross products below stay well defined.
        Vec3 side = Math.abs(flightBack.f_82480_) > 0.9
                ? new Vec3(1, 0, 0)
                : new Vec3(0, 1, 0);
        Vec3 right = flightBack.m_82537_(side).m_82541_();
        Vec3 up = right.m_82537_(flightBack).m_82541_();

        float sweepScale = (float) SparkingServerConfig.flightAuraSweepScale();
        float moteScale = (float) SparkingServerConfig.flightTrailScale();

        if (VfxAuras.replacesAuras()) {
            // Packs 0..1 floats into 0xRRGGBB: (1, 0.5, 0) gives 255, 128 and 0, i.e. 0xFF8000.
            int rgb = Math.round(color[0] * 255f) << 16
                    | Math.round(color[1] * 255f) << 8
                    | Math.round(color[2] * 255f);
            for (int i = 0; i < motes; i++) {
                // Stratified spread: with 4 motes, mote 0 lands in [0, 0.25) and mote 3 in [0.75,
                // 1) of the segment covered this tick.
                double travel = (i + RANDOM.m_188500_()) / motes;
                // Velocity is back × 0.03 with a small upward lift, and the size factor uses
                // moteScale floored at 0.5.
                VfxParticles.add(3,
                        player.f_19854_ + movement.f_82479_ * travel
                                + (RANDOM.m_188500_() - 0.5) * 0.5 * modelScale,
                        player.f_19855_ + movement.f_82480_ * travel
                                + BODY_CENTRE * modelScale + (RANDOM.m_188500_() - 0.5) * 0.7 * modelScale,
                        player.f_19856_ + movement.f_82481_ * travel
                                + (RANDOM.m_188500_() - 0.5) * 0.5 * modelScale,
                        (float) (flightBack.f_82479_ * 0.03),
                        (float) (flightBack.f_82480_ * 0.03) + 0.010F,
                        (float) (flightBack.f_82481_ * 0.03),
                        14 + RANDOM.m_188503_(12),
                        0.060F * Math.max(0.5F, moteScale),
                        0.012F, rgb & 0x00FFFFFF, 0.85F, 0.0F, 0.95F);
            }
        } else {
            for (int i = 0; i < sweep; i++) {
                // Particle size scales by body and config scale, while placement scales only by
                // body scale.
                plume(mc, player, movement, flightBack, right, up, color, modelScale * sweepScale, modelScale);
            }
            for (int i = 0; i < motes; i++) {
                mote(mc, player, movement, flightBack, color, moteScale,
                        (i + RANDOM.m_188500_()) / motes);
            }
        }

        if (!announced) {
            announced = true;
            // Logs once, with the counts of the first player who produced a trail.
            CysaTor.LOGGER.info("[FlightTrails] Flight aura sweep active ({} plume + {} motes per tick above {} blocks per tick).",
                    sweep, motes, minSpeed);
        }
    }

    private static void plume(Minecraft mc, Player player, Vec3 movement, Vec3 back,
                              Vec3 right, Vec3 up, float[] color, float scale, float modelScale) {
        // travel places the ring along this tick's movement; depth places it along the backward
        // ray.
        double travel = RANDOM.m_188500_();
        double depth = RANDOM.m_188500_();
        // The taper shrinks the radius by 1 − 0.65 × depth, so a 0.6 radius at depth 1 becomes
        // 0.21.
        double radius = (RING_MIN + RANDOM.m_188500_() * RING_SPAN)
                * modelScale * (1.0 - SWEEP_TAPER * depth);
        double angle = RANDOM.m_188500_() * Math.PI * 2.0;
        Vec3 radial = right.m_82490_(Math.cos(angle) * radius)
                .m_82549_(up.m_82490_(Math.sin(angle) * radius));
        Vec3 origin = new Vec3(
                player.f_19854_ + movement.f_82479_ * travel,
                player.f_19855_ + movement.f_82480_ * travel + BODY_CENTRE * modelScale,
                player.f_19856_ + movement.f_82481_ * travel)
                .m_82549_(back.m_82490_(depth * SWEEP_LENGTH * modelScale))
                .m_82549_(radial);

        // The colour components go in the three trailing arguments.
        Particle created = mc.f_91061_.m_107370_((ParticleOptions) MainParticles.AURA.get(),
                origin.f_82479_, origin.f_82480_, origin.f_82481_,
                color[0], color[1], color[2]);
        // Resizing and drift apply only when the created particle is an AuraParticle; any other
        // result, including null, is left as is.
        if (created instanceof AuraParticle aura) {
            aura.resize(scale);
            // A radial vector near zero gets no outward drift, which avoids normalizing a zero
            // vector.
            Vec3 dispersal = radial.m_82556_() > 1.0e-6
                    ? radial.m_82541_().m_82490_(OUTWARD_DRIFT)
                    : Vec3.f_82478_;
            dispersal = dispersal.m_82549_(back.m_82490_(BACKWARD_DRIFT));
            aura.m_172260_(dispersal.f_82479_, dispersal.f_82480_, dispersal.f_82481_);
        }
    }

    private static void mote(Minecraft mc, Player player, Vec3 movement, Vec3 back,
                             float[] color, float scale, double travel) {
        // Each axis is jittered by up to ±0.11 blocks around the point on this tick's path.
        double x = player.f_19854_ + movement.f_82479_ * travel + (RANDOM.m_188500_() - 0.5) * MOTE_SPREAD;
        double y = player.f_19855_ + movement.f_82480_ * travel + BODY_CENTRE
                + (RANDOM.m_188500_() - 0.5) * MOTE_SPREAD;
        double z = player.f_19856_ + movement.f_82481_ * travel + (RANDOM.m_188500_() - 0.5) * MOTE_SPREAD;
        Particle created = mc.f_91061_.m_107370_((ParticleOptions) MainParticles.KI_TRAIL.get(), x, y, z,
                back.f_82479_ * MOTE_DRIFT, back.f_82480_ * MOTE_DRIFT, back.f_82481_ * MOTE_DRIFT);
        if (created instanceof KiTrailParticle trail) {
            trail.setKiColor(color[0], color[1], color[2]);
            trail.setKiScale(scale);
        }
    }

    /**
     * First resolved scaling value; null, empty, null or non-positive values give 1.
     */
    private static float bodyScale(StatsData data) {
        Character character = data.getCharacter();
        if (character == null) return 1.0F;
        Float[] resolved = character.getResolvedModelScaling();
        return resolved == null || resolved.length == 0 || resolved[0] == null || resolved[0] <= 0.0F
                ? 1.0F : resolved[0];
    }

    /**
     * Priority: stack form, then active form, then the character's own colour. A form whose aura
     * colour string is null or empty falls through to the next tier.
     */
    private static float[] auraColor(StatsData data) {
        Character character = data.getCharacter();
        if (character == null) return FALLBACK_COLOR;

        if (character.hasActiveStackForm() && character.getActiveStackFormData() != null) {
            FormConfig.FormData form = character.getActiveStackFormData();
            if (form.getAuraColor() != null && !form.getAuraColor().isEmpty()) {
                return valid(form.getRgbAuraColor());
            }
        }
        if (character.hasActiveForm() && character.getActiveFormData() != null) {
            FormConfig.FormData form = character.getActiveFormData();
            if (form.getAuraColor() != null && !form.getAuraColor().isEmpty()) {
                return valid(form.getRgbAuraColor());
            }
        }
        return valid(character.getRgbAuraColor());
    }

    private static float[] valid(float[] color) {
        // The shared fallback array is returned as is; callers here only read it.
        return color != null && color.length >= 3 ? color : FALLBACK_COLOR;
    }
}
