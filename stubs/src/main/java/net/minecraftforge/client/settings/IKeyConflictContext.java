/* Stand-in for Minecraft Forge (net.minecraftforge.client.settings), which cannot be had here. */
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
