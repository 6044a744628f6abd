/*
 * The server's "waive mastery requisites" setting, sent to each client so that its form checks
 * agree with the server's; SparkingServerConfig.acceptWaiveMasteryFromServer keeps it.
 */
package com.cysator.net;

import com.cysator.form.SparkingServerConfig;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record WaiveMasteryS2CPacket(boolean waive) {

    public WaiveMasteryS2CPacket(FriendlyByteBuf buf) {
        this(buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(waive);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SparkingServerConfig.acceptWaiveMasteryFromServer(waive));
    }
}
