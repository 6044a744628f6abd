/*
 * Pushes the god chamber wave counters to GodChamberHud.receive on the client. The packet holds
 * whether the HUD is active, the run mode, the current wave out of waves, the foes alive and per
 * wave, the cleared count, and whether the run is between waves.
 */
package com.cysator.net;

import com.cysator.client.GodChamberHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record GodChamberHudS2CPacket(boolean active, int mode, int wave, int waves,
                                      int alive, int perWave, int cleared,
                                      boolean betweenWaves) {

    public GodChamberHudS2CPacket(FriendlyByteBuf buf) {
        this(buf.readBoolean(), buf.readByte(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean());
    }

    /**
     * Builds the packet with every flag false and every counter zero.
     */
    public static GodChamberHudS2CPacket hidden() {
        return new GodChamberHudS2CPacket(false, 0, 0, 0, 0, 0, 0, false);
    }

    public void encode(FriendlyByteBuf buf) {
        // mode is written as a single byte, so only its low eight bits reach the client, where
        // readByte gives them back signed: 200 would arrive as -56.
        buf.writeBoolean(active); buf.writeByte(mode); buf.m_130130_(wave);
        buf.m_130130_(waves); buf.m_130130_(alive); buf.m_130130_(perWave);
        buf.m_130130_(cleared); buf.writeBoolean(betweenWaves);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GodChamberHud.receive(this));
    }
}
