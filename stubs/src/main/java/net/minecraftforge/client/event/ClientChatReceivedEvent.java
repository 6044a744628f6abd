/* Stand-in for Minecraft Forge (net.minecraftforge.client.event), which cannot be had here: a Forge client event with the getters the mod calls and a public constructor for the host. */
package net.minecraftforge.client.event;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class ClientChatReceivedEvent extends Event {
    private Component message;
    private final UUID sender;

    public ClientChatReceivedEvent(Component message, UUID sender) {
        this.message = message;
        this.sender = sender;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public UUID getSender() {
        return sender;
    }

    public boolean isSystem() {
        return false;
    }

    @Cancelable
    public static class System extends ClientChatReceivedEvent {
        private final boolean overlay;

        public System(Component message, boolean overlay) {
            super(message, new UUID(0L, 0L));
            this.overlay = overlay;
        }

        public boolean isOverlay() {
            return overlay;
        }

        @Override
        public boolean isSystem() {
            return true;
        }
    }
}
