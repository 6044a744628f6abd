/*
 * Registers five message types on the given channel. Three client-bound domain types use 90, 91
 * and 93, the server-bound DomainActionC2SPacket uses 92, and VegetaActionC2SPacket uses 100. Each
 * is tied to its encode method, buffer constructor and handle method, which runs on the main
 * thread.
 */
package com.cysator.net.area;

import com.cysator.net.DestroyerDomainS2CPacket;
import com.cysator.net.DomainActionC2SPacket;
import com.cysator.net.DomainPlateS2CPacket;
import com.cysator.net.DomainStateS2CPacket;
import com.cysator.net.VegetaActionC2SPacket;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

public final class DomainPackets {
    /**
     * 90–109 are reserved. IDs 94–99 and 101–109 are not assigned in this block.
     */
    public static final int FIRST_ID = 90;
    public static final int LAST_ID = 109;

    private DomainPackets() {}

    public static void register(SimpleChannel channel) {
        channel.messageBuilder(DomainPlateS2CPacket.class, 90, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DomainPlateS2CPacket::encode)
                .decoder(DomainPlateS2CPacket::new)
                .consumerMainThread(DomainPlateS2CPacket::handle)
                .add();
        channel.messageBuilder(DomainStateS2CPacket.class, 91, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DomainStateS2CPacket::encode)
                .decoder(DomainStateS2CPacket::new)
                .consumerMainThread(DomainStateS2CPacket::handle)
                .add();
        channel.messageBuilder(DomainActionC2SPacket.class, 92, NetworkDirection.PLAY_TO_SERVER)
                .encoder(DomainActionC2SPacket::encode)
                .decoder(DomainActionC2SPacket::new)
                .consumerMainThread(DomainActionC2SPacket::handle)
                .add();
        channel.messageBuilder(DestroyerDomainS2CPacket.class, 93, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DestroyerDomainS2CPacket::encode)
                .decoder(DestroyerDomainS2CPacket::new)
                .consumerMainThread(DestroyerDomainS2CPacket::handle)
                .add();
        // ID 100 is not contiguous with 90–93, but it lies inside this group's reserved range, so
        // it stays clear of every other group's block.
        channel.messageBuilder(VegetaActionC2SPacket.class, 100, NetworkDirection.PLAY_TO_SERVER)
                .encoder(VegetaActionC2SPacket::encode)
                .decoder(VegetaActionC2SPacket::new)
                .consumerMainThread(VegetaActionC2SPacket::handle)
                .add();
    }
}
