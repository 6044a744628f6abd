/*
 * Saga enemy whose flight, scale, model, hitbox parts, core size and melee reach come from
 * BuildSpec, looked up again by this entity's type each time one is needed. The constructor also
 * applies a CombatProfiles entry for the type's registry id. A fixed TRANSFORM table maps one
 * registry name to the name of its next stage; nextLevel() reads it and getNextTransform()
 * resolves the target in the cysator namespace. Types without a BuildSpec entry fall back to the
 * DragonMineZ behaviour, except that they can fly.
 */
package com.cysator.entity;

import com.cysator.CysaTor;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasPart;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Saga-Gegner, dessen Aufbau (Flug, Größe, Modell, Hitboxen, Reichweite) aus
 * {@code BuildSpec} kommt. Einzelne Gegner transformieren über DragonMineZs
 * eigene Transformation in eine zweite Stufe - "Toppo" wird "Toppo God".
 */
public class SparkingSagaEntity extends DBSagasEntity {

    /** Registriername der ersten Stufe -> Registriername der nächsten Stufe. */
    private static final Map<String, String> TRANSFORM = Map.of("saga_tk_toppo", "saga_tk_toppo_god");

    public SparkingSagaEntity(EntityType<? extends Monster> variant, Level level) {
        super((EntityType) variant, level);
        BuildSpec.Detail construction = BuildSpec.of(variant);
        // With no BuildSpec entry the enemy can fly; with an entry, flies() decides.
        setCanFly(construction == null || construction.flies());
        // The scale is set only when it differs from 1.0, so the default stays otherwise.
        if (construction != null && construction.size() != 1.0F) {
            setScaleVal(construction.size());
        }
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(variant);
        if (key != null) {
            // Uses the same part of the registry id that nextLevel() looks up in TRANSFORM; an
            // unregistered type gets no profile.
            CombatProfiles.apply(key.m_135815_(), this);
        }
    }

    /** Name der nächsten Stufe, oder null, wenn dieser Gegner nicht transformiert. */
    private String nextLevel() {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(m_6095_());
        // Either the registry lookup or the table can miss, and both cases give null, meaning no
        // transformation.
        return id == null ? null : TRANSFORM.get(id.m_135815_());
    }

    protected boolean hasTransformation() {
        return nextLevel() != null;
    }

    public EntityType<? extends DBSagasEntity> getNextTransform() {
        String to = nextLevel();
        if (to == null) return null;
        // The target is always looked up under cysator, e.g. saga_tk_toppo resolves to
        // cysator:saga_tk_toppo_god.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.fromNamespaceAndPath("cysator", to));
        if (type == null) {
            // Fehlt die nächste Stufe, bleibt die Transformation aus.
            CysaTor.LOGGER.warn("[Enemies] Transformation target {} does not exist - {} stays in its first stage.", to, m_6095_());
            return null;
        }
        // Unchecked cast: whatever type is registered under that name is returned as a
        // DBSagasEntity type.
        return (EntityType<? extends DBSagasEntity>) type;
    }

    /** Modell aus {@code BuildSpec}, sonst das von DragonMineZ. */
    @Override
    public String getGeckolibModelName() {
        BuildSpec.Detail d = BuildSpec.of(m_6095_());
        // An entry whose model is null still falls back to the parent's model name.
        return d != null && d.model() != null ? d.model() : super.getGeckolibModelName();
    }

    public boolean hasHitboxParts() {
        BuildSpec.Detail d = BuildSpec.of(m_6095_());
        return d != null && d.hitZones();
    }

    protected DBSagasPart[] createHitboxParts() {
        return BuildSpec.hitZones(this);
    }

    @Override
    protected EntityDimensions getCoreDimensions() {
        // Mit Trefferzonen bekommt der Rumpf seine eigene Größe.
        BuildSpec.Detail d = BuildSpec.of(m_6095_());
        // Only types flagged for hit zones get BuildSpec.coreSize; every other type keeps the
        // parent's dimensions.
        return d != null && d.hitZones() ? BuildSpec.coreSize(d)
                : super.getCoreDimensions();
    }

    @Override
    protected void m_8099_() {
        // The parent's goals are added first; the melee goal below is added on top at priority 3
        // with speed modifier 1.8.
        super.m_8099_();
        // Nahkampf mit der Reichweite aus BuildSpec, falls eine gesetzt ist.
        BuildSpec.Detail d = BuildSpec.of(m_6095_());
        // A reach of zero or below adds nothing, leaving only the parent's goals.
        if (d != null && !(d.reachDistance() <= 0.0)) {
            // Copied into a local so the anonymous goal keeps the value read at this moment.
            double reachDistance = d.reachDistance();
            f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.8, false) {
                // Ignores the target and returns the same reach for every target.
                protected double m_6639_(LivingEntity target) {
                    return reachDistance;
                }
            });
        }
    }

    /** Grundattribute der Gegner. */
    public static AttributeSupplier.Builder values() {
        // Returns the unbuilt builder so callers can add or override values on top of these five
        // fixed numbers and Monster's base set.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 200)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22281_, 20)
                .m_22268_(Attributes.f_22277_, 24.0)
                .m_22268_(Attributes.f_22278_, 0.6);
    }
}
