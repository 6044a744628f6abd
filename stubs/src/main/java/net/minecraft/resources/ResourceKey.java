/* Stand-in for Minecraft (net.minecraft.resources), which cannot be had here: real namespaced ids and registry keys. */
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;

/** The id of a value inside a given registry (registry id + value id); equal keys are the same object. */
public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();
    private static final ResourceLocation ROOT = new ResourceLocation("minecraft", "root");

    private final ResourceLocation registry;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> of(ResourceLocation registry, ResourceLocation location) {
        return (ResourceKey<T>) KEYS.computeIfAbsent(registry + "/" + location, k -> new ResourceKey<>(registry, location));
    }

    /** A key for a value in the registry named by registryKey. */
    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation location) {
        return of(registryKey.location, location);
    }

    /** A key naming a registry itself. */
    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return of(ROOT, location);
    }

    /** The value's id. */
    public ResourceLocation m_135782_() { return location; }

    public ResourceLocation location() { return location; }

    /** The id of the registry the value is in. */
    public ResourceLocation registry() { return registry; }

    @Override public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}
