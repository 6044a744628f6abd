/* Stand-in for Mojang DataFixerUpper (com.mojang.datafixers.util), which cannot be had here: two values held together. */
package com.mojang.datafixers.util;

import java.util.Objects;

/**
 * Holds two values and is equal when both match; unlike DataFixerUpper's Pair, it has no swap or
 * map methods.
 */
public class Pair<F, S> {
    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair<?, ?> p && Objects.equals(p.first, first) && Objects.equals(p.second, second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
