/*
 * A world event's moment for the HUD: phase (0 start, 1 wave, 2 count, 3 win, 4 end with a
 * message, 5 end silently), the event kind, universe, wave and waves, foes left and total, and the
 * reward. WorldEventHud.receive shows it.
 */
package com.cysator.net;

import com.cysator.client.WorldEventHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record WorldEventS2CPacket(int phase, int kind, int universe, int wave, int waves, int left,
                                  int total, int reward) {

    public WorldEventS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(phase);
        buf.m_130130_(kind);
        buf.m_130130_(universe);
        buf.m_130130_(wave);
        buf.m_130130_(waves);
        buf.m_130130_(left);
        buf.m_130130_(total);
        buf.m_130130_(reward);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WorldEventHud.receive(this));
    }
}
