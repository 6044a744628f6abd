/*
 * Runs the Angel grace window on the server. activate charges ki, opens a Window and starts the
 * cooldown in shared maps keyed by player UUID. roll then decides each incoming hit against that
 * window. Both damage hooks call roll, which caches its decision per victim and attacker pair so
 * they answer alike. The tick handler closes expired windows every 10 ticks and tells the player.
 * Death, logout and server stop remove windows, while only a server stop or resetCooldown clears
 * cooldowns.
 */
package com.cysator.race;

import com.butterjaffa.noeabosses.DodgeCueService;
import com.cysator.net.AngelGraceS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Angel's racial ability: a timed window in which every incoming hit has a chance to be
 * dodged. Casting costs {@link #KI_COST} of the maximum ki; each dodge costs stamina, and when the
 * pool cannot cover it the hit lands. Length and chance scale with the form tier.
 *
 * <p>A hit is caught in two places: the attack event and the DragonMineZ damage modifier event.
 * The decision for a victim and attacker pair is remembered for a moment, so both hooks agree on
 * one swing.</p>
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class AngelGrace {

	/** Window length at tier 0, and how much each tier adds. */
	private static final int BASE_TICKS = 120;
	/**
	 * At tier 3 a window lasts 120 + 3 * 20 = 180 ticks.
	 */
	private static final int TICKS_PER_TIER = 20;

	/** Chance per blow at tier 0, and the added chance per tier. */
	private static final double BASE_CHANCE = 0.35;
	/**
	 * Tier 3 gives 0.35 + 3 * 0.07 = 0.56; the highest tier formTier returns, 6, gives 0.77, which
	 * stays under the 0.9 cap applied in activate.
	 */
	private static final double CHANCE_PER_TIER = 0.07;

	private static final int COOLDOWN_TICKS = 900;
	/** Fraction of the maximum ki pool consumed on activation. */
	private static final float KI_COST = 0.12F;
	/**
	 * Fraction of the maximum stamina each dodge costs (at least 1); if the pool cannot cover it
	 * the blow lands.
	 */
	private static final double STAMINA_PER_DODGE = 0.015;
	/** How long a decision for one hit stays valid, so the two damage events agree on it. */
	private static final long DECISION_MS = 140L;

	private record Window(long endTick, double chance) {}

	private record Decision(boolean dodged, long expires) {}

	/**
	 * ACTIVE and READY_AT are keyed by player UUID, with READY_AT holding the server tick from
	 * which a new cast is allowed; DECISIONS is keyed by the victim:attacker string built in roll.
	 */
	private static final Map<UUID, Window> ACTIVE = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> READY_AT = new ConcurrentHashMap<>();
	private static final Map<String, Decision> DECISIONS = new ConcurrentHashMap<>();

	private AngelGrace() {}

	/** Clears the cooldown of the given player. */
	public static void resetCooldown(UUID id) {
		READY_AT.remove(id);
	}

	public static void activate(ServerPlayer player) {
		// A second cast is refused while a window entry still exists, even an expired one that
		// onTick has not swept yet.
		if (!AngelRace.is(player) || ACTIVE.containsKey(player.m_20148_())) return;

		StatsData s = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (s == null || !s.getStatus().isAlive()) return;

		long now = player.f_8924_.m_129921_();
		long ready = READY_AT.getOrDefault(player.m_20148_(), 0L);
		// The remaining time is shown in whole seconds rounded up, so 30 ticks left shows 2.
		if (now < ready) {
			player.m_5661_(Component.m_237110_("message.cysator.angel_grace.cooldown",
					new Object[]{(int) Math.ceil((ready - now) / 20.0)}), true);
			return;
		}

		// With a maximum of 1000 ki the cast costs 120, and the no_ki message reports
		// Math.round(0.12 * 100) = 12 percent.
		float cost = s.getMaxEnergy() * KI_COST;
		if (s.getResources().getCurrentEnergy() < cost) {
			player.m_5661_(Component.m_237110_("message.cysator.angel_grace.no_ki",
					new Object[]{Math.round(KI_COST * 100.0F)}), true);
			return;
		}
		// Ki is only taken after every refusal check has passed, so a refused cast costs nothing.
		s.getResources().removeEnergy(cost);

		int tier = AngelRace.formTier(s);
		int ticks = BASE_TICKS + TICKS_PER_TIER * tier;
		double chance = Math.min(0.9, BASE_CHANCE + CHANCE_PER_TIER * tier);
		ACTIVE.put(player.m_20148_(), new Window(now + ticks, chance));
		// The cooldown is counted from the cast and covers the window plus COOLDOWN_TICKS; with a
		// 180 tick window the next cast is allowed 1080 ticks later.
		READY_AT.put(player.m_20148_(), now + ticks + COOLDOWN_TICKS);

		ServerLevel level = player.m_284548_();
		level.m_5594_(null, player.m_20183_(), UltraSounds.GRACE_DODGE.get(),
				SoundSource.PLAYERS, 1.4F, 1.0F);
		level.m_8767_(UltraParticles.STAR_MOTE.get(),
				player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
				24, 0.4, 0.8, 0.4, 0.05);
		player.m_5661_(Component.m_237110_("message.cysator.angel_grace.on",
				new Object[]{ticks / 20, (int) Math.round(chance * 100.0)}), true);
		// Tell the client the window length and the cooldown.
		UltraNetwork.toPlayer(player, new AngelGraceS2CPacket(ticks, ticks + COOLDOWN_TICKS));
	}

	/** Whether the player is inside their grace window. */
	public static boolean active(ServerPlayer player) {
		Window w = ACTIVE.get(player.m_20148_());
		return w != null && w.endTick() > player.f_8924_.m_129921_();
	}

	// A dodged hit is cancelled outright.
	@SubscribeEvent
	public static void onAttack(LivingAttackEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && roll(player, event.getSource().m_7639_())) {
			event.setCanceled(true);
		}
	}

	// Damage routed through the DragonMineZ formula is zeroed when dodged.
	@SubscribeEvent
	public static void onDamage(DMZEvent.DamageModifyEvent event) {
		if (event.getVictim() instanceof ServerPlayer player && roll(player, event.getAttacker())) {
			event.setAmount(0);
		}
	}

	/** Decides one hit, once — both hooks ask, and a hit must die on both branches or neither. */
	private static boolean roll(ServerPlayer player, Entity attacker) {
		Window window = ACTIVE.get(player.m_20148_());
		// A hit with no attacker or a self-inflicted one is never dodged, and an expired window
		// counts as closed here even before onTick removes it.
		if (attacker == null || attacker == player || window == null
				|| window.endTick() <= player.f_8924_.m_129921_()) return false;

		long now = System.currentTimeMillis();
		// Keyed by victim and attacker, so both hooks see the same decision for one swing.
		String key = player.m_20148_() + ":" + attacker.m_20148_();
		Decision known = DECISIONS.get(key);
		// A cached decision is reused until it expires, so any hit from the same attacker within
		// 140 ms gets the same answer.
		if (known != null && known.expires() >= now) return known.dodged();

		// Expired decisions are pruned only once the map has grown past 512 entries.
		if (DECISIONS.size() > 512) DECISIONS.values().removeIf(d -> d.expires() < now);
		boolean dodged = ThreadLocalRandom.current().nextDouble() < window.chance();
		if (dodged) {
			StatsData s = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
			// With a maximum stamina of 200 a dodge costs 3; with 40 it would be 0.6, which is
			// raised to the minimum of 1.
			float cost = s == null ? 0 : Math.max(1.0F, (float) (s.getMaxStamina() * STAMINA_PER_DODGE));
			// Without enough stamina the hit lands.
			if (s != null && s.getResources().getCurrentStamina() + 0.001F >= cost) {
				s.getResources().removeStamina(cost);
				DodgeCueService.sendApproved(player, attacker);
			} else {
				dodged = false;
			}
		}
		// A landed hit is cached too, so the second hook reuses it and does not roll again for the
		// same hit.
		DECISIONS.put(key, new Decision(dodged, now + DECISION_MS));
		return dodged;
	}

	@SubscribeEvent
	public static void onTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
		// Windows are swept only on every 10th tick, so an entry can stay up to 9 ticks past its
		// end; roll and active therefore compare the tick themselves.
		if (event.getServer().m_129921_() % 10 != 0) return;

		long now = event.getServer().m_129921_();
		ACTIVE.entrySet().removeIf(entry -> {
			if (entry.getValue().endTick() > now) return false;
			ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
			if (player != null) {
				player.m_5661_(Component.m_237115_("message.cysator.angel_grace.off"), true);
			}
			return true;
		});
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		// Death ends the window but leaves the cooldown in READY_AT.
		if (event.getEntity() instanceof ServerPlayer player) ACTIVE.remove(player.m_20148_());
	}

	/** Clears the windows and cooldowns when the server stops. */
	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		ACTIVE.clear();
		READY_AT.clear();
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		ACTIVE.remove(event.getEntity().m_20148_());
	}
}
