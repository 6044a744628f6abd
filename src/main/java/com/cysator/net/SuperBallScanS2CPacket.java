/*
 * Carries the super ball scan state from server to client and hands the whole record to
 * SuperBallScanHud only on the client dist. The buffer constructor and encode keep one order:
 * flag, here, universes, recovered.
 */
package com.cysator.net;

import com.cysator.client.SuperBallScanHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent: server -> client. Carries the scan state for the HUD: whether the scan is active, the current
 * value, the scanned universes (at most 16 bytes on read) and the recovered count.
 */
public record SuperBallScanS2CPacket(boolean active, int here, byte[] universes, int recovered) {

    public SuperBallScanS2CPacket(FriendlyByteBuf buf) {
        this(buf.readBoolean(), buf.m_130242_(), buf.m_130101_(16), buf.m_130242_());
    }

    /** An inactive scan with nothing in it. */
    public static SuperBallScanS2CPacket none() {
        // Uses an empty array rather than null for universes, giving the HUD a cleared scan with
        // every value at zero.
        return new SuperBallScanS2CPacket(false, 0, new byte[0], 0);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(active);
        buf.m_130130_(here);
        buf.m_130087_(universes);
        buf.m_130130_(recovered);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The nested supplier runs only on the client dist, so the client HUD class is never
        // touched on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                SuperBallScanHud.receive(this));
    }
}
