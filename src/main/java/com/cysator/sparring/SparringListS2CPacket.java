/*
 * Carries an NPC's available fighters and their battle powers from server to client, as two
 * parallel lists, in the tournament setup packet's wire form. On the client the tournament
 * announcer's list opens the battle mode screen, and any other NPC's list opens the fighter
 * selection straight away.
 */
package com.cysator.sparring;

import com.cysator.client.BattleModeScreen;
import com.cysator.client.FighterSelectScreen;
import com.cysator.tournament.TournamentSetupS2CPacket;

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
        // The same wire form as the tournament setup: an id, the names, then the powers.
        this(new TournamentSetupS2CPacket(buf));
    }

    private SparringListS2CPacket(TournamentSetupS2CPacket same) {
        this(same.kind(), same.fighters(), same.powers());
    }

    public void encode(FriendlyByteBuf buf) {
        new TournamentSetupS2CPacket(npcId, fighters, powers).encode(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if ("tournament_announcer".equals(npcId)) BattleModeScreen.open(npcId, fighters, powers);
            else FighterSelectScreen.open(npcId, fighters, powers);
        }));
        ctx.get().setPacketHandled(true);
    }
}
