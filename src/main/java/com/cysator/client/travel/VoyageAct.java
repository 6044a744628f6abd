/*
 * Holds one voyage's parameters from the server packet, plus a start time, and turns the elapsed
 * wall-clock millis into lift or descent frames through VoyageScript. Durations arrive in ticks
 * and are kept in ms. The two frame objects are reused, so each call to lifting() or descending()
 * overwrites the frame that the previous call returned.
 */
package com.cysator.client.travel;

import com.cysator.net.PodVoyageS2CPacket;

import net.minecraft.Util;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Client mirror of one riding's script clock, fed by the server's voyage packet. */
@OnlyIn(Dist.CLIENT)
final class VoyageAct {
    final int phase;
    final int voyager;
    final int pod;
    final String destination;
    final Vec3 base;
    final int height;
    final int mode;
    final boolean far;
    final float length;
    /** Flight time in ms, at least one second. */
    final float flight;
    final boolean ground;
    /** Millis at which the act started; 0 = not started yet. */
    long start;
    int cue;
    int emitted;
    long ringAt;
    double ringY;
    long struckAt;
    Vec3 spotNear;
    Vec3 spotFar;
    boolean spotsSought;
    boolean overhead;
    Object world;

    final VoyageScript.Lift lift = new VoyageScript.Lift();
    final VoyageScript.Descent descent = new VoyageScript.Descent();

    VoyageAct(PodVoyageS2CPacket packet, long startTick) {
        this.phase = packet.phase();
        this.voyager = packet.voyager();
        this.pod = packet.pod();
        this.destination = packet.destination();
        this.base = new Vec3(packet.x(), packet.y(), packet.z());
        this.height = packet.height();
        this.mode = packet.mode();
        this.far = packet.far();
        // Ticks become ms at 50 per tick, with a one-second floor: 40 ticks gives 2000 ms, and 0
        // gives 1000 ms.
        this.length = Math.max(1000F, packet.ticks() * 50F);
        this.flight = Math.max(1000F, packet.flight() * 50F);
        this.ground = packet.ground();
        this.start = startTick;
    }

    boolean full() {
        return mode == 1;
    }

    boolean launching() {
        return phase == 0;
    }

    float age() {
        // While no start is set the age stays 0, so the scripts show their opening frame.
        return start == 0 ? 0F : Util.m_137550_() - start;
    }

    VoyageScript.Lift lifting() {
        VoyageScript.lift(age(), length, full(), height, lift);
        return lift;
    }

    VoyageScript.Descent descending() {
        VoyageScript.descend(age(), length, full(), height, ground, descent);
        return descent;
    }

    /** Visual rise above the base: the script's ascent while launching, the descent height when
     *  landing on ground. */
    double rise() {
        if (launching()) {
            // Past the run, the top height is used directly instead of running the lift script
            // again.
            return age() > length ? VoyageScript.top(height) : lifting().rise;
        }
        if (ground && height > 0) {
            // An act that hasn't started yet keeps the pod at the full drop height.
            return start == 0 ? height : descending().height;
        }
        return 0D;
    }
}
