/*
 * The structure type registered as cysator:flat_jigsaw: a jigsaw structure laid on flat ground,
 * used by the overworld tournament arena (dragonminez:tournament_arena). Its data file names how
 * far above the structure's bottom the ground lies, the revision of the build (raised whenever the
 * arena's blocks change, so placed arenas are rebuilt to it) and the jigsaw depth. groundLevel and
 * revision read those values for a structure id from the running server's structure registry.
 */
package com.cysator.arena;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.server.ServerLifecycleHooks;

/** A jigsaw structure on flat ground, with the ground's height and a build revision. */
public final class FlatJigsawStructure extends Structure {

    /** Reads the structure's fields from its data file. */
    public static final Codec<FlatJigsawStructure> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("ground_level").forGetter(FlatJigsawStructure::ground),
            Codec.STRING.fieldOf("revision").forGetter(FlatJigsawStructure::built),
            Codec.INT.fieldOf("size").forGetter(FlatJigsawStructure::size)
    ).apply(instance, FlatJigsawStructure::new));

    private final int groundLevel;
    private final String revision;
    private final int size;

    public FlatJigsawStructure(int groundLevel, String revision, int size) {
        this.groundLevel = groundLevel;
        this.revision = revision == null ? "" : revision;
        this.size = size;
    }

    private int ground() { return groundLevel; }
    private String built() { return revision; }
    private int size() { return size; }

    /** How far above its bottom the structure's ground lies; 0 for an unknown structure. */
    public static int groundLevel(ResourceLocation structure) {
        FlatJigsawStructure found = find(structure);
        return found == null ? 0 : found.groundLevel;
    }

    /** The structure's build revision; "" for an unknown structure. */
    public static String revision(ResourceLocation structure) {
        FlatJigsawStructure found = find(structure);
        return found == null ? "" : found.revision;
    }

    private static FlatJigsawStructure find(ResourceLocation structure) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.m_129783_() == null) return null;
        return server.m_129783_().m_9598_().m_175515_(Registries.f_256944_).m_7745_(structure)
                instanceof FlatJigsawStructure flat ? flat : null;
    }
}
