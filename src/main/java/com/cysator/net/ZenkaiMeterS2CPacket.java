/*
 * Pushes a fury value, surge and cooldown tick counts and a zenkai flag to the client, where
 * ZenkaiClient.receive gets the whole record.
 */
package com.cysator.net;

import com.cysator.client.race.ZenkaiClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ZenkaiMeterS2CPacket(float fury, int surgeTicks, int cooldownTicks, boolean zenkai) {
    public ZenkaiMeterS2CPacket(FriendlyByteBuf buf) {
        // Reads a float, two ints and a boolean in exactly the order encode writes them.
        // Reordering either side shifts every later field.
        this(buf.readFloat(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeFloat(fury);
        buf.m_130130_(surgeTicks);
        buf.m_130130_(cooldownTicks);
        buf.writeBoolean(zenkai);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ZenkaiClient.receive(this));
    }
}
