/* Stand-in for Minecraft Forge (net.minecraftforge.registries), which cannot be had here: posted on a mod bus once per
 * registry; listeners register their values into the registry it names. For the host: postAll(bus) posts one for every
 * registry known (ForgeRegistries.keys(), blocks and items first). */
package net.minecraftforge.registries;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final ForgeRegistry<?> forgeRegistry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
        this.forgeRegistry = ForgeRegistries.forKey(cast(registryKey));
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<? extends Registry<T>> cast(ResourceKey<?> key) {
        return (ResourceKey<? extends Registry<T>>) key;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    @SuppressWarnings("unchecked")
    public <T> IForgeRegistry<T> getForgeRegistry() {
        return (IForgeRegistry<T>) forgeRegistry;
    }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (registryKey.equals(key)) {
            ForgeRegistry<T> registry = (ForgeRegistry<T>) forgeRegistry;
            consumer.accept(registry::register);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (registryKey.equals(key)) ((ForgeRegistry<T>) forgeRegistry).register(name, valueSupplier.get());
    }

    /** For the host: posts a RegisterEvent on the bus for every registry known, in order. */
    public static void postAll(IEventBus bus) {
        for (ResourceKey<? extends Registry<?>> key : ForgeRegistries.keys()) bus.post(new RegisterEvent(key));
    }

    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(ResourceLocation name, T value);
    }
}
