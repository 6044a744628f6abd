/*
 * Tells the client to forget one form line of a race in the map that
 * ConfigManager.getAllFormsForRace returns for that race. The removal runs later as queued work.
 * Any runtime exception there is swallowed, and a null map returns early, so in those cases the
 * client's forms stay unchanged.
 */
package com.cysator.net;

import com.dragonminez.common.config.ConfigManager;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Drops a form line from the client's copy of a race's forms.
 */
public record FormLineGoneS2CPacket(String race, String line) {

    public FormLineGoneS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130136_(64), buf.m_130136_(64));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(race, 64);
        buf.m_130072_(line, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The packet is marked handled at once; the removal itself happens in the queued work.
        ctx.get().setPacketHandled(true);
        ctx.get().enqueueWork(() -> {
            try {
                // The line is removed under its given key and its lower-case key.
                Map<String, ?> byLine = ConfigManager.getAllFormsForRace(race);
                if (byLine == null) return;
                byLine.remove(line);
                // A line sent as SuperForm therefore also drops the key superform, and the ROOT
                // locale keeps the lower-casing the same on every system.
                byLine.remove(line.toLowerCase(java.util.Locale.ROOT));
            } catch (RuntimeException ignored) {
            }
        });
    }
}
