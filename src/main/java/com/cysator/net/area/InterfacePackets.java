/*
 * Registers the interface-area packets on a SimpleChannel, each with a fixed id inside the 80-89
 * band given by FIRST_ID and LAST_ID. Three client-bound packets take 80-82, then the counter
 * jumps so the switch and open packets take 85-87.
 */
package com.cysator.net.area;

import com.cysator.net.DmzLookS2CPacket;
import com.cysator.net.HudLookS2CPacket;
import com.cysator.net.InterfaceOpenS2CPacket;
import com.cysator.net.InterfaceSwitchC2SPacket;
import com.cysator.net.InterfaceSwitchesS2CPacket;
import com.cysator.net.UltraNoticeS2CPacket;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

public final class InterfacePackets
{
    /**
     * Bounds of this class's id band. The bands declared by the sibling area classes do not
     * overlap it, and the highest id used here is 87.
     */
    public static final int FIRST_ID = 80;
    public static final int LAST_ID = 89;

    private InterfacePackets() {}

    public static void register(SimpleChannel channel)
    {
        // Each id++ passes the current value to the builder and then advances it, so line order
        // decides which packet gets which id. Reordering these lines changes the wire ids.
        int id = FIRST_ID;
        channel.messageBuilder(DmzLookS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT).encoder(DmzLookS2CPacket::encode).decoder(DmzLookS2CPacket::new).consumerMainThread(DmzLookS2CPacket::handle).add();
        channel.messageBuilder(UltraNoticeS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT).encoder(UltraNoticeS2CPacket::encode).decoder(UltraNoticeS2CPacket::new).consumerMainThread(UltraNoticeS2CPacket::handle).add();
        channel.messageBuilder(HudLookS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT).encoder(HudLookS2CPacket::encode).decoder(HudLookS2CPacket::new).consumerMainThread(HudLookS2CPacket::handle).add();

        // The value is set outright rather than counted on, so adding a packet to the group above
        // cannot move these three; a fourth entry there would take 83.
        id = 85; // ids 83-84 are left unused
        channel.messageBuilder(InterfaceSwitchC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER).encoder(InterfaceSwitchC2SPacket::encode).decoder(InterfaceSwitchC2SPacket::new).consumerMainThread(InterfaceSwitchC2SPacket::handle).add();
        channel.messageBuilder(InterfaceSwitchesS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT).encoder(InterfaceSwitchesS2CPacket::encode).decoder(InterfaceSwitchesS2CPacket::new).consumerMainThread(InterfaceSwitchesS2CPacket::handle).add();
        channel.messageBuilder(InterfaceOpenS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT).encoder(InterfaceOpenS2CPacket::encode).decoder(InterfaceOpenS2CPacket::new).consumerMainThread(InterfaceOpenS2CPacket::handle).add();
    }
}
