/*
 * Carries one player's atlas state to the client: the current universe, an array of charted
 * universe numbers and an optional refusal component, which handle passes to
 * AtlasUniverseClient.receive.
 */
package com.cysator.net;

import com.cysator.client.AtlasUniverseClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The atlas state for one player. SERVER -> CLIENT.
 *
 *  @param here     the universe she is in.
 *  @param charted  the universes she holds.
 *  @param refusal  why the last press did not take, or null for a clean
 *                  answer.
 */
public record AtlasUniversesS2CPacket(int here, int[] charted, Component refusal) {
    public AtlasUniversesS2CPacket(FriendlyByteBuf buf) {
        // A presence flag comes before the refusal. When it is false, no component is read and
        // refusal stays null, which mirrors encode writing the component only for a non-null
        // refusal.
        this(buf.m_130242_(), buf.m_130116_(32),
                buf.readBoolean() ? buf.m_130238_() : null);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(here);
        buf.m_130089_(charted);
        buf.writeBoolean(refusal != null);
        if (refusal != null) buf.m_130083_(refusal);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AtlasUniverseClient.receive(this));
    }
}
