/*
 * Carries a technique effect request to the client, where TechniqueFx.receive gets the whole
 * record; kind picks one of the constants below and ticks and rgb travel with it.
 */
package com.cysator.net;

import com.cysator.client.TechniqueFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent: server -> client. Drives a technique visual effect on an entity.
 * kind is one of the constants below; rgb is the effect colour.
 */
public record TechniqueFxS2CPacket(int entityId, int kind, int ticks, int rgb) {

    /**
     * Kind codes go on the wire as plain ints, so the numbers, not the names, are what both sides
     * must agree on.
     */
    public static final int CAST = 0;
    public static final int CAST_END = 1;
    public static final int BIND = 2;
    public static final int SEAL = 3;
    public static final int CURSE = 4;
    public static final int MEND = 5;

    public TechniqueFxS2CPacket(FriendlyByteBuf buf) {
        // rgb is read with a different call than the other three fields, matching the writeInt
        // that encode uses for it.
        this(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130130_(kind);
        buf.m_130130_(ticks);
        buf.writeInt(rgb);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                TechniqueFx.receive(this));
    }
}
