/*
 * Carries a tournament kind and two lists, fighter names and their powers, from server to client.
 * The buffer constructor reads fields in exactly the order encode writes them. handle queues its
 * work onto the client's main thread. The "@expect" kind only sets the board flag and ignores both
 * lists.
 */
package com.cysator.tournament;

import com.cysator.client.TournamentBoardWish;
import com.cysator.client.TournamentSetupScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to player: open the tournament setup screen, or, for the
 * {@code "@expect"} kind, tell the client a tournament board is on its way.
 */
public record TournamentSetupS2CPacket(String kind, List<String> fighters, List<Long> powers) {

    public TournamentSetupS2CPacket(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so kind, then names, then powers are read in wire
        // order.
        this(buf.m_130136_(64), names(buf), powers(buf));
    }

    private static List<String> names(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        List<String> out = new ArrayList<>(count);
        // Each name is read with the same 64-character limit encode writes with. A mismatch would
        // reject valid packets.
        for (int i = 0; i < count; i++) out.add(buf.m_130136_(64));
        return out;
    }

    private static List<Long> powers(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        List<Long> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) out.add(buf.readLong());
        return out;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(kind, 64);
        buf.m_130130_(fighters.size());
        for (String name : fighters) buf.m_130072_(name, 64);
        buf.m_130130_(powers.size());
        for (long power : powers) buf.writeLong(power);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        if ("@expect".equals(kind)) {
            // DistExecutor runs this only on the client, so client-only classes are never touched
            // on a dedicated server. The inner method reference is the Runnable it executes.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> TournamentBoardWish::set));
            ctx.get().setPacketHandled(true);
            return;
        }
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> TournamentSetupScreen.open("tournament_announcer", kind, fighters, powers)));
        ctx.get().setPacketHandled(true);
    }
}
