/*
 * Registers three ascension message types on the given channel: a view at 150 and a card at 152
 * sent to clients, and an action at 151 sent to the server. Each is tied to its encoder, buffer
 * constructor and main-thread handler.
 */
package com.cysator.net.area;

import com.cysator.net.AscensionActionC2SPacket;
import com.cysator.net.AscensionCardS2CPacket;
import com.cysator.net.AscensionViewS2CPacket;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

public final class AscensionPackets {
    /**
     * IDs 150–159 are reserved here, and 153–159 remain unused.
     */
    public static final int FIRST_ID = 150;
    public static final int LAST_ID = 159;

    private AscensionPackets() {}

    public static void register(SimpleChannel channel) {
        channel.messageBuilder(AscensionViewS2CPacket.class, 150, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AscensionViewS2CPacket::encode)
                .decoder(AscensionViewS2CPacket::new)
                .consumerMainThread(AscensionViewS2CPacket::handle)
                .add();
        channel.messageBuilder(AscensionActionC2SPacket.class, 151, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AscensionActionC2SPacket::encode)
                .decoder(AscensionActionC2SPacket::new)
                .consumerMainThread(AscensionActionC2SPacket::handle)
                .add();
        channel.messageBuilder(AscensionCardS2CPacket.class, 152, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AscensionCardS2CPacket::encode)
                .decoder(AscensionCardS2CPacket::new)
                .consumerMainThread(AscensionCardS2CPacket::handle)
                .add();
    }
}
