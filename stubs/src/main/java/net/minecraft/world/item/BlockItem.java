/* Stand-in for Minecraft (net.minecraft.world.item), which cannot be had here: the item that places a block, named by its block. */
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) { super(properties); this.block = block; }

    /** Named by its block, as the game's block items are. */
    @Override public String m_5524_() { return block.descriptionId(); }

}
