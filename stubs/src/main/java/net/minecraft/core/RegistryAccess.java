/* Stand-in for Minecraft (net.minecraft.core), which cannot be had here: registries that hold values by id and give them back. */
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** Reaches every registry by its key; the one instance serves all levels. */
public class RegistryAccess {
    public static final RegistryAccess INSTANCE = new RegistryAccess();

    /** The registry named by key (made empty on first use). */
    public <T> Registry<T> m_175515_(ResourceKey<? extends Registry<? extends T>> key) {
        @SuppressWarnings("unchecked")
        Registry<T> r = (Registry<T>) BuiltInRegistries.registry((ResourceKey) key);
        return r;
    }
}
