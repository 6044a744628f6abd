/*
 * Buys the first level of a stack skill on the server and decides whether DragonMineZ still
 * handles the request. handle checks the skill name, its costs, ownership, race and training
 * points, returning false at each check so the default path runs. Only after all checks pass does
 * it charge the price. It then registers and sets the skill and reads the level back. Every path
 * after the charge returns true, so a failure is refunded here and not retried by DragonMineZ.
 */
package com.cysator.form;

import com.cysator.CysaTor;
import com.cysator.net.UltraNoticeS2CPacket;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;

import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side purchase of a stack skill.
 *
 * The purchase is made from the name of the skill alone. It charges the
 * price of the first level, registers the skill with the config's own number
 * of levels, sets the first level, and refunds the price when the skill does
 * not actually reach that level.
 */
public final class StackSkillPurchase {

    private StackSkillPurchase() {}

    /**
     * Buys a stack skill on the sender's account.
     *
     * @return true when the purchase was carried out here - bought, or
     *         refunded after a failure.
     *
     *         false on anything that is not a stack skill with readable costs,
     *         or when the purchase is not allowed, so DragonMineZ carries on.
     */
    public static boolean handle(ServerPlayer player, StatsData stats, String skillName) {
        if (player == null || stats == null || skillName == null || skillName.isEmpty()) return false;

        // Locale.ROOT keeps case mapping independent of the server's locale, so the contains check
        // matches lowercase names in the config's stack-skill list.
        String name = skillName.toLowerCase(Locale.ROOT);
        SkillsConfig config = ConfigManager.getSkillsConfig();
        if (config == null || config.getStackSkills() == null || !config.getStackSkills().contains(name)) {
            return false;
        }

        SkillsConfig.SkillCosts entry = config.getSkillCosts(name);
        // The list's size becomes the skill's maximum level, and entry 0 is the price of level 1.
        List<Integer> costs = entry == null ? null : entry.getCosts();

        if (costs == null || costs.isEmpty() || costs.get(0) == null) {
            CysaTor.LOGGER.warn("[StackSkill] '{}' has no readable costs on the server - leaving the purchase to DragonMineZ.", name);
            return false;
        }

        // An owned skill is left to DragonMineZ, so this path only ever buys level 1.
        if (stats.getSkills().getSkillLevel(name) > 0) return false;

        // The skill must be allowed for the player's race.
        String race = stats.getCharacter() == null ? "" : stats.getCharacter().getRaceName();
        if (!config.isSkillAllowedForRace(name, race)) return false;

        // A negative price is clamped to zero, e.g. -5 becomes 0, so the removal below can never
        // add points.
        int cost = Math.max(0, costs.get(0));
        float points = stats.getResources().getTrainingPoints();
        if (points < cost) return false;

        // Points are taken before the skill is touched, which is why both failure paths below add
        // the same cost back.
        stats.getResources().removeTrainingPoints(cost);

        int reached;
        try {
            // With costs [10, 20, 30] the skill is registered with a maximum of 3 while only 10 TP
            // has been charged.
            stats.getSkills().registerDefaultSkill(name, costs.size());
            stats.getSkills().setSkillLevel(name, 1);
            // Reading the level back catches a set that silently did not apply, handled by the
            // reached < 1 branch.
            reached = stats.getSkills().getSkillLevel(name);
        } catch (RuntimeException failure) {
            CysaTor.LOGGER.error("[StackSkill] '{}' could not be set ({}). Refunding {} TP.",
                    name, failure.toString(), cost);
            stats.getResources().addTrainingPoints(cost);
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
            UltraNoticeS2CPacket.tell(player, "purchase",
                    0xFF6D6D, 3, "notice.cysator.purchase_failed", "notice.cysator.purchase_failed.line");
            return true;
        }

        // This sync runs before the level check, so a refund below needs a second sync to show the
        // returned points.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);

        if (reached < 1) {
            CysaTor.LOGGER.error(
                    "[StackSkill] '{}' stayed at level {} even after the maximum was set to {}. Refunding {} TP.",
                    name, reached, costs.size(), cost);
            stats.getResources().addTrainingPoints(cost);
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
            UltraNoticeS2CPacket.tell(player, "purchase",
                    0xFF6D6D, 3, "notice.cysator.purchase_failed", "notice.cysator.purchase_failed.line");
            return true;
        }

        CysaTor.LOGGER.info("[StackSkill] {} bought '{}' level 1 for {} TP (maximum {}).",
                player.m_36316_().getName(), name, cost, costs.size());
        return true;
    }
}
