/*
 * Asks the server to skip the cutscene the player is watching. It carries nothing, so decoding an
 * empty buffer reads nothing; the handler passes the sender to CutsceneSkips.request.
 */
package com.cysator.net;

import com.cysator.cutscenes.CutsceneSkips;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record CutsceneSkipC2SPacket() {

    public CutsceneSkipC2SPacket(FriendlyByteBuf buf) {
        this();
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) CutsceneSkips.request(player);
    }
}
