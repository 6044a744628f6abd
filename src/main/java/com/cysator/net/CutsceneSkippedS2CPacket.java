/*
 * Tells the client that the server ended a cutscene early; kind is the CutsceneSkips scene kind.
 * The client raises the skip veil over the cut.
 */
package com.cysator.net;

import com.cysator.client.cutscenes.SkipVeil;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CutsceneSkippedS2CPacket(int kind) {

    public CutsceneSkippedS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(kind);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SkipVeil.start(kind));
    }
}
