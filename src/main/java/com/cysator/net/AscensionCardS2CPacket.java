/*
 * An ascension card for the client: the same fields as an UltraNoticeS2CPacket, written and read
 * with that packet's codec, and shown by AscensionClient.card instead of the notice stack.
 */
package com.cysator.net;

import com.cysator.client.tree.AscensionClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record AscensionCardS2CPacket(UltraNoticeS2CPacket base) {

    public AscensionCardS2CPacket(FriendlyByteBuf buf) {
        this(new UltraNoticeS2CPacket(buf));
    }

    public void encode(FriendlyByteBuf buf) {
        base.encode(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AscensionClient.card(base));
    }
}
