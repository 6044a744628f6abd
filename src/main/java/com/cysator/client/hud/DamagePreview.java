/*
 * Works out the damage a ki or strike technique would deal from the player's stats, and turns it
 * into short HUD text. owned and offered differ only for ki techniques: owned also multiplies in
 * the actual and configured multipliers, while offered uses the base multiplier. text adds a
 * hits-to-kill count when the client player's tracked quest is waiting on a single-target kill
 * objective with known health. trackedBoss finds that objective by walking the tracked quest's
 * objectives in order.
 */
package com.cysator.client.hud;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.StrikeAttackData;
import com.dragonminez.common.stats.techniques.TechniqueData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

public final class DamagePreview {
    private DamagePreview() {}

    /**
     * Damage as the player owns the technique; for ki it is kiDamage times the actual, configured
     * and output multipliers, e.g. 100 × 1.5 × 1.2 × 2 = 360. Strike uses strikeDamage times its
     * multiplier; null stats or any other technique type give -1.
     */
    public static double owned(StatsData stats, TechniqueData tech) {
        if (stats == null) return -1;
        if (tech instanceof KiAttackData ki)
            return stats.getKiDamage() * ki.getActualDamageMultiplier()
                    * ki.getConfiguredDamageMultiplier() * ki.getOutputMultiplier();
        return tech instanceof StrikeAttackData st ? stats.getStrikeDamage() * st.getDamageMultiplier() : -1;
    }

    /** Damage of a technique as offered, from its base multipliers; -1 when it cannot be worked out. */
    public static double offered(StatsData stats, TechniqueData tech) {
        if (stats == null) return -1;
        // Ki uses only the base and output multipliers here, e.g. 100 × 3 × 2 = 600; strike is
        // worked out the same as in owned.
        if (tech instanceof KiAttackData ki) return stats.getKiDamage() * ki.getDamageMultiplier() * ki.getOutputMultiplier();
        return tech instanceof StrikeAttackData st ? stats.getStrikeDamage() * st.getDamageMultiplier() : -1;
    }

    /** Compact damage text; when a tracked boss is known, the hits needed to kill it are appended, capped at 9999+. */
    public static String text(int shown, double exact, boolean heal) {
        // The exact figure is used only when it truncates to the shown number; a negative or
        // mismatched exact value prints just the shown integer, e.g. shown 120 with exact 119.6
        // gives "120".
        if (exact < 0 || shown != (int) exact) return String.valueOf(shown);
        String base = TargetPanelHud.compact(exact);
        // Heals never get a hit count.
        if (heal) return base;
        double hp = trackedBossHealth();
        // No tracked boss (-1) or non-positive damage stops here, so the division below never runs
        // on zero.
        if (hp <= 0 || exact <= 0) return base;
        // Rounds up, so 1000 health at 300 damage needs ceil(3.33) = 4 hits; more than 9999 shows
        // as "9999+".
        long hits = (long) Math.ceil(hp / exact);
        return base + " " + I18n.m_118938_("gui.cysator.technique.hits", hits > 9999 ? "9999+" : String.valueOf(hits));
    }

    static double trackedBossHealth() {
        KillObjective boss = trackedBoss();
        return boss == null ? -1 : boss.getHealth();
    }

    static KillObjective trackedBoss() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return null;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
        if (stats == null) return null;
        PlayerQuestData pqd = stats.getPlayerQuestData();
        String questId = pqd.getTrackedQuestId();
        // Only a non-blank tracked quest that is accepted and not yet completed can supply a boss.
        if (questId == null || questId.isBlank() || !pqd.isQuestAccepted(questId) || pqd.isQuestCompleted(questId)) return null;
        Quest quest = QuestRegistry.getClientQuest(questId);
        if (quest == null) return null;
        for (int i = 0; i < quest.getObjectives().size(); i++) {
            QuestObjective objective = quest.getObjectives().get(i);
            // Objectives already at their required progress are skipped, so only the first
            // unfinished objective decides the result.
            if (pqd.getObjectiveProgress(questId, i) >= quest.getObjectiveRequired(pqd, questId, i)) continue;
            // That first unfinished objective is returned only if it is a kill of exactly one
            // target with positive health; otherwise there is no boss, even if a later objective
            // would qualify.
            return objective instanceof KillObjective kill && kill.getCount() == 1 && kill.getHealth() > 0 ? kill : null;
        }
        return null;
    }
}
