/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.config), which cannot be had here:
   combat.json: damage mitigation settings and ki weapon settings. */
package com.dragonminez.common.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class CombatConfig {
    public static class KiWeaponConfig {
        private String weaponCombo = "";
        public String getWeaponCombo() { return weaponCombo; }
        public void setWeaponCombo(String v) { weaponCombo = v; }
    }

    private double flatMitigationMaxAbsorbFraction = 0.82, baseDamageReductionCap = 0.75, cancelDamageMitigationThreshold = 2.5;
    private boolean cancelDamageEventIfMitigationTooHigh = true, enableAdaptativeDefenseMitigation = true;
    private double adaptativeMitigationParityRatio = 1.0, adaptativeMitigationParityValue = 0.25, adaptativeMitigationZeroRatio = 5.0,
            adaptativeDefenseMitigationCap = 0.65, defenseReductionScale = 0.11;
    private Integer baselineFormDrain;
    private Map<String, KiWeaponConfig> kiWeapons = new LinkedHashMap<>();

    public double getFlatMitigationMaxAbsorbFraction() { return flatMitigationMaxAbsorbFraction; }
    public double getBaseDamageReductionCap() { return baseDamageReductionCap; }
    public boolean getCancelDamageEventIfMitigationTooHigh() { return cancelDamageEventIfMitigationTooHigh; }
    public double getCancelDamageMitigationThreshold() { return cancelDamageMitigationThreshold; }
    public boolean getEnableAdaptativeDefenseMitigation() { return enableAdaptativeDefenseMitigation; }
    public double getAdaptativeMitigationParityRatio() { return adaptativeMitigationParityRatio; }
    public double getAdaptativeMitigationParityValue() { return adaptativeMitigationParityValue; }
    public double getAdaptativeMitigationZeroRatio() { return adaptativeMitigationZeroRatio; }
    public double getAdaptativeDefenseMitigationCap() { return adaptativeDefenseMitigationCap; }
    public double getDefenseReductionScale() { return defenseReductionScale; }
    public Integer getBaselineFormDrain() { return baselineFormDrain; }
    public KiWeaponConfig getKiWeaponConfig(String type) { return kiWeapons.get(type); }
    public Map<String, KiWeaponConfig> getKiWeapons() { return kiWeapons; }
}
