/*
 * Registers five angel message types on a shared SimpleChannel. Each class is bound to a fixed ID,
 * a direction, its encode method, its buffer constructor as decoder and its handle method.
 * Client-bound and server-bound types share one ID sequence, 180–184. Unlike CutscenePackets,
 * register has no guard of its own.
 */
package com.cysator.net.area;

import com.cysator.net.AngelArtUseC2SPacket;
import com.cysator.net.AngelCareerRequestC2SPacket;
import com.cysator.net.AngelCareerS2CPacket;
import com.cysator.net.AngelLookS2CPacket;
import com.cysator.net.AngelReadingS2CPacket;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

public final class AngelPackets {
    /**
     * IDs 180 to 199 inclusive belong to this group. Only 180–184 are used below, which leaves
     * 185–199 free for new types.
     */
    public static final int FIRST_ID = 180;
    public static final int LAST_ID = 199;

    private AngelPackets() {}

    public static void register(SimpleChannel channel) {
        // consumerMainThread makes Forge run handle on the main game thread rather than the
        // network thread.
        channel.messageBuilder(AngelCareerS2CPacket.class, 180, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AngelCareerS2CPacket::encode)
                .decoder(AngelCareerS2CPacket::new)
                .consumerMainThread(AngelCareerS2CPacket::handle)
                .add();
        // PLAY_TO_SERVER marks a client-to-server type. The direction given here has to match the
        // way the packet is actually sent.
        channel.messageBuilder(AngelCareerRequestC2SPacket.class, 181, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AngelCareerRequestC2SPacket::encode)
                .decoder(AngelCareerRequestC2SPacket::new)
                .consumerMainThread(AngelCareerRequestC2SPacket::handle)
                .add();
        channel.messageBuilder(AngelLookS2CPacket.class, 182, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AngelLookS2CPacket::encode)
                .decoder(AngelLookS2CPacket::new)
                .consumerMainThread(AngelLookS2CPacket::handle)
                .add();
        channel.messageBuilder(AngelReadingS2CPacket.class, 183, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AngelReadingS2CPacket::encode)
                .decoder(AngelReadingS2CPacket::new)
                .consumerMainThread(AngelReadingS2CPacket::handle)
                .add();
        channel.messageBuilder(AngelArtUseC2SPacket.class, 184, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AngelArtUseC2SPacket::encode)
                .decoder(AngelArtUseC2SPacket::new)
                .consumerMainThread(AngelArtUseC2SPacket::handle)
                .add();
    }
}
