/*
 * Carries one journal page from server to client. open says whether to show the screen, page which
 * page it is, head and body the page's data, and message an optional answer. encode writes these
 * in order with a flag before the message, the buffer constructor reads them back the same way,
 * and handle gives the record to JournalScreen.receive on the client only.
 */
package com.cysator.net;

import com.cysator.client.journal.JournalScreen;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One page of the journal sent back to the player who asked for it.
 *
 * <P>The server writes a <I>head</I> and a <I>body</I> tag for the page, and an optional
 * <I>message</I> answering the last action.
 */
public record JournalViewS2CPacket(boolean open, int page, CompoundTag head, CompoundTag body, Component message) {

	public JournalViewS2CPacket(FriendlyByteBuf buf) {
		// The message is read only when the preceding flag is true and is null otherwise, so the
		// flag and the component must stay paired as encode writes them.
		this(buf.readBoolean(), buf.m_130242_(), tag(buf), tag(buf), buf.readBoolean() ? buf.m_130238_() : null);
	}

	/** A missing tag still comes to an empty tag. */
	private static CompoundTag tag(FriendlyByteBuf buf) {
		CompoundTag tag = buf.m_130260_();
		return tag == null ? new CompoundTag() : tag;
	}

	public void encode(FriendlyByteBuf buf) {
		buf.writeBoolean(this.open);
		buf.m_130130_(this.page);
		buf.m_130079_(this.head);
		buf.m_130079_(this.body);
		buf.writeBoolean(this.message != null);
		if (this.message != null) buf.m_130083_(this.message);
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		/* only run on the client, so a dedicated server never loads client code. */
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> JournalScreen.receive(this));
	}
}
