/*
 * Sent on a press of the racial ability key; it carries nothing and the handler passes the sender to
 * RacialAbility.activate.
 */
package com.cysator.net;

import com.cysator.race.RacialAbility;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record RacialAbilityC2SPacket() {

    public RacialAbilityC2SPacket(FriendlyByteBuf buf) {
        this();
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) RacialAbility.activate(player);
    }
}
