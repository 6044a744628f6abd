/*
 * The regalia one player wears, for the clients that see them: the entity id, the title id ("" for
 * none), the seam's two colours and the trail colour (-1 for none). RegaliaClient.receive keeps it.
 */
package com.cysator.net;

import com.cysator.client.journal.RegaliaClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record RegaliaS2CPacket(int entity, String title, int seamA, int seamB, int trail) {

    public RegaliaS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130136_(64), buf.readInt(), buf.readInt(), buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entity);
        buf.m_130072_(title, 64);
        buf.writeInt(seamA);
        buf.writeInt(seamB);
        buf.writeInt(trail);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RegaliaClient.receive(this));
    }
}
