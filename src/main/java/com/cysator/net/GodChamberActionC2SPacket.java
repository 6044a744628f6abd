/*
 * A God Chamber choice from the client: action 1 leave, 2 start, 3 stop, 4 reopen, with the wave
 * settings of a start. The handler hands them to GodChamber.action as a GodChamberWaves.Config.
 */
package com.cysator.net;

import com.cysator.divine.GodChamber;
import com.cysator.divine.GodChamberWaves;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record GodChamberActionC2SPacket(int action, boolean trial, int perWave, int waves,
                                        int enemy, int powerPct) {

    public GodChamberActionC2SPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.readBoolean(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        buf.writeBoolean(trial);
        buf.m_130130_(perWave);
        buf.m_130130_(waves);
        buf.m_130130_(enemy);
        buf.m_130130_(powerPct);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) {
            GodChamber.action(player, action,
                    new GodChamberWaves.Config(trial, perWave, waves, enemy, powerPct));
        }
    }
}
