/*
 * Registers FallSeenS2CPacket as client-bound ID 44 on the given channel, with its handle run on
 * the main thread.
 */
package com.cysator.net.area;

import com.cysator.net.FallSeenS2CPacket;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

public final class FallPackets {
    /**
     * 44–47 are reserved and 45–47 are unused. ConquestPackets starts at 48.
     */
    public static final int FIRST_ID = 44;
    public static final int LAST_ID = 47;

    private FallPackets() {}

    public static void register(SimpleChannel channel) {
        channel.messageBuilder(FallSeenS2CPacket.class, 44, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(FallSeenS2CPacket::encode)
                .decoder(FallSeenS2CPacket::new)
                .consumerMainThread(FallSeenS2CPacket::handle)
                .add();
    }
}
