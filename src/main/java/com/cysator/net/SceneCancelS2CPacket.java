/*
 * Tells the clients around a player that the player's transformation scene was called off;
 * TransformCutsceneClient.cancel ends it for that entity id.
 */
package com.cysator.net;

import com.cysator.client.TransformCutsceneClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SceneCancelS2CPacket(int entityId) {

    public SceneCancelS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TransformCutsceneClient.cancel(entityId));
    }
}
