/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.entity), which cannot be had here: a body in deep space (planet, moon, gas giant or star) with its id, seed, tier, kind, palette and the power needed to destroy it. */
package com.butterjaffa.noeabosses.entity;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DeepSpaceLandmarksPacket;
import com.butterjaffa.noeabosses.GalaxyCatalog;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class DeepSpacePlanetEntity extends Entity {
    private long planetId;
    private long planetSeed;
    private int tier = 1;
    private int bodyKind;
    private double requiredPower;
    private int palette;
    private boolean detonating;
    private int detonationTicks;

    public DeepSpacePlanetEntity(EntityType<? extends DeepSpacePlanetEntity> type, Level level) {
        super(type, level);
    }

    /** Sets what body this is; the kind comes last, as the mod's callers pass it (a star: ..., 4). */
    public void configure(long planetId, long seed, int tier, int palette, double requiredPower, int bodyKind) {
        this.planetId = planetId;
        this.planetSeed = seed;
        this.tier = tier;
        this.bodyKind = bodyKind;
        this.requiredPower = requiredPower;
        this.palette = palette;
    }

    public long getPlanetId() { return planetId; }

    public long getPlanetSeed() { return planetSeed; }

    public int getTier() { return tier; }

    public int getBodyKind() { return bodyKind; }

    public int getPalette() { return palette; }

    public double getRequiredPower() { return requiredPower; }

    public boolean isStar() { return bodyKind == 4; }

    public boolean isMoon() { return bodyKind == 1; }

    public boolean isHomeEarth() { return planetId == CanonicalSolarSystem.HOME_EARTH_ID; }

    public boolean isHomeMoon() { return planetId == CanonicalSolarSystem.HOME_MOON_ID; }

    public boolean isNamek() { return planetId == CanonicalSolarSystem.NAMEK_ID; }

    /** Planets, moons and ringed planets can be landed on while they stand. */
    public boolean canLand() { return (bodyKind == 0 || bodyKind == 1 || bodyKind == 3) && !detonating && !m_213877_(); }

    public boolean isDetonating() { return detonating; }

    public void beginDetonation() {
        detonating = true;
        detonationTicks = 0;
    }

    public int detonationTicks() { return detonationTicks; }

    public Vec3 getVisualCenter() { return m_20182_(); }

    /** The drawn radius: stars 180, gas giants 120, planets and ringed planets 80, moons 40. */
    public float getVisualRadius() {
        return switch (bodyKind) {
            case 4 -> 180.0F;
            case 2 -> 120.0F;
            case 1 -> 40.0F;
            default -> 80.0F;
        };
    }

    /** The body's name: a named body's own, else its generated one. */
    public String getBodyLabel() {
        CanonicalSolarSystem.Body named = CanonicalSolarSystem.body(planetId);
        if (named != null) return named.name();
        return GalaxyCatalog.generatedName(new DeepSpaceLandmarksPacket.Entry((byte) 0, planetId, planetSeed,
                m_20185_(), m_20186_(), m_20189_(), bodyKind, palette, 0));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (detonating) detonationTicks++;
    }

    @Override
    protected void m_8097_() {}

    @Override
    public void m_7378_(CompoundTag tag) {
        planetId = tag.m_128454_("PlanetId");
        planetSeed = tag.m_128454_("PlanetSeed");
        tier = tag.m_128451_("Tier");
        bodyKind = tag.m_128451_("BodyKind");
        requiredPower = tag.m_128459_("RequiredPower");
        palette = tag.m_128451_("Palette");
        detonating = tag.m_128471_("Detonating");
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128356_("PlanetId", planetId);
        tag.m_128356_("PlanetSeed", planetSeed);
        tag.m_128405_("Tier", tier);
        tag.m_128405_("BodyKind", bodyKind);
        tag.m_128347_("RequiredPower", requiredPower);
        tag.m_128405_("Palette", palette);
        tag.m_128379_("Detonating", detonating);
    }
}
