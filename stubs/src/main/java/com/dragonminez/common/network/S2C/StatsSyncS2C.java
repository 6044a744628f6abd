/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.S2C), which cannot be had here: sends a player's whole stats (as NBT) to the client, which loads them into its copy of that player. */
package com.dragonminez.common.network.S2C;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import java.util.UUID;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

public class StatsSyncS2C {
    private final int entityId;
    private final UUID uuid;
    private final CompoundTag stats;

    public StatsSyncS2C(Player player) {
        this.entityId = player.m_19879_();
        this.uuid = player.m_20148_();
        this.stats = StatsProvider.get(StatsCapability.INSTANCE, player).map(d -> d.save()).orElse(new CompoundTag());
    }

    public StatsSyncS2C(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
        this.uuid = buf.m_130259_();
        this.stats = buf.m_130260_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130077_(uuid);
        buf.m_130079_(stats);
    }

    public int getEntityId() { return entityId; }
    public CompoundTag getStats() { return stats; }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            Entity target = ClientTarget.find(entityId, uuid);
            if (target != null) StatsProvider.get(StatsCapability.INSTANCE, target).ifPresent(d -> d.load(stats));
        });
        context.get().setPacketHandled(true);
    }

    /** The client's copy of the entity: the client's own player when it has that UUID, else the client level's entity with that id. */
    static final class ClientTarget {
        static Entity find(int id, UUID uuid) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null) return null;
            if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(uuid)) return mc.f_91074_;
            Entity e = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(id);
            return e != null && e.m_20148_().equals(uuid) ? e : null;
        }
    }
}
