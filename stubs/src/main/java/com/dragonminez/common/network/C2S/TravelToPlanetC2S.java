/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.C2S), which cannot be had here: the client asks to fly the space pod to a destination; the server moves the player there when it is unlocked. */
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import java.util.function.Supplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
        player.m_8999_(to, x, y, z, player.m_146908_(), player.m_146909_());
    }
}
