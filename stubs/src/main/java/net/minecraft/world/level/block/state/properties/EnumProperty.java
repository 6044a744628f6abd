/* Stand-in for Minecraft (net.minecraft.world.level.block.state.properties), which cannot be had here:
   a property whose values are the constants of an enum (named in lower case). */
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> type, Collection<T> values) {
        super(name, type);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, type, Arrays.asList(type.getEnumConstants()));
    }

    @Override public Collection<T> getPossibleValues() { return values; }
    @Override public String valueName(T value) { return value.name().toLowerCase(Locale.ROOT); }
    @Override public Optional<T> parse(String text) {
        for (T v : values) if (valueName(v).equals(text)) return Optional.of(v);
        return Optional.empty();
    }
}
