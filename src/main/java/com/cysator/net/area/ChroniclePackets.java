/*
 * Registers RegaliaS2CPacket, the only type in this group, as client-bound ID 60 on the given
 * channel.
 */
package com.cysator.net.area;

import com.cysator.net.RegaliaS2CPacket;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ChroniclePackets {
    /**
     * 60–75 are reserved for this group, so 61–75 are open for further types.
     */
    public static final int FIRST_ID = 60;
    public static final int LAST_ID = 75;

    private ChroniclePackets() {}

    public static void register(SimpleChannel channel) {
        channel.messageBuilder(RegaliaS2CPacket.class, 60, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RegaliaS2CPacket::encode)
                .decoder(RegaliaS2CPacket::new)
                .consumerMainThread(RegaliaS2CPacket::handle)
                .add();
    }
}
