/* Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure), which cannot be had here: a registered
   kind of structure, known by its codec. */
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;

public interface StructureType<S extends Structure> {
    Codec<S> codec();
}
