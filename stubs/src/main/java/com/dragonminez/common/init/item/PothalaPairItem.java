/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init.item), which cannot be had here:
   a Potara earring item of a left/right pair; the pair number is kept in the stack's NBT. */
package com.dragonminez.common.init.item;

import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class PothalaPairItem extends Item {
    private final Supplier<Item> left, right;

    public PothalaPairItem(Item.Properties properties, Supplier<Item> left, Supplier<Item> right) {
        super(properties);
        this.left = left;
        this.right = right;
    }

    public Item getLeft() { return left.get(); }
    public Item getRight() { return right.get(); }

    /** The stack's pair number ("PothalaPairId" in its tag); 0 when it has none. */
    public static int getPairId(ItemStack stack) {
        CompoundTag tag = stack == null ? null : stack.m_41783_();
        return tag == null ? 0 : tag.m_128451_("PothalaPairId");
    }
}
