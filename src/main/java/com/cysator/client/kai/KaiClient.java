/*
 * Holds the local player's Kai rank and universe and the last full state packet in static fields,
 * read through the accessors and reset on logout. learn() sets only rank and universe, while
 * keep() stores a whole packet and copies its rank and universe, so whichever is called last wins.
 */
package com.cysator.client.kai;

import com.cysator.net.KaiStateS2CPacket;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The player's Kai rank and universe, and the last Kai state the server sent.
 * Cleared on logout.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class KaiClient {
    private static int rank, universe;

    private static KaiStateS2CPacket state;

    private KaiClient() {}

    /**
     * Leaves state untouched, so state() can then disagree with rank() and universe().
     */
    static void learn(int rank, int universe) {
        KaiClient.rank = rank;
        KaiClient.universe = universe;
    }

    static void keep(KaiStateS2CPacket pkt) {
        state = pkt;
        rank = pkt.rank();
        universe = pkt.universe();
    }

    /** The last state from the server, or {@code null} before we have heard. */
    public static KaiStateS2CPacket state() {
        return state;
    }

    public static int rank() {
        return rank;
    }

    public static int universe() {
        return universe;
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        rank = 0;
        universe = 0;
        state = null;
    }
}
