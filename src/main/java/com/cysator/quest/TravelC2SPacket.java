/*
 * Carries a destination key from client to server, where it is honoured only if a ferryman within
 * 8 blocks offers that key to the sender. On a match, one special key goes to
 * MultiverseService.open in travel mode and any other key to TimeMachine.ride. A mismatch shows a
 * red notice.
 */
package com.cysator.quest;

import com.cysator.multiverse.MultiverseService;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkEvent;

public final class TravelC2SPacket {

    private final String target;

    public TravelC2SPacket(String target) {
        // Null becomes empty text, which handle ignores.
        this.target = target == null ? "" : target;
    }

    public TravelC2SPacket(FriendlyByteBuf buf) {
        // Reads with the same 64 character limit that encode writes with.
        this.target = buf.m_130136_(64);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(this.target, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The check and the travel run as queued server work, and the packet is marked handled
        // right after queuing.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null || this.target.isEmpty()) return;

            AABB near = player.m_20191_().m_82400_(8.0);
            boolean offered = false;
            // Tests the key against every offer of every ferryman in the box, so a sent key
            // reaches only a destination someone nearby lists for this player.
            for (Entity ferryman : player.m_9236_().m_6249_((Entity) null, near, TravelDestinations::isFerryman)) {
                for (TravelDestinations.Target t : TravelDestinations.targetsFor(ferryman, player)) {
                    if (t.key().equals(this.target)) { offered = true; break; }
                }
            }
            if (!offered) {
                player.m_5661_(Component.m_237113_("Nobody here can take you there.")
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }

            // This key goes to MultiverseService instead of ride, whose switch has no case for it.
            if ("multiversum".equals(this.target)) {
                MultiverseService.open(player, MultiverseService.Mode.TRAVEL, MultiverseService.Source.WHIS, 0, null);
            } else {
                TimeMachine.ride(player, this.target);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
