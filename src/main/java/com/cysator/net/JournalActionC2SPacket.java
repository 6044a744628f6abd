/*
 * Carries one journal action from client to server and answers it with a rebuilt view. The client
 * sends an action constant and its argument through encode. On the server, handle checks that
 * there is a sender and that the journal is on, then lets the service for that action (Regimens,
 * Writs, Rival, Voyages or Regalia) act and maybe return a message. It then sends Journal.view for
 * the action's page back to the same player.
 */
package com.cysator.net;

import com.cysator.form.SparkingServerConfig;
import com.cysator.journal.Journal;
import com.cysator.journal.Regalia;
import com.cysator.journal.Regimens;
import com.cysator.journal.Rival;
import com.cysator.journal.Voyages;
import com.cysator.journal.Writs;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A single ask of the journal — one thing the player did on it, sent to be answered.
 * 
 * <P>Every action is named by its <I>action</I> constant on this class, and <I>arg</I> is
 * read in the way that action calls for.
 * 
 * <P>The server answers with the journal rebuilt as it stands ({@link JournalViewS2CPacket}).
 */
public record JournalActionC2SPacket(int action, int arg) {

	/** Open the journal and ask for it whole. */
	public static final int OPEN = 0;
	/** Turn the journal to another page. */
	public static final int PAGE = 1;
	/** Pledge a regimen. */
	public static final int PLEDGE = 2;
	/** Report the regimen. */
	public static final int REPORT = 3;
	/** Forsake the regimen. */
	public static final int FORSAKE = 4;
	/** Take one of the writs. */
	public static final int WRIT_TAKE = 5;
	/** Drop the writ carried. */
	public static final int WRIT_DROP = 6;
	/** Bid to meet the nemesis. */
	public static final int NEMESIS = 7;
	/** Set out on one of the voyages. */
	public static final int VOYAGE = 8;
	/** Turn back from the voyage begun. */
	public static final int VOYAGE_BACK = 9;
	/** Attune on the voyages page. */
	public static final int ATTUNE = 10;
	/** Wear one of the titles — the argument is one past the index. */
	public static final int TITLE = 11;
	/** Wear a seam — the argument is one past the index. */
	public static final int SEAM = 12;
	/** Wear a trail — the argument is one past the index. */
	public static final int TRAIL = 13;
	/** Buy a senzu. */
	public static final int SENZU = 14;

	/**
	 * Reads action and then arg, in the same order encode writes them.
	 */
	public JournalActionC2SPacket(FriendlyByteBuf buf) {
		this(buf.m_130242_(), buf.m_130242_());
	}

	public void encode(FriendlyByteBuf buf) {
		buf.m_130130_(this.action);
		buf.m_130130_(this.arg);
	}

	/* --- handling -------------------------------------------------------------------- */

	/** The given message, or a gray translated line for the key when there is none. */
	private static Component nothing(Component told, String key) {
		// Only REPORT calls this, so a report that returns null still shows a gray nothing_due
		// line.
		if (told != null) return told;
		return Component.m_237115_(key).m_130940_(ChatFormatting.GRAY);
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		ServerPlayer player = ctx.get().getSender();
		if (player == null) return; 
		// With the journal off, the player gets only the off line and no view, so the client keeps
		// whatever it showed last.
		if (!SparkingServerConfig.journal()) {
			player.m_5661_(Component.m_237115_("journal.cysator.off").m_130940_(ChatFormatting.GRAY), true);
			return;
		}
		// Each case sets page to the page its action belongs to; told stays null when there is no
		// message, and id stays 0 unless a case sets it.
		Component told = null;
		int page = 0;
		int id = 0;
		switch (this.action) {
			case OPEN, PAGE -> {
				// low byte is the page, the rest what it is about
				page = this.arg & 0xff;
				id = this.arg >>> 8;
			}
			case PLEDGE -> { page = 1; told = Regimens.pledge(player, this.arg); }
			case REPORT -> { page = 1; told = nothing(Regimens.report(player), "regimen.cysator.nothing_due"); }
			case FORSAKE -> { page = 1; told = Regimens.forsake(player); }
			// arg packs two numbers as arg / 8 and arg % 8, so arg 21 takes 2 with 5, and the 2 is
			// also the id the view shows.
			case WRIT_TAKE -> { page = 2; id = this.arg / 8; told = Writs.take(player, this.arg / 8, this.arg % 8); }
			case WRIT_DROP -> { page = 2; id = this.arg; told = Writs.drop(player); }
			// A null from the challenge is replaced by a gold coming line, so a bid always shows
			// the player a message.
			case NEMESIS -> { page = 3; told = Rival.challenge(player); if (told == null) told = Component.m_237115_("nemesis.cysator.coming").m_130940_(ChatFormatting.GOLD); }
			case VOYAGE -> { page = 4; told = Voyages.setOut(player, this.arg); }
			case VOYAGE_BACK -> { page = 4; told = Voyages.turnBack(player); }
			case ATTUNE -> { page = 4; told = Voyages.attune(player, this.arg); }
			// arg is one past the index, so arg 1 wears index 0 and arg 0 passes -1 on to Regalia.
			case TITLE -> { page = 5; told = Regalia.wearTitle(player, this.arg - 1); }
			case SEAM -> { page = 5; told = Regalia.wearSeam(player, this.arg - 1); }
			case TRAIL -> { page = 5; told = Regalia.wearTrail(player, this.arg - 1); }
			case SENZU -> { page = 5; told = Regalia.buySenzu(player); }
			default -> { } // an action this build does not know reads the journal again and says nothing
		}
		// Only OPEN sends true for open; PAGE and every other action send false.
		UltraNetwork.toPlayer(player, Journal.view(player, this.action == OPEN, page, id, told));
	}
}
