/* Stand-in for Minecraft (net.minecraft.world.level), which cannot be had here: something that stands for an item. */
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item m_5456_();
}
