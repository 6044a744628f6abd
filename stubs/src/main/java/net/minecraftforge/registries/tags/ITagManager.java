/* Stand-in for Minecraft Forge (net.minecraftforge.registries.tags), which cannot be had here: the tags of a registry. */
package net.minecraftforge.registries.tags;

import net.minecraft.tags.TagKey;

public interface ITagManager<V> extends Iterable<ITag<V>> {
    boolean isKnownTagName(TagKey<V> name);

    ITag<V> getTag(TagKey<V> name);
}
