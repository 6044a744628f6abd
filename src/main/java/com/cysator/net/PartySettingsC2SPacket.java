/*
 * A party settings choice from the client (PartySettings.ACTION_*, with its value); the handler
 * passes both to PartySettings.handle.
 */
package com.cysator.net;

import com.cysator.party.PartySettings;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record PartySettingsC2SPacket(int action, int value) {

    public PartySettingsC2SPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        buf.m_130130_(value);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) PartySettings.handle(player, action, value);
    }
}
