/* Stand-in for Minecraft (net.minecraft.world.level.block.state.properties), which cannot be had here:
   a true/false property. */
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class BooleanProperty extends Property<Boolean> {
    protected BooleanProperty(String name) { super(name, Boolean.class); }

    public static BooleanProperty create(String name) { return new BooleanProperty(name); }

    /**
     * The order is false, true, unlike Minecraft's true, false, so an unset value reads false.
     */
    @Override public Collection<Boolean> getPossibleValues() { return List.of(false, true); }
    @Override public String valueName(Boolean value) { return value.toString(); }
    @Override public Optional<Boolean> parse(String text) {
        return "true".equals(text) ? Optional.of(true) : "false".equals(text) ? Optional.of(false) : Optional.empty();
    }
}
