/*
 * Collects the mod's structure types in a deferred register under "cysator" and adds the type
 * "flat_jigsaw", which yields FlatJigsawStructure.CODEC. register must be given the mod event bus
 * during setup for the entry to be created.
 */
package com.cysator.arena;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the mod's own structure types.
 */
public final class SparkingStructures {

    public static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(
                    Registries.f_256938_, "cysator");

    public static final RegistryObject<
            StructureType<FlatJigsawStructure>> FLAT_JIGSAW =
            TYPES.register("flat_jigsaw", () -> () -> FlatJigsawStructure.CODEC);

    private SparkingStructures() {
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }
}
