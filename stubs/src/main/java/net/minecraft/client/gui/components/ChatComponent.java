/* Stand-in for Minecraft (net.minecraft.client.gui.components), which cannot be had here: the chat, its lines kept for the host. */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final Minecraft minecraft;
    private final List<Component> messages = new ArrayList<>();
    private final List<String> sent = new ArrayList<>();
    private int printed;

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public synchronized void m_93785_(Component message) { messages.add(message); }

    public synchronized void m_93783_(String message) { sent.add(message); }

    /** Host-facing: every chat line so far. */
    public synchronized List<Component> messages() { return new ArrayList<>(messages); }

    /** Host-facing: the chat lines added since the last call, as plain text. */
    public synchronized List<String> takeNew() {
        List<String> out = new ArrayList<>();
        for (; printed < messages.size(); printed++) out.add(messages.get(printed).getString());
        return out;
    }
}
