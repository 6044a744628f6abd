/* Stand-in for Minecraft (net.minecraft.world.level.block.state.properties), which cannot be had here:
   a property with the whole numbers min..max. */
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class IntegerProperty extends Property<Integer> {
    private final List<Integer> values = new ArrayList<>();

    /**
     * No range check here; Minecraft rejects a negative min or a max not above min.
     */
    protected IntegerProperty(String name, int min, int max) {
        super(name, Integer.class);
        for (int i = min; i <= max; i++) values.add(i);
    }

    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }

    @Override public Collection<Integer> getPossibleValues() { return values; }
    @Override public String valueName(Integer value) { return value.toString(); }
    @Override public Optional<Integer> parse(String text) {
        try { Integer v = Integer.valueOf(text); return values.contains(v) ? Optional.of(v) : Optional.empty(); }
        catch (NumberFormatException e) { return Optional.empty(); }
    }
}
