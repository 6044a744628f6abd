/*
 * Shows other bodies being pulled into a fall, as seen by this client. Server packets set a
 * per-entity phase with a start time in SEEN, keyed by entity id. `figure`, run through `drawn`
 * before each living entity renders, stretches the entity toward a point or hides it. `light`
 * draws the matching thread, glow and ring effects after particles and prunes expired entries. The
 * map and `world` are static shared state, cleared when the client level changes or on logout.
 */
package com.cysator.client.blackhole;

import com.cysator.client.cinema.CinemaShaders;
import com.cysator.net.FallSeenS2CPacket;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class FallWitness {

    private FallWitness() {
    }


    /**
     * Durations in milliseconds, measured against the same clock that stamps `since`.
     */
    private static final float DRAW_MS = 1300f;
    private static final float THREAD_MS = 1700f;
    private static final float SETTLE_MS = 700f;
    private static final float RING_MS = 1400f;
    private static final long FORGET_MS = 25_000L;

    // phase 0: pulled toward the place, 1: hidden, 2: settling back with a ring
    private static final class Seen {
        int phase;
        long since;
        Vec3 place;
    }

    /**
     * Entries are keyed by entity id, which is only meaningful within one level, hence the
     * clearing whenever `world` changes.
     */
    private static final Map<Integer, Seen> SEEN = new HashMap<>();

    private static ClientLevel world;

    public static void receive(FallSeenS2CPacket packet) {
        long now = Util.m_137550_();
        Minecraft mc = Minecraft.m_91087_();
        // A packet arriving after a level switch first drops the entries from the old level.
        if (mc.f_91073_ != world) {
            world = mc.f_91073_;
            SEEN.clear();
        }
        Seen s = SEEN.get(packet.entity());
        switch (packet.phase()) {
            // Phases 0 and 2 always replace the entry and restart its clock.
            case 0, 2 -> {
                s = new Seen();
                s.phase = packet.phase();
                s.since = now;
                s.place = packet.place();
                SEEN.put(packet.entity(), s);
            }
            case 1 -> {
                // a body still being drawn in keeps its thread until it runs out
                if (s == null || s.phase != 0 || now - s.since > THREAD_MS) {
                    s = new Seen();
                    s.phase = 1;
                    s.since = now;
                    s.place = packet.place();
                    SEEN.put(packet.entity(), s);
                }
            }
            // Any phase other than 0, 1 or 2 removes the entity's entry.
            default -> SEEN.remove(packet.entity());
        }
    }

    /**
     * Stays true for expired entries until `light` prunes them.
     */
    public static boolean showing() {
        return !SEEN.isEmpty();
    }

    /**
     * Smoothstep on t clamped to 0..1; for example, 0.25 maps to 0.15625 and 0.5 to 0.5.
     */
    private static float smooth(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }


    /** Shapes the entity's pose; returns true when it should not be drawn at all. */
    public static boolean figure(Entity entity, PoseStack ps) {
        if (SEEN.isEmpty() || entity == null) {
            return false;
        }
        Seen s = SEEN.get(entity.m_19879_());
        if (s == null) {
            return false;
        }
        float age = Util.m_137550_() - s.since;
        // Half the entity height is the pivot for every distortion, so stretching keeps the body's
        // middle in place.
        float half = entity.m_20206_() * 0.5f;
        if (s.phase == 1) {
            return true;
        }
        if (s.phase == 0) {
            // Once the 1300 ms draw ends, the entity stays hidden until a new packet replaces the
            // entry or `light` prunes it.
            if (age >= DRAW_MS) {
                return true;
            }
            // At p=0.5: ease=0.125, stretch 2.125 along the pull, cross-section 1/1.875≈0.53, and
            // the body is shifted half its height toward the place.
            float p = age / DRAW_MS;
            Vec3 foot = entity.m_20182_().m_82520_(0, half, 0);
            Vec3 toward = s.place.m_82546_(foot);
            // A zero-length direction cannot be normalised, so the body is drawn undistorted.
            if (toward.m_82556_() < 1e-6) {
                return false;
            }
            toward = toward.m_82541_();
            float ease = p * p * p;
            float stretch = 1f + 9f * ease;
            float becoming = 1f / (1f + 3.5f * p * p);
            float pull = entity.m_20206_() * 4f * ease;
            ps.m_252931_(stretch(toward, stretch, becoming, half, pull));
            return false;
        }
        // Phase 2 relaxes a vertical stretch over 700 ms: at age 0 it is 7× tall and 0.2× wide,
        // easing to 1× as `u` falls to 0. After that no change is applied.
        if (age < SETTLE_MS) {
            float u = 1f - smooth(age / SETTLE_MS);
            ps.m_252931_(stretch(new Vec3(0, 1, 0), 1f + 6f * u * u, 1f / (1f + 4f * u * u), half, 0f));
        }
        return false;
    }

    /**
     * Builds across·I + (along−across)·a·aᵀ, which scales by `along` on the unit `axis` and by
     * `across` perpendicular to it. The point is moved down by `half`, scaled, then moved back up
     * and pushed `offset` along the axis. With axis (0,1,0), along 7 and across 0.2, y scales by 7
     * and x and z by 0.2.
     */
    private static Matrix4f stretch(Vec3 axis, float along, float across, float half, float offset) {
        float ax = (float) axis.f_82479_;
        float ay = (float) axis.f_82480_;
        float az = (float) axis.f_82481_;
        float d = along - across;
        Matrix4f m = new Matrix4f(
                across + d * ax * ax, d * ax * ay, d * ax * az, 0,
                d * ax * ay, across + d * ay * ay, d * ay * az, 0,
                d * ax * az, d * ay * az, across + d * az * az, 0,
                0, 0, 0, 1);
        return new Matrix4f().translate(ax * offset, half + ay * offset, az * offset)
                .mul(m).translate(0, -half, 0);
    }


    @SubscribeEvent
    public static void drawn(RenderLivingEvent.Pre<?, ?> event) {
        if (figure(event.getEntity(), event.getPoseStack())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void light(RenderLevelStageEvent event) {
        // Runs only at the AFTER_PARTICLES stage and only while entries exist.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || SEEN.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // A missing or changed level wipes every entry and skips this frame.
        if (mc.f_91073_ == null || mc.f_91073_ != world) {
            world = mc.f_91073_;
            SEEN.clear();
            return;
        }
        long now = Util.m_137550_();
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack m = event.getPoseStack();
        for (Iterator<Map.Entry<Integer, Seen>> it = SEEN.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Seen> e = it.next();
            Seen s = e.getValue();
            float age = now - s.since;
            Entity body = mc.f_91073_.m_6815_(e.getKey());
            // Expiry is checked before the entity lookup, so entries for unloaded entities still
            // age out. Ring entries last 1400 ms; any other entry lasts at most 25 s.
            if (age > FORGET_MS || (s.phase == 2 && age > RING_MS)) {
                it.remove();
                continue;
            }
            // An entity not currently loaded is skipped but kept, in case it returns before
            // expiry.
            if (body == null) {
                continue;
            }
            Vec3 heart = body.m_20318_(event.getPartialTick()).m_82520_(0, body.m_20206_() * 0.5, 0);
            // The thread draws only during the first 1700 ms of phase 0. After that, the entry
            // draws nothing and waits for the 25 s expiry.
            if (s.phase == 0 && age < THREAD_MS) {
                Vec3 toward = s.place.m_82546_(heart);
                double len = toward.m_82553_();
                if (len > 1e-3) {
                    Vec3 dir = toward.m_82490_(1 / len);
                    float p = age / DRAW_MS;
                    // Fade stays at 1 until 1040 ms, then smoothsteps to 0 at 1700 ms, exactly
                    // THREAD_MS.
                    float fade = 1f - smooth((age - 1040f) / 660f);
                    // The tail start follows the body pull that `figure` applies while p ≤ 1. The
                    // tip reaches 3 blocks plus up to 90 more as p advances, and both ends are
                    // capped at the distance to the place. The strip is drawn only if the tip is
                    // more than 0.05 beyond the start.
                    double from = Math.min(len, body.m_20206_() * 4.0 * Math.min(p, 1f) * p * p);
                    double tip = Math.min(len, 3.0 + Math.min(len, 90.0) * smooth(p * 1.3f));
                    if (tip > from + 0.05) {
                        CinemaShaders.strip(m, cam,
                                List.of(heart.m_82549_(dir.m_82490_(from)),
                                        heart.m_82549_(dir.m_82490_((from + tip) * 0.5)),
                                        heart.m_82549_(dir.m_82490_(tip))),
                                0.55f + 0.5f * (1f - Math.min(p, 1f)), 0.08f, null,
                                0xFFE9BE, 0xFF7A2A,
                                0.95f * fade, 1f);
                    }
                    CinemaShaders.glow(m, cam, heart, 2.2f + 2.6f * Math.min(p, 1f), 0xFFF1D6, 0xFF8A3A,
                            0.85f * (1f - smooth(p)) + 0.25f * fade);
                }
                continue;
            }
            if (s.phase == 2) {
                // The ring eases out over 1400 ms. At p=0.5, grow is 0.75 and fade is 0.25, and
                // the radius runs from 0.5 up to 2.1 plus twice the entity width.
                float p = age / RING_MS;
                float grow = 1f - (1f - p) * (1f - p);
                float radius = 0.5f + (1.6f + body.m_20205_() * 2f) * grow;
                float fade = (1f - p) * (1f - p);
                CinemaShaders.ring(m, cam, heart, Math.max(0.05f, radius - 0.5f), radius,
                        0xEAF3FF, 0x5E9BFF, 1f * fade);
                // A second, smaller ring sits at the feet, at 0.6 of the main ring's radius and
                // alpha.
                CinemaShaders.ring(m, cam, heart.m_82520_(0, -body.m_20206_() * 0.5, 0),
                        Math.max(0.05f, radius * 0.6f - 0.3f), radius * 0.6f,
                        0xEAF3FF, 0x5E9BFF, 0.6f * fade);
                CinemaShaders.glow(m, cam, heart, 2f + 3.5f * grow, 0xFFFFFF, 0x6FA8FF, 0.9f * fade);
            }
        }
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        SEEN.clear();
    }
}
