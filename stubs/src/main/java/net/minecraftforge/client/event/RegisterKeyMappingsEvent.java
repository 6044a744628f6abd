/* Stand-in for Minecraft Forge (net.minecraftforge.client.event), which cannot be had here: key mapping registration into
 * the game's options (their key mapping array); the host also keeps what was registered. */
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    /** Adds the mapping to the options' key mappings, where the game (and the controls menu) finds it. */
    public void register(KeyMapping key) {
        keyMappings.add(key);
        options.addKeyMapping(key);
    }

    /** For the host: the key mappings registered. */
    public List<KeyMapping> getKeyMappings() {
        return keyMappings;
    }
}
