/* Stand-in for Minecraft Forge (net.minecraftforge.eventbus.api), which cannot be had here. */
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
