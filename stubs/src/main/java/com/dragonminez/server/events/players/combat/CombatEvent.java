/* Stand-in for the game mod DragonMineZ (com.dragonminez.server.events.players.combat), which cannot be had here: the mod's
   combat event handlers; of them only the melee hit of a player with a character, in its plainest form, the
   word that such a hit has landed, and a dash, a held block, an evasion (a blow taken in a dash) and the defence a blow
   to a player meets. */
package com.dragonminez.server.events.players.combat;

import com.dragonminez.common.combat.logic.weapon.WeaponRegistry;
import com.dragonminez.common.combat.weapon.WeaponAttributes;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class CombatEvent {
    /** How long a dash lasts, in ticks: a blow arriving in it is evaded. */
    private static final int DASH_TICKS = 10;
    /** The game time at which each dashing player's dash ends. */
    private static final Map<UUID, Long> DASHING = new HashMap<>();

    /** A dash (DashC2S): PlayerDashEvent is posted; unless it is cancelled, the player is thrown along its look and a blow
     *  arriving within DASH_TICKS is evaded. */
    public static void dash(ServerPlayer player) {
        if (MinecraftForge.EVENT_BUS.post(new DMZEvent.PlayerDashEvent(player))) return;
        player.m_20256_(player.m_20154_().m_82490_(1.5));
        DASHING.put(player.m_20148_(), player.m_9236_().m_46467_() + DASH_TICKS);
    }

    /** A blow (damage someone dealt) on a player with a character, after the HIGHEST listeners: from a living attacker, in a
     *  dash with the ki to cover a tenth of the player's maximum ki, PlayerEvasionEvent is posted at that cost, and it is
     *  evaded when the ki covers the cost the listeners leave, which the player pays; while blocking (BlockC2S) it is
     *  blocked (PlayerBlockEvent): the player loses the poise damage (the blow's) and takes only the share of the blow
     *  that the listeners' final damage is (none). Cancelling either event lets the blow land whole. What lands is the
     *  blow less the player's defence (less a ki blast's armour penetration; no defence while stunned with no poise),
     *  times that share; the blow, the penetration and the share are kept in the player's persistent data
     *  (dmz_raw_damage, dmz_defense_pen, dmz_block_multiplier). */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || !data.getStatus().isHasCreatedCharacter()) return;
        CompoundTag kept = player.getPersistentData();
        kept.m_128473_("dmz_raw_damage");
        kept.m_128473_("dmz_defense_pen");
        kept.m_128473_("dmz_block_multiplier");
        if (event.getSource().m_7639_() == null) return;
        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity living ? living : null;
        int evasionCost = (int) (data.getMaxEnergy() * 0.1F);
        if (attacker != null && DASHING.getOrDefault(player.m_20148_(), Long.MIN_VALUE) >= player.m_9236_().m_46467_()
                && data.getResources().getCurrentEnergy() >= evasionCost) {
            DMZEvent.PlayerEvasionEvent evasion = new DMZEvent.PlayerEvasionEvent(player, attacker, evasionCost);
            if (!MinecraftForge.EVENT_BUS.post(evasion) && data.getResources().getCurrentEnergy() >= evasion.getKiCost()) {
                data.getResources().removeEnergy(evasion.getKiCost());
                event.setCanceled(true);
                return;
            }
        }
        float share = 1.0F;
        if (attacker != null && data.getStatus().isBlocking()) {
            DMZEvent.PlayerBlockEvent block = new DMZEvent.PlayerBlockEvent(player, attacker, event.getAmount(), 0.0F, event.getAmount());
            if (!MinecraftForge.EVENT_BUS.post(block)) {
                share = event.getAmount() > 0.0F ? block.getFinalDamage() / event.getAmount() : 0.0F;
                data.getResources().setCurrentPoise(data.getResources().getCurrentPoise() - block.getPoiseDamage());
                kept.m_128347_("dmz_block_multiplier", share);
            }
        }
        double pen = event.getSource().m_7640_() instanceof AbstractKiProjectile ki ? ki.getArmorPenetration() / 100.0 : 0.0;
        boolean broken = data.getStatus().isStunEffect() && data.getResources().getCurrentPoise() <= 0.0F;
        kept.m_128347_("dmz_raw_damage", event.getAmount());
        kept.m_128347_("dmz_defense_pen", pen);
        event.setAmount((float) (data.calculatePostMitigationDamage(event.getAmount(), broken, pen) * share));
    }

    /** A hit a player with a character deals by hand (bare, or with a weapon that has weapon attributes) becomes the
     *  melee damage of its stats plus what the weapon adds over the bare hand, passed through DamageModifyEvent
     *  (cancelling it stops the hit). An item without weapon attributes hits as it does without the mod. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        StatsData data = melee(event.getSource());
        if (data == null) return;
        Player attacker = (Player) event.getSource().m_7639_();
        double weapon = event.getAmount() - attacker.m_21051_(Attributes.f_22281_).m_22115_();
        DMZEvent.DamageModifyEvent modify = new DMZEvent.DamageModifyEvent(attacker, event.getEntity(),
                DMZEvent.DamageSourceType.MELEE, data.getMeleeDamage() + weapon);
        if (MinecraftForge.EVENT_BUS.post(modify)) event.setCanceled(true);
        else event.setAmount((float) modify.getAmount());
    }

    /** Once such a hit has landed (its damage is dealt), DamageDealtEvent tells of it. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (melee(event.getSource()) == null) return;
        MinecraftForge.EVENT_BUS.post(new DMZEvent.DamageDealtEvent((Player) event.getSource().m_7639_(), event.getEntity(),
                DMZEvent.DamageSourceType.MELEE, event.getAmount(), false));
    }

    /** The attacker's stats when the source is a direct hit by hand of a player with a character, else null. */
    private static StatsData melee(net.minecraft.world.damagesource.DamageSource source) {
        if (!(source.m_7639_() instanceof Player attacker) || source.m_7640_() != attacker) return null;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, attacker).orElse(null);
        if (data == null || !data.getStatus().isHasCreatedCharacter()) return null;
        ItemStack held = attacker.m_21205_();
        return held.m_41619_() || lambda$onLivingHurt$3(held) != null ? data : null;
    }

    /** Looks up the held item's weapon attributes. */
    private static WeaponAttributes lambda$onLivingHurt$3(ItemStack stack) { return WeaponRegistry.getAttributes(stack); }
}
