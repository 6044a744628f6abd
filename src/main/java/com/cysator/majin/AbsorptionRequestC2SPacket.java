/*
 * Carries a choice from the absorption menu to the server as one number: an index selects that
 * absorbed body, -1 takes the active one off, and -2 moves on to the next one. The work runs on
 * the server thread for the sending player.
 */
package com.cysator.majin;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: select, take off or cycle an absorption.
 */
public record AbsorptionRequestC2SPacket(int index) {

    /** Takes the active absorption off. */
    public static final int DEACTIVATE = -1;
    /** Moves on to the next absorption. */
    public static final int CYCLE = -2;

    public AbsorptionRequestC2SPacket(FriendlyByteBuf buf) {
        this(buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(index);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            if (index >= 0) AbsorptionSync.select(player, index);
            else if (index == DEACTIVATE) AbsorptionSync.deactivate(player);
            else if (index == CYCLE) AbsorptionSync.cycle(player);
        });
        context.setPacketHandled(true);
    }
}
