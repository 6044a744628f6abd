/* Stand-in for Minecraft (net.minecraft.world.entity), which cannot be had here: an animal a player can own. */
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private UUID owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    @Override
    public UUID m_21805_() { return owner; }
    /**
     * Tame here means only that an owner is set; the game keeps a separate tame flag.
     */
    public boolean m_21824_() { return owner != null; }

    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) { super.m_7380_(tag); if (owner != null) tag.m_128362_("Owner", owner); }
    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) { super.m_7378_(tag); owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null; }
}
