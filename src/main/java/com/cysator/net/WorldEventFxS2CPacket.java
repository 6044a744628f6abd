/*
 * Carries an effect kind, a position and a tick count to clients. near builds one packet and sends
 * it to each nearby player of the level, and the client passes it to WorldEventFx.receive.
 */
package com.cysator.net;

import com.cysator.client.WorldEventFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record WorldEventFxS2CPacket(int kind, double x, double y, double z, int ticks) {
    public static final int STEP_IN = 3;
    public static final int LEAVE = 4;

    public WorldEventFxS2CPacket(FriendlyByteBuf buf) {
        // The decode order must mirror encode: kind, x, y, z, ticks.
        this(buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.m_130242_());
    }

    /**
     * Builds the packet once and checks each ServerPlayer from level.m_6907_(). A player gets the
     * same instance only when m_20238_(at) is below 96.0 * 96.0 = 9216.
     */
    public static void near(ServerLevel level, Vec3 at, int kind, int ticks) {
        WorldEventFxS2CPacket packet = new WorldEventFxS2CPacket(kind, at.f_82479_, at.f_82480_, at.f_82481_, ticks);
        for (ServerPlayer player : level.m_6907_())
            if (player.m_20238_(at) < 96.0 * 96.0)
                UltraNetwork.toPlayer(player, packet);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(kind);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.m_130130_(ticks);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WorldEventFx.receive(this));
    }
}
