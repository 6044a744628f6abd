/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.C2S), which cannot be had here: the Instant Transmission key
   asks for the targets; a player who has learned instant_transmission is sent the online party members and the masters in the
   server's levels, else told so on the action bar. */
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.network.ITTargetEntry;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.OpenInstantTransmissionS2C;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class InstantTransmissionTargetsC2S {
    public InstantTransmissionTargetsC2S() { }
    public InstantTransmissionTargetsC2S(FriendlyByteBuf buf) { }

    public void encode(FriendlyByteBuf buf) { }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            if (StatsProvider.get(StatsCapability.INSTANCE, player).map(d -> d.getSkills().getSkillLevel("instant_transmission") <= 0).orElse(true)) {
                player.m_5661_(Component.m_237113_("You have not learned Instant Transmission."), true);
                return;
            }
            List<ITTargetEntry> targets = new ArrayList<>();
            for (ServerPlayer member : PartyManager.getAllPartyMembers(player))
                if (member != player && player.f_8924_.m_6846_().m_11259_(member.m_20148_()) == member)
                    targets.add(new ITTargetEntry(ITTargetEntry.Type.PARTY, member.m_20148_().toString(), member.m_7755_().getString(),
                            member.m_9236_().m_46472_().m_135782_().toString(), true));
            for (MastersEntity master : MastersEntity.inLevels(player.f_8924_))
                targets.add(new ITTargetEntry(ITTargetEntry.Type.MASTER, master.getTransmissionId(), master.m_7755_().getString(),
                        master.m_9236_().m_46472_().m_135782_().toString(), true));
            NetworkHandler.sendToPlayer(new OpenInstantTransmissionS2C(targets), player);
        });
        ctx.setPacketHandled(true);
    }
}
