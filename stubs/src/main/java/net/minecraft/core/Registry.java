/* Stand-in for Minecraft (net.minecraft.core), which cannot be had here: registries that hold values by id and give them back. */
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A registry: values by id, and ids by value. Filled with {@link #register(ResourceLocation, Object)}
 * (Forge's DeferredRegister stand-in and the host put world objects in this way).
 */
public class Registry<T> implements HolderLookup<T>, Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Puts value in under id (replacing what was there); gives back the value. */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        Holder.Reference<T> old = byId.get(id);
        if (old != null) byValue.remove(old.m_203334_());
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.m_135785_(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return value;
    }

    /** The value under id, or null. */
    public T m_7745_(ResourceLocation id) {
        Holder.Reference<T> ref = byId.get(id);
        return ref == null ? null : ref.m_203334_();
    }

    /** The value under the key, or null. */
    public T m_6246_(ResourceKey<T> k) { return k == null ? null : m_7745_(k.m_135782_()); }

    /** The id of value, or null when it is not in this registry. */
    public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().m_135782_();
    }

    public Optional<ResourceKey<T>> m_7854_(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? Optional.empty() : Optional.of(ref.key());
    }

    public boolean m_7804_(ResourceLocation id) { return byId.containsKey(id); }

    public Set<ResourceLocation> m_6566_() { return byId.keySet(); }

    /** The holder of the value under the key, when there is one. */
    @Override public Optional<Holder<T>> m_203636_(ResourceKey<T> k) {
        return k == null ? Optional.empty() : Optional.ofNullable(byId.get(k.m_135782_()));
    }

    /** This registry as a lookup of holders by key. */
    public HolderLookup<T> m_255303_() { return this; }

    public int size() { return byId.size(); }

    @Override public Iterator<T> iterator() { return byValue.keySet().iterator(); }

    @Override public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
