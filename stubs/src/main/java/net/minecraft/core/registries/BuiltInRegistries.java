/* Stand-in for Minecraft (net.minecraft.core.registries), which cannot be had here: the registries themselves, one per registry key, made on first use. */
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

public class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new ConcurrentHashMap<>();

    public static final Registry<Block> f_256975_ = registry(Registries.f_256747_);

    /**
     * The registry named by key, made empty on first use. This is how other stand-ins reach a registry
     * to fill it (Registry.register(id, value)) or read it; e.g.
     * registry(ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "item"))).
     */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) ALL.computeIfAbsent(key, k -> new Registry<>(key));
    }
}
