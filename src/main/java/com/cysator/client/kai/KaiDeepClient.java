/*
 * Keeps the last KaiDeepS2CPacket and its arrival time, so screens can project energy and
 * remaining potential between packets. receive() replaces the snapshot, stamps touchedAt on a real
 * change and notifies an open KaiPane. ask() numbers each outgoing request from a counter.
 * loggingOut clears the counter together with the snapshot and touchedAt.
 */
package com.cysator.client.kai;

import com.cysator.net.KaiAskC2SPacket;
import com.cysator.net.KaiDeepS2CPacket;
import com.cysator.net.UltraNetwork;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The live Kai snapshot the client keeps: the last state the server sent, the moment it
 * arrived (so energy can be projected forward), and the per-connection request sequence.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class KaiDeepClient {

    /**
     * Null until the first packet and again after logging out; every reader here checks for that.
     */
    private static KaiDeepS2CPacket last;
    /** {@link Util#m_137550_()} when {@link #last} arrived. */
    private static long receivedAt;
    /** Per-connection request sequence. */
    private static long sequence;

    /**
     * Clock (millis) of the last moment the mind "changed": set when a fresh state lands on a
     * real change, or through {@link #touch()}.
     */
    private static long touchedAt;

    private KaiDeepClient() {}

    /** Stores a fresh snapshot and wakes any open Kai screen. */
    public static void receive(KaiDeepS2CPacket packet) {
        KaiDeepS2CPacket before = last;
        last = packet;
        receivedAt = Util.m_137550_();

        // A real change: the first snapshot, a shift in rounded energy, potential changing, or the
        // link state changing.
        if (before == null
                || Math.round(before.energy()) != Math.round(packet.energy())
                || before.potentialLeft() != packet.potentialLeft()
                || before.linkState() != packet.linkState()) {
            // Comparing rounded energy means drift such as 10.2 to 10.4 does not stamp touchedAt.
            touchedAt = receivedAt;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Only a KaiPane is told; any other open screen is left alone.
        if (mc.f_91080_ instanceof KaiPane pane) pane.refreshed();
    }

    public static KaiDeepS2CPacket state() {
        return last;
    }

    /** Energy right now, projected from the last sample at its per-second rate, capped. */
    public static float energy() {
        if (last == null) return 0f;
        // Elapsed time below zero is clamped. E.g. energy 40 at 2 per second, 3.5 s later, gives
        // 47, then capped by cap().
        float seconds = Math.max(0f, (Util.m_137550_() - receivedAt) / 1000f);
        return Math.min(last.cap(), last.energy() + last.perSecond() * seconds);
    }

    /** Potential still being incubated, in seconds, projected from the last sample. */
    public static int potentialLeft() {
        if (last == null || last.potentialLeft() <= 0) return 0;
        // Counts whole seconds only: 10 left with 2.9 s elapsed gives 8, and the result never
        // drops below 0.
        return Math.max(0, last.potentialLeft() - (int) ((Util.m_137550_() - receivedAt) / 1000L));
    }

    /** When the mind last changed, by {@link Util#m_137550_()}; 0 if it never has. */
    public static long touchedAt() {
        return touchedAt;
    }

    /** Stamps "the mind just took something in" from the client side. */
    public static void touch() {
        touchedAt = Util.m_137550_();
    }

    public static long nextSequence() {
        // Pre-increment, so the first request after a reset carries 1.
        return ++sequence;
    }

    /** Sends a request with a fresh sequence number. */
    public static void ask(int op, long worldId, int a, int b, String text) {
        // A null text is sent as an empty string.
        UltraNetwork.toServer(new KaiAskC2SPacket(op, nextSequence(), worldId, a, b, text == null ? "" : text));
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // receivedAt is left alone; it is only read while last is non-null.
        last = null;
        sequence = 0L;
        touchedAt = 0L;
    }
}
