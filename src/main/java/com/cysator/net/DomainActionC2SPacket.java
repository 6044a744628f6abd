/*
 * Carries a player's domain action request from client to server, with an action code, a target
 * entity id and an argument, and hands all three to DomainActions.handle for the sending player.
 */
package com.cysator.net;

import com.cysator.divine.DomainActions;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record DomainActionC2SPacket(int action, int entityId, int argument) {

    public DomainActionC2SPacket(FriendlyByteBuf buf) {
        // Fields are read in the order encode writes them, and the entity id is shifted back by
        // one: 0 becomes -1 and 6 becomes 5, so any id below -1 also arrives as -1.
        this(buf.m_130242_(), buf.m_130242_() - 1, buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        // The entity id goes shifted by one, so "no entity" (-1) is sent as 0.
        buf.m_130130_(Math.max(0, entityId + 1));
        buf.m_130130_(argument);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // Nothing happens when the context has no sending player.
        if (player != null) DomainActions.handle(player, action, entityId, argument);
    }
}
