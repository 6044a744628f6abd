/* Stand-in for Minecraft Forge (net.minecraftforge.common.util), which cannot be had here. */
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullFunction<T, R> {
    R apply(T t);
}
