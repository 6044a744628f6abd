/* Stand-in for Minecraft Forge's event bus (net.minecraftforge.eventbus.api), which cannot be had here: an event carrying a generic type, matched against a listener's type argument. */
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

public class GenericEvent<T> extends Event {
    private final Class<T> type;

    public GenericEvent(Class<T> type) {
        this.type = type;
    }

    public Type getGenericType() {
        return type;
    }
}
