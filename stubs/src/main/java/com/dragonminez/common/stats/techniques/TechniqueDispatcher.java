/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.stats.techniques), which cannot be had here: which techniques a player may use now,
   and the use of a slot's technique (its cast and fire events, a ki attack's shot). */
package com.dragonminez.common.stats.techniques;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.stats.StatsData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

public class TechniqueDispatcher {
    /** A ki attack is held back while the player is stunned or strike-locked. */
    public static boolean isActionRestrictedKiAttack(Player player, StatsData data) {
        return data != null && (data.getStatus().isStunned() || data.getStatus().isStrikeLocked());
    }

    /** Uses the technique in that slot (0-7): a ki attack is cast (KiAttackCastEvent, whose cancelling stops it), then fired
     *  (KiAttackFireEvent) as a ki blast from the player's eyes along its look (its setup fires it); a strike is cast (StrikeAttackCastEvent, likewise), then
     *  fired on the target (StrikeAttackFireEvent). An empty slot, or a stunned player, does nothing. */
    public static void useTechnique(ServerPlayer player, StatsData data, int slot, LivingEntity target) {
        String[] slots = data.getTechniques().getEquippedSlots();
        TechniqueData technique = slot < 0 || slot >= slots.length || slots[slot] == null ? null
                : data.getTechniques().getUnlockedTechniques().get(slots[slot]);
        if (technique instanceof KiAttackData ki && !isActionRestrictedKiAttack(player, data)) {
            if (MinecraftForge.EVENT_BUS.post(new DMZEvent.KiAttackCastEvent(player, ki))) return;
            MinecraftForge.EVENT_BUS.post(new DMZEvent.KiAttackFireEvent(player, ki));
            KiBlastEntity blast = new KiBlastEntity(player.m_9236_(), player);
            blast.setTechniqueId(ki.getId());
            blast.setupKiBlast(player, (float) data.getKiDamage() * ki.getActualDamageMultiplier(), ki.getSpeed(),
                    ki.getColorInterior(), ki.getColorExterior(), ki.getColorOutline(), ki.getSize(), 0);
        } else if (technique instanceof StrikeAttackData strike && !data.getStatus().isStunned()) {
            if (MinecraftForge.EVENT_BUS.post(new DMZEvent.StrikeAttackCastEvent(player, strike))) return;
            MinecraftForge.EVENT_BUS.post(new DMZEvent.StrikeAttackFireEvent(player, strike, target));
        }
    }
}
