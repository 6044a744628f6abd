/* Stand-in for Minecraft (net.minecraft.world.entity.projectile), which cannot be had here: a thrown or shot entity with its owner. */
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    private Entity owner;
    private UUID ownerId;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void m_5602_(Entity owner) { this.owner = owner; this.ownerId = owner == null ? null : owner.m_20148_(); }
    /**
     * Once only the saved id is known, as after loading, this gives null, whereas the game looks
     * the owner up by that id on the server.
     */
    public Entity m_19749_() { return owner != null && !owner.m_213877_() ? owner : null; }


    @Override
    protected void m_7380_(CompoundTag tag) { if (ownerId != null) tag.m_128362_("Owner", ownerId); }
    @Override
    protected void m_7378_(CompoundTag tag) { if (tag.m_128403_("Owner")) ownerId = tag.m_128342_("Owner"); }
}
