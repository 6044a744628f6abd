/* Stand-in for Minecraft Forge (net.minecraftforge.registries), which cannot be had here: a value registered later; get()
 * gives it once its registry's RegisterEvent has run. */
package net.minecraftforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<T> key;
    private T value;

    RegistryObject(ResourceLocation name, ResourceKey<T> key) {
        this.name = name;
        this.key = key;
    }

    /**
     * Here DeferredRegister.addEntries fills the value. Forge also resolves objects made with
     * RegistryObject.create, which this stub lacks.
     */
    void set(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Registry Object not present: " + name);
        return value;
    }

    public ResourceLocation getId() {
        return name;
    }

    public Optional<ResourceKey<T>> getKey() {
        return Optional.ofNullable(key);
    }

    public boolean isPresent() {
        return value != null;
    }

    public Optional<T> getOptional() {
        return Optional.ofNullable(value);
    }

    @Override
    public String toString() {
        return "RegistryObject[" + name + "]";
    }
}
