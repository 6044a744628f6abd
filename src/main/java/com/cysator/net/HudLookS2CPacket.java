/*
 * Sends the client a HUD or notice instruction for NoticeClient.receive: an action code (NOTICES,
 * OPTION, ACTION_BAR or HUD) plus a text of up to 160 characters. The static helpers are the
 * server-side entry points. Each one goes through send, which skips a null player, replaces null
 * text with an empty string, and sends on UltraNetwork.CHANNEL to that one player.
 */
package com.cysator.net;

import com.cysator.client.notify.NoticeClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record HudLookS2CPacket(int action, String what) {

    public static final int NOTICES = 0;
    public static final int OPTION = 1;
    public static final int ACTION_BAR = 2;
    public static final int HUD = 3;

    public HudLookS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130136_(160));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        // Text over 160 characters is cut to its first 160, the limit the reader passes.
        buf.m_130072_(what.length() > 160 ? what.substring(0, 160) : what, 160);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> NoticeClient.receive(this));
    }

    private static void send(ServerPlayer player, int action, String what) {
        if (player == null) return;
        UltraNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new HudLookS2CPacket(action, what == null ? "" : what));
    }

    public static void showNotices(ServerPlayer player, String which) {
        send(player, NOTICES, which);
    }

    /** Sends the option name and its state joined by a space. */
    public static void setOption(ServerPlayer player, String option, String state) {
        // A part that is null becomes empty, so option sound with a null state goes out as sound
        // followed by a trailing space.
        send(player, OPTION, (option == null ? "" : option) + " " + (state == null ? "" : state));
    }

    public static void showHud(ServerPlayer player, String piece) {
        send(player, HUD, piece);
    }

    public static void showActionBar(ServerPlayer player, String words) {
        send(player, ACTION_BAR, words);
    }
}
