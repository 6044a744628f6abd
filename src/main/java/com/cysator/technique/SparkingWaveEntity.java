/*
 * A ki wave entity that adds one synchronized integer, its shape, to the data inherited from
 * KiWaveEntity. The shape starts as FORM_ROUND when the entity defines its synced data and can
 * then be read or changed.
 */
package com.cysator.technique;

import com.dragonminez.common.init.entities.ki.KiWaveEntity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class SparkingWaveEntity extends KiWaveEntity {

	public static final int FORM_ROUND = 0;
	public static final int FORM_COLUMN = 1;

	/**
	 * Registered against this class with the integer serializer; setShape accepts any int, so
	 * FORM_ROUND and FORM_COLUMN are the only values given meaning here.
	 */
	private static final EntityDataAccessor<Integer> SHAPE =
		SynchedEntityData.m_135353_(SparkingWaveEntity.class, EntityDataSerializers.f_135028_);

	public SparkingWaveEntity(EntityType<? extends Projectile> variant, Level level) {
		super((EntityType) variant, level);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// The superclass entries are defined first, then SHAPE is added with FORM_ROUND as its
		// default.
		this.f_19804_.m_135372_(SHAPE, FORM_ROUND);
	}

	public int getShape() {
		return this.f_19804_.m_135370_(SHAPE);
	}

	public void setShape(int form) {
		this.f_19804_.m_135381_(SHAPE, form);
	}
}
