/*
 * Sends a test console result to the client as a tone code followed by a title, read back in the
 * same order and handed to TestPlate.receive.
 */
package com.cysator.net;

import com.cysator.client.testconsole.TestPlate;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent: server -> client. Shows a test console's result as a plate.
 *
 * @param tone  the result's tone
 * @param title the plate's title
 */
public record TestPlateS2CPacket(int tone, Component title) {

    public TestPlateS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130238_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(tone);
        buf.m_130083_(title);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // Runs only on the client dist, so the client-only TestPlate class stays untouched on a
        // dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                TestPlate.receive(this));
    }
}
