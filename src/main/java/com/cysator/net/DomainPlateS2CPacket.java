/*
 * Carries three ints, a universe, a kind and a value, from server to client for
 * DomainPlate.receive; the decoding constructor reads them in the order encode writes them.
 */
package com.cysator.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record DomainPlateS2CPacket(int universe, int kind, int value) {

    public DomainPlateS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(universe);
        buf.m_130130_(kind);
        buf.m_130130_(value);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier means DomainPlate.receive is only reached on the client
        // distribution; on a dedicated server the call is skipped.
        net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(
                net.minecraftforge.api.distmarker.Dist.CLIENT,
                () -> () -> com.cysator.client.divine.DomainPlate.receive(this));
    }
}
