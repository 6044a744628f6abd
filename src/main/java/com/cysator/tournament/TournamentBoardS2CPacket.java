/*
 * Carries a snapshot of a tournament's bracket from server to client: its kind and phase as enum
 * names, the current round, and four parallel lists with one entry per pairing (its round, the
 * left and right names and the winner's name, empty while undecided). The buffer constructor reads
 * the fields in the order encode writes them. On the client a board that was asked for (the
 * "@expect" wish) is opened; otherwise a board already on screen is brought up to date.
 */
package com.cysator.tournament;

import com.cysator.client.TournamentBoardScreen;
import com.cysator.client.TournamentBoardWish;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to player: the tournament board.
 */
public record TournamentBoardS2CPacket(String kind, String phase, int round, List<Integer> rounds,
        List<String> lefts, List<String> rights, List<String> winners) {

    public TournamentBoardS2CPacket(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the fields are read in wire order.
        this(buf.m_130136_(32), buf.m_130136_(16), buf.m_130242_(), numbers(buf),
                names(buf), names(buf), names(buf));
    }

    private static List<Integer> numbers(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        List<Integer> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) out.add(buf.m_130242_());
        return out;
    }

    private static List<String> names(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        List<String> out = new ArrayList<>(count);
        // Read with the same 64-character cap encode writes with.
        for (int i = 0; i < count; i++) out.add(buf.m_130136_(64));
        return out;
    }

    private static void names(FriendlyByteBuf buf, List<String> names) {
        buf.m_130130_(names.size());
        for (String name : names) buf.m_130072_(name, 64);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(kind, 32);
        buf.m_130072_(phase, 16);
        buf.m_130130_(round);
        buf.m_130130_(rounds.size());
        for (int one : rounds) buf.m_130130_(one);
        names(buf, lefts);
        names(buf, rights);
        names(buf, winners);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs this only on the client, so the client screen classes are never
        // touched on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (TournamentBoardWish.take()) TournamentBoardScreen.show(this);
            else TournamentBoardScreen.refresh(this);
        }));
        ctx.get().setPacketHandled(true);
    }
}
