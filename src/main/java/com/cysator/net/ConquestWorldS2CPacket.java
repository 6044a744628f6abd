/*
 * Sends one planet's conquest standing to the client for ConquestWorld.receive. encode and the
 * buffer constructor walk the same thirteen fields in the same order, so adding a field means
 * changing both at the same position. name and holder go through cut, so null becomes an empty
 * string and neither is longer than MAX.
 */
package com.cysator.net;

import com.cysator.client.conquest.ConquestWorld;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** One planet's standing in the conquest. */
public record ConquestWorldS2CPacket(long planet, String name, int universe, int status,
                                     String holder, int colour, int day, int defended,
                                     boolean standard, double x, double y, double z, int kind) {
    /**
     * The shared length limit for name and holder, used both by cut and by the reader.
     */
    private static final int MAX = 64;

    public ConquestWorldS2CPacket(FriendlyByteBuf buffer) {
        // The read order must mirror encode. colour is read with readInt, and x, y and z are read
        // as doubles.
        this(buffer.readLong(), buffer.m_130136_(MAX), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130136_(MAX), buffer.readInt(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.readBoolean(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.m_130242_());
    }

    private static String cut(String value) {
        // Null becomes an empty string, and a name longer than 64 characters keeps only its first
        // 64.
        return value == null ? "" : value.length() > MAX ? value.substring(0, MAX) : value;
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeLong(planet);
        buffer.m_130072_(cut(name), MAX);
        buffer.m_130130_(universe);
        buffer.m_130130_(status);
        buffer.m_130072_(cut(holder), MAX);
        buffer.writeInt(colour);
        buffer.m_130130_(day);
        buffer.m_130130_(defended);
        buffer.writeBoolean(standard);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.m_130130_(kind);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // ConquestWorld is only reached on the client, through the nested supplier.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ConquestWorld.receive(this));
    }
}
