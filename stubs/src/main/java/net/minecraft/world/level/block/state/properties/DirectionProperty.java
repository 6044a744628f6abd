/* Stand-in for Minecraft (net.minecraft.world.level.block.state.properties), which cannot be had here:
   a property whose values are directions. */
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;

import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name, Collection<Direction> values) { super(name, Direction.class, values); }

    public static DirectionProperty create(String name) { return new DirectionProperty(name, Arrays.asList(Direction.values())); }
}
