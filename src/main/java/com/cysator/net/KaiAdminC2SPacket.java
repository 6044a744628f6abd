/*
 * Carries one admin operation from client to server and hands it, with the sending player, to
 * KaiAdmin.handle, which decides whether to carry it out. key is limited to 48 characters in both
 * directions.
 */
package com.cysator.net;

import com.cysator.kai.KaiAdmin;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * An admin operation asked of the Kai. <I>key</I> names what is touched, and
 * <I>value</I> the figure given for it.
 *
 * <P>The operation is judged by {@link KaiAdmin} on the server.
 */
public record KaiAdminC2SPacket(int op, String key, int value) {

	public KaiAdminC2SPacket(FriendlyByteBuf buf) {
		this(buf.m_130242_(), buf.m_130136_(48), buf.readInt());
	}

	public void encode(FriendlyByteBuf buf) {
		buf.m_130130_(this.op);
		// A null key goes out as an empty string, and handle also turns a null key into an empty
		// one, so KaiAdmin never sees null.
		buf.m_130072_(this.key == null ? "" : this.key, 48);
		buf.writeInt(this.value);
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		ctx.get().setPacketHandled(true);
		ServerPlayer player = ctx.get().getSender();
		if (player != null) KaiAdmin.handle(player, this.op, this.key == null ? "" : this.key, this.value);
	}
}
