/*
 * Registers the guide view, sent to clients as ID 130, and the guide answer, sent to the server as
 * ID 131, on the given channel with main-thread handlers.
 */
package com.cysator.net.area;

import com.cysator.net.GuideAnswerC2SPacket;
import com.cysator.net.GuideViewS2CPacket;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

public final class GuidePackets {
    /**
     * Block 130–134 leaves 132–134 free for new guide types.
     */
    public static final int FIRST_ID = 130;
    public static final int LAST_ID = 134;

    private GuidePackets() {}

    public static void register(SimpleChannel channel) {
        channel.messageBuilder(GuideViewS2CPacket.class, 130, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GuideViewS2CPacket::encode)
                .decoder(GuideViewS2CPacket::new)
                .consumerMainThread(GuideViewS2CPacket::handle)
                .add();
        channel.messageBuilder(GuideAnswerC2SPacket.class, 131, NetworkDirection.PLAY_TO_SERVER)
                .encoder(GuideAnswerC2SPacket::encode)
                .decoder(GuideAnswerC2SPacket::new)
                .consumerMainThread(GuideAnswerC2SPacket::handle)
                .add();
    }
}
