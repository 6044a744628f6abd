/*
 * Carries an NPC's available fighters and their battle powers from server to client, as two
 * parallel lists. The buffer constructor reads the fields in the order encode writes them. On the
 * client the tournament announcer's list opens the battle mode screen, and any other NPC's list
 * opens the fighter selection straight away.
 */
package com.cysator.sparring;

import com.cysator.client.BattleModeScreen;
import com.cysator.client.FighterSelectScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to player: the fighters an NPC offers to spar, with their powers.
 */
public record SparringListS2CPacket(String npcId, List<String> fighters, List<Long> powers) {

    public SparringListS2CPacket(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so npc, then names, then powers are read in wire
        // order.
        this(buf.m_130136_(64), names(buf), powers(buf));
    }

    private static List<String> names(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        List<String> out = new ArrayList<>(count);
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
        buf.m_130072_(npcId, 64);
        buf.m_130130_(fighters.size());
        for (String name : fighters) buf.m_130072_(name, 64);
        buf.m_130130_(powers.size());
        for (long power : powers) buf.writeLong(power);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if ("tournament_announcer".equals(npcId)) BattleModeScreen.open(npcId, fighters, powers);
            else FighterSelectScreen.open(npcId, fighters, powers);
        }));
        ctx.get().setPacketHandled(true);
    }
}
