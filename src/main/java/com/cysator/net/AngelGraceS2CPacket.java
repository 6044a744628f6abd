/*
 * Sends the Angel's Grace cooldown to the client as two tick counts, the full window and the ticks
 * until ready, written and read in that order. handle forwards the packet to
 * AngelGraceClient.receive only on the client dist.
 */
package com.cysator.net;

import com.cysator.client.race.AngelGraceClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The Angel's Grace cooldown, server -> client: the full window and the
 * ticks left until it is ready.
 */
public record AngelGraceS2CPacket(int windowTicks, int readyTicks) {

    public AngelGraceS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(windowTicks);
        buf.m_130130_(readyTicks);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AngelGraceClient.receive(this));
    }
}
