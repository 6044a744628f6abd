/*
 * Carries one event from server to client for the journal toasts. The server sets kind to one of
 * the constants below and fills the other fields as that kind needs. encode clips both strings
 * before writing them, and the buffer constructor reads the fields back in the same order. handle
 * then passes the record to JournalToasts.receive, on the client only.
 */
package com.cysator.net;

import com.cysator.client.journal.JournalToasts;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One thing that happened while the player was playing, handed to the client's journal toasts.
 * 
 * <P><I>kind</I> names what happened ({@link #LESSON_DONE} … {@link #WRIT_STALE}, defined below),
 * and the fields beside it are read in the way that kind calls for. <I>text</I> is cut to 96
 * characters and <I>more</I> to 384 on the wire.
 */
public record JournalToastS2CPacket(int kind, String text, int value, int entity, String more) {

	/**
	 * These numbers travel as kind, so each must stay distinct and keep the same value on server
	 * and client.
	 */
	public static final int LESSON_DONE = 0;
	public static final int PROVING_DONE = 1;
	public static final int SEAL = 2;
	public static final int BREATH = 3;
	public static final int NEMESIS_APPEARS = 4;
	public static final int NEMESIS_BEATEN = 5;
	public static final int NEMESIS_WON = 6;
	public static final int NEMESIS_LEFT = 7;
	public static final int MARK_SIGHTED = 8;
	public static final int WRIT_SEALED = 9;
	public static final int LINE = 10;
	public static final int RANK = 11;
	public static final int SPEECH = 12;
	public static final int STANDING = 13;
	public static final int OMEN = 14;
	public static final int RELIC = 15;
	public static final int VOYAGE_LEG = 16;
	public static final int CHAMPION_APPEARS = 17;
	public static final int CHAMPION_BESTED = 18;
	public static final int CHAMPION_HELD = 19;
	public static final int WRIT_STALE = 20;

	public JournalToastS2CPacket(FriendlyByteBuf buf) {
		// The limits 96 and 384 are the same ones encode passes, so any string encode writes fits
		// here.
		this(buf.m_130242_(), buf.m_130136_(96), buf.m_130242_(), buf.m_130242_(), buf.m_130136_(384));
	}

	public void encode(FriendlyByteBuf buf) {
		buf.m_130130_(this.kind);
		// A string over the limit is cut rather than failing the write, so a 100-character text
		// goes out as its first 96. text and more must not be null, because length() is called on
		// them.
		buf.m_130072_(this.text.length() > 96 ? this.text.substring(0, 96) : this.text, 96);
		buf.m_130130_(this.value);
		buf.m_130130_(this.entity);
		buf.m_130072_(this.more.length() > 384 ? this.more.substring(0, 384) : this.more, 384);
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		/* only run on the client, so a dedicated server never loads client code. */
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> JournalToasts.receive(this));
	}
}
