/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.util), which cannot be had here:
   which forms a player has unlocked and which one comes next. A form of a group is unlocked when the
   skill named after the group's form type has at least the form's unlockOnSkillLevel and, when the form
   names requisite forms (formRequisite "group.form,...", all or any of them by formRequisiteType), they
   have unlockOnMastery mastery. */
package com.dragonminez.common.util;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TransformationsHelper {
    /** The skill that unlocks forms of a form type: the type itself (e.g. "superforms"). */
    public static String getSkillNameForType(String formType) { return formType == null ? "" : formType.toLowerCase(); }

    private static boolean meetsMasteryRequisite(StatsData data, FormConfig.FormData form) {
        String required = form.getFormRequisite();
        if (form.getUnlockOnMastery() == null || form.getUnlockOnMastery() <= 0 || required == null || required.isBlank()) return true;
        Character c = data.getCharacter();
        boolean any = "any".equalsIgnoreCase(form.getFormRequisiteType());
        for (String link : required.split(",")) {
            int dot = link.trim().indexOf('.');
            if (dot <= 0) continue;
            String g = link.trim().substring(0, dot), f = link.trim().substring(dot + 1);
            boolean met = Math.max(c.getFormMasteries().getMastery(g, f), c.getStackFormMasteries().getMastery(g, f)) >= form.getUnlockOnMastery();
            if (met == any) return met;
        }
        return !any;
    }

    private static List<FormConfig.FormData> unlocked(StatsData data, FormConfig config, String group, boolean stack) {
        List<FormConfig.FormData> out = new ArrayList<>();
        if (data == null || config == null || config.getForms() == null) return out;
        int level = data.getSkills().getSkillLevel(getSkillNameForType(config.getFormType()));
        for (FormConfig.FormData form : config.getForms().values()) {
            int need = form.getUnlockOnSkillLevel() == null ? 1 : form.getUnlockOnSkillLevel();
            if (level < need || !meetsMasteryRequisite(data, form)) break;
            out.add(form);
        }
        return out;
    }

    public static List<FormConfig.FormData> getUnlockedForms(StatsData data, String race, String group) {
        return unlocked(data, ConfigManager.getFormGroup(race, group), group, false);
    }
    public static List<FormConfig.FormData> getUnlockedStackForms(StatsData data, String group) {
        return unlocked(data, ConfigManager.getAllStackForms().get(group), group, true);
    }
    public static List<String> getSelectableFormNames(StatsData data, String race, String group) {
        List<String> out = new ArrayList<>();
        for (FormConfig.FormData f : getUnlockedForms(data, race, group)) out.add(f.getName());
        return out;
    }
    public static boolean isSelectableForm(StatsData data, String group, String form) {
        return data != null && getSelectableFormNames(data, data.getCharacter().getRaceName(), group).contains(form);
    }

    /** The group a transformation goes to: the selected group, else the active one. */
    public static String getTransformTargetGroup(StatsData data) {
        Character c = data.getCharacter();
        return c.getSelectedFormGroup().isEmpty() ? c.getActiveFormGroup() : c.getSelectedFormGroup();
    }

    private static FormConfig.FormData after(FormConfig config, String activeGroup, String group, String activeForm) {
        if (config == null || config.getForms() == null || config.getForms().isEmpty()) return null;
        List<FormConfig.FormData> forms = new ArrayList<>(config.getForms().values());
        if (!group.equals(activeGroup) || activeForm.isEmpty()) return forms.get(0);
        for (int i = 0; i < forms.size() - 1; i++) if (forms.get(i).getName().equals(activeForm)) return forms.get(i + 1);
        return null;
    }

    /** The form the next transformation would give, unlocked or not. */
    public static FormConfig.FormData getNextFormCandidate(StatsData data) {
        Character c = data.getCharacter();
        String group = getTransformTargetGroup(data);
        return after(ConfigManager.getFormGroup(c.getRaceName(), group), c.getActiveFormGroup(), group, c.getActiveForm());
    }
    /** The next form when it is unlocked, else null. */
    public static FormConfig.FormData getNextAvailableForm(StatsData data) {
        FormConfig.FormData next = getNextFormCandidate(data);
        return next != null && getUnlockedForms(data, data.getCharacter().getRaceName(), getTransformTargetGroup(data)).contains(next) ? next : null;
    }
    public static FormConfig.FormData getNextAvailableStackForm(StatsData data) {
        Character c = data.getCharacter();
        String group = c.getSelectedStackFormGroup().isEmpty() ? c.getActiveStackFormGroup() : c.getSelectedStackFormGroup();
        FormConfig.FormData next = after(ConfigManager.getAllStackForms().get(group), c.getActiveStackFormGroup(), group, c.getActiveStackForm());
        return next != null && getUnlockedStackForms(data, group).contains(next) ? next : null;
    }

    /** The next form is unlocked by skill but its mastery requirement is not met yet. */
    public static boolean isNextFormMasteryBlocked(StatsData data) {
        FormConfig.FormData next = getNextFormCandidate(data);
        if (next == null || getNextAvailableForm(data) != null) return false;
        FormConfig config = ConfigManager.getFormGroup(data.getCharacter().getRaceName(), getTransformTargetGroup(data));
        int level = data.getSkills().getSkillLevel(getSkillNameForType(config.getFormType()));
        return level >= (next.getUnlockOnSkillLevel() == null ? 1 : next.getUnlockOnSkillLevel());
    }

    private static boolean meetsFreeTransformMasteryFor(StatsData data, String race, FormConfig.FormData next, boolean stack) {
        if (next == null || next.getAllowFreeTransformOnMastery() == null) return true;
        Character c = data.getCharacter();
        return c.getFormMasteries().getMastery(getTransformTargetGroup(data), next.getName()) >= next.getAllowFreeTransformOnMastery();
    }
    public static boolean needsFreeTransformMastery(StatsData data) {
        FormConfig.FormData next = getNextAvailableForm(data);
        return next != null && next.getAllowFreeTransformOnMastery() != null;
    }
    public static boolean meetsFreeTransformMastery(StatsData data) { return meetsFreeTransformMasteryFor(data, data.getCharacter().getRaceName(), getNextAvailableForm(data), false); }

    public static boolean isOozaruForm(FormConfig.FormData form) { return form != null && form.getName() != null && form.getName().toLowerCase().contains("oozaru"); }
    /** A stack form may go on top of a form that allows stacking (or of the base form). */
    public static boolean areFormsCompatible(FormConfig.FormData current, String currentGroup, FormConfig.FormData next, String nextGroup) {
        return current == null || next == null || Boolean.TRUE.equals(current.getFormStackable());
    }

    public static String getGroupWithFirstAvailableForm(StatsData data) {
        String race = data.getCharacter().getRaceName();
        for (Map.Entry<String, FormConfig> e : ConfigManager.getAllFormsForRace(race).entrySet())
            if (!getUnlockedForms(data, race, e.getKey()).isEmpty()) return e.getKey();
        return "";
    }
    public static String getFirstAvailableForm(StatsData data) {
        String group = getGroupWithFirstAvailableForm(data);
        List<FormConfig.FormData> forms = group.isEmpty() ? List.of() : getUnlockedForms(data, data.getCharacter().getRaceName(), group);
        return forms.isEmpty() ? "" : forms.get(0).getName();
    }
    public static String getGroupWithFirstAvailableStackForm(StatsData data) {
        for (String group : ConfigManager.getAllStackForms().keySet()) if (!getUnlockedStackForms(data, group).isEmpty()) return group;
        return "";
    }
    public static String getFirstAvailableStackForm(StatsData data) {
        String group = getGroupWithFirstAvailableStackForm(data);
        List<FormConfig.FormData> forms = group.isEmpty() ? List.of() : getUnlockedStackForms(data, group);
        return forms.isEmpty() ? "" : forms.get(0).getName();
    }
    /** Selects the first available form (and group), and stack form (and group), when none is selected. */
    public static void ensureSelectedFormDefault(StatsData data) {
        Character c = data.getCharacter();
        if (c.getSelectedFormGroup().isEmpty()) {
            c.setSelectedFormGroup(getGroupWithFirstAvailableForm(data));
            c.setSelectedForm(getFirstAvailableForm(data));
        }
        if (c.getSelectedStackFormGroup().isEmpty()) {
            c.setSelectedStackFormGroup(getGroupWithFirstAvailableStackForm(data));
            c.setSelectedStackForm(getFirstAvailableStackForm(data));
        }
    }
}
