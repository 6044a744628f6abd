/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.config), which cannot be had here:
   races/<race>/character.json: a race's looks, its form skills and their prices. */
package com.dragonminez.common.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RaceCharacterConfig {
    /** A form skill's TP price per level, and whether it is bought from a master. */
    public static class FormSkillCost {
        private boolean buyFromMaster;
        private List<Integer> prices;
        public FormSkillCost(boolean buyFromMaster, List<Integer> prices) { this.buyFromMaster = buyFromMaster; this.prices = prices; }
        public boolean isBuyFromMaster() { return buyFromMaster; }
        public List<Integer> getPrices() { return prices; }
    }

    private Boolean hasGender = true, hasSaiyanTail = false, isLayered = false;
    private String customModel = "", racialSkill;
    private Integer defaultBodyType = 0, defaultHairType = 0, defaultEyesType = 0, defaultNoseType = 0, defaultMouthType = 0, defaultTattooType = 0;
    private String defaultBodyColor = "#FFDBAC", defaultBodyColor2 = "#FFDBAC", defaultBodyColor3 = "#FFDBAC", defaultHairColor = "#000000",
            defaultEye1Color = "#000000", defaultEye2Color = "#000000", defaultAuraColor = "#FFFFFF";
    private List<String> formSkills = new ArrayList<>();
    private Map<String, FormSkillCost> formSkillsCosts = new LinkedHashMap<>();

    public Boolean getHasGender() { return hasGender; }
    public Boolean getHasSaiyanTail() { return hasSaiyanTail; }
    public Boolean getIsLayered() { return isLayered; }
    public String getCustomModel() { return customModel; }
    public String getRacialSkill() { return racialSkill; }
    public Integer getDefaultBodyType() { return defaultBodyType; }
    public Integer getDefaultHairType() { return defaultHairType; }
    public Integer getDefaultEyesType() { return defaultEyesType; }
    public Integer getDefaultNoseType() { return defaultNoseType; }
    public Integer getDefaultMouthType() { return defaultMouthType; }
    public Integer getDefaultTattooType() { return defaultTattooType; }
    public String getDefaultBodyColor() { return defaultBodyColor; }
    public String getDefaultBodyColor2() { return defaultBodyColor2; }
    public String getDefaultBodyColor3() { return defaultBodyColor3; }
    public String getDefaultHairColor() { return defaultHairColor; }
    public String getDefaultEye1Color() { return defaultEye1Color; }
    public String getDefaultEye2Color() { return defaultEye2Color; }
    public String getDefaultAuraColor() { return defaultAuraColor; }
    /** The race's form skills: the listed ones, or else those its file gives prices for (character.json has no list). */
    public List<String> getFormSkills() {
        return formSkills != null && !formSkills.isEmpty() || formSkillsCosts == null ? formSkills : new ArrayList<>(formSkillsCosts.keySet());
    }
    public boolean hasFormSkill(String skill) { return getFormSkills().stream().anyMatch(s -> s.equalsIgnoreCase(skill)); }
    public Map<String, FormSkillCost> getFormSkillsCosts() { return formSkillsCosts; }
    /** The TP prices of a form skill per level, or null when the race does not sell it. */
    public Integer[] getFormSkillTpCosts(String skill) {
        FormSkillCost c = formSkillsCosts.get(skill);
        return c == null || c.getPrices() == null ? null : c.getPrices().toArray(new Integer[0]);
    }
    public boolean isFormSkillBuyFromMaster(String skill) { FormSkillCost c = formSkillsCosts.get(skill); return c != null && c.isBuyFromMaster(); }
}
