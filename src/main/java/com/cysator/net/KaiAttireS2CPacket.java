/*
 * Tells the client whether the player with the given UUID wears the Kai attire, and in which
 * colour. The buffer constructor reads the UUID, the flag and rgb in the order encode writes them,
 * and handle passes the record to KaiAttireClient.accept on the client only.
 */
package com.cysator.net;

import com.cysator.client.kai.KaiAttireClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Whether a player wears the Kai attire, and in which <I>rgb</I> colour, told to the client.
 */
public record KaiAttireS2CPacket(UUID player, boolean worn, int rgb) {

	public KaiAttireS2CPacket(FriendlyByteBuf buf) {
		this(buf.m_130259_(), buf.readBoolean(), buf.readInt());
	}

	public void encode(FriendlyByteBuf buf) {
		buf.m_130077_(this.player);
		buf.writeBoolean(this.worn);
		buf.writeInt(this.rgb);
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> KaiAttireClient.accept(this));
	}
}
