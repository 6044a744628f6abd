/* Stand-in for Minecraft (net.minecraft.world.level.block.state.properties), which cannot be had here:
   a named block-state property with its possible values. */
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() { return name; }
    public Class<T> m_61709_() { return valueClass; }
    public abstract Collection<T> getPossibleValues();
    public abstract String valueName(T value);
    public abstract Optional<T> parse(String text);

    /** The value a state has when it was never set (the first possible value). */
    public T defaultValue() { return getPossibleValues().iterator().next(); }

    @SuppressWarnings("unchecked")
    public String name(Object value) { return valueName((T) value); }

    @Override public String toString() { return name; }
}
