/* Stand-in for Minecraft (net.minecraft.world.level), which cannot be had here: a level's game rules by key
   (boolean rules only, as the mod and the game mod use them). */
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    /** Makes the key of a boolean rule with its default value. */
    public static Key<BooleanValue> register(String name, boolean defaultValue) {
        return new Key<>(name, () -> new BooleanValue(defaultValue));
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> k.factory.get());
    }


    public static final class Key<T extends Value<T>> {
        private final String name;
        private final Supplier<T> factory;

        public Key(String name, Supplier<T> factory) { this.name = name; this.factory = factory; }

        public String getId() { return name; }
        @Override public String toString() { return name; }
    }

    public abstract static class Value<T extends Value<T>> { }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) { this.value = value; }

        public boolean m_46223_() { return value; }
        public void m_46246_(boolean value, MinecraftServer server) { this.value = value; }
        @Override public String toString() { return Boolean.toString(value); }
    }
}
