/*
 * Registers the client-bound test plate and test console packets as ids 110 and 111 in the 110-119
 * band, each decoded through its constructor and handled on the main thread.
 */
package com.cysator.net.area;

import com.cysator.net.TestConsoleS2CPacket;
import com.cysator.net.TestPlateS2CPacket;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

public final class TestPackets
{
    public static final int FIRST_ID = 110;
    public static final int LAST_ID = 119;

    private TestPackets() {}

    public static void register(SimpleChannel channel)
    {
        // The ids follow line order through the post-increment.
        int id = FIRST_ID;
        channel.messageBuilder(TestPlateS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT).encoder(TestPlateS2CPacket::encode).decoder(TestPlateS2CPacket::new).consumerMainThread(TestPlateS2CPacket::handle).add();
        channel.messageBuilder(TestConsoleS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT).encoder(TestConsoleS2CPacket::encode).decoder(TestConsoleS2CPacket::new). consumerMainThread(TestConsoleS2CPacket::handle).add();
    }
}
