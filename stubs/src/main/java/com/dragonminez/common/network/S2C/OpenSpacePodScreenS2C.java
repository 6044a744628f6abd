/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.S2C), which cannot be had here: opens the space pod's screen on the client of the player who sits in the pod. */
package com.dragonminez.common.network.S2C;

import com.dragonminez.client.gui.SpacePodScreen;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class OpenSpacePodScreenS2C {
    public OpenSpacePodScreenS2C() { }
    public OpenSpacePodScreenS2C(FriendlyByteBuf buf) { }

    public void encode(FriendlyByteBuf buf) { }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> Minecraft.m_91087_().m_91152_(new SpacePodScreen()));
        context.get().setPacketHandled(true);
    }
}
