/*
 * Tells the client whether the server takes one-press transformations; SceneKey.serverSays keeps
 * the answer.
 */
package com.cysator.net;

import com.cysator.client.cutscene.SceneKey;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SceneModeS2CPacket(boolean on) {

    /**
     * Reads the one boolean that encode writes, so the two methods must change together and keep
     * the same field order.
     */
    public SceneModeS2CPacket(FriendlyByteBuf buf) {
        this(buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(on);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier means SceneKey is only loaded and called on the physical client; on
        // a dedicated server nothing runs.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SceneKey.serverSays(on));
    }
}
