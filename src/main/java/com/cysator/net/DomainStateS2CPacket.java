/*
 * The player's divine domain state as DomainState.sync builds it: the universe the player stands
 * in, the teacher and offered universes, the Destroyer office and rank, the charted sanctuary
 * mask and the lesson mask (-1 when lessons are off). DomainClient.receive keeps it.
 */
package com.cysator.net;

import com.cysator.client.divine.DomainClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DomainStateS2CPacket(int here, int teacher, int offered, int office, int rank,
                                   int charted, int lessons) {

    public DomainStateS2CPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                buf.readInt(), buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(here);
        buf.writeInt(teacher);
        buf.writeInt(offered);
        buf.writeInt(office);
        buf.writeInt(rank);
        buf.writeInt(charted);
        buf.writeInt(lessons);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DomainClient.receive(this));
    }
}
