/*
 * Carries a ladder action code and a short text argument from client to server, where handle
 * passes both, with the sending player, to AscensionService.handle.
 */
package com.cysator.net;

import com.cysator.tree.AscensionService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server ladder request: an action and its argument, which the
 * server handles for the sending player.
 */
public record AscensionActionC2SPacket(int action, String arg) {
    public static final int OPEN = 0;
    public static final int REFRESH = 1;
    public static final int CLAIM = 2;
    public static final int CLAIM_ALL = 3;
    public static final int PIN = 4;
    public static final int UNPIN = 5;
    public static final int SHOW = 6;

    public AscensionActionC2SPacket {
        // A null arg becomes the empty string, so encode can always call length on it.
        arg = arg == null ? "" : arg;
    }

    public AscensionActionC2SPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130136_(96));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        // Cutting arg to 96 characters keeps it within the same 96 limit the reading constructor
        // passes; for example, a 100-character argument is sent as its first 96.
        buf.m_130072_(arg.length() > 96 ? arg.substring(0, 96) : arg, 96);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        // getSender is null when no player sent the packet, and the action is then ignored.
        if (player != null) AscensionService.handle(player, action, arg);
    }
}
