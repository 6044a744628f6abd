/* Stand-in for Minecraft Forge's event bus (net.minecraftforge.eventbus.api), which cannot be had here. */
package net.minecraftforge.eventbus.api;

import net.minecraftforge.eventbus.EventBus;

public class BusBuilder {
    private String name = "bus";

    public static BusBuilder builder() {
        return new BusBuilder();
    }

    public BusBuilder setName(String value) {
        name = value;
        return this;
    }

    public IEventBus build() {
        return new EventBus(name);
    }
}
