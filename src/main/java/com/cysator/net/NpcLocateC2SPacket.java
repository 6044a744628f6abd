/*
 * Asks the server where the named NPC stands; NpcLocator.answer replies with an
 * NpcLocationS2CPacket.
 */
package com.cysator.net;

import com.cysator.quest.NpcLocator;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Carries only an NPC name, written and read with the same 128-character cap; the handler ignores
 * packets with no sending player, such as one reaching a client.
 */
public record NpcLocateC2SPacket(String npc) {

    public NpcLocateC2SPacket(FriendlyByteBuf buf) {
        // The read cap must match the one in encode, or longer names written by one side fail on
        // the other.
        this(buf.m_130136_(128));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(npc, 128);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) NpcLocator.answer(player, npc);
    }
}
