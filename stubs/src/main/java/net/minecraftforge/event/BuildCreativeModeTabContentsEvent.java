/* Stand-in for Minecraft Forge (net.minecraftforge.event), which cannot be had here: posted on the mod bus once per
 * creative tab; listeners add items to it. The host reads getEntries afterwards. */
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event implements CreativeModeTab.Output {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) {
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    @Override
    public void m_246342_(ItemStack stack) {
        entries.add(stack);
    }

    /** For the host: the stacks added. */
    public List<ItemStack> getEntries() {
        return entries;
    }
}
