/*
 * Adds a bounded damage bonus to melee hits and spawns impact particles on heavy finishers.
 * onDamage listens to DragonMineZ's DamageModifyEvent at HIGH priority and first calls
 * finisherImpact for the particles. Unless a ki weapon is active, it then scales the event amount
 * by 1 plus bonus(). bonus() derives a fraction from the main-hand stack's modifiers and
 * enchantment damage, using two server config values for the per-point scale and the cap.
 */
package com.cysator.combat;

import com.cysator.form.SparkingServerConfig;
import com.cysator.particle.GlowParticleOptions;
import com.cysator.particle.UltraParticles;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.player.AttackHand;
import com.dragonminez.common.combat.util.Player_DMZ;
import com.dragonminez.common.events.DMZEvent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Weapon power (bounded): a damage bonus from the swung weapon's attack damage and enchantments.
 *  Ki weapons are left to DM-Z's own formula. The bonus is capped by the server config. */
@Mod.EventBusSubscriber(modid = "cysator")
public final class WeaponStrength {
    private WeaponStrength() {}

    /** Fractional multiplier-bonus for a weapon swing: the weapon's additive attack damage modifiers
     *  on the main hand plus the enchantment damage bonus, scaled by the config factor.
     *  Capped at the configured ceiling. 0 when there is no weapon or no scaling. */
    public static double bonus(Player attacker, LivingEntity victim) {
        ItemStack stack = attacker.m_21205_();
        double perPoint = SparkingServerConfig.weaponPowerPerPoint();
        // An empty stack, or a per-point factor of zero or below, returns 0, which leaves the
        // damage unchanged.
        if (stack.m_41619_() || perPoint <= 0) return 0;
        double attr = 0;
        // Only ADDITION modifiers listed for the main hand under Attributes.f_22281_ are summed;
        // modifiers with other operations are ignored.
        for (AttributeModifier mod : stack.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_))
            if (mod.m_22217_() == AttributeModifier.Operation.ADDITION) attr += mod.m_22218_();
        // The enchantment term is added only when a victim is known, since it depends on the
        // victim's m_6336_() value.
        if (victim != null) attr += EnchantmentHelper.m_44833_(stack, victim.m_6336_());
        // Example: modifiers summing 6 plus an enchantment bonus of 1.25 with a factor of 0.02
        // give 7.25 × 0.02 = 0.145, and with a cap of 0.1 the result is 0.1. A negative sum clamps
        // to 0 before scaling.
        return Math.min(SparkingServerConfig.weaponPowerCap(), Math.max(0, attr) * perPoint);
    }

    /** Impact particles on finishers (current DM-Z attack with a damage multiplier of at least 1.3).
     *  Regular hits spawn nothing. */
    private static void finisherImpact(Player attacker, LivingEntity victim) {
        // Particles are sent only from a server level, and only when the attacker carries DM-Z
        // combat state with a current attack.
        if (victim == null || !(attacker.m_9236_() instanceof ServerLevel level)) return;
        if (!(attacker instanceof Player_DMZ combat)) return;
        AttackHand hand = combat.getCurrentAttack();
        if (hand == null || hand.attack() == null || hand.attack().damageMultiplier() < 1.3) return;
        // Sparks and glow are centered at 55% of the victim's height, which is 0.99 above the feet
        // for a height of 1.8. The shockwave sits 0.1 above the feet as one particle with no
        // spread.
        double y = victim.m_20186_() + victim.m_20206_() * 0.55;
        level.m_8767_(UltraParticles.SHOCKWAVE.get(), victim.m_20185_(), victim.m_20186_() + 0.1,
                victim.m_20189_(), 1, 0, 0, 0, 0);
        level.m_8767_(UltraParticles.SPARK.get(), victim.m_20185_(), y, victim.m_20189_(), 16,
                0.3, 0.4, 0.3, 0.28);
        level.m_8767_(new GlowParticleOptions(0xFFF2C8, 0.5F, 8),
                victim.m_20185_(), y, victim.m_20189_(), 4, 0.15, 0.2, 0.15, 0.02);
    }

    /**
     * HIGH priority makes this run before normal-priority listeners of the event, so those
     * listeners see the scaled amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDamage(DMZEvent.DamageModifyEvent event) {
        if (event.getSourceType() != DMZEvent.DamageSourceType.MELEE || event.getAttacker() == null) return;
        Player attacker = event.getAttacker();
        // Called before the ki weapon check, so finishers with a ki weapon still show particles
        // even though they get no bonus.
        finisherImpact(attacker, event.getVictim());
        if (PlayerAttackHelper.isKiWeaponActive(attacker)) return; // ki weapon: DM-Z formula
        double bonus = bonus(attacker, event.getVictim());
        // Example: an amount of 10 with a bonus of 0.145 becomes 10 × 1.145 = 11.45.
        if (bonus > 0) event.setAmount(event.getAmount() * (1.0 + bonus));
    }
}
