/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.C2S), which cannot be had here: the skills menu equips an
   owned technique; the server puts it into the first free slot, else the selected one, unless it is equipped, and tells the client. */
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class EquipTechniqueC2S {
    private final String id;

    public EquipTechniqueC2S(String id) { this.id = id; }
    public EquipTechniqueC2S(FriendlyByteBuf buf) { this.id = buf.m_130277_(); }

    public void encode(FriendlyByteBuf buf) { buf.m_130070_(id); }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
                List<String> slots = Arrays.asList(data.getTechniques().getEquippedSlots());
                if (!data.getTechniques().getUnlockedTechniques().containsKey(id) || slots.contains(id)) return;
                int free = slots.indexOf(null);
                slots.set(free >= 0 ? free : data.getTechniques().getSelectedSlot(), id);
            });
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        });
        ctx.setPacketHandled(true);
    }
}
