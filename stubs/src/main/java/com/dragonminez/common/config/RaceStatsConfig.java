/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.config), which cannot be had here:
   races/<race>/stats.json: each class's base stats and stat scaling. */
package com.dragonminez.common.config;

import com.google.gson.annotations.SerializedName;
import java.util.LinkedHashMap;
import java.util.Map;

public class RaceStatsConfig {
    public static class BaseStats {
        @SerializedName("STR") private int strength = 5;
        @SerializedName("SKP") private int strikePower = 5;
        @SerializedName("RES") private int resistance = 5;
        @SerializedName("VIT") private int vitality = 5;
        @SerializedName("PWR") private int kiPower = 5;
        @SerializedName("ENE") private int energy = 5;
        public int getStrength() { return strength; }
        public int getStrikePower() { return strikePower; }
        public int getResistance() { return resistance; }
        public int getVitality() { return vitality; }
        public int getKiPower() { return kiPower; }
        public int getEnergy() { return energy; }
    }

    public static class StatScaling {
        @SerializedName("STR_scaling") private Double strengthScaling = 1.0;
        @SerializedName("SKP_scaling") private Double strikePowerScaling = 1.0;
        @SerializedName("DEF_scaling") private Double defenseScaling = 1.0;
        @SerializedName("VIT_scaling") private Double vitalityScaling = 1.0;
        @SerializedName("PWR_scaling") private Double kiPowerScaling = 1.0;
        @SerializedName("ENE_scaling") private Double energyScaling = 1.0;
        public Double getStrengthScaling() { return strengthScaling; }
        public Double getStrikePowerScaling() { return strikePowerScaling; }
        public Double getDefenseScaling() { return defenseScaling; }
        public Double getVitalityScaling() { return vitalityScaling; }
        public Double getKiPowerScaling() { return kiPowerScaling; }
        public Double getEnergyScaling() { return energyScaling; }
    }

    public static class ClassStats {
        private BaseStats baseStats = new BaseStats();
        private StatScaling statScaling = new StatScaling();
        public BaseStats getBaseStats() { return baseStats; }
        public StatScaling getStatScaling() { return statScaling; }
    }

    private Map<String, ClassStats> classes = new LinkedHashMap<>();

    public RaceStatsConfig() {
        classes.put("warrior", new ClassStats());
        classes.put("spiritualist", new ClassStats());
        classes.put("martialartist", new ClassStats());
    }

    public Map<String, ClassStats> getClasses() { return classes; }
    public ClassStats getClassStats(String name) { return classes.get(name); }
    /** The scaling of a stat key (STR, SKP, DEF, VIT, PWR, ENE) for the first class; 1 when unknown. */
    public double getScaling(String stat) {
        ClassStats c = classes.values().stream().findFirst().orElse(null);
        StatScaling s = c == null ? null : c.getStatScaling();
        if (s == null) return 1.0;
        Double v = switch (stat) {
            case "STR" -> s.getStrengthScaling(); case "SKP" -> s.getStrikePowerScaling(); case "DEF", "RES" -> s.getDefenseScaling();
            case "VIT" -> s.getVitalityScaling(); case "PWR" -> s.getKiPowerScaling(); case "ENE" -> s.getEnergyScaling(); default -> null;
        };
        return v == null ? 1.0 : v;
    }
}
