/* Stand-in for Minecraft (net.minecraft.tags), which cannot be had here: tag names as plain holders (which values carry a tag is up to the holder of the values). */
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockTags {
    private static final ResourceKey<Registry<Block>> REGISTRY = ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "block"));

    public static final TagKey<Block> f_144274_ = create("dirt");
    public static final TagKey<Block> f_13029_ = create("block_13029");
    public static final TagKey<Block> f_13035_ = create("block_13035");
    public static final TagKey<Block> f_13041_ = create("block_13041");
    public static final TagKey<Block> f_13106_ = create("block_13106");

    private static TagKey<Block> create(String name) { return TagKey.m_203882_(REGISTRY, new ResourceLocation("minecraft", name)); }

    /** The vanilla blocks of the tags the mod reads (what the game's data pack says): the dirt kinds, the flowers. */
    public static boolean holds(TagKey<Block> tag, Block block) {
        if (tag == f_144274_) {
            return block == net.minecraft.world.level.block.Blocks.f_50493_ || block == net.minecraft.world.level.block.Blocks.f_50440_
                    || block == net.minecraft.world.level.block.Blocks.f_50546_;
        }
        if (tag == f_13041_) { // the flowers: dandelion, poppy
            return block == net.minecraft.world.level.block.Blocks.f_50111_ || block == net.minecraft.world.level.block.Blocks.f_50112_;
        }
        return false;
    }
}
