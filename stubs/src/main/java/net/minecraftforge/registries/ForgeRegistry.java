/* Stand-in for Minecraft Forge (net.minecraftforge.registries), which cannot be had here: a Forge registry over the
 * game's own registry of the same key (BuiltInRegistries.registry(key)), so both see the same values. */
package net.minecraftforge.registries;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.registries.tags.ITagManager;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Registry<V> store;
    private final TagManager<V> tags = new TagManager<>();

    public ForgeRegistry(ResourceKey<Registry<V>> key) {
        this.key = key;
        this.store = BuiltInRegistries.registry(key);
    }

    /** The game's registry holding the values. */
    public Registry<V> getStore() {
        return store;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return key.m_135782_();
    }

    @Override
    public void register(String name, V value) {
        register(name.contains(":") ? new ResourceLocation(name)
                : new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), name), value);
    }

    @Override
    public void register(ResourceLocation name, V value) {
        store.register(name, value);
    }

    @Override
    public boolean containsKey(ResourceLocation name) {
        return name != null && store.m_7804_(name);
    }

    @Override
    public boolean containsValue(V value) {
        return store.m_7981_(value) != null;
    }

    @Override
    public boolean isEmpty() {
        return store.size() == 0;
    }

    @Override
    public V getValue(ResourceLocation name) {
        return name == null ? null : store.m_7745_(name);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return store.m_7981_(value);
    }

    @Override
    public Optional<ResourceKey<V>> getResourceKey(V value) {
        return store.m_7854_(value);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        // A modifiable copy, where Forge returns an unmodifiable set; changing it does not touch
        // the registry.
        return new LinkedHashSet<>(store.m_6566_());
    }

    @Override
    public Collection<V> getValues() {
        Collection<V> out = new ArrayList<>();
        for (V v : store) out.add(v);
        return out;
    }

    @Override
    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Set<Map.Entry<ResourceKey<V>, V>> out = new LinkedHashSet<>();
        for (ResourceLocation id : store.m_6566_()) {
            out.add(new AbstractMap.SimpleImmutableEntry<>(ResourceKey.m_135785_(key, id), store.m_7745_(id)));
        }
        return out;
    }

    @Override
    public ITagManager<V> tags() {
        return tags;
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + getRegistryName() + "]";
    }
}
