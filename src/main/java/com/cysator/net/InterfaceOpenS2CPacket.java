/*
 * Makes the client open a section of InterfaceOptionsScreen. open is the server-side entry point:
 * it first sends the current switch values and then the section name, which is cut to 32
 * characters.
 */
package com.cysator.net;

import com.cysator.client.InterfaceOptionsScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The server opening a section of the interface options screen.
 */
public record InterfaceOpenS2CPacket(String section) {

    public InterfaceOpenS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130136_(32));
    }

    public void encode(FriendlyByteBuf buf) {
        // A section longer than 32 characters is cut to 32, the reader's limit.
        buf.m_130072_(section.length() > 32 ? section.substring(0, 32) : section, 32);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> InterfaceOptionsScreen.open(section));
    }

    /** Open the page for {@code section} on the player's client. */
    public static void open(ServerPlayer player, String section) {
        if (player == null) return;
        // The current switch values go first, so the screen opens on them.
        InterfaceSwitchC2SPacket.send(player);
        // A null section is sent as an empty string, and this packet goes out after the switch
        // values sent just before it.
        com.cysator.net.UltraNetwork.toPlayer(player, new InterfaceOpenS2CPacket(section == null ? "" : section));
    }
}
