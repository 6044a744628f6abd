/*
 * Carries whether Beerus' planet is unlocked for this player, from server to client. On the client
 * the flag is mirrored onto the local player as a tag, which the planet's client code reads.
 */
package com.cysator.divine;

import com.cysator.client.DestroyerPlanetClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to player: Beerus' planet is unlocked, or locked.
 */
public record DestroyerPlanetUnlockS2CPacket(boolean unlocked) {

    public DestroyerPlanetUnlockS2CPacket(FriendlyByteBuf buf) {
        this(buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(unlocked);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> DestroyerPlanetClientState.apply(unlocked)));
        ctx.get().setPacketHandled(true);
    }
}
