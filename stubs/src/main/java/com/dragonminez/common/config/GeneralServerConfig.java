/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.config), which cannot be had here:
   general-server.json: server-wide settings (stats caps, gravity per world, racial skills, gameplay). */
package com.dragonminez.common.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeneralServerConfig {
    public static class GravityConfig {
        private Map<String, Double> gravityPerWorld = new LinkedHashMap<>();
        public Map<String, Double> getGravityPerWorld() { return gravityPerWorld; }
    }
    public static class RacialSkillsConfig {
        private List<String> majinAbsorptionBoosts = new ArrayList<>();
        private double saiyanZenkaiHealthRegen = 0.1, saiyanZenkaiStatBoost = 0.1, namekianAssimilationHealthRegen = 0.1,
                namekianAssimilationStatBoost = 0.1, majinAbsorptionHealthRegen = 0.1, majinAbsorptionStatCopy = 0.1,
                humanKiRegenBoost = 1.1, bioAndroidDrainRatio = 0.1, frostDemonTPBoost = 1.1;
        private int saiyanZenkaiCooldownSeconds = 300, saiyanZenkaiAmount = 1, saiyanZenkaiMinLevel = 1,
                namekianAssimilationAmount = 1, majinAbsorptionAmount = 1, bioAndroidCooldownSeconds = 60;
        public List<String> getMajinAbsorptionBoosts() { return majinAbsorptionBoosts; }
        public double getSaiyanZenkaiHealthRegen() { return saiyanZenkaiHealthRegen; }
        public double getSaiyanZenkaiStatBoost() { return saiyanZenkaiStatBoost; }
        public int getSaiyanZenkaiCooldownSeconds() { return saiyanZenkaiCooldownSeconds; }
        public int getSaiyanZenkaiAmount() { return saiyanZenkaiAmount; }
        public int getSaiyanZenkaiMinLevel() { return saiyanZenkaiMinLevel; }
        public double getNamekianAssimilationHealthRegen() { return namekianAssimilationHealthRegen; }
        public double getNamekianAssimilationStatBoost() { return namekianAssimilationStatBoost; }
        public int getNamekianAssimilationAmount() { return namekianAssimilationAmount; }
        public double getMajinAbsorptionHealthRegen() { return majinAbsorptionHealthRegen; }
        public double getMajinAbsorptionStatCopy() { return majinAbsorptionStatCopy; }
        public int getMajinAbsorptionAmount() { return majinAbsorptionAmount; }
        public double getHumanKiRegenBoost() { return humanKiRegenBoost; }
        public double getBioAndroidDrainRatio() { return bioAndroidDrainRatio; }
        public int getBioAndroidCooldownSeconds() { return bioAndroidCooldownSeconds; }
        public double getFrostDemonTPBoost() { return frostDemonTPBoost; }
    }
    public static class GameplayConfig {
        private int senzuCooldownTicks = 200;
        public int getSenzuCooldownTicks() { return senzuCooldownTicks; }
    }

    private int maxStatValue = 10000;
    private boolean maxLevelValueInsteadOfStats;
    private GravityConfig gravity = new GravityConfig();
    private RacialSkillsConfig racialSkills = new RacialSkillsConfig();
    private GameplayConfig gameplay = new GameplayConfig();

    public int getMaxStatValue() { return maxStatValue; }
    public boolean isMaxLevelValueInsteadOfStats() { return maxLevelValueInsteadOfStats; }
    public GravityConfig getGravity() { return gravity; }
    public RacialSkillsConfig getRacialSkills() { return racialSkills; }
    public GameplayConfig getGameplay() { return gameplay; }
}
