/*
 * Sent before a universe fold moves the pilot, so the client forgets the noeabosses glide it was
 * easing the camera through. It carries nothing.
 */
package com.cysator.net;

import com.cysator.client.PodJumpClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PodFoldResetS2CPacket() {

    public PodFoldResetS2CPacket(FriendlyByteBuf buf) {
        this();
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> PodJumpClient::forgetNoeaGlide);
    }
}
