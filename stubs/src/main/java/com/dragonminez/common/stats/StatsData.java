/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.stats), which cannot be had here:
   a player's character data, kept in holders and saved as NBT. */
package com.dragonminez.common.stats;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.common.stats.character.Stats;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.common.stats.extras.BonusStats;
import com.dragonminez.common.stats.extras.Cooldowns;
import com.dragonminez.common.stats.extras.Effects;
import com.dragonminez.common.stats.extras.SecondaryStatEffects;
import com.dragonminez.common.stats.skills.Skills;
import com.dragonminez.common.stats.techniques.Techniques;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class StatsData {
    private final Player player;
    private final Character character = new Character();
    private final Resources resources;
    private final Status status = new Status();
    private final Skills skills = new Skills();
    private final Stats stats = new Stats(this::followMaxHealth);
    private final Techniques techniques = new Techniques();
    private final PlayerQuestData playerQuestData = new PlayerQuestData();
    private final Effects effects = new Effects();
    private final SecondaryStatEffects secondaryStatEffects = new SecondaryStatEffects();
    private final BonusStats bonusStats = new BonusStats();
    private final Cooldowns cooldowns = new Cooldowns();

    public StatsData(Player player) {
        this.player = player;
        this.resources = new Resources(player);
    }

    public Player getPlayer() { return player; }
    public Character getCharacter() { return character; }
    public Resources getResources() { return resources; }
    public Status getStatus() { return status; }
    public Skills getSkills() { return skills; }
    public Stats getStats() { return stats; }
    public Techniques getTechniques() { return techniques; }
    public PlayerQuestData getPlayerQuestData() { return playerQuestData; }
    public Effects getEffects() { return effects; }
    public SecondaryStatEffects getSecondaryStatEffects() { return secondaryStatEffects; }
    public BonusStats getBonusStats() { return bonusStats; }
    public Cooldowns getCooldowns() { return cooldowns; }

    /** Level: one per five stat points above the starting stats, from level 1. */
    public int getLevel() { return 1 + Math.max(0, stats.getTotalStats() - Stats.START * 6) / 5; }

    // Multipliers: the active form's (and stack form's) multiplier for a stat, times the effects.
    public double getFormMultiplier(String stat) {
        double m = 1.0;
        FormConfig.FormData f = character.getActiveFormData();
        if (f != null) m *= f.getMultiplier(stat);
        FormConfig.FormData s = character.getActiveStackFormData();
        if (s != null) m *= s.getMultiplier(stat);
        return m;
    }
    public double getTotalMultiplier(String stat) {
        return getFormMultiplier(stat) * (1.0 + secondaryStatEffects.get(stat)) * (1.0 + bonusStats.getBonus(stat));
    }
    public double getStatScaling(String stat) { return ConfigManager.getRaceStats(character.getRaceName()).getScaling(stat); }
    private double stat(String key, int value) { return value * getStatScaling(key) * getTotalMultiplier(key) * release(); }
    private double release() { return Math.max(0, resources.getPowerRelease()) / 100.0; }

    public double getMeleeDamage() { return stat("STR", stats.getStrength()); }
    public double getStrikeDamage() { return stat("SKP", stats.getStrikePower()); }
    public double getKiDamage() { return stat("PWR", stats.getKiPower()); }
    public double getDefense() { return stat("DEF", stats.getResistance()); }
    public double getMaxMeleeDamage() { return stats.getStrength() * getStatScaling("STR") * getTotalMultiplier("STR"); }
    public double getMaxStrikeDamage() { return stats.getStrikePower() * getStatScaling("SKP") * getTotalMultiplier("SKP"); }
    public double getMaxKiDamage() { return stats.getKiPower() * getStatScaling("PWR") * getTotalMultiplier("PWR"); }
    public double getMaxFlatMitigation() { return stats.getResistance() * getStatScaling("DEF") * getTotalMultiplier("DEF"); }
    public float getMaxHealth() { return (float) (20.0 + stats.getVitality() * getStatScaling("VIT") * getTotalMultiplier("VIT")); }
    /** A character's maximum health is getMaxHealth (set as the player's max health attribute's base, its health
     *  keeping its share of the maximum): followed each tick and as vitality is set. */
    public void followMaxHealth() {
        AttributeInstance max = player.m_21051_(Attributes.f_22276_);
        if (!status.isHasCreatedCharacter() || max == null || max.m_22115_() == getMaxHealth()) return;
        float share = player.m_21223_() / player.m_21233_();
        max.m_22100_(getMaxHealth());
        player.m_21153_(share * player.m_21233_());
    }
    public float getMaxEnergy() { return (float) (stats.getEnergy() * 10.0 * getStatScaling("ENE") * getTotalMultiplier("ENE")); }
    public float getMaxStamina() { return (float) (20.0 + stats.getVitality() * 2.0); }
    public float getMaxPoise() { return (float) (10.0 + stats.getResistance()); }
    public float getBattlePower() { return (float) getBattlePowerExact(); }
    public double getBattlePowerExact() { return (getMeleeDamage() + getStrikeDamage() + getKiDamage() + getDefense()) * 10.0; }

    /** Damage left after this player's defense: the flat mitigation taken off, never below zero. */
    public double calculatePostMitigationDamage(double damage, boolean guardBroken, double penetration) {
        double guard = guardBroken ? 0.0 : getDefense() * (1.0 - Math.min(1.0, Math.max(0.0, penetration)));
        double cap = ConfigManager.getCombatConfig().getBaseDamageReductionCap();
        return Math.max(damage * (1.0 - cap), damage - guard);
    }

    public boolean isMaxLevelValueInsteadOfStats() { return ConfigManager.getServerConfig().isMaxLevelValueInsteadOfStats(); }
    public int getConfiguredMaxValue() { return ConfigManager.getServerConfig().getMaxStatValue(); }
    public int getConfiguredMaxTotalStats() { return getConfiguredMaxValue() * 6; }
    /** TP price of the next stat point, growing with the stats already bought. */
    public int getSingleStatCost(int totalStats) { return 10 + Math.max(0, totalStats) / 2; }

    /** Gives every form skill of the race its configured max level. */
    public void updateTransformationSkillLimits(String race) {
        var look = ConfigManager.getRaceCharacter(race);
        if (look == null) return;
        for (String skill : look.getFormSkills()) {
            skills.registerDefaultSkill(skill, 0);
            var s = skills.getSkill(skill);
            if (s != null) s.setMaxLevel(ConfigManager.getAllFormsForRace(race).getOrDefault(skill, new FormConfig()).getForms().size());
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Character", character.save());
        tag.m_128365_("Resources", resources.save());
        tag.m_128365_("Status", status.save());
        tag.m_128365_("Skills", skills.save());
        tag.m_128365_("Stats", stats.save());
        tag.m_128365_("Techniques", techniques.save());
        tag.m_128365_("Quests", playerQuestData.serializeNBT());
        tag.m_128365_("Effects", effects.save());
        tag.m_128365_("Cooldowns", cooldowns.save());
        return tag;
    }

    public void load(CompoundTag tag) {
        character.load(tag.m_128469_("Character"));
        resources.load(tag.m_128469_("Resources"));
        status.load(tag.m_128469_("Status"));
        skills.load(tag.m_128469_("Skills"));
        stats.load(tag.m_128469_("Stats"));
        techniques.load(tag.m_128469_("Techniques"));
        playerQuestData.deserializeNBT(tag.m_128469_("Quests"));
        effects.load(tag.m_128469_("Effects"));
        cooldowns.load(tag.m_128469_("Cooldowns"));
    }

    public void copyFrom(StatsData other) { load(other.save()); }
}
