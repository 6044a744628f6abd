/*
 * Carries one Kai request from client to server: op, a sequence, a long a, two ints b and c, and a
 * text of up to 32 characters. The buffer constructor reads them in the order encode writes them,
 * and handle passes them with the sending player to KaiAsk.handle.
 */
package com.cysator.net;

import com.cysator.kai.KaiAsk;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A Kai request, handed to {@link KaiAsk} on the server. <I>a</I>, <I>b</I> and <I>c</I>
 * carry whatever numbers the op names, <I>text</I> a short word of up to 32 characters,
 * and <I>sequence</I> the sequence the request was made at.
 */
public record KaiAskC2SPacket(int op, long sequence, long a, int b, int c, String text) {

	public KaiAskC2SPacket(FriendlyByteBuf buf) {
		this(buf.m_130242_(), buf.readLong(), buf.readLong(), buf.m_130242_(), buf.m_130242_(), buf.m_130136_(32));
	}

	public void encode(FriendlyByteBuf buf) {
		buf.m_130130_(this.op);
		buf.writeLong(this.sequence);
		buf.writeLong(this.a);
		buf.m_130130_(this.b);
		buf.m_130130_(this.c);
		// A null text is sent as an empty string, and handle also replaces null with empty, so
		// KaiAsk always receives a string.
		buf.m_130072_(this.text == null ? "" : this.text, 32);
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		ctx.get().setPacketHandled(true);
		ServerPlayer player = ctx.get().getSender();
		if (player != null) KaiAsk.handle(player, this.op, this.sequence, this.a, this.b, this.c, this.text == null ? "" : this.text);
	}
}
