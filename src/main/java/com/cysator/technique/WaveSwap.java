/*
 * Replaces ki waves with this mod's SparkingWaveEntity as they join a server level. A KiWaveEntity
 * whose technique id has a shape in FORM is canceled and a SparkingWaveEntity is added in its
 * place. adopt copies the wave's technique state, then the shape, position, rotation, motion and
 * owner are set before the copy is added. Ids without a FORM entry, client levels and
 * SparkingWaveEntity instances pass through unchanged.
 */
package com.cysator.technique;

import com.cysator.CysaTor;
import com.cysator.entity.SparkingEntities;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;

import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cysator")
public final class WaveSwap {

	/**
	 * Maps a technique id to the shape value passed to setShape, FORM_ROUND or FORM_COLUMN.
	 */
	private static final Map<String, Integer> FORM = Map.of(
	);

	private WaveSwap() {
	}

	@SubscribeEvent
	public static void onAppear(EntityJoinLevelEvent event) {
		if (FORM.isEmpty() || event.getLevel().m_5776_()) {
			return;
		}
		Entity entity = event.getEntity();
		// Adding the copy raises the join event again. Skipping SparkingWaveEntity stops the copy
		// from being swapped in turn.
		if (!(entity instanceof KiWaveEntity previous) || entity instanceof SparkingWaveEntity) {
			return;
		}
		String id = previous.getTechniqueId();
		Integer form = id == null ? null : FORM.get(id);
		if (form == null) {
			return;
		}

		try {
			SparkingWaveEntity fresh = new SparkingWaveEntity((EntityType) SparkingEntities.SPARKING_WAVE.get(), event.getLevel());
			adopt(previous, fresh);
			// The shape is set before the entity enters the level and again right after it is
			// added.
			fresh.setShape(form);
			// Copies position plus yaw and pitch, then motion. The owner is copied only when the
			// original has one.
			fresh.m_7678_(previous.m_20185_(), previous.m_20186_(), previous.m_20189_(), previous.m_146908_(), previous.m_146909_());
			fresh.m_20256_(previous.m_20184_());
			if (previous.m_19749_() != null) {
				fresh.m_5602_(previous.m_19749_());
			}

			// The original's join is canceled just before the copy is added. An exception thrown
			// while building the copy therefore leaves the original's join in place.
			event.setCanceled(true);
			boolean ok = event.getLevel().m_7967_(fresh);
			fresh.setShape(form);
			// Logs whether the level accepted the copy, its entity id and whether it is alive.
			CysaTor.LOGGER.info("[Technique] own wave added: {} (id {}, lives {})", ok, fresh.m_19879_(), fresh.m_6084_());
			CysaTor.LOGGER.info("[Technique] {}: DMZ wave swapped for our own, shape {} (size {}, colors {}).",
				id, form, previous.getSize(), previous.getColorOutline());
		} catch (RuntimeException ex) {
			CysaTor.LOGGER.error("[Technique] Swap for {} failed ({}) - the DMZ wave stays.",
				id, ex.toString());
		}
	}

	/**
	 * Copies technique, ki, size, color, life, firing, healing and destruction settings one by
	 * one. Any field not listed keeps the new entity's default.
	 */
	private static void adopt(KiWaveEntity source, SparkingWaveEntity copy) {
		copy.setTechniqueId(source.getTechniqueId());
		copy.setKiType(source.getKiType());
		copy.setKiRenderType(source.getKiRenderType());
		copy.setKiDamage(source.getKiDamage());
		copy.setKiSpeed(source.getKiSpeed());
		copy.setSize(source.getSize());
		copy.setCastSize(source.getCastSize());
		copy.setCastWave(source.getCastWave());
		copy.setColorOutline(source.getColorOutline());
		copy.setMaxLife(source.getMaxLife());
		copy.setFiring(source.isFiring());
		copy.setHeal(source.isHeal());
		copy.setFireTick(source.getFireTick());
		copy.setArmorPenetration(source.getArmorPenetration());
		copy.setContinuousFollow(source.isContinuousFollow());
		copy.setBlockDestructionEnabled(source.isBlockDestructionEnabled());
	}
}
