/*
 * Runs a timed departure sequence on the client, measured in wall-clock milliseconds from the
 * moment a start packet arrives. receive() records each traveller's start time in TRAVELLERS and,
 * for the local player, also resets the camera and overlay state. rise() turns elapsed time into a
 * height that the camera, the pillar drawing and the particles all share. While filming() holds,
 * the event handlers replace the camera pose, hide the HUD and hand, zero movement input and
 * cancel interactions. The flash and passage overlays read localStart and localEnd and fade out
 * after the departure ends. Logging out clears all of this state.
 */
package com.cysator.client;

import com.butterjaffa.noeabosses.client.AtmosphereTransition;
import com.cysator.client.cinema.CinemaShaders;
import com.cysator.client.cinema.CinemaSound;
import com.cysator.net.WhisDepartureS2CPacket;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of Whis's departure: the filmed camera, the sky pillar, particles, the flash and
 * passage overlays, and the input lock while the local player is being filmed.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class WhisDepartureClient {

    private WhisDepartureClient() {}

    /**
     * Offsets in milliseconds from a traveller's start time: the climb runs from RISE_AT to
     * FLASH_AT, the flash fires at FLASH_AT, and particles stop after JUMP_AT.
     */
    private static final long RISE_AT = 1_200L;
    private static final long FLASH_AT = 2_800L;
    private static final long JUMP_AT = 5_600L;
    /**
     * Only used in the 4000 + HOLD_MAX + 1600 = 11600 ms timeout, shared by filming() and tick().
     */
    private static final long HOLD_MAX = 6_000L;
    private static final long FADE_MS = 700L;
    /**
     * The passage overlay starts at 2800 + 120 = 2920 ms.
     */
    private static final long PASSAGE_FROM = FLASH_AT + 120L;
    private static final long PASSAGE_MS = 3_580L;
    /**
     * rise() reaches this height at FLASH_AT, where the power curve ends at u = 1.
     */
    private static final double RISE_BLOCKS = 72.0D;
    private static final ResourceLocation FLASH =
            ResourceLocation.fromNamespaceAndPath("cysator", "whis_departure_flash");

    private static final Random RANDOM = new Random();
    /**
     * Maps an entity id to its start time. Rendering, ticking and rise() all read it, and an
     * entity that is absent has no departure.
     */
    private static final Map<Integer, Long> TRAVELLERS = new HashMap<>();

    // Local camera state.
    private static long localStart;
    /**
     * Zero while the local departure runs; otherwise the time it ended. A localStart of zero means
     * there is no local departure at all.
     */
    private static long localEnd;
    /**
     * The time the passage overlay began fading out, or zero while it is still held.
     */
    private static long fadeFrom;
    /**
     * The camera position on the first filmed frame; the orbit eases out from here.
     */
    private static Vec3 cameraFrom;
    private static float baseYaw;

    private static final int CORE = 0xFFFFFF;
    private static final int PALE = 0xCFEAFF;
    private static final int BLUE = 0x7FC4FF;
    private static final int LILAC = 0xC8B8FF;

    /**
     * Phase 0 starts a departure, phase 1 ends it so the passage can fade, and any other phase
     * cancels it outright.
     */
    public static void receive(WhisDepartureS2CPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        long now = Util.m_137550_();
        boolean self = mc.f_91074_ != null && packet.entityId() == mc.f_91074_.m_19879_();
        switch (packet.phase()) {
            case 0 -> {
                TRAVELLERS.put(packet.entityId(), now);
                if (self) {
                    localStart = now;
                    localEnd = 0L;
                    fadeFrom = 0L;
                    passageHeard = false;
                    cameraFrom = null;
                    baseYaw = mc.f_91074_.m_146908_();
                }
            }
            case 1 -> {
                TRAVELLERS.remove(packet.entityId());
                // An end that arrives without a start leaves the local state untouched.
                if (self && localStart != 0L) localEnd = now;
            }
            default -> {
                TRAVELLERS.remove(packet.entityId());
                // Zeroing both at once makes passage() and flash() return 0 immediately, so
                // nothing fades.
                if (self) { localStart = 0L; localEnd = 0L; }
            }
        }
    }

    /** Where the camera stands for this frame, or {@code null} when it should be left alone. */
    public record Pose(double x, double y, double z, float yaw, float pitch) {}

    /**
     * True only between a start and an end. On timeout after 11600 ms it sets localEnd itself, so
     * passage() still goes down its fade-out path.
     */
    private static boolean filming() {
        if (localStart == 0L || localEnd != 0L) return false;
        if (Util.m_137550_() - localStart > 4_000L + HOLD_MAX + 1_600L) {
            localEnd = Util.m_137550_();
            return false;
        }
        return true;
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * A cubic ease-out curve. For example, 0.5 gives 1 - 0.125 = 0.875.
     */
    private static float ease(float value) {
        value = clamp(value);
        return 1.0F - (1.0F - value) * (1.0F - value) * (1.0F - value);
    }

    /**
     * Returns zero until RISE_AT, then 72·u^2.2 across the next 1600 ms, then adds 160 blocks per
     * second after FLASH_AT. For example, t = 2000 gives u = 0.5 and about 15.7 blocks, and t =
     * 3800 gives 72 + 160 = 232.
     */
    public static double rise(Entity entity) {
        Long start = TRAVELLERS.get(entity.m_19879_());
        if (start == null) return 0.0D;
        long t = Util.m_137550_() - start;
        if (t <= RISE_AT) return 0.0D;
        double u = Math.min(1.0D, (t - RISE_AT) / 1_600.0D);
        double height = RISE_BLOCKS * Math.pow(u, 2.2D);
        if (t > FLASH_AT) height += ((t - FLASH_AT) / 1_000.0D) * 160.0D;
        return height;
    }

    /**
     * The camera orbits the player's feet while aiming at a body point that rises with rise(), so
     * the pitch tilts upward as the climb goes on. Returns null whenever filming() is false.
     */
    public static Pose camera(Vec3 current, float partial) {
        if (!filming()) return null;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return null;
        // The first call captures the camera's actual position, so the move starts from where the
        // view already was.
        if (cameraFrom == null) cameraFrom = current;
        long t = Util.m_137550_() - localStart;

        Vec3 feet = mc.f_91074_.m_20318_(partial);
        Vec3 lookAt = feet.m_82520_(0.0D, mc.f_91074_.m_20192_(), 0.0D);
        Vec3 body = feet.m_82520_(0.0D, 1.1D + rise(mc.f_91074_), 0.0D);

        // The angle sweeps from baseYaw + 25° to + 65° by FLASH_AT. The -sin/+cos placement uses
        // the same convention as the yaw atan2 below.
        double angle = Math.toRadians(baseYaw + 25.0D + 40.0D * clamp(t / (float) FLASH_AT));
        // The distance is 6.5 blocks before the climb, because the clamp turns a negative value
        // into 0. It widens to 9.5 blocks by FLASH_AT.
        double distance = 6.5D + 3.0D * clamp((t - RISE_AT) / 1_600.0F);
        Vec3 wanted = new Vec3(
                feet.f_82479_ - Math.sin(angle) * distance,
                feet.f_82480_ + 1.4D,
                feet.f_82481_ + Math.cos(angle) * distance);

        // Keep the camera out of walls: pull it back in front of the first block in the way.
        BlockHitResult blocked = mc.f_91073_.m_45547_(new ClipContext(
                lookAt, wanted, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
        if (blocked.m_6662_() != HitResult.Type.MISS) {
            // Backs off 0.3 blocks from the hit point toward lookAt, along the lookAt→wanted
            // direction.
            wanted = blocked.m_82450_().m_82546_(wanted.m_82546_(lookAt).m_82541_().m_82490_(0.3D));
        }

        // The blend factor reaches 1 at RISE_AT. After that the camera follows wanted directly.
        Vec3 position = cameraFrom.m_165921_(wanted, ease(t / (float) RISE_AT));
        Vec3 look = body.m_82546_(position);
        // Yaw and pitch come from the look vector. A body above the camera gives a negative pitch,
        // meaning the view tilts upward.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_,
                Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
        return new Pose(position.f_82479_, position.f_82480_, position.f_82481_, yaw, pitch);
    }

    // ---- the sky pillar ----

    @SuppressWarnings("deprecation")
    private static void drawTraveller(PoseStack pose, Vec3 camera, Vec3 feet,
                                      long t, float rise) {
        // gather eases in over the first 500 ms. climb runs 0→1 between 1200 and 2800 ms. fade
        // runs 0→1 over the 2800 ms after FLASH_AT, so everything is gone by 5600 ms.
        float gather = ease(t / 500.0F);
        float climb = clamp((t - RISE_AT) / 1_600.0F);
        float fade = t > FLASH_AT ? clamp((t - FLASH_AT) / 2_800.0F) : 0.0F;
        float left = 1.0F - fade;
        // The core width grows from 0.18 to 0.68, and the sky column from 3 to 233 blocks.
        float core = 0.18F + 0.5F * gather;
        float sky = 3.0F + 230.0F * gather;
        float body = (float) rise + 2.3F;
        // Ground-level parts fade out as the climb progresses.
        float trail = 1.0F - climb;

        // Column from the ground up to the traveller.
        CinemaShaders.beam(pose, camera, feet.m_82520_(0, -0.2D, 0), body + 0.2F,
                core * 2.0F, CORE, PALE, 0.85F * left * (0.35F + 0.65F * trail));

        // Column from the traveller up into the sky.
        CinemaShaders.beam(pose, camera, feet.m_82520_(0, body, 0), sky,
                core * 2.0F, CORE, PALE, 0.9F * left);

        // Wide, faint outer column spanning both.
        CinemaShaders.beam(pose, camera, feet.m_82520_(0, -0.2D, 0), body + sky,
                core * 5.5F, PALE, BLUE, 0.35F * left);

        // Glow around the traveller's body.
        CinemaShaders.glow(pose, camera, feet.m_82520_(0, (double) rise + 1.1D, 0),
                core * 6.0F + 2.4F, CORE, PALE, 0.55F * gather * left);

        // Two expanding shockwaves on the ground: one at the start, one as the rise begins.
        Vec3 ground = feet.m_82520_(0, 0.04D, 0);
        // The first ring reaches its full radius of 3.9 by 900 ms, and its alpha falls to 0 at
        // 1500 ms.
        if (t < 1_500L) {
            float r = 0.5F + 3.4F * ease(t / 900.0F);
            CinemaShaders.ring(pose, camera, ground, Math.max(0, r - 0.6F), r,
                    CORE, BLUE, 0.9F * (1.0F - clamp(t / 1_500.0F)));
        }
        // The second ring runs from 1200 to 2100 ms and widens to 6.6 blocks as its alpha drops to
        // 0.
        if (t > RISE_AT && t < RISE_AT + 900L) {
            float u = (t - RISE_AT) / 900.0F;
            float r = 0.6F + 6.0F * ease(u);
            CinemaShaders.ring(pose, camera, ground, Math.max(0, r - 0.9F), r,
                    CORE, PALE, 1.0F - u);
        }

        // Three-ring seal on the ground where the traveller stood.
        {
            // When trail is 0, after the climb, the seal keeps 35% of its strength until the fade.
            float seal = gather * left * (0.35F + 0.65F * trail);
            if (seal > 0.01F) {
                CinemaShaders.ring(pose, camera, ground, 0.95F, 1.45F,
                        CORE, LILAC, 0.85F * seal);
                CinemaShaders.ring(pose, camera, ground.m_82520_(0, 0.01D, 0), 2.05F, 2.5F,
                        PALE, BLUE, 0.7F * seal);
                CinemaShaders.ring(pose, camera, ground.m_82520_(0, 0.02D, 0), 3.3F, 3.42F,
                        PALE, LILAC, 0.5F * seal);
            }
        }
        // Halo above the traveller's head.
        {
            float haloY = (float) rise + 2.35F;
            float halo = gather * left;
            CinemaShaders.ring(pose, camera, feet.m_82520_(0, haloY, 0), 0.34F, 0.5F,
                    CORE, PALE, 0.95F * halo);
            CinemaShaders.glow(pose, camera, feet.m_82520_(0, haloY, 0), 1.5F,
                    CORE, LILAC, 0.3F * halo);
        }

        // Four rotating rays that close in on the traveller as the climb progresses.
        float closing = 2.3F - 1.7F * ease(climb * 1.6F);
        // Turns at 0.9 radians per second of elapsed time.
        double turn = (t / 1_000.0D) * 0.9D;
        for (int i = 0; i < 4; i++) {
            double a = turn + i * Math.PI / 2.0D;
            Vec3 at = feet.m_82520_(Math.cos(a) * closing, -0.1D, Math.sin(a) * closing);
            CinemaShaders.beam(pose, camera, at, (6.0F + 60.0F * gather) * (0.4F + 0.6F * trail),
                    0.16F + 0.1F * gather, CORE, LILAC,
                    0.55F * gather * left * trail);
        }

        // Shockwave ring high up the column during the climb.
        if (climb > 0.25F && climb < 0.95F) {
            // u runs 0→1 as climb goes from 0.25 to 0.95.
            float u = (climb - 0.25F) / 0.7F;
            float r = 1.0F + 9.0F * ease(u);
            CinemaShaders.ring(pose, camera, feet.m_82520_(0, 14.0F, 0), Math.max(0, r - 1.2F), r,
                    CORE, LILAC, 0.8F * (1.0F - u) * left);
        }
    }

    /** Draws every departing traveller's pillar after particles have rendered. */
    @SubscribeEvent
    public static void renderDepartures(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Nothing is drawn until CinemaShaders reports ready, even if travellers exist.
        if (TRAVELLERS.isEmpty() || !CinemaShaders.ready()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        long now = Util.m_137550_();
        for (Map.Entry<Integer, Long> entry : TRAVELLERS.entrySet()) {
            // A traveller that cannot be found is skipped here but stays in the map; tick()
            // handles pruning.
            Entity traveller = mc.f_91073_.m_6815_(entry.getKey());
            if (traveller == null) continue;
            drawTraveller(event.getPoseStack(), camera, traveller.m_20318_(event.getPartialTick()),
                    now - entry.getValue(), (float) rise(traveller));
        }
    }

    // ---- particles ----

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || TRAVELLERS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Particle spawning also pauses while m_91104_() is true; the wall-clock timeline keeps
        // advancing regardless.
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        long now = Util.m_137550_();
        Iterator<Map.Entry<Integer, Long>> it = TRAVELLERS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Long> entry = it.next();
            long t = now - entry.getValue();
            Entity traveller = mc.f_91073_.m_6815_(entry.getKey());
            // Removes entries that are unresolved or older than 11600 ms.
            if (traveller == null || t > 4_000L + HOLD_MAX + 1_600L) {
                // The local player's entry is kept; receive() and logout clear it.
                if (mc.f_91074_ != null && entry.getKey() == mc.f_91074_.m_19879_()) continue;
                it.remove();
                continue;
            }
            // No particles are spawned after JUMP_AT (5600 ms).
            if (t > JUMP_AT) continue;
            double rise = rise(traveller);

            // Motes spiralling up around the traveller.
            for (int i = 0; i < 3; i++) {
                // Three motes per tick are placed on a ring 0.4 to 1.0 blocks wide. Their
                // horizontal velocity (-sin, cos) is tangent to the ring, which makes them spiral.
                double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
                double radius = 0.4D + RANDOM.nextDouble() * 0.6D;
                double height = traveller.m_20186_() + RANDOM.nextDouble() * (2.2D + rise);
                ParticleOptions particle = i == 0
                        ? UltraParticles.STAR_MOTE.get()
                        : UltraParticles.LIGHT_MOTE.get();
                mc.f_91073_.m_6493_(particle, true,
                        traveller.m_20185_() + Math.cos(angle) * radius, height,
                        traveller.m_20189_() + Math.sin(angle) * radius,
                        -Math.sin(angle) * 0.06D, 0.08D + RANDOM.nextDouble() * 0.2D,
                        Math.cos(angle) * 0.06D);
            }
            // Stars falling from above the traveller once he has lifted off.
            if (rise > 0.5D) {
                // rise exceeds 0.5 from about 1370 ms onward, once u passes roughly 0.104.
                mc.f_91073_.m_6493_(UltraParticles.STAR_MOTE.get(), true,
                        traveller.m_20185_() + RANDOM.nextGaussian() * 0.3D,
                        traveller.m_20186_() + rise + 0.8D,
                        traveller.m_20189_() + RANDOM.nextGaussian() * 0.3D,
                        0D, -0.25D, 0D);
            }
        }
    }

    // ---- camera, view and input ----

    /** Alpha of the passage overlay, or 0 when it is not shown. */
    private static float passage() {
        if (localStart == 0L) return 0.0F;
        long now = Util.m_137550_();
        // Measured from PASSAGE_FROM (2920 ms). Negative means the passage has not yet begun.
        long since = (now - localStart) - PASSAGE_FROM;
        if (since < 0) return 0.0F;
        // While the departure runs, the overlay fades in over 350 ms.
        if (localEnd == 0) return clamp(since / 350.0F);
        Minecraft mc = Minecraft.m_91087_();
        if (fadeFrom == 0L) {
            // Hold the overlay until the world is ready with no screen open, another mod's
            // transition takes over, or six seconds have passed since the departure ended.
            boolean ready = (mc.f_91073_ != null && mc.f_91080_ == null) || noeaArriving();
            if (!ready && now - localEnd < 6_000L) return 1.0F;
            // Once fadeFrom is set, the fade continues regardless of what the world or screens do.
            fadeFrom = now;
        }
        // The fade takes 700 ms. Reaching 0 clears localStart and localEnd, which ends the local
        // sequence.
        float left = 1.0F - (now - fadeFrom) / (float) FADE_MS;
        if (left <= 0.0F) {
            localStart = 0L;
            localEnd = 0L;
            return 0.0F;
        }
        return left;
    }

    private static boolean noeaArriving() {
        // The other mod is optional: when its class is missing, nothing is arriving.
        try {
            return AtmosphereTransition.active();
        } catch (LinkageError e) {
            return false;
        }
    }

    // Whether each sound has already played for the current departure.
    private static boolean passageHeard;
    private static boolean flashHeard;

    private static void drawPassage(float shown) {
        ShaderInstance shader = CinemaShaders.ascension;
        long since = (Util.m_137550_() - localStart) - PASSAGE_FROM;
        if (!passageHeard) {
            // The sound plays on the first drawn frame of each departure, even when the shader is
            // missing.
            passageHeard = true;
            CinemaSound.ui(UltraSounds.WHIS_PASSAGE, 1.0F, 0.9F);
        }
        if (shader == null) return;
        // The shader samples a copy of the current frame.
        shader.m_173350_("Sampler0", CinemaShaders.copyFrame());
        // Progress moves from 0 to 1 over 3580 ms.
        shader.m_173356_("Progress").m_5985_(clamp(since / (float) PASSAGE_MS));
        // Squaring the alpha steepens the fade; for example, 0.5 becomes 0.25.
        shader.m_173356_("Alpha").m_5985_(shown * shown);
        CinemaShaders.rgb(shader, "ColorA", PALE);
        CinemaShaders.rgb(shader, "ColorB", LILAC);
        CinemaShaders.fullscreen(shader, CinemaShaders.Blend.OPAQUE);
    }

    private static float flash() {
        if (localStart == 0L) return 0.0F;
        long now = Util.m_137550_();
        long t = now - localStart;
        // The main flash rises over 260 ms from FLASH_AT, then falls over 650 ms, reaching 0 at
        // 3710 ms.
        if (t >= FLASH_AT) {
            float up = clamp((t - FLASH_AT) / 260.0F);
            float down = clamp((t - FLASH_AT - 260.0F) / 650.0F);
            return up * (1.0F - down);
        }
        // A brief glare as the rise begins, before the main flash.
        float glare = 1.0F - Math.abs(t - 1_260L) / 220.0F;
        return glare > 0.0F ? 0.40F * glare : 0.0F;
    }

    private static void drawFlash(GuiGraphics g, int width, int height) {
        // The passage is drawn first so the flash sits on top of it.
        float shown = passage();
        if (shown > 0.0F) {
            g.m_280262_();
            drawPassage(shown);
        }
        float a = flash();
        // The flash sound only plays while filming. Seeing t below FLASH_AT re-arms it, so a new
        // departure plays it again.
        if (localStart != 0L && localEnd == 0L) {
            long t = Util.m_137550_() - localStart;
            if (!flashHeard && t >= FLASH_AT) {
                CinemaSound.ui(UltraSounds.WHIS_FLASH, 1.0F, 1.0F);
                flashHeard = true;
            } else if (t < FLASH_AT) flashHeard = false;
        }
        if (a <= 0.004F) return;
        g.m_280262_();
        ShaderInstance shader = CinemaShaders.flash;
        if (shader == null) {
            // Fallback fill with no shader: alpha goes into the top byte. For example, a = 0.5
            // gives 127, so the colour is 0x7FF2FAFF.
            g.m_280509_(0, 0, width, height, ((int) (a * 255.0F) << 24) | 0xF2FAFF);
            return;
        }
        // Centre at mid-width, slightly below mid-height, in normalised screen coordinates.
        shader.m_173356_("Center").m_7971_(0.5F, 0.55F);
        shader.m_173356_("Intensity").m_5985_(Math.min(1.0F, a));
        shader.m_173356_("Rays").m_5985_(0.6F);
        CinemaShaders.rgb(shader, "Color", 0xEAF6FF);
        CinemaShaders.fullscreen(shader, CinemaShaders.Blend.ALPHA);
    }

    /** A flash triggered beneath an open menu must not stay behind it. */
    @SubscribeEvent
    public static void flashOverScreens(ScreenEvent.Render.Post event) {
        // Draws the passage and flash over any open screen's own render; the overlay skips them then.
        drawFlash(event.getGuiGraphics(), event.getScreen().f_96543_, event.getScreen().f_96544_);
    }

    @SubscribeEvent
    public static void restingHud(RenderGuiOverlayEvent.Pre event) {
        // Cancels every GUI overlay except the one whose id matches FLASH while filming.
        if (filming() && !FLASH.equals(event.getOverlay().id())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void noHand(RenderHandEvent event) {
        if (filming()) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void stillness(MovementInputUpdateEvent event) {
        if (!filming()) return;
        // Freeze all movement input while the camera is filming.
        Input input = event.getInput();
        // Zeroes both movement impulses and every key flag, so the player cannot move or jump.
        input.f_108567_ = 0.0F;
        input.f_108566_ = 0.0F;
        input.f_108568_ = false;
        input.f_108569_ = false;
        input.f_108570_ = false;
        input.f_108571_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
    }

    @SubscribeEvent
    public static void noInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (filming()) {
            // Cancels the interaction and also suppresses the arm swing.
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the local player's entry, which tick() never prunes, along with the local timing.
        TRAVELLERS.clear();
        localStart = 0L;
        localEnd = 0L;
    }

    /**
     * Overlay registration happens on the mod event bus, so this handler lives in a separate
     * nested subscriber class.
     */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class WhisDepartureFlashRegistration {
        private WhisDepartureFlashRegistration() {}

        @SubscribeEvent
        public static void registerWhisDepartureFlash(RegisterGuiOverlaysEvent event) {
            // The lambda ignores the gui and partial arguments; drawFlash reads all of its timing
            // from the static state.
            event.registerAboveAll(FLASH.m_135815_(),
                    (gui, g, partial, width, height) -> {
                        if (Minecraft.m_91087_().f_91080_ == null) drawFlash(g, width, height);
                    });
        }
    }
}
