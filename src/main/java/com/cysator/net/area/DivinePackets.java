/*
 * Registers the divine hub request (server-bound, ID 220) and the hub message sent to clients (ID
 * 221) on the given channel. Each is bound to its encoder, buffer constructor and main-thread
 * handler.
 */
package com.cysator.net.area;

import com.cysator.net.DivineHubRequestC2SPacket;
import com.cysator.net.DivineHubS2CPacket;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

public final class DivinePackets {
    /**
     * Block 220–229 ends just before CutscenePackets starts at 230, so this group cannot grow past
     * 229 without moving IDs.
     */
    public static final int FIRST_ID = 220;
    public static final int LAST_ID = 229;

    private DivinePackets() {}

    public static void register(SimpleChannel channel) {
        channel.messageBuilder(DivineHubRequestC2SPacket.class, 220, NetworkDirection.PLAY_TO_SERVER)
                .encoder(DivineHubRequestC2SPacket::encode)
                .decoder(DivineHubRequestC2SPacket::new)
                .consumerMainThread(DivineHubRequestC2SPacket::handle)
                .add();
        channel.messageBuilder(DivineHubS2CPacket.class, 221, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DivineHubS2CPacket::encode)
                .decoder(DivineHubS2CPacket::new)
                .consumerMainThread(DivineHubS2CPacket::handle)
                .add();
    }
}
