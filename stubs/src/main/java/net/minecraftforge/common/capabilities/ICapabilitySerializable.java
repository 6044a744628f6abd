/* Stand-in for Minecraft Forge (net.minecraftforge.common.capabilities), which cannot be had here. */
package net.minecraftforge.common.capabilities;

import net.minecraft.nbt.Tag;

public interface ICapabilitySerializable<T extends Tag> extends ICapabilityProvider {
    T serializeNBT();

    void deserializeNBT(T nbt);
}
