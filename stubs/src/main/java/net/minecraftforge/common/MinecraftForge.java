/* Stand-in for Minecraft Forge (net.minecraftforge.common), which cannot be had here: the game's event bus. */
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().setName("forge").build();
}
