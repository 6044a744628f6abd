/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.C2S), which cannot be had here: the client pressed a technique key (the slot, and the entity under its crosshair or -1); the server uses that slot's technique. */
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.TechniqueDispatcher;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkEvent;

public class UseTechniqueC2S {
    private final int slot, target;

    public UseTechniqueC2S(int slot, int target) { this.slot = slot; this.target = target; }
    public UseTechniqueC2S(FriendlyByteBuf buf) { this(buf.readInt(), buf.readInt()); }

    public void encode(FriendlyByteBuf buf) { buf.writeInt(slot); buf.writeInt(target); }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            LivingEntity aimed = player.m_9236_().m_6815_(target) instanceof LivingEntity living ? living : null;
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> TechniqueDispatcher.useTechnique(player, data, slot, aimed));
        });
        ctx.setPacketHandled(true);
    }
}
