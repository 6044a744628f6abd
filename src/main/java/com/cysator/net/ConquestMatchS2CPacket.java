/*
 * Tells the client about one conquest match: planet id, name, tier, mode and a preview flag.
 * handle passes it to ConquestHud.matched.
 */
package com.cysator.net;

import com.cysator.client.conquest.ConquestHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**	A conquest match, named to the player. SERVER-TO-CLIENT.
 */
public record ConquestMatchS2CPacket(long planet, String name, int tier, int mode,
                                     boolean preview) {
    private static final int MAX = 48;

    public ConquestMatchS2CPacket(FriendlyByteBuf buf) {
        this(buf.readLong(), buf.m_130136_(MAX), buf.m_130242_(), buf.m_130242_(),
                buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeLong(planet);
        String text = name == null ? "" : name;
        // A null name is sent as empty, and a name longer than MAX is cut to its first 48
        // characters, the same limit the reader passes; for example, a 60-character name arrives
        // as 48.
        buf.m_130072_(text.length() > MAX ? text.substring(0, MAX) : text, MAX);
        buf.m_130130_(tier);
        buf.m_130130_(mode);
        buf.writeBoolean(preview);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ConquestHud.matched(this));
    }
}
