/*
 * Sends a staff-menu request to the server as an action string, a key string and a long target,
 * read back in that order with limits of 32 and 200. handle passes them with the sending player to
 * AngelStaff.act, and drops the request when there is no sender.
 */
package com.cysator.net;

import com.cysator.divine.AngelStaff;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A request from the staff menu.
 *
 * <p>The packet names what the player wants and nothing else; the
 * server decides what the staff may do.
 */
public record AngelStaffActionC2SPacket(String action, String key,
                                        long target) {

    private static final int MAX_ACTION = 32;
    private static final int MAX_KEY = 200;

    public AngelStaffActionC2SPacket(FriendlyByteBuf buf) {
        this(buf.m_130136_(MAX_ACTION), buf.m_130136_(MAX_KEY), buf.readLong());
    }

    public void encode(FriendlyByteBuf buf) {
        // Strings longer than the read limit are cut to it first; for example, a 250-character key
        // is sent as its first 200.
        buf.m_130072_(action.length() > MAX_ACTION
                ? action.substring(0, MAX_ACTION) : action, MAX_ACTION);
        buf.m_130072_(key.length() > MAX_KEY
                ? key.substring(0, MAX_KEY) : key, MAX_KEY);
        buf.writeLong(target);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        if (player == null) return;
        AngelStaff.act(player, action, key, target);
    }
}
