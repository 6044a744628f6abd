/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.C2S), which cannot be had here: the client asks to fly the space pod to a destination; the server moves the player there when it is unlocked, a pilot sitting in a pod there. */
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import java.util.function.Supplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public class TravelToPlanetC2S {
    private final String destinationId;

    public TravelToPlanetC2S(String destinationId) { this.destinationId = destinationId; }
    public TravelToPlanetC2S(FriendlyByteBuf buf) { this.destinationId = buf.m_130277_(); }

    public void encode(FriendlyByteBuf buf) { buf.m_130070_(destinationId); }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> travel(ctx.getSender()));
        ctx.setPacketHandled(true);
    }

    private void travel(ServerPlayer player) {
        SpacePodDestinationDefinition d = SpacePodDestinationRegistry.getServerDestination(destinationId);
        if (player == null || d == null || (d.unlockRules() != null && !d.unlockRules().test(player))) return;
        ServerLevel to = player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.m_135820_(d.dimension())));
        if (to == null) return;
        double x = d.x() == null ? player.m_20185_() : d.x();
        double y = d.y() == null ? player.m_20186_() : d.y();
        double z = d.z() == null ? player.m_20189_() : d.z();
        Entity pod = player.m_20202_();
        player.m_8999_(to, x, y, z, player.m_146908_(), player.m_146909_());
        // A pilot arrives sitting in a pod, as they left.
        if (!(pod instanceof SpacePodEntity)) return;
        pod.m_146870_();
        SpacePodEntity again = new SpacePodEntity(MainEntities.SPACE_POD.get(), to);
        again.m_7678_(x, y, z, player.m_146908_(), 0.0F);
        if (to.m_7967_(again)) player.m_20329_(again);
    }
}
