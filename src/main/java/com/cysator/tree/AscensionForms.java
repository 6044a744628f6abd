/*
 * Builds a read-only snapshot of a character's transformation lines. scan reads the race's own
 * form groups and then the shared stack groups from ConfigManager. line turns each group into a
 * Line holding its skill, the current skill level, a TP price table and Form entries sorted by
 * unlock level, each marked owned or mastered from the same StatsData. masteryOf and requisiteMet
 * then check a Form's prerequisites against that StatsData. A runtime failure while reading config
 * gives a partial or empty result instead of an exception.
 */
package com.cysator.tree;

import com.cysator.CysaTor;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.extras.FormMasteries;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class AscensionForms {

    /**
     * One form group. prices is indexed per entry, with -1 where a cost was null. master copies
     * the race config's isFormSkillBuyFromMaster flag for the type and is always false for stack
     * lines.
     */
    public static final class Line {
        public String key = "";
        public String type = "";
        public String skill = "";
        public boolean stack;
        public int level;
        public int[] prices = new int[0];
        public boolean master;
        public final List<Form> forms = new ArrayList<>();
    }

    /**
     * requisite keeps only well-formed group.form tokens. needMastery stays 0 when no requisite
     * applies, which requisiteMet treats as met.
     */
    public static final class Form {
        public String name = "";
        public int level = 1;
        public final List<String> requisite = new ArrayList<>();
        public boolean any;
        public double needMastery;
        public boolean owned;
        public boolean mastered;
        public double mastery;
        public double maxMastery = 100.0D;
    }

    private AscensionForms() {
    }

    /**
     * Race lines come before stack lines, each in its map's iteration order. If a failure happens
     * partway through, the lines already added are still returned.
     */
    public static List<Line> scan(StatsData data) {
        List<Line> out = new ArrayList<>();
        try {
            String race = data.getCharacter().getRaceName();
            SkillsConfig skills = ConfigManager.getSkillsConfig();
            Map<String, FormConfig> own = ConfigManager.getAllFormsForRace(race);
            if (own != null) {
                for (Map.Entry<String, FormConfig> entry : new LinkedHashMap<>(own).entrySet()) {
                    Line line = line(data, race, entry.getKey(), entry.getValue(), false, skills);
                    if (line != null) out.add(line);
                }
            }
            Map<String, FormConfig> stack = ConfigManager.getAllStackForms();
            if (stack != null) {
                for (Map.Entry<String, FormConfig> entry : new LinkedHashMap<>(stack).entrySet()) {
                    Line line = line(data, race, entry.getKey(), entry.getValue(), true, skills);
                    if (line != null) out.add(line);
                }
            }
        } catch (RuntimeException failure) {
            CysaTor.LOGGER.warn("[Ascension] The forms could not be read: {}", failure.toString());
        }
        return out;
    }

    private static Line line(StatsData data, String race, String key, FormConfig config,
                             boolean stack, SkillsConfig skills) {
        // Groups without forms are dropped, so scan never receives an empty Line.
        if (config == null || config.getForms() == null || config.getForms().isEmpty()) return null;
        Line line = new Line();
        line.key = key.toLowerCase(Locale.ROOT);
        line.stack = stack;
        line.type = config.getFormType() == null ? "" : config.getFormType();
        // When the config gives no form type, the group key is used instead to find both the skill
        // and its prices.
        line.skill = TransformationsHelper.getSkillNameForType(line.type.isEmpty() ? key : line.type);
        // A negative skill level is clamped to 0.
        line.level = Math.max(0, data.getSkills().getSkillLevel(line.skill));
        line.prices = prices(race, line.type.isEmpty() ? key : line.type, line.skill, stack, skills);
        try {
            RaceCharacterConfig character = stack ? null : ConfigManager.getRaceCharacter(race);
            line.master = character != null && character.isFormSkillBuyFromMaster(line.type);
        } catch (RuntimeException unknown) {
            line.master = false;
        }
        // If the unlock lookup fails, this set stays empty and every form reports not owned.
        Set<String> unlocked = new HashSet<>();
        try {
            List<FormConfig.FormData> have = stack ? TransformationsHelper.getUnlockedStackForms(data, key)
                    : TransformationsHelper.getUnlockedForms(data, race, key);
            for (FormConfig.FormData form : have) if (form.getName() != null) unlocked.add(form.getName());
        } catch (RuntimeException e) {
        }
        FormMasteries masteries = stack ? data.getCharacter().getStackFormMasteries()
                : data.getCharacter().getFormMasteries();
        for (Map.Entry<String, FormConfig.FormData> entry : config.getForms().entrySet()) {
            FormConfig.FormData data1 = entry.getValue();
            if (data1 == null) continue;
            Form form = new Form();
            // A missing or empty configured name falls back to the map key.
            form.name = data1.getName() == null || data1.getName().isEmpty() ? entry.getKey() : data1.getName();
            // The unlock level is at least 1, so a configured 0 becomes 1.
            form.level = data1.getUnlockOnSkillLevel() == null ? 1 : Math.max(1, data1.getUnlockOnSkillLevel());
            String requisite = data1.getFormRequisite();
            // Requisites are recorded only when a positive mastery threshold accompanies them;
            // otherwise the form has no prerequisite.
            if (requisite != null && !requisite.isBlank() && data1.getUnlockOnMastery() != null && data1.getUnlockOnMastery() > 0.0D) {
                // Requisites are "group.form" tokens separated by commas
                for (String token : requisite.split(",")) {
                    String one = token.trim();
                    // A token is kept only if it has a dot that is neither first nor last: a.b is
                    // kept, while .b and a. are dropped.
                    if (one.indexOf('.') > 0 && one.indexOf('.') < one.length() - 1) form.requisite.add(one);
                }
                form.needMastery = data1.getUnlockOnMastery();
                form.any = "any".equalsIgnoreCase(data1.getFormRequisiteType());
            }
            // A missing or non-positive max mastery defaults to 100.
            form.maxMastery = data1.getMaxMastery() == null || data1.getMaxMastery() <= 0.0D ? 100.0D : data1.getMaxMastery();
            form.mastery = masteries.getMastery(key, form.name);
            form.owned = unlocked.contains(form.name);
            // The small tolerance means a mastery of 99.99995 against a max of 100 counts as
            // mastered, but only for a form that is owned.
            form.mastered = form.owned && form.mastery >= form.maxMastery - 1.0E-4D;
            line.forms.add(form);
        }
        // List.sort is stable, so forms with equal unlock levels keep their config order.
        line.forms.sort((a, b) -> Integer.compare(a.level, b.level));
        return line;
    }

    // Race-specific TP costs first, falling back to the skill config costs
    private static int[] prices(String race, String type, String skill, boolean stack, SkillsConfig skills) {
        List<Integer> list = null;
        try {
            RaceCharacterConfig character = stack ? null : ConfigManager.getRaceCharacter(race);
            Integer[] costs = character == null ? null : character.getFormSkillTpCosts(type);
            // An empty race cost array falls through to the skill config, just like a missing one.
            if (costs != null && costs.length > 0) {
                list = new ArrayList<>();
                for (Integer cost : costs) list.add(cost == null ? -1 : cost);
            }
        } catch (RuntimeException unknown) {
            list = null;
        }
        if (list == null && skills != null) {
            try {
                SkillsConfig.SkillCosts costs = skills.getSkillCosts(skill);
                if (costs != null && costs.getCosts() != null) list = new ArrayList<>(costs.getCosts());
            } catch (RuntimeException unknown) {
                // A failure here leaves no source, so the method returns an empty array.
                list = null;
            }
        }
        if (list == null) return new int[0];
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i) == null ? -1 : list.get(i);
        return out;
    }

    /**
     * The token is split at its first dot. The result is the higher of the normal and stack
     * mastery, so a prerequisite can be met through either kind. A token without a usable group,
     * such as x or .x, yields 0.
     */
    public static double masteryOf(StatsData data, String token) {
        int dot = token.indexOf('.');
        if (dot <= 0) return 0.0D;
        String group = token.substring(0, dot);
        String form = token.substring(dot + 1);
        return Math.max(data.getCharacter().getFormMasteries().getMastery(group, form),
                data.getCharacter().getStackFormMasteries().getMastery(group, form));
    }

    /**
     * In any mode the method returns true at the first token that meets the threshold and false if
     * none does. Otherwise every token must meet it. For example, with needMastery 50 and
     * masteries of 60 and 40, any mode gives true and all mode gives false.
     */
    public static boolean requisiteMet(StatsData data, Form form) {
        if (form.requisite.isEmpty() || form.needMastery <= 0.0D) return true;
        boolean all = true;
        for (String token : form.requisite) {
            boolean met = masteryOf(data, token) >= form.needMastery;
            if (met && form.any) return true;
            all &= met;
        }
        return form.any ? false : all;
    }
}
