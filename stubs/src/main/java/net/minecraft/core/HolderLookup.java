/* Stand-in for Minecraft (net.minecraft.core), which cannot be had here: registries that hold values by id and give them back. */
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

/** Finds a holder by its key. */
public interface HolderLookup<T> {
    Optional<Holder<T>> m_203636_(ResourceKey<T> key);
}
