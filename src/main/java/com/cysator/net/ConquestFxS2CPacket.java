/*
 * Carries one conquest visual effect, named by a kind constant, with a position and two integers
 * whose meaning depends on the kind. The server sends it through near, which filters a level's
 * players by distance, and on the client handle passes it to ConquestFx.receive. Encode and the
 * buffer constructor share the same field order.
 */
package com.cysator.net;

import com.cysator.client.conquest.ConquestFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**	One conquest effect for a client to show. SERVER -> CLIENT.
 *
 *  <pre>{@code
 *    varint kind      one of the kinds below
 *    double x, y, z
 *    int    colour    a kind's own reading of it
 *    varint data      a kind's own reading of it, or nothing
 *  }</pre>
 */
public record ConquestFxS2CPacket(int kind, double x, double y, double z,
                                  int colour, int data) {
    public static final int PROP_BREAK = 0;
    public static final int SHIELD_HIT = 1;
    public static final int SHIELD_BURST = 2;
    public static final int SURGE = 3;
    public static final int PLANT = 4;
    public static final int CHAMPION_ARRIVES = 5;
    public static final int ROUT = 6;
    public static final int FREED = 7;
    public static final int CHAMPION_FALLS = 8;
    public static final int POWER_BALL = 9;
    public static final int TURNED = 10;
    public static final int ENTRANCE = 11;

    public ConquestFxS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readInt(), buf.m_130242_());
    }

    /** Sends the effect to every player in the level closer than {@code range}. */
    public static void near(ServerLevel level, Vec3 at, int kind, int colour, int data,
                            double range) {
        // One packet instance is built once and sent to every player that passes the distance
        // test.
        ConquestFxS2CPacket packet = new ConquestFxS2CPacket(kind, at.f_82479_, at.f_82480_, at.f_82481_, colour, data);
        for (ServerPlayer player : level.m_6907_()) {
            // The value from m_20238_ is compared with range squared, and the test is strict. With
            // range 32 the bound is 1024, so a value of exactly 1024 is excluded.
            if (player.m_20238_(at) < range * range) {
                UltraNetwork.toPlayer(player, packet);
            }
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(kind);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeInt(colour);
        buf.m_130130_(data);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ConquestFx.receive(this));
    }
}
