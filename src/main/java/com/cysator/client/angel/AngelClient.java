/*
 * Keeps the client's view of the Angel career between server packets. receiveCareer stores each
 * snapshot and either passes it to an open path screen or queues its focus and shows its message.
 * request numbers what is sent back. The logout handler also resets the reading, look and float
 * caches.
 */
package com.cysator.client.angel;

import com.cysator.client.AngelPathScreen;
import com.cysator.net.AngelCareerRequestC2SPacket;
import com.cysator.net.AngelCareerS2CPacket;
import com.cysator.net.UltraNetwork;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client's copy of the Angel career: it keeps the last career snapshot the
 * server sent, forwards it to an open screen or shows its notice, and numbers
 * each request it sends with a client-side sequence.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class AngelClient {

    /**
     * Written only by receiveCareer and reset to null on logout, so readers must expect null until
     * the first snapshot of a connection arrives.
     */
    private static AngelCareerS2CPacket career;
    /**
     * Pre-incremented before each send, so the first request after login carries 1, the next 2,
     * and so on.
     */
    private static long sequence;

    private AngelClient() {
    }

    /** The last career snapshot from the server, or {@code null} before any has arrived. */
    public static AngelCareerS2CPacket career() {
        return career;
    }

    /** {@code 0} before the first snapshot. */
    public static int rank() {
        return career == null ? 0 : career.rank();
    }

    /** From {@link com.cysator.net.AngelCareerS2CPacket}. */
    public static void receiveCareer(AngelCareerS2CPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a local player the packet is dropped entirely, and the stored snapshot is not
        // updated either.
        if (mc.f_91074_ == null) {
            return;
        }
        career = packet;
        if (mc.f_91080_ instanceof AngelPathScreen open) {
            open.career(packet);
        } else {
            // No screen open yet: remember the focus the server sent so the screen
            // starts on it, and show the notice above the hotbar.
            if (packet.focus() >= 0) {
                AngelPathScreen.want(packet.focus());
            }
            if (packet.message() != null) {
                mc.f_91074_.m_5661_(packet.message(), true);
            }
        }
    }

    /** Sends a career request to the server, numbered with the next sequence value. */
    public static void request(String op, long value) {
        // The counter restarts at 0 on logout, so these numbers are unique only within one
        // connection.
        UltraNetwork.toServer(new AngelCareerRequestC2SPacket(op, value, ++sequence));
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Every cache tied to the current server is emptied together, so a later login starts with
        // no career, no reading, no looks and no float state.
        career = null;
        sequence = 0L;
        AngelReadingHud.clear();
        AngelLookClient.clear();
        AngelWalk.clear();
    }
}
