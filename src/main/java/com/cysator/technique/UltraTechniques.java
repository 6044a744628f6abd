/*
 * Registers three extra strike techniques into DragonMineZ's strike registry and, through
 * server-side Forge event handlers, adds sounds, particles and TechniqueFxS2CPacket effects for
 * this mod's techniques. Cast and fire events play a sound from SOUNDS. Strike events play a sound
 * from STRIKES and burst particles on the target. Hits from certain ki projectiles apply status
 * effects. A healing_light projectile leaving the level marks the nearest living entity. The
 * packet's second argument tells the effect apart: 0 cast, 1 fire, 2 donut, 3 mafuba, 4 eye beam,
 * 5 heal. Its third argument is a duration in ticks and its fourth an RGB color.
 */
package com.cysator.technique;

import com.cysator.CysaTor;
import com.cysator.net.TechniqueFxS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.particle.GlowParticleOptions;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.stats.techniques.StrikeAttackData;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cysator")
public final class UltraTechniques {

	/**
	 * Holds suppliers, so each sound is resolved by get() only at the moment it is played.
	 */
	private record Sounds(Supplier<SoundEvent> cast, Supplier<SoundEvent> fire) {
	}

	/**
	 * Keys are technique ids. Only these ids get cast and fire sounds, and only these are matched
	 * by ours() together with STRIKES.
	 */
	private static final Map<String, Sounds> SOUNDS = Map.of(
		"galactic_donut", new Sounds(UltraSounds.TECH_DONUT_CAST, UltraSounds.TECH_DONUT_FIRE),
		"hellzone_grenade", new Sounds(UltraSounds.TECH_HELLZONE_CAST, UltraSounds.TECH_HELLZONE_FIRE),
		"darkness_eye_beam", new Sounds(UltraSounds.TECH_EYEBEAM_CAST, UltraSounds.TECH_EYEBEAM_FIRE),
		"blaster_meteor", new Sounds(UltraSounds.TECH_METEOR_CAST, UltraSounds.TECH_METEOR_FIRE),
		"healing_light", new Sounds(UltraSounds.TECH_HEAL_CAST, UltraSounds.TECH_HEAL_FIRE),
		"mafuba", new Sounds(UltraSounds.TECH_MAFUBA_CAST, UltraSounds.TECH_MAFUBA_FIRE)
	);

	/**
	 * The damage multiplier, duration in ticks, author name and hit sound that registerStrikes
	 * copies into a StrikeAttackData.
	 */
	private record Strike(float damage, int ticks, String author, Supplier<SoundEvent> sound) {
	}

	private static final Map<String, Strike> STRIKES = Map.of(
		"rush_combination", new Strike(2.2F, 35, "Gohan", UltraSounds.STRIKE_RUSH),
		"hurricane_kick", new Strike(1.9F, 25, "Krillin", UltraSounds.STRIKE_HURRICANE),
		"hammer_drop", new Strike(2.6F, 25, "Vegeta", UltraSounds.STRIKE_HAMMER)
	);

	/**
	 * All three durations are in game ticks; at 20 ticks per second, 60 ticks is 3 seconds.
	 */
	private static final int DONUT_BIND_TICKS = 60;

	private static final int CAST_SHOWN_TICKS = 130;

	private static final int MAFUBA_SEAL_TICKS = 60;

	private UltraTechniques() {
	}

