/* Stand-in for Mojang DataFixerUpper (com.mojang.datafixers.util), which cannot be had here: a function of three values. */
package com.mojang.datafixers.util;

@FunctionalInterface
public interface Function3<T1, T2, T3, R> {
    R apply(T1 t1, T2 t2, T3 t3);
}
