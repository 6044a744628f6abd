/*
 * Sends an entity id and a phase (BEGIN, END or CANCEL) to clients, where the whole record is
 * handed to WhisDepartureClient.receive.
 */
package com.cysator.net;

import com.cysator.client.WhisDepartureClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record WhisDepartureS2CPacket(int entityId, int phase) {
    public static final int BEGIN = 0;
    public static final int END = 1;
    public static final int CANCEL = 2;

    public WhisDepartureS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130130_(phase);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The nested supplier runs only on the physical client, so WhisDepartureClient is never
        // touched on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WhisDepartureClient.receive(this));
    }
}