	/**
	 * Builds one StrikeAttackData per STRIKES entry not already in the registry and puts it there.
	 * Only those new entries are counted in the logged total.
	 */
	public static void registerStrikes() {
		int fresh = 0;
		for (Map.Entry<String, Strike> entry : STRIKES.entrySet()) {
			String id = entry.getKey();
			// An id already present is left untouched, so an existing registry entry is never
			// overwritten.
			if (PredefinedTechniques.STRIKE_REGISTRY.containsKey(id)) {
				CysaTor.LOGGER.warn("[Technique] strike {} now exists in DMZ itself. Skipped.", id);
				continue;
			}
			Strike strike = entry.getValue();

			StrikeAttackData data = new StrikeAttackData();
			data.setId(id);
			data.setName("technique.cysator." + id);
			data.setAuthor(strike.author());
			data.setDamageMultiplier(strike.damage());
			data.setAnimationId("skp." + id);
			data.setDurationTicks(strike.ticks());

			// Called after every field above is set and before the entry is registered.
			data.applyConfigDefaults();

			PredefinedTechniques.STRIKE_REGISTRY.put(id, data);
			// STRIKE_IDS may reject additions. In that case UnsupportedOperationException is
			// logged at debug level, and the strike remains reachable through STRIKE_REGISTRY and
			// is still counted.
			if (!PredefinedTechniques.STRIKE_IDS.contains(id)) {
				try {
					PredefinedTechniques.STRIKE_IDS.add(id);
				} catch (UnsupportedOperationException fixed) {
					CysaTor.LOGGER.debug("[Technique] DragonMineZ' strike id list is fixed; {} is known by its registry entry.", id);
				}
			}
			fresh++;
		}
		CysaTor.LOGGER.info("[Technique] {} strikes registered, DMZ has {} in total.",
			fresh, PredefinedTechniques.STRIKE_REGISTRY.size());
	}

	public static boolean ours(String id) {
		// Null-safe: a null id returns false instead of reaching the map lookup.
		return id != null && (SOUNDS.containsKey(id) || STRIKES.containsKey(id));
	}

	@SubscribeEvent
	public static void onCast(DMZEvent.KiAttackCastEvent event) {
		// A missing ki attack or an id outside SOUNDS ends the handler. The ServerLevel pattern
		// also restricts it to the server.
		Sounds sounds = event.getKiAttack() == null ? null : SOUNDS.get(event.getKiAttack().getId());
		Player player = event.getPlayer();
		if (sounds == null || !(player.m_9236_() instanceof ServerLevel level)) {
			return;
		}
		level.m_5594_(null, player.m_20183_(), sounds.cast().get(), SoundSource.PLAYERS, 1.2F, 1F);
		// Tells nearby clients to show the cast effect for CAST_SHOWN_TICKS in the attack's
		// exterior color.
		UltraNetwork.aroundEntity(player, new TechniqueFxS2CPacket(player.m_19879_(),
			0, CAST_SHOWN_TICKS, event.getKiAttack().getColorExterior()));
	}

	@SubscribeEvent
	public static void onFire(DMZEvent.KiAttackFireEvent event) {
		Sounds sounds = event.getKiAttack() == null ? null : SOUNDS.get(event.getKiAttack().getId());
		Player player = event.getPlayer();
		if (sounds == null || !(player.m_9236_() instanceof ServerLevel level)) {
			return;
		}
		level.m_5594_(null, player.m_20183_(), sounds.fire().get(), SoundSource.PLAYERS,
			1.5F, 0.95F + level.f_46441_.m_188501_() * 0.1F);
		// The fire effect carries no duration or color, only the entity id and kind 1.
		UltraNetwork.aroundEntity(player, new TechniqueFxS2CPacket(player.m_19879_(),
			1, 0, 0));
	}

	@SubscribeEvent
	public static void onStrike(DMZEvent.StrikeAttackFireEvent event) {
		// Strikes not listed in STRIKES, including DragonMineZ's own, are ignored.
		Strike strike = event.getStrike() == null ? null : STRIKES.get(event.getStrike().getId());
		if (strike == null || !(event.getPlayer().m_9236_() instanceof ServerLevel level)) {
			return;
		}
		level.m_5594_(null, event.getPlayer().m_20183_(), strike.sound().get(), SoundSource.PLAYERS,
			1.4F, 1F);
		LivingEntity target = event.getTarget();
		// With no target the sound still plays, but no particles appear. Both bursts are centered
		// at the target's mid-height (feet y plus half its height): one shockwave with no spread,
		// then 14 sparks spread 0.3, 0.4 and 0.3 with speed 0.25.
		if (target != null) {
			level.m_8767_(UltraParticles.SHOCKWAVE.get(),
				target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
				1, 0, 0, 0, 0);
			level.m_8767_(UltraParticles.SPARK.get(),
				target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
				14, 0.3, 0.4, 0.3, 0.25);
		}
	}

