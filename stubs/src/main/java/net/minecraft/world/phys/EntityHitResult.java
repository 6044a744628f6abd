/* Stand-in for Minecraft (net.minecraft.world.phys), which cannot be had here: a ray hitting an entity. */
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity) { this(entity, entity.m_20182_()); }
    public EntityHitResult(Entity entity, Vec3 location) { super(location); this.entity = entity; }

    public Entity m_82443_() { return entity; }
    @Override
    public Type m_6662_() { return Type.ENTITY; }
}
