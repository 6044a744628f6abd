/*
 * Carries the whole state of the Kai admin screen from server to client. encode writes four
 * counted lists in turn (options, creations, seats, names), each count capped and followed by that
 * many entries. It then writes the open flag, the optional message and refused. The buffer
 * constructor reads the same sequence through one helper per list, and handle gives the record to
 * KaiAdminScreen.receive on the client only.
 */
package com.cysator.net;

import com.cysator.client.kai.KaiAdminScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The Kai admin screen's state: every option and where it stands, which creations are closed,
 * the seats and who holds them, the Kai names, whether to open the screen, the message of the
 * last action asked, and whether it was refused. Lists are capped on the wire.
 */
public record KaiAdminS2CPacket(
		List<KaiAdminS2CPacket.Option> options,
		List<KaiAdminS2CPacket.Closed> creations,
		List<KaiAdminS2CPacket.SeatView> seats,
		List<String> kai,
		boolean open,
		Component message,
		boolean refused
) {

	/** One option as it stands: <I>flag</I> for anything binary, otherwise a figure inside <I>min..max</I>. */
	public record Option(String key, int min, int max, int def, int step, boolean flag, int value) { }

	/** One creation and whether it is closed. */
	public record Closed(String id, boolean closed) { }

	/** One seat: <I>universe</I>, who holds it, their <I>days</I>, whether they are online. */
	public record SeatView(int universe, String holder, int days, boolean online) { }

	public KaiAdminS2CPacket(FriendlyByteBuf buf) {
		// Java evaluates constructor arguments left to right, so the helpers and the trailing
		// reads consume the buffer in exactly the order encode writes it. The second readBoolean
		// is the message flag and decides whether a component follows.
		this(readOptions(buf), readClosed(buf), readSeats(buf), readNames(buf),
				buf.readBoolean(), buf.readBoolean() ? buf.m_130238_() : null, buf.readBoolean());
	}

	private static List<Option> readOptions(FriendlyByteBuf buf) {
		// The count is clamped to 40 on read, as on write, so the loop never builds more entries
		// than encode sends. The other helpers do the same with caps of 40, 16 and 40.
		int n = Math.min(40, buf.m_130242_());
		List<Option> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++)
			out.add(new Option(buf.m_130136_(32), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readBoolean(), buf.readInt()));
		return out;
	}

	private static List<Closed> readClosed(FriendlyByteBuf buf) {
		int n = Math.min(40, buf.m_130242_());
		List<Closed> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) out.add(new Closed(buf.m_130136_(24), buf.readBoolean()));
		return out;
	}

	private static List<SeatView> readSeats(FriendlyByteBuf buf) {
		int n = Math.min(16, buf.m_130242_());
		List<SeatView> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) out.add(new SeatView(buf.m_130242_(), buf.m_130136_(32), buf.m_130242_(), buf.readBoolean()));
		return out;
	}

	private static List<String> readNames(FriendlyByteBuf buf) {
		int n = Math.min(40, buf.m_130242_());
		List<String> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) out.add(buf.m_130136_(32));
		return out;
	}

	public void encode(FriendlyByteBuf buf) {
		// Each count is min(size, cap), and the loop runs to that same bound. With 50 options, the
		// count says 40, exactly 40 are written and the other 10 are dropped.
		buf.m_130130_(Math.min(40, this.options.size()));
		for (int i = 0; i < Math.min(40, this.options.size()); i++) {
			Option o = this.options.get(i);
			buf.m_130072_(o.key(), 32);
			// Fields go out in Option's component order, which is the order readOptions reads them
			// back.
			buf.writeInt(o.min()).writeInt(o.max()).writeInt(o.def()).writeInt(o.step());
			buf.writeBoolean(o.flag()).writeInt(o.value());
		}
		buf.m_130130_(Math.min(40, this.creations.size()));
		for (int i = 0; i < Math.min(40, this.creations.size()); i++) {
			buf.m_130072_(this.creations.get(i).id(), 24);
			buf.writeBoolean(this.creations.get(i).closed());
		}
		buf.m_130130_(Math.min(16, this.seats.size()));
		for (int i = 0; i < Math.min(16, this.seats.size()); i++) {
			SeatView s = this.seats.get(i);
			buf.m_130130_(s.universe()).m_130072_(s.holder(), 32).m_130130_(s.days()).writeBoolean(s.online());
		}
		buf.m_130130_(Math.min(40, this.kai.size()));
		for (int i = 0; i < Math.min(40, this.kai.size()); i++) buf.m_130072_(this.kai.get(i), 32);
		buf.writeBoolean(this.open);
		// The flag goes before the component so the reader knows whether a message follows.
		buf.writeBoolean(this.message != null);
		if (this.message != null) buf.m_130083_(this.message);
		buf.writeBoolean(this.refused);
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> KaiAdminScreen.receive(this));
	}
}
