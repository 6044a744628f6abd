/* Stand-in for Minecraft Forge (net.minecraftforge.registries.tags), which cannot be had here: one tag and its values. */
package net.minecraftforge.registries.tags;

import net.minecraft.tags.TagKey;

public interface ITag<V> extends Iterable<V> {
    TagKey<V> getKey();

    boolean contains(V value);

    boolean isEmpty();

    int size();
}
