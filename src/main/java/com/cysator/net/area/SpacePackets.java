/*
 * Registers three client-bound space packets at explicit offsets from FIRST_ID rather than through
 * a running counter: travel-seen 76, end 77, pod-fold reset 78. Id 79 stays free in the band.
 */
package com.cysator.net.area;

import com.cysator.net.EndS2CPacket;
import com.cysator.net.PodFoldResetS2CPacket;
import com.cysator.net.TravelSeenS2CPacket;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

public final class SpacePackets
{
    public static final int FIRST_ID = 76;
    public static final int LAST_ID = 79;

    private SpacePackets() {}

    public static void register(SimpleChannel channel)
    {
        // ids are not in registration order: PodFoldReset is 78, End is 77
        channel.messageBuilder(TravelSeenS2CPacket.class, FIRST_ID, NetworkDirection.PLAY_TO_CLIENT).encoder(TravelSeenS2CPacket::encode).decoder(TravelSeenS2CPacket::new).consumerMainThread(TravelSeenS2CPacket::handle).add();
        // Because each id is written as an offset, moving a line keeps its packet's id; changing
        // an offset changes what the other side decodes.
        channel.messageBuilder(PodFoldResetS2CPacket.class, FIRST_ID + 2, NetworkDirection.PLAY_TO_CLIENT).encoder(PodFoldResetS2CPacket::encode).decoder(PodFoldResetS2CPacket::new).consumerMainThread(PodFoldResetS2CPacket::handle).add();
        channel.messageBuilder(EndS2CPacket.class, FIRST_ID + 1, NetworkDirection.PLAY_TO_CLIENT).encoder(EndS2CPacket::encode).decoder(EndS2CPacket::new).consumerMainThread(EndS2CPacket::handle).add();
    }
}
