/*
 * Carries the player's answer to the guide, one of SHOWN, START, LATER or SKIP, from client to
 * server, and passes it to GuideService.answer for the sender.
 */
package com.cysator.net;

import com.cysator.guide.GuideService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record GuideAnswerC2SPacket(int answer) {

    public static final int SHOWN = 1;
    public static final int START = 2;
    public static final int LATER = 3;
    public static final int SKIP = 4;

    public GuideAnswerC2SPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(answer);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // Nothing is done without a sending player, and the answer value is not checked here.
        if (player != null) GuideService.answer(player, answer);
    }
}
