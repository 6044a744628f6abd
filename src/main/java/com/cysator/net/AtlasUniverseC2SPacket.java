/*
 * Sends an atlas request from client to server. The action and universe number are written and
 * read in the same order, and handle routes the sending player to either a jump or an info reply
 * in PodUniverseJump.
 */
package com.cysator.net;

import com.cysator.multiverse.PodUniverseJump;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A player's atlas press. CLIENT -> SERVER.
 *
 *  @param action  {@link #INFO} to ask what is on the atlas, {@link #JUMP}
 *                 to press a square.
 *  @param universe the numbered universe; ignored for {@code INFO}.
 */
public record AtlasUniverseC2SPacket(int action, int universe) {
    public static final int INFO = 0;
    public static final int JUMP = 1;

    public AtlasUniverseC2SPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        buf.m_130130_(universe);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ServerPlayer player = ctx.getSender();
        if (player == null) return;
        // Any action other than JUMP, not only INFO, is answered with sendInfo, and the universe
        // number is then unused.
        if (action == JUMP) {
            PodUniverseJump.request(player, universe);
        } else {
            PodUniverseJump.sendInfo(player);
        }
    }
}
