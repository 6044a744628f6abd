/*
 * Registers six conquest message types on the given channel with consecutive IDs 48–53. Five are
 * sent to clients and one, ConquestPlantC2SPacket, is sent to the server. Each builder binds the
 * class to its encode method, its buffer-reading constructor and its handle method, which runs on
 * the main thread. Both ends of a connection must map a class to the same ID, so renumbering here
 * changes the wire format.
 */
package com.cysator.net.area;

import com.cysator.net.ConquestFxS2CPacket;
import com.cysator.net.ConquestMatchS2CPacket;
import com.cysator.net.ConquestPlantC2SPacket;
import com.cysator.net.ConquestS2CPacket;
import com.cysator.net.ConquestSitesS2CPacket;
import com.cysator.net.ConquestWorldS2CPacket;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ConquestPackets {
    /**
     * Block 48–59 lies right after FallPackets' 44–47 and right before ChroniclePackets' 60. IDs
     * 54–59 are free.
     */
    public static final int FIRST_ID = 48;
    public static final int LAST_ID = 59;

    private ConquestPackets() {}

    public static void register(SimpleChannel channel) {
        channel.messageBuilder(ConquestS2CPacket.class, 48, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ConquestS2CPacket::encode)
                .decoder(ConquestS2CPacket::new)
                .consumerMainThread(ConquestS2CPacket::handle)
                .add();
        channel.messageBuilder(ConquestSitesS2CPacket.class, 49, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ConquestSitesS2CPacket::encode)
                .decoder(ConquestSitesS2CPacket::new)
                .consumerMainThread(ConquestSitesS2CPacket::handle)
                .add();
        channel.messageBuilder(ConquestFxS2CPacket.class, 50, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ConquestFxS2CPacket::encode)
                .decoder(ConquestFxS2CPacket::new)
                .consumerMainThread(ConquestFxS2CPacket::handle)
                .add();
        channel.messageBuilder(ConquestWorldS2CPacket.class, 51, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ConquestWorldS2CPacket::encode)
                .decoder(ConquestWorldS2CPacket::new)
                .consumerMainThread(ConquestWorldS2CPacket::handle)
                .add();
        // This is the only server-bound entry in the group. Its ID 52 sits between client-bound
        // ones because IDs are unique per channel, not per direction.
        channel.messageBuilder(ConquestPlantC2SPacket.class, 52, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ConquestPlantC2SPacket::encode)
                .decoder(ConquestPlantC2SPacket::new)
                .consumerMainThread(ConquestPlantC2SPacket::handle)
                .add();
        channel.messageBuilder(ConquestMatchS2CPacket.class, 53, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ConquestMatchS2CPacket::encode)
                .decoder(ConquestMatchS2CPacket::new)
                .consumerMainThread(ConquestMatchS2CPacket::handle)
                .add();
    }
}
