/*
 * Carries an action chosen in the multiverse screen from client to server: an action code, a mode,
 * a source, a universe and a planet id. The three small codes travel as single bytes, so a value
 * outside -128 to 127 does not survive the trip; 200, for example, is read back as -56. On the
 * server, handle finds the sending player and passes the decoded values on to
 * MultiverseService.handle.
 */
package com.cysator.net;

import com.cysator.multiverse.MultiverseService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * An action chosen in the multiverse screen; validated and carried out on the server by
 * {@code MultiverseService}.
 */
public record MultiverseActionC2SPacket(int action, int mode, int source, int universe, long planet) {

    public MultiverseActionC2SPacket(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.readByte(), buf.readByte(), buf.m_130242_(), buf.readLong());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.writeByte(mode);
        buf.writeByte(source);
        buf.m_130130_(universe);
        buf.writeLong(planet);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        // getSender is null when no server player sent the packet, and the action is then dropped.
        if (player != null) {
            MultiverseService.handle(player, action, MultiverseService.Mode.of(mode),
                    MultiverseService.Source.of(source), universe, planet);
        }
    }
}
