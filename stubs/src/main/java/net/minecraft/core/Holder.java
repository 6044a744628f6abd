/* Stand-in for Minecraft (net.minecraft.core), which cannot be had here: registries that hold values by id and give them back. */
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

/** A value, possibly with the registry key it is known by. */
public interface Holder<T> {
    T m_203334_();

    /** The key the value is registered under, when it is. */
    default Optional<ResourceKey<T>> m_203543_() { return Optional.empty(); }

    /** A registered value with its key. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        @Override public T m_203334_() { return value; }

        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
