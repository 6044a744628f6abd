/* Stand-in for Minecraft (net.minecraft.server.packs.resources), which cannot be had here: opens something that may fail with IOException. */
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
