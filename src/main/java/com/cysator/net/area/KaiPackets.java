/*
 * Registers the Kai packets on a SimpleChannel in two id bands, 140-149 and 160-179, mixing
 * server-bound and client-bound directions. State, action and attire take 140-142; deep, ask,
 * mentor and the two admin packets take 160-164. Handlers go through consumerMainThread, so Forge
 * runs them on the game's main thread rather than the network thread.
 */
package com.cysator.net.area;

import com.cysator.net.KaiActionC2SPacket;
import com.cysator.net.KaiAdminC2SPacket;
import com.cysator.net.KaiAdminS2CPacket;
import com.cysator.net.KaiAskC2SPacket;
import com.cysator.net.KaiAttireS2CPacket;
import com.cysator.net.KaiDeepS2CPacket;
import com.cysator.net.KaiMentorS2CPacket;
import com.cysator.net.KaiStateS2CPacket;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

public final class KaiPackets
{
    /**
     * Both groups declare their band bounds, but register reads only the two FIRST values. The
     * LAST values are the limits to stay within when packets are added.
     */
    public static final int FIRST_ID = 140;
    public static final int LAST_ID = 149;          // first band 140-149
    public static final int SECOND_FIRST_ID = 160;
    public static final int SECOND_LAST_ID = 179;   // second band 160-179

    private KaiPackets() {}

    public static void register(SimpleChannel channel)
    {
        // Both ends of a connection must make the same registrations in the same order, because
        // the id is what identifies the packet type on the wire.
        int id = FIRST_ID;

        channel.messageBuilder(KaiStateS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT).encoder(KaiStateS2CPacket::encode).decoder(KaiStateS2CPacket::new).consumerMainThread(KaiStateS2CPacket::handle).add();
        channel.messageBuilder(KaiActionC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER).encoder(KaiActionC2SPacket::encode).decoder(KaiActionC2SPacket::new).consumerMainThread(KaiActionC2SPacket::handle).add();
        channel.messageBuilder(KaiAttireS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT).encoder(KaiAttireS2CPacket::encode).decoder(KaiAttireS2CPacket::new).consumerMainThread(KaiAttireS2CPacket::handle).add();

        // Jumping to the second band leaves 143-149 free for the first group, so neither group's
        // length shifts the other's ids.
        id = SECOND_FIRST_ID;

        channel.messageBuilder(KaiDeepS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT).encoder(KaiDeepS2CPacket::encode).decoder(KaiDeepS2CPacket::new).consumerMainThread(KaiDeepS2CPacket::handle).add();
        channel.messageBuilder(KaiAskC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER).encoder(KaiAskC2SPacket::encode).decoder(KaiAskC2SPacket::new).consumerMainThread(KaiAskC2SPacket::handle).add();
        channel.messageBuilder(KaiMentorS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT).encoder(KaiMentorS2CPacket::encode).decoder(KaiMentorS2CPacket::new).consumerMainThread(KaiMentorS2CPacket::handle).add();
        channel.messageBuilder(KaiAdminC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER).encoder(KaiAdminC2SPacket::encode).decoder(KaiAdminC2SPacket::new).consumerMainThread(KaiAdminC2SPacket::handle).add();
        channel.messageBuilder(KaiAdminS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT).encoder(KaiAdminS2CPacket::encode).decoder(KaiAdminS2CPacket::new).consumerMainThread(KaiAdminS2CPacket::handle).add();
    }
}
