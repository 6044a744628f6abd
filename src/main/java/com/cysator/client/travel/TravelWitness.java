/*
 * Keeps a list of pod launches and arrivals announced by the server and draws a light effect for
 * each where it happens. receive() turns each packet into an entry stamped with the wall-clock
 * millis. light() runs every frame, works out each entry's stage from the elapsed time, draws it
 * through CinemaShaders and removes finished entries. hides() lets renderers hide a pod or its
 * rider while the effect stands in for it. The list and the remembered level are shared static
 * state, cleared on a level change and on logout.
 */
package com.cysator.client.travel;

import com.cysator.client.cinema.CinemaShaders;
import com.cysator.client.cinema.CinemaSound;
import com.cysator.net.TravelSeenS2CPacket;
import com.cysator.sound.UltraSounds;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <b>Client-side view of other players' pod travel.</b><br>
 * The server announces pods launching or landing; this draws the departure streak and the
 * arrival ring where they happen. Announcements for the local player's own ride are ignored.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class TravelWitness {

    /** How long the streak lasts after the lead, in ms (~26 ticks). */
    private static final float AFTER_MS = 1300F;
    private static final double REACH = 220D;
    private static final long FORGET_MS = 30000L;

    /**
     * One announced voyage. phase 0 is a launch and 1 an arrival; since is the wall-clock millis
     * at receipt; pod is the pod's entity id, negative for none; leadMs splits the lead from the
     * after-effect; sounded lets each entry play its sound once.
     */
    private static final class Seen {
        int phase;
        long since;
        int pod;
        Vec3 place;
        Vec3 heading;
        float leadMs;
        int tint;
        boolean sounded;
        /** Last drawn position of a launching pod, where its streak starts. */
        Vec3 from;
    }

    private static final java.util.List<Seen> SEEN = new ArrayList<>();
    private static ClientLevel world;

    private TravelWitness() {}

    public static void receive(TravelSeenS2CPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != world) {
            world = mc.f_91073_;
            SEEN.clear();
        }
        // the local player's own ride is not echoed here
        if (mc.f_91074_ != null && packet.rider() == mc.f_91074_.m_19879_()) return;
        // A newer packet for the same pod replaces its earlier entry, so a packet with a phase
        // that isn't drawn just clears that pod's entry.
        if (packet.pod() >= 0) SEEN.removeIf(entry -> entry.pod == packet.pod());
        // only launches (0) and arrivals (1) are drawn
        if (packet.phase() != 0 && packet.phase() != 1) return;
        Seen seen = new Seen();
        seen.phase = packet.phase();
        seen.since = Util.m_137550_();
        seen.pod = packet.pod();
        seen.place = packet.place();
        Vec3 heading = packet.heading();
        // A heading of near-zero length falls back to +Z so the rings and streak still have a
        // direction; otherwise it is scaled to unit length.
        seen.heading = heading.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : heading.m_82541_();
        // The lead comes in ticks and becomes ms at 50 per tick, with a 100 ms floor: a lead of 20
        // gives 1000 ms, a lead of 0 gives 100 ms.
        seen.leadMs = Math.max(100F, packet.lead() * 50F);
        seen.tint = packet.tint() & 0xFFFFFF;
        SEEN.add(seen);
    }

    /** True while any witnessed voyage is being drawn. */
    public static boolean showing() {
        return !SEEN.isEmpty();
    }

    /**
     * True for a witnessed pod, or an entity riding it, while the effect stands in for it:
     * after the lead on a launch, before it on an arrival.
     */
    public static boolean hides(net.minecraft.world.entity.Entity entity) {
        if (SEEN.isEmpty() || entity == null) return false;
        int id = entity.m_19879_();
        // Integer.MIN_VALUE stands for riding nothing; entries with a negative pod are skipped
        // before comparing, so this value never matches.
        int vehicle = entity.m_20202_() == null ? Integer.MIN_VALUE : entity.m_20202_().m_19879_();
        long now = Util.m_137550_();
        for (Seen seen : SEEN) {
            if (seen.pod < 0 || (seen.pod != id && seen.pod != vehicle)) continue;
            float t = now - seen.since;
            // A launch hides its pod from the end of the lead on, while the streak replaces it; an
            // arrival hides it only while its lead runs.
            if (seen.phase == 0 ? t >= seen.leadMs : t < seen.leadMs)
                return true;
        }
        return false;
    }

    private static float smooth(float x) {
        return WormholeScript.smooth(x);
    }

    private static float easeOut(float x) {
        // Cubic ease-out of the clamped input: 0.5 gives 1 - 0.125 = 0.875.
        float c = 1F - WormholeScript.clamp(x, 0F, 1F);
        return 1F - c * c * c;
    }

    @SubscribeEvent
    public static void light(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || SEEN.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91073_ != world) {
            world = mc.f_91073_;
            SEEN.clear();
            return;
        }
        long now = Util.m_137550_();
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        Iterator<Seen> it = SEEN.iterator();
        while (it.hasNext()) {
            Seen seen = it.next();
            float t = now - seen.since;
            int core = 0xFFFFFF;
            int edge = seen.tint;
            if (seen.phase == 0) {
                if (t > 30_000) { it.remove(); continue; }
                Entity pod = mc.f_91073_.m_6815_(seen.pod);
                if (t < seen.leadMs) {
                    // launch lead: glow and a closing ring follow the pod itself
                    Vec3 at = pod != null
                            ? pod.m_20318_(event.getPartialTick()).m_82520_(0, pod.m_20206_() * 0.5, 0)
                            : seen.place;
                    // Saving each lead frame's position lets the streak start where the pod was
                    // last drawn, even after its entity is gone.
                    seen.from = at;
                    float u = t / seen.leadMs;
                    CinemaShaders.glow(pose, camera, at, 2.0F + 4.5F * u * u, core, edge, 0.25F + 0.75F * u);
                    float rr = 1.2F + 5.5F * (1F - u) * (1F - u);
                    CinemaShaders.ringAcross(pose, camera,
                            at.m_82549_(seen.heading.m_82490_(2.5D + 2.0D * u)), seen.heading,
                            Math.max(0.05F, rr - 0.5F), rr, core, edge, 0.9F * smooth(u * 1.5F));
                    // The streak sound fires 500 ms before the lead ends; with a lead under 500 ms
                    // it fires on the first frame.
                    if (!seen.sounded && t >= seen.leadMs - 500F) {
                        seen.sounded = true;
                        CinemaSound.at(UltraSounds.TRAVEL_STREAK, at, 3.5F, 1.0F);
                    }
                    continue;
                }
                // pod gone: paint the streak from where it was last seen, then stop
                float x = (t - seen.leadMs) / AFTER_MS;
                // Once the streak is done, or when no lead frame was drawn and there is no start
                // point, nothing is painted; the entry stays until the pod entity is gone and 3 s
                // have passed since the lead, or until the 30 s cap.
                if (x >= 1F || seen.from == null) {
                    if (pod == null && t > seen.leadMs + 3000) it.remove();
                    continue;
                }
                // Reached when no frame fell in the last 500 ms of the lead; the sound then plays
                // here at a higher pitch.
                if (!seen.sounded) {
                    seen.sounded = true;
                    CinemaSound.at(UltraSounds.TRAVEL_STREAK, seen.from, 3.5F, 1.25F);
                }
                gone(pose, camera, seen.from, seen.heading, x, core, edge, false);
            } else {
                if (t < seen.leadMs) {
                    // arrival lead: a ring closes in on the landing point while the glow grows
                    float u = t / seen.leadMs;
                    float rr = 1.4F + 7.0F * (1F - u) * (1F - u);
                    CinemaShaders.ringAcross(pose, camera, seen.place, seen.heading,
                            Math.max(0.05F, rr - 0.6F), rr, core, edge, 0.95F * smooth(u * 1.4F));
                    CinemaShaders.glow(pose, camera, seen.place, 1.5F + 3.0F * u, core, edge, 0.7F * u * u);
                    if (!seen.sounded) {
                        seen.sounded = true;
                        // Pitch falls as the lead grows, clamped to 0.8..1.6: a 500 ms lead gives
                        // 1.4, a 1000 ms lead gives 0.7, raised to 0.8.
                        CinemaSound.at(UltraSounds.TRAVEL_ARRIVE, seen.place, 3.5F,
                                WormholeScript.clamp(700F / seen.leadMs, 0.8F, 1.6F));
                    }
                } else {
                    float x = (t - seen.leadMs) / AFTER_MS;
                    if (x >= 1F) { it.remove(); continue; }
                    gone(pose, camera, seen.place, seen.heading, x, core, edge, true);
                }
            }
        }
    }

    /**
     * The effect after the lead: a streak along the heading, two widening rings and a fading
     * glow. A departing streak shoots away ahead; an arriving one collapses in from behind.
     *
     * @param arriving true for a landing, false for a launch
     */
    private static void gone(PoseStack pose, Vec3 camera, Vec3 place, Vec3 heading, float x,
                             int core, int edge, boolean arriving) {
        float fade = (1F - x) * (1F - x);
        double tail, head;
        // Distances are in blocks along the heading. Arriving, the tail starts 220 behind and the
        // head 110 behind, and both ease in to the landing point within about the first fifth and
        // ninth of x. Departing, the head shoots 220 ahead by x near 0.22, and the tail follows
        // from x = 0.12.
        if (arriving) {
            tail = -220D * (1D - easeOut(x * 5F));
            head = -110D * (1D - easeOut(x * 9F));
        } else {
            head = 220D * easeOut(x * 4.5F);
            tail = 220D * smooth((x - 0.12F) / 0.55F);
        }
        if (Math.abs(head - tail) > 0.5D) {
            Vec3 a = place.m_82549_(heading.m_82490_(tail));
            Vec3 b = place.m_82549_(heading.m_82490_(head));
            CinemaShaders.strip(pose, camera, java.util.List.of(a, a.m_165921_(b, 0.5D), b),
                    0.5F + 1.6F * (1F - x), arriving ? 1F : 0.25F, null, core, edge,
                    Math.min(1F, 1.6F * fade), 1F);
        }
        // two rings widening across the heading, fading out with the streak
        float rr = 1.2F + 13.0F * easeOut(x);
        float thick = 0.35F + 1.3F * (1F - x);
        CinemaShaders.ringAcross(pose, camera, place.m_82549_(heading.m_82490_(arriving ? 0 : 3)), heading,
                Math.max(0.05F, rr - thick), rr, core, edge, fade);
        CinemaShaders.ringAcross(pose, camera, place.m_82549_(heading.m_82490_(arriving ? -1.5 : 5)), heading,
                Math.max(0.05F, rr * 0.55F - thick * 0.6F), rr * 0.55F, core, edge, 0.6F * fade);
        CinemaShaders.glow(pose, camera, place, 5.0F + 9.0F * x, core, edge, 0.95F * (1F - x) * fade);
    }

    @SubscribeEvent
    public static void loggingOut(net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        SEEN.clear();
    }
}
