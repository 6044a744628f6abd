/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.combat.logic.player), which cannot be had here: whether a player may target an entity. */
package com.dragonminez.common.combat.logic.player;

import com.dragonminez.common.quest.PartyManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class TargetHelper {
    /** A living other entity within range; a party member only while the party allows PvP. */
    public static boolean canAttack(Player attacker, Entity target, double maxRange) {
        if (attacker == null || target == null || target == attacker || !target.m_6084_()) return false;
        if (attacker.m_20280_(target) > maxRange * maxRange) return false;
        if (attacker instanceof ServerPlayer a && target instanceof ServerPlayer b
                && PartyManager.areInSameParty(a, b) && !PartyManager.isPartyPvpEnabled(a)) return false;
        return true;
    }
}
