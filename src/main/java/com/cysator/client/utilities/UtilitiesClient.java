/*
 * Sends editor requests to the server and sends each answer packet by kind to the open screen, if
 * that screen is a UtilitiesListener. Kind 0 carries the catalogue, which is stored for
 * catalogue() before anyone is told. Without a listener, a catalogue with a message opens the
 * utilities screen, and error answers go to the action bar.
 */
package com.cysator.client.utilities;

import com.cysator.net.UltraNetwork;
import com.cysator.net.UtilitiesDataS2CPacket;
import com.cysator.net.UtilitiesRequestC2SPacket;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The client side of the Utilities editors. It sends requests, routes each response
 * to the screen currently open, and keeps the latest catalogue for field choices.
 */
@OnlyIn(Dist.CLIENT)
public final class UtilitiesClient {
    /**
     * Replaced whole by each kind-0 packet; it stays empty until the first one arrives.
     */
    private static JsonObject catalogue = new JsonObject();

    private UtilitiesClient() {
    }

    public interface UtilitiesListener {
        default void catalogue(JsonObject catalogue) {}
        default void group(JsonObject group, Component message) {}
        default void errors(List<Component> errors) {}
        default void race(JsonObject race, Component message) {}
    }

    public static JsonObject catalogue() {
        return catalogue;
    }

    /** Asks the server for something and returns; the answer arrives as a packet. */
    public static void request(int action, String path, String key, String payload) {
        // Null arguments become "", so the packet never carries null strings.
        UltraNetwork.toServer(new UtilitiesRequestC2SPacket(
                action, path == null ? "" : path, key == null ? "" : key,
                payload == null ? "" : payload));
    }

    public static void receive(UtilitiesDataS2CPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // Packets that arrive when there is no player are ignored.
        if (mc.f_91074_ == null) {
            return;
        }

        JsonObject data;
        try {
            data = JsonParser.parseString(packet.json()).getAsJsonObject();
        } catch (RuntimeException badJson) {
            data = new JsonObject();
        }

        if (packet.kind() == 0) {
            catalogue = data;
            if (mc.f_91080_ instanceof UtilitiesListener listener) {
                listener.catalogue(data);
            } else if (packet.message() != null) {
                // No editor is open: a catalogue that carries a message opens the utilities screen.
                mc.m_91152_(new UtilitiesScreen());
            }
            return;
        }

        if (mc.f_91080_ instanceof UtilitiesListener listener) {
            // Kind 1 carries a group and kind 3 a race. Every other non-zero kind is handled as an
            // error list.
            switch (packet.kind()) {
                case 1 -> listener.group(data, packet.message());
                case 3 -> listener.race(data, packet.message());
                default -> listener.errors(packet.errors());
            }
            return;
        }

        // No editor open; show the first failure on the action bar and drop successes.
        if (!packet.errors().isEmpty()) {
            mc.f_91074_.m_5661_(packet.errors().get(0), true);
        }
    }
}
