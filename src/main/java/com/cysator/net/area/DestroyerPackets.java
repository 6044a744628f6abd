/*
 * Registers two destroyer message types on the given channel: a request sent to the server as ID
 * 200 and a view sent to clients as ID 201. Both are handled on the main thread.
 */
package com.cysator.net.area;

import com.cysator.net.DestroyerRequestC2SPacket;
import com.cysator.net.DestroyerViewS2CPacket;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

public final class DestroyerPackets {
    /**
     * 200–219 belong to this group, and 202–219 are free.
     */
    public static final int FIRST_ID = 200;
    public static final int LAST_ID = 219;

    private DestroyerPackets() {}

    public static void register(SimpleChannel channel) {
        channel.messageBuilder(DestroyerRequestC2SPacket.class, 200, NetworkDirection.PLAY_TO_SERVER)
                .encoder(DestroyerRequestC2SPacket::encode)
                .decoder(DestroyerRequestC2SPacket::new)
                .consumerMainThread(DestroyerRequestC2SPacket::handle)
                .add();
        channel.messageBuilder(DestroyerViewS2CPacket.class, 201, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DestroyerViewS2CPacket::encode)
                .decoder(DestroyerViewS2CPacket::new)
                .consumerMainThread(DestroyerViewS2CPacket::handle)
                .add();
    }
}
