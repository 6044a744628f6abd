/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.config), which cannot be had here:
   one form group (a line of forms) as read from its JSON file; fields are the JSON names. */
package com.dragonminez.common.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FormConfig {
    private String groupName = "";
    private String formType = "";
    private Map<String, FormData> forms = new LinkedHashMap<>();

    public String getGroupName() { return groupName; }
    public void setGroupName(String v) { groupName = v; }
    public String getFormType() { return formType; }
    public void setFormType(String v) { formType = v; }
    public Map<String, FormData> getForms() { return forms; }
    public void setForms(Map<String, FormData> v) { forms = v; }
    public FormData getForm(String name) { return forms == null || name == null ? null : forms.get(name); }

    /** One form: multipliers, drains, unlock rules, mastery and looks. Unset values are null. */
    public static class FormData {
        /** An item the form costs when it is triggered. */
        public static class TriggerItemCost {
            private String itemId, itemTag, nbt;
            private int count = 1;
            private boolean consume = true;
            public String getItemId() { return itemId; }
            public void setItemId(String v) { itemId = v; }
            public String getItemTag() { return itemTag; }
            public void setItemTag(String v) { itemTag = v; }
            public String getNbt() { return nbt; }
            public void setNbt(String v) { nbt = v; }
            public int getCount() { return count; }
            public void setCount(int v) { count = v; }
            public boolean isConsume() { return consume; }
            public void setConsume(boolean v) { consume = v; }
        }

        private String name = "";
        private Double strMultiplier = 1.0, skpMultiplier = 1.0, defMultiplier = 1.0, pwrMultiplier = 1.0;
        private Double energyDrain, staminaDrain, healthDrain;
        private Integer unlockOnSkillLevel = 1;
        private String formRequisite, formRequisiteType = "all";
        private Integer unlockOnMastery;
        private Double maxMastery = 100.0, passiveMasteryEveryFiveSeconds = 0.0, masteryPerHitDealt = 0.0, masteryPerHitReceived = 0.0;
        private Double allowFreeTransformOnMastery;
        private Boolean formStackable = false;
        private double stackOnMastery;
        private List<TriggerItemCost> triggerItemCosts = new ArrayList<>();
        private String auraColor, hairColor, hairType, lightningColor, bodyColor1, bodyColor2, bodyColor3, eye1Color, eye2Color, customModel;
        /** Aura types and the transformation animation by name; empty: the plain ones. */
        private String auraType = "", extraAuraType = "", transformationAnimation = "";
        private Boolean hasLightnings = false;
        private Float[] modelScaling = {1.0f, 1.0f, 1.0f};
        /** The outline drawn around the form: off, in the colours and thickness the editor shows when unset. */
        private OutlineShader outlineShader = new OutlineShader();

        /** The form's outline shader settings. */
        public static class OutlineShader {
            private boolean enabled;
            private String primaryColor = "#7FFFFF", secondaryColor = "#7FFFFF";
            private double outlineThickness = 1.5;
        }

        public String getName() { return name; }
        public void setName(String v) { name = v; }
        public Double getStrMultiplier() { return strMultiplier; }
        public void setStrMultiplier(Double v) { strMultiplier = v; }
        public Double getSkpMultiplier() { return skpMultiplier; }
        public Double getDefMultiplier() { return defMultiplier; }
        public void setDefMultiplier(Double v) { defMultiplier = v; }
        public Double getPwrMultiplier() { return pwrMultiplier; }
        /** The multiplier for a stat key (STR, SKP, DEF, PWR); 1 for the others or when unset. */
        public double getMultiplier(String stat) {
            Double m = switch (stat == null ? "" : stat) {
                case "STR" -> strMultiplier; case "SKP" -> skpMultiplier; case "DEF", "RES" -> defMultiplier; case "PWR" -> pwrMultiplier;
                default -> null;
            };
            return m == null ? 1.0 : m;
        }
        public Double getEnergyDrain() { return energyDrain; }
        public Double getStaminaDrain() { return staminaDrain; }
        public double getHealthDrain() { return healthDrain == null ? 0.0 : healthDrain; }
        public Integer getUnlockOnSkillLevel() { return unlockOnSkillLevel; }
        public void setUnlockOnSkillLevel(Integer v) { unlockOnSkillLevel = v; }
        public String getFormRequisite() { return formRequisite; }
        public String getFormRequisiteType() { return formRequisiteType; }
        public Integer getUnlockOnMastery() { return unlockOnMastery; }
        public Double getMaxMastery() { return maxMastery; }
        public Double getPassiveMasteryEveryFiveSeconds() { return passiveMasteryEveryFiveSeconds; }
        public Double getMasteryPerHitDealt() { return masteryPerHitDealt; }
        public Double getMasteryPerHitReceived() { return masteryPerHitReceived; }
        public Double getAllowFreeTransformOnMastery() { return allowFreeTransformOnMastery; }
        public Boolean getFormStackable() { return formStackable; }
        public void setFormStackable(Boolean v) { formStackable = v; }
        public double getStackOnMastery() { return stackOnMastery; }
        public List<TriggerItemCost> getTriggerItemCosts() { return triggerItemCosts; }
        public void setTriggerItemCosts(List<TriggerItemCost> v) { triggerItemCosts = v; }
        public boolean hasTriggerItemCosts() { return triggerItemCosts != null && !triggerItemCosts.isEmpty(); }
        public String getAuraColor() { return auraColor; }
        public float[] getRgbAuraColor() { return rgb(auraColor); }
        public String getHairColor() { return hairColor; }
        public float[] getRgbHairColor() { return rgb(hairColor); }
        public String getHairType() { return hairType; }
        public void setHairType(String v) { hairType = v; }
        public Boolean getHasLightnings() { return hasLightnings; }
        public String getLightningColor() { return lightningColor; }
        public String getBodyColor1() { return bodyColor1; }
        public float[] getRgbBodyColor1() { return rgb(bodyColor1); }
        public String getBodyColor2() { return bodyColor2; }
        public float[] getRgbBodyColor2() { return rgb(bodyColor2); }
        public String getBodyColor3() { return bodyColor3; }
        public float[] getRgbBodyColor3() { return rgb(bodyColor3); }
        public String getEye1Color() { return eye1Color; }
        public String getEye2Color() { return eye2Color; }
        public String getCustomModel() { return customModel; }
        public Float[] getModelScaling() { return modelScaling; }

        private static float[] rgb(String hex) {
            if (hex == null || hex.isBlank()) return null;
            return com.dragonminez.common.stats.character.Character.rgb(hex);
        }
    }
}
