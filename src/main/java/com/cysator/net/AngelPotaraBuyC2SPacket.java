/*
 * Asks the server to sell the player an Angel Pothala pair. It carries nothing; the handler passes
 * the sender to AngelPotaraShop.buy.
 */
package com.cysator.net;

import com.cysator.divine.AngelPotaraShop;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record AngelPotaraBuyC2SPacket() {

    public AngelPotaraBuyC2SPacket(FriendlyByteBuf buf) {
        this();
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) AngelPotaraShop.buy(player);
    }
}
