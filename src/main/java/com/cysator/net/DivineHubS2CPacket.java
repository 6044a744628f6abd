/*
 * Sends a player's divine standing to the client and opens the Divine Hub there through
 * DivineHubScreen.show. encode writes the scalar fields and then a count and up to eight ledger
 * moves. The buffer constructor reads them in the same order. The string limits match on both
 * sides: 32 for band and destroyerRank, 48 for a move's reason and 40 for its who.
 */
package com.cysator.net;

import com.cysator.client.divine.DivineHubScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The server's description of a player's divine standing, opening the Divine Hub. */
public record DivineHubS2CPacket(int universe, float balance, String band, int angelStage, int angelRank,
                                 int kaiRank, int kaiUniverse, boolean kaiAddon, String destroyerRank,
                                 int destroyerUniverse, List<Move> moves) {
    /** One ledger entry. */
    public record Move(int minutesAgo, float delta, String reason, String who) {}

    /**
     * The read order mirrors encode: universe, balance, band, four ints, kaiAddon, destroyerRank,
     * destroyerUniverse and then the moves.
     */
    public DivineHubS2CPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.readFloat(), buffer.m_130136_(32), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(),
                buffer.m_130136_(32), buffer.m_130242_(), readMoves(buffer));
    }

    private static List<Move> readMoves(FriendlyByteBuf buffer) {
        // At most eight moves are read, matching the cap in encode.
        int count = Math.min(8, buffer.m_130242_());
        List<Move> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each move is read as minutesAgo, delta, reason and who, the order used by the loop
            // in encode.
            out.add(new Move(buffer.m_130242_(), buffer.readFloat(), buffer.m_130136_(48), buffer.m_130136_(40)));
        }
        return out;
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(universe);
        buffer.writeFloat(balance);
        buffer.m_130072_(band, 32);
        buffer.m_130130_(angelStage);
        buffer.m_130130_(angelRank);
        buffer.m_130130_(kaiRank);
        buffer.m_130130_(kaiUniverse);
        buffer.writeBoolean(kaiAddon);
        buffer.m_130072_(destroyerRank, 32);
        buffer.m_130130_(destroyerUniverse);
        // Only the first eight moves in list order are sent. With twelve moves, the count written
        // is 8 and the last four are dropped.
        int count = Math.min(8, moves.size());
        buffer.m_130130_(count);
        for (int i = 0; i < count; i++) {
            Move move = moves.get(i);
            buffer.m_130130_(move.minutesAgo());
            buffer.writeFloat(move.delta());
            buffer.m_130072_(move.reason(), 48);
            buffer.m_130072_(move.who(), 40);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The packet is marked handled first. The screen is then shown only on the client.
        context.get().setPacketHandled(true);
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DivineHubScreen.show(this));
    }
}
