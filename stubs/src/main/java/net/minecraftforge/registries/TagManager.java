/* Stand-in for Minecraft Forge (net.minecraftforge.registries), which cannot be had here: tags a registry's values are
 * bound to (no tag files are read here; the host or other stand-ins bind values with bind). */
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.tags.ITag;
import net.minecraftforge.registries.tags.ITagManager;

public class TagManager<V> implements ITagManager<V> {
    private final Map<TagKey<V>, Tag<V>> tags = new LinkedHashMap<>();

    /** Puts value into the tag (making the tag known). */
    public synchronized void bind(TagKey<V> name, V value) {
        tags.computeIfAbsent(name, Tag::new).values.add(value);
    }

    @Override
    public synchronized boolean isKnownTagName(TagKey<V> name) {
        return tags.containsKey(name);
    }

    @Override
    public synchronized ITag<V> getTag(TagKey<V> name) {
        Tag<V> t = tags.get(name);
        return t == null ? new Tag<>(name) : t;
    }

    @Override
    public synchronized Iterator<ITag<V>> iterator() {
        List<ITag<V>> out = new ArrayList<>(tags.values());
        return out.iterator();
    }

    private static final class Tag<V> implements ITag<V> {
        private final TagKey<V> key;
        private final Set<V> values = new LinkedHashSet<>();

        Tag(TagKey<V> key) {
            this.key = key;
        }

        @Override
        public TagKey<V> getKey() {
            return key;
        }

        @Override
        public boolean contains(V value) {
            return values.contains(value);
        }

        @Override
        public boolean isEmpty() {
            return values.isEmpty();
        }

        @Override
        public int size() {
            return values.size();
        }

        @Override
        public Iterator<V> iterator() {
            return new ArrayList<>(values).iterator();
        }
    }
}
