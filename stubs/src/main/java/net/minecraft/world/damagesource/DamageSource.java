/* Stand-in for Minecraft (net.minecraft.world.damagesource), which cannot be had here: a cause of damage with its kind,
   the entity that dealt it, the direct entity and where it came from. */
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final DamageType type;
    private final Entity causing;
    private final Entity direct;
    private final Vec3 position;
    private final boolean bypassesInvulnerability;

    public DamageSource(DamageType type, Entity direct, Entity causing, Vec3 position, boolean bypassesInvulnerability) {
        this.type = type; this.direct = direct; this.causing = causing; this.position = position;
        this.bypassesInvulnerability = bypassesInvulnerability;
    }
    public DamageSource(DamageType type, Entity direct, Entity causing) { this(type, direct, causing, null, false); }
    public DamageSource(DamageType type, Entity entity) { this(type, entity, entity); }
    public DamageSource(DamageType type) { this(type, null, null); }

    /** The entity that caused the damage (the shooter, the attacker). */
    public Entity m_7639_() { return causing; }
    public Entity getEntity() { return m_7639_(); }
    /** The entity that hit directly (the arrow, the attacker). */
    public Entity m_7640_() { return direct; }
    public Vec3 m_7270_() { return position != null ? position : direct != null ? direct.m_20182_() : null; }
    /** Whether the damage belongs to a damage-type tag; the stand-in has no tag data. */
    public boolean m_269533_(TagKey<DamageType> tag) { return false; }
    public boolean bypassesInvulnerability() { return bypassesInvulnerability; }

    @Override
    public String toString() { return "DamageSource (" + type.f_268677_() + ")"; }
}
