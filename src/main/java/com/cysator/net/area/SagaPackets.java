/*
 * Registers the server-bound saga request and the client-bound saga data packets as ids 120 and
 * 121, leaving 122-125 of the band free.
 */
package com.cysator.net.area;

import com.cysator.net.SagaDataS2CPacket;
import com.cysator.net.SagaRequestC2SPacket;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

public final class SagaPackets
{
    public static final int FIRST_ID = 120;
    public static final int LAST_ID = 125;

    private SagaPackets() {}

    public static void register(SimpleChannel channel)
    {
        // Both ids come from post-incrementing this counter, so swapping the two lines swaps their
        // ids.
        int id = FIRST_ID;
        channel.messageBuilder(SagaRequestC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER). encoder(SagaRequestC2SPacket::encode).decoder(SagaRequestC2SPacket::new). consumerMainThread(SagaRequestC2SPacket::handle).add();
        channel.messageBuilder(SagaDataS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT). encoder(SagaDataS2CPacket::encode).decoder(SagaDataS2CPacket::new). consumerMainThread(SagaDataS2CPacket::handle).add();
    }
}
