/*
 * Sends an action code and an entity id from a client to the server, which passes both to
 * VegetaActions.handle for the sender.
 */
package com.cysator.net;

import com.cysator.vegeta.VegetaActions;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record VegetaActionC2SPacket(int action, int entityId) {
    public VegetaActionC2SPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_() - 1);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        // Shifts the id up by one so the written value is never negative. For example, -1 is
        // written as 0 and read back as -1, and 5 becomes 6 and returns as 5. Any id below -1 is
        // also written as 0, so it arrives as -1.
        buf.m_130130_(Math.max(0, entityId + 1));
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        if (player != null)
            VegetaActions.handle(player, action, entityId);
    }
}
