/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init), which cannot be had here:
   the mod's blocks the add-on reads, registered through a DeferredRegister on the mod bus. */
package com.dragonminez.common.init;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class MainBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "dragonminez");

    public static final RegistryObject<Block> TIME_CHAMBER_PORTAL = BLOCKS.register("time_chamber_portal", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> NAMEK_GRASS_BLOCK = BLOCKS.register("namek_grass_block", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> NAMEK_DIRT = BLOCKS.register("namek_dirt", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> NAMEK_STONE = BLOCKS.register("namek_stone", () -> new Block(BlockBehaviour.Properties.m_284310_()));

    public static void register(IEventBus modBus) { BLOCKS.register(modBus); }
}