	@SubscribeEvent
	public static void onHurt(LivingHurtEvent event) {
		// Acts only when the damage source's direct entity is a ki projectile and the victim is in
		// a server level. The damage amount itself is never changed.
		if (!(event.getSource().m_7640_() instanceof AbstractKiProjectile projectile)
			|| !(event.getEntity().m_9236_() instanceof ServerLevel level)) {
			return;
		}
		String id = projectile.getTechniqueId();
		LivingEntity victim = event.getEntity();
		if ("galactic_donut".equals(id)) {
			// KI_SLOW at amplifier 4 for DONUT_BIND_TICKS. The false, true, true flags make it
			// non-ambient, with visible particles and an icon.
			victim.m_7292_(new MobEffectInstance(MainEffects.KI_SLOW.get(), DONUT_BIND_TICKS, 4,
				false, true, true));
			ring(level, victim, 0xFF8FD8, 20);
			UltraNetwork.aroundEntity(victim, new TechniqueFxS2CPacket(victim.m_19879_(),
				2, DONUT_BIND_TICKS, 0xE0479F));
		} else if ("mafuba".equals(id)) {
			// Each ring call picks its own random height, so the three rings appear at different
			// heights on the victim.
			victim.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), MAFUBA_SEAL_TICKS, 0,
				false, true, true));
			for (int i = 0; i < 3; i++) {
				ring(level, victim, 0x6BFFC2, 16);
			}
			level.m_8767_(UltraParticles.LIGHT_MOTE.get(),
				victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.5, victim.m_20189_(),
				24, 0.4, 0.8, 0.4, 0.06);
			UltraNetwork.aroundEntity(victim, new TechniqueFxS2CPacket(victim.m_19879_(),
				3, MAFUBA_SEAL_TICKS, 0x3CCB8F));
		} else if ("darkness_eye_beam".equals(id)) {
			// The eye beam applies no status effect, only a 120-tick client effect.
			UltraNetwork.aroundEntity(victim, new TechniqueFxS2CPacket(victim.m_19879_(),
				4, 120, 0x6A1FB8));
		}
	}

	@SubscribeEvent
	public static void onLeave(EntityLeaveLevelEvent event) {
		// Fires whenever a healing_light projectile leaves a server level, for any reason. Only a
		// visual packet is sent; no health is changed here.
		if (event.getLevel().m_5776_()
			|| !(event.getEntity() instanceof AbstractKiProjectile projectile)
			|| !"healing_light".equals(projectile.getTechniqueId())) {
			return;
		}
		LivingEntity nearest = null;
		// squared distance, i.e. within 3 blocks
		double best = 9D;
		// The search box is the projectile's bounding box grown 2.5 in every direction. The
		// squared-distance check then keeps only living entities within 3 blocks. For example,
		// candidates at squared distances 6.25 and 4 give the one at 4. On a tie, the first one
		// found wins.
		for (LivingEntity living : projectile.m_9236_().m_45976_(LivingEntity.class,
			projectile.m_20191_().m_82400_(2.5))) {
			double distance = living.m_20280_(projectile);
			if (living.m_6084_() && distance < best) {
				best = distance;
				nearest = living;
			}
		}
		if (nearest != null) {
			// Kind 5 is sent for 40 ticks around the chosen entity.
			UltraNetwork.aroundEntity(nearest, new TechniqueFxS2CPacket(nearest.m_19879_(),
				5, 40, 0x7DE89A));
		}
	}

	/**
	 * Spawns points glow particles evenly spaced on a horizontal circle around the entity, at one
	 * random height between 30% and 70% of its height. The radius is width × 0.9 + 0.5; for
	 * example, width 0.6 gives 1.04. With 20 points, neighbours are 2π / 20 radians (18 degrees)
	 * apart.
	 */
	private static void ring(ServerLevel level, LivingEntity around, int rgb, int points) {
		double radius = around.m_20205_() * 0.9 + 0.5;
		double y = around.m_20186_() + around.m_20206_() * (0.3 + level.f_46441_.m_188500_() * 0.4);
		for (int i = 0; i < points; i++) {
			double angle = i * 6.2831855F / points;
			level.m_8767_(new GlowParticleOptions(rgb, 0.28F, 18),
				around.m_20185_() + Math.cos(angle) * radius, y, around.m_20189_() + Math.sin(angle) * radius,
				1, 0, 0, 0, 0);
		}
	}
}
