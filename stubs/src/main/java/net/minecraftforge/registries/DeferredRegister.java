/* Stand-in for Minecraft Forge (net.minecraftforge.registries), which cannot be had here: values a mod registers; once
 * register(bus) is called, the values are made (their suppliers called in order) and put into the registry when the
 * host posts that registry's RegisterEvent on the bus. */
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean seenRegisterEvent;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
        ForgeRegistries.forKey(registryKey);
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry.getRegistryKey(), modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    public static <B> DeferredRegister<B> create(ResourceLocation registryName, String modid) {
        return new DeferredRegister<>(ResourceKey.createRegistryKey(registryName), modid);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        if (seenRegisterEvent) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        ResourceLocation key = new ResourceLocation(modid, name);
        RegistryObject<I> ret = new RegistryObject<>(key, ResourceKey.m_135785_((ResourceKey<? extends Registry<I>>) (ResourceKey<?>) registryKey, key));
        for (RegistryObject<T> existing : entries.keySet()) {
            if (existing.getId().equals(key)) throw new IllegalArgumentException("Duplicate registration " + name);
        }
        entries.put((RegistryObject<T>) (RegistryObject<?>) ret, sup);
        return ret;
    }

    public void register(IEventBus bus) {
        // Forge refuses a second call with IllegalStateException. This stub adds one more listener
        // on each call, so after a second call every supplier runs again and each value is passed
        // to the registry again.
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, this::addEntries);
    }

    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        seenRegisterEvent = true;
        ForgeRegistry<T> registry = ForgeRegistries.forKey(registryKey);
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> e : entries.entrySet()) {
            T value = e.getValue().get();
            registry.register(e.getKey().getId(), value);
            e.getKey().set(value);
        }
    }

    public Collection<RegistryObject<T>> getEntries() {
        // A snapshot: Forge returns an unmodifiable live view of the entries, while this copy does
        // not show entries registered after the call.
        return Collections.unmodifiableCollection(new ArrayList<>(entries.keySet()));
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() {
        return registryKey;
    }

    public ResourceLocation getRegistryName() {
        return registryKey.m_135782_();
    }

    public String getNamespace() {
        return modid;
    }
}
