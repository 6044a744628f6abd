/* Stand-in for the game mod DragonMineZ (com.dragonminez.server.events.players.combat), which cannot be had here: the mod's
   combat event handlers; of them only the melee hit of a player with a character, in its plainest form, the
   word that such a hit has landed, and a dash, a held block and an evasion (a blow taken in a dash). */
package com.dragonminez.server.events.players.combat;

import com.dragonminez.common.combat.logic.weapon.WeaponRegistry;
import com.dragonminez.common.combat.weapon.WeaponAttributes;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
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

    /** A blow from a living attacker on a player with a character: in a dash it is evaded (PlayerEvasionEvent, at a tenth of
     *  the player's maximum ki), the player paying the ki cost the listeners leave; while blocking (BlockC2S) it is blocked
     *  (PlayerBlockEvent): the player takes the final damage the listeners leave (none) and loses the poise damage (the
     *  blow's). Cancelling either event lets the blow land as it is. */
    @SubscribeEvent
    public static void onPlayerHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || !data.getStatus().isHasCreatedCharacter()) return;
        if (DASHING.getOrDefault(player.m_20148_(), 0L) >= player.m_9236_().m_46467_()) {
            DMZEvent.PlayerEvasionEvent evasion = new DMZEvent.PlayerEvasionEvent(player, attacker, (int) (data.getMaxEnergy() * 0.1F));
            if (!MinecraftForge.EVENT_BUS.post(evasion)) {
                data.getResources().removeEnergy(evasion.getKiCost());
                event.setCanceled(true);
                return;
            }
        }
        if (!data.getStatus().isBlocking()) return;
        DMZEvent.PlayerBlockEvent block = new DMZEvent.PlayerBlockEvent(player, attacker, event.getAmount(), 0.0F, event.getAmount());
        if (MinecraftForge.EVENT_BUS.post(block)) return;
        event.setAmount(block.getFinalDamage());
        data.getResources().setCurrentPoise(data.getResources().getCurrentPoise() - block.getPoiseDamage());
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
