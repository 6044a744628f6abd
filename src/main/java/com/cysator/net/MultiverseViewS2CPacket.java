/*
 * Carries the multiverse screen's state from server to client as one record: two byte-sized codes,
 * two int values, a list of universe rows, a list of planet cards and an optional message. The
 * server calls encode to serialise it. The client rebuilds it through the buffer constructor,
 * which must read every field in the same order encode writes it. handle then passes the record to
 * MultiverseScreen.receive, and only on the client side.
 */
package com.cysator.net;

import com.cysator.client.MultiverseScreen;
import com.cysator.multiverse.PlanetView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client view for the multiverse screen: the universe rows, the
 * planets of the selected universe and an optional message line.
 */
public record MultiverseViewS2CPacket(int mode, int source, int here, int selected,
                                      List<UniverseRow> universes, List<PlanetView> planets,
                                      Component message) {
    /** Planet rows are clamped defensively on encode and decode. */
    private static final int MAX_PLANETS = 96;

    /**
     * One universe entry, sent as two int fields followed by the visited flag, in that order.
     */
    public record UniverseRow(int id, int known, boolean visited) {}

    public MultiverseViewS2CPacket(FriendlyByteBuf in) {
        // Argument order is the wire order: Java evaluates constructor arguments left to right, so
        // these reads consume the stream exactly as encode wrote it. The message sits behind a
        // presence boolean, so a null message comes back as null.
        this(in.readByte(), in.readByte(), in.m_130242_(), in.m_130242_(),
                readRows(in), readPlanets(in),
                in.readBoolean() ? in.m_130238_() : null);
    }

    private static List<UniverseRow> readRows(FriendlyByteBuf in) {
        // At most 16 rows are read whatever the count says, so a large count cannot size an
        // oversized list.
        int count = Math.min(16, in.m_130242_());
        List<UniverseRow> rows = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            rows.add(new UniverseRow(in.m_130242_(), in.m_130242_(), in.readBoolean()));
        }
        return rows;
    }

    private static List<PlanetView> readPlanets(FriendlyByteBuf in) {
        // Applies the same 96 cap that encode applies to the planets it writes.
        int count = Math.min(MAX_PLANETS, in.m_130242_());
        List<PlanetView> cards = new ArrayList<>(count);
        for (int i = 0; i < count; i++) cards.add(PlanetView.read(in));
        return cards;
    }

    public void encode(FriendlyByteBuf out) {
        out.writeByte(mode);
        out.writeByte(source);
        out.m_130130_(here);
        out.m_130130_(selected);
        out.m_130130_(universes.size());
        for (UniverseRow row : universes) {
            out.m_130130_(row.id());
            out.m_130130_(row.known());
            out.writeBoolean(row.visited());
        }
        // Writes the clamped count rather than the list size, so the header matches the cards that
        // follow; with 100 planets, 96 is written and only the first 96 cards are sent.
        int count = Math.min(MAX_PLANETS, planets.size());
        out.m_130130_(count);
        for (int i = 0; i < count; i++) planets.get(i).write(out);
        out.writeBoolean(message != null);
        if (message != null) out.m_130083_(message);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> MultiverseScreen.receive(this));
    }
}
