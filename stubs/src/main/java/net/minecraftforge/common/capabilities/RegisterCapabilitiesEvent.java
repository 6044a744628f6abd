/* Stand-in for Minecraft Forge (net.minecraftforge.common.capabilities), which cannot be had here: posted on the mod bus. */
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.List;
import net.minecraftforge.eventbus.api.Event;

public class RegisterCapabilitiesEvent extends Event {
    private final List<Class<?>> registered = new ArrayList<>();

    public RegisterCapabilitiesEvent() {
    }

    public <T> void register(Class<T> type) {
        registered.add(type);
        CapabilityManager.INSTANCE.get(type.getName());
    }

    public List<Class<?>> getRegistered() {
        return registered;
    }
}
