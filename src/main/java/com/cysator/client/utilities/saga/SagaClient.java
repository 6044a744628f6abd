/*
 * Sends saga editor requests to the server and routes each answer by its kind: a saga list, a
 * quest, an impact report, or problem lines for anything else. The list answer is kept in a static
 * field readable through list(), whatever screen is open. Answers reach the current screen only
 * when it implements Listener. Otherwise only a list message or the first problem line reaches the
 * player, as a brief message.
 */
package com.cysator.client.utilities.saga;

import com.cysator.net.SagaDataS2CPacket;
import com.cysator.net.SagaRequestC2SPacket;
import com.cysator.net.UltraNetwork;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The saga editor's connection to the server. It sends requests, hands each answer to the open screen when that screen is a
 *  listener (otherwise a message is shown above the hotbar), and remembers the last saga list. */
@OnlyIn(Dist.CLIENT)
public final class SagaClient {

    /** The last saga list the server sent. */
    private static JsonObject list = new JsonObject();

    private SagaClient() {}

    /**
     * Returns the stored object itself, so a caller that changes it changes what later callers
     * see; it is an empty object until the first list answer.
     */
    public static JsonObject list() { return list; }

    /** Ask. An unused argument is sent as an empty string, so the packet never carries a null. */
    public static void request(int action, String saga, String file, String payload) {
        UltraNetwork.toServer(new SagaRequestC2SPacket(action, saga == null ? "" : saga,
                file == null ? "" : file, payload == null ? "" : payload));
    }

    public static void ask() { request(0, "", "", ""); }

    /** An answer arrived. The open saga screen, if any, deals with it; otherwise only a short message is shown. */
    public static void receive(SagaDataS2CPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is done without a local player, since the fallback message is shown through the
        // player.
        if (mc.f_91074_ == null) return;
        JsonObject json;
        // A payload that is not a JSON object, or not JSON at all, becomes an empty object instead
        // of failing the handler.
        try {
            json = JsonParser.parseString(packet.json()).getAsJsonObject();
        } catch (RuntimeException failure) {
            json = new JsonObject();
        }
        Listener listener = mc.f_91080_ instanceof Listener l ? l : null;
        switch (packet.kind()) {
            case 0 -> {
                // The list is stored before any screen sees it, even when no listener is open.
                list = json;
                if (listener != null) listener.list(json, packet.message());
                else if (packet.message() != null) mc.f_91074_.m_5661_(packet.message(), true);
            }
            case 1 -> {
                if (listener != null) listener.quest(json);
            }
            case 3 -> {
                if (listener != null) listener.impact(json);
            }
            // Every kind other than 0, 1 and 3 is treated as a problem report; kinds 1 and 3
            // arriving with no listener are dropped silently.
            default -> {
                if (listener != null) listener.problems(packet.errors());
                else if (!packet.errors().isEmpty())
                    mc.f_91074_.m_5661_(packet.errors().get(0).text(), true);
            }
        }
    }

    /** A saga screen that wants the traffic. All default, so a screen overrides what it listens to and nothing else. */
    public interface Listener {
        default void list(JsonObject list, Component message) {}
        default void quest(JsonObject quest) {}
        default void impact(JsonObject impact) {}
        default void problems(List<SagaDataS2CPacket.Line> problems) {}
    }
}
