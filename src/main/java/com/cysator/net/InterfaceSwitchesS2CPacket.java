/*
 * Carries the current switch values from server to client for InterfaceOptionsScreen.receive: two
 * scene flags and the black hole fall value.
 */
package com.cysator.net;

import com.cysator.client.InterfaceOptionsScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The current switch values, carried to the interface options screen.
 */
public record InterfaceSwitchesS2CPacket(boolean transformScenes, boolean conquestScene,
        int blackHoleFall) {

    public InterfaceSwitchesS2CPacket(FriendlyByteBuf buf) {
        // Reads in the order encode writes: the two booleans first, then the fall value.
        this(buf.readBoolean(), buf.readBoolean(), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(transformScenes);
        buf.writeBoolean(conquestScene);
        buf.m_130130_(blackHoleFall);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier keeps the screen call to the client distribution; on a dedicated
        // server nothing runs.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> InterfaceOptionsScreen.receive(this));
    }
}
