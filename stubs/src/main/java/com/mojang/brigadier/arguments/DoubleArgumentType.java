/* Stand-in for Mojang brigadier (com.mojang.brigadier.arguments), which cannot be had here: a double within bounds. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Arrays;
import java.util.Collection;

/**
 * No equals or hashCode here, so two instances compare by identity; brigadier compares them by
 * their bounds.
 */
public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg() {
        return doubleArg(-Double.MAX_VALUE);
    }

    public static DoubleArgumentType doubleArg(double min) {
        return doubleArg(min, Double.MAX_VALUE);
    }

    public static DoubleArgumentType doubleArg(double min, double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    public double getMinimum() {
        return minimum;
    }

    public double getMaximum() {
        return maximum;
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double result = reader.readDouble();
        if (result < minimum) {
            reader.setCursor(start);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.tooLow("Double").createWithContext(reader, result, minimum);
        }
        if (result > maximum) {
            reader.setCursor(start);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.tooHigh("Double").createWithContext(reader, result, maximum);
        }
        return result;
    }

    @Override
    public Collection<String> getExamples() {
        return Arrays.asList("0", "1.2", ".5", "-1", "-.5", "-1234.56");
    }

    @Override
    public String toString() {
        // Always prints both bounds, unlike brigadier, which prints double() or double(min) when
        // the bounds are left at their defaults.
        return "doubleArg(" + minimum + ", " + maximum + ")";
    }
}
