/*
 * Carries one Kai action, with its sequence and argument, from client to server. The buffer
 * constructor reads action, sequence and argument in the order encode writes them. handle maps
 * action through KaiService.Action.of and passes all three, with the sending player, to
 * KaiService.handle.
 */
package com.cysator.net;

import com.cysator.kai.KaiService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A Kai action asked by the player, handed to {@link KaiService} on the server. Each carries
 * a {@code sequence} and an {@code argument} whose meaning is fixed by the action.
 */
public record KaiActionC2SPacket(int action, long sequence, long argument) {

	public KaiActionC2SPacket(FriendlyByteBuf buf) {
		this(buf.m_130242_(), buf.readLong(), buf.readLong());
	}

	public void encode(FriendlyByteBuf buf) {
		buf.m_130130_(this.action);
		buf.writeLong(this.sequence);
		buf.writeLong(this.argument);
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		// The packet is marked handled before the sender check, so a packet with no sender is
		// still consumed and then ignored.
		ctx.get().setPacketHandled(true);
		ServerPlayer player = ctx.get().getSender();
		if (player != null) KaiService.handle(player, KaiService.Action.of(this.action), this.sequence, this.argument);
	}
}
