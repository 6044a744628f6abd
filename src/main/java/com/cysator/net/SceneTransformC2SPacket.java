/*
 * Sent on a press of the one-press transform key; it carries nothing and the handler passes the sender to
 * OnePress.press.
 */
package com.cysator.net;

import com.cysator.form.OnePress;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SceneTransformC2SPacket() {

    public SceneTransformC2SPacket(FriendlyByteBuf buf) {
        this();
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) OnePress.press(player);
    }
}
