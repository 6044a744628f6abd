/* Stand-in for Minecraft Forge (net.minecraftforge.client.event), which cannot be had here: key mapping registration; the host keeps what was registered. */
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> keyMappings = new ArrayList<>();

    public RegisterKeyMappingsEvent() {
    }

    public void register(KeyMapping key) {
        keyMappings.add(key);
    }

    /** For the host: the key mappings registered. */
    public List<KeyMapping> getKeyMappings() {
        return keyMappings;
    }
}
