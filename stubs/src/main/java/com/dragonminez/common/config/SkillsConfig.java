/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.config), which cannot be had here:
   skills.json: every buyable skill with its TP prices and races, the form/stack/ki/strike skill lists
   and which master teaches what. */
package com.dragonminez.common.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SkillsConfig {
    /** A skill's TP price per level, and the races allowed to buy it (empty: every race). */
    public static class SkillCosts {
        private List<Integer> costs;
        private List<String> allowedRaces;
        public SkillCosts(List<Integer> costs, List<String> allowedRaces) { this.costs = costs; this.allowedRaces = allowedRaces; }
        public List<Integer> getCosts() { return costs; }
        public List<String> getAllowedRaces() { return allowedRaces; }
    }

    private Map<String, SkillCosts> skills = new LinkedHashMap<>();
    private List<String> formSkills = new ArrayList<>();
    private List<String> stackSkills = new ArrayList<>();
    private List<String> kiSkills = new ArrayList<>();
    private List<String> strikeSkills = new ArrayList<>();
    private Map<String, List<String>> skillOfferings = new LinkedHashMap<>();
    private List<String> androidBlacklistedForms = new ArrayList<>();

    public Map<String, SkillCosts> getSkills() { return skills; }
    public List<String> getFormSkills() { return formSkills; }
    public List<String> getStackSkills() { return stackSkills; }
    public List<String> getKiSkills() { return kiSkills; }
    public List<String> getStrikeSkills() { return strikeSkills; }
    public Map<String, List<String>> getSkillOfferings() { return skillOfferings; }
    public List<String> getAndroidBlacklistedForms() { return androidBlacklistedForms; }
    public SkillCosts getSkillCosts(String skill) { return skills.get(skill); }
    public boolean isSkillAllowedForRace(String skill, String race) {
        SkillCosts c = skills.get(skill);
        if (c == null) return false;
        return c.getAllowedRaces() == null || c.getAllowedRaces().isEmpty()
                || c.getAllowedRaces().stream().anyMatch(r -> r.equalsIgnoreCase(race));
    }
}
