/*
 * Checks that form access works as configured, using a fake player's stats. For each race and form
 * group it finds the lowest-level form that needs no other form first. It sets the group's skill
 * to exactly that level and checks that the form is listed as unlocked and is selectable. It then
 * checks the access report of a Human at super forms level 1. Last, it checks the mastery gate
 * with the waiver off and then on, for three different selected forms. Every mismatch goes into
 * one list, which is logged once at the end. The race and selection are put back afterwards, and
 * the skills used are removed.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.form.FormLocks;
import com.cysator.form.FormServerFixer;
import com.cysator.form.SparkingServerConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.TransformationsHelper;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

/**
 * Walks every form group of every race and checks that the first bought form is both listed as
 * unlocked and selectable, then checks the mastery gate and its waiver on a Human.
 */
public final class FormAccessChecks {

    /**
     * A fixed id gives the test character the same profile on every run.
     */
    private static final UUID ID = UUID.fromString("c7a1f0de-31aa-4d0e-9b0c-5d00f0a55e01");

    private FormAccessChecks() {
    }

    public static void run(MinecraftServer server) {
        List<String> problems = new ArrayList<>();
        // Counts only the groups that pass every skip and reach the unlocked check. Both the
        // success log and the failure log report it.
        int checked = 0;
        try {
            FakePlayer fake = FakePlayerFactory.get(server.m_129783_(), new GameProfile(ID, "[cysator-form-access]"));
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, fake).orElse(null);
            // Without stats nothing can be checked, so this returns before the final summary and
            // logs its own error instead.
            if (stats == null) {
                CysaTor.LOGGER.error("[SelfTest] Form access: FAILED - the test character has no stats");
                return;
            }
            // Saved so the character's real race can be put back near the end.
            String raceBefore = stats.getCharacter().getRace();
            // Saved because the mastery loop below overwrites the selected group and form. They
            // are put back at the end, even if a check throws.
            String groupBefore = stats.getCharacter().getSelectedFormGroup();
            String formBefore = stats.getCharacter().getSelectedForm();
            // The skill of the group being checked, removed at the end if a check throws.
            String testedSkill = null;
            try {

            for (String race : ConfigManager.getAllForms().keySet()) {
                Map<String, FormConfig> groups = ConfigManager.getAllFormsForRace(race);
                if (groups == null) continue;
                // The race is set on the character because the helper calls below read stats as
                // well as the race argument. The failure detail also reports this value.
                stats.getCharacter().setRace(race);

                for (Map.Entry<String, FormConfig> group : groups.entrySet()) {
                    FormConfig line = group.getValue();
                    // Groups with no forms or no form type are skipped without being counted.
                    if (line == null || line.getForms() == null || line.getFormType() == null) continue;
                    if (line.getFormType().isEmpty()) continue;
                    // A null skill name skips the group at the check further down, after the first
                    // form has been chosen.
                    String skill = TransformationsHelper.getSkillNameForType(line.getFormType());
                    // The lowest-level form (level 1 or more) that needs no other form first.
                    FormConfig.FormData first = null;
                    for (FormConfig.FormData form : line.getForms().values()) {
                        // A missing unlock level counts as 0, which the level < 1 test rejects, so
                        // such a form is never chosen. Example: free forms at levels 3, 1 and 2
                        // give the level-1 form. A level-1 form with a requisite is passed over.
                        // On a tie the strict < keeps the form that came first in the map.
                        int level = form.getUnlockOnSkillLevel() == null ? 0 : form.getUnlockOnSkillLevel();
                        boolean free = form.getFormRequisite() == null || form.getFormRequisite().isBlank();
                        if (level < 1 || !free) continue;
                        if (first == null || level < first.getUnlockOnSkillLevel()) first = form;
                    }
                    if (first == null || skill == null) continue;
                    // These skills are left out of the check.
                    if (Set.of("godforms", "beastforms", "pureprogress", "piccolobiodata")
                            .contains(skill.toLowerCase(Locale.ROOT))) continue;
                    // Counted only here, after every skip.
                    checked++;

                    // The skill is removed and registered again before its level is set. A higher
                    // level left over from an earlier group that shares this skill therefore
                    // cannot hide a failure. The level is set to exactly the unlock level, so the
                    // boundary case is what gets tested.
                    stats.getSkills().removeSkill(skill);
                    testedSkill = skill;
                    stats.getSkills().registerDefaultSkill(skill, 99);
                    stats.getSkills().setSkillLevel(skill, first.getUnlockOnSkillLevel());
                    // Label in the form race/group/form (skill name level), used as the start of
                    // each problem line for this group.
                    String where = race + "/" + group.getKey() + "/" + first.getName()
                            + " (skill " + skill + " " + first.getUnlockOnSkillLevel() + ")";

                    List<FormConfig.FormData> unlocked = TransformationsHelper.getUnlockedForms(stats, race, group.getKey());
                    if (unlocked == null || !unlocked.contains(first)) {
                        // The bracket shows the skill state at the moment of failure: whether the
                        // skill is registered, its level, whether isUnlockedAtLevel agrees, the
                        // race, and whether the group can be looked up.
                        problems.add(where + " is not listed as unlocked [has=" + stats.getSkills().hasSkill(skill)
                                + " level=" + stats.getSkills().getSkillLevel(skill)
                                + " atLevel=" + stats.getSkills().isUnlockedAtLevel(skill, first.getUnlockOnSkillLevel())
                                + " race=" + stats.getCharacter().getRace()
                                + " group=" + (ConfigManager.getFormGroup(race, group.getKey()) != null)
                                + " unlocked=" + (unlocked == null ? "null" : unlocked.size()) + "]");
                        // The skill is removed before continue so the next group starts clean. The
                        // selectable check is not run for a form that was not unlocked.
                        stats.getSkills().removeSkill(skill);
                        continue;
                    }

                    List<String> selectable = TransformationsHelper.getSelectableFormNames(stats, race, group.getKey());
                    boolean named = false;
                    for (String name : selectable) {
                        // A case-insensitive match against any selectable name. Null names are
                        // ignored, and once one name matches, the |= keeps the result true.
                        named |= name != null && name.equalsIgnoreCase(first.getName());
                    }
                    if (!named) {
                        problems.add(where + " is not selectable (selectable: " + selectable + ")");
                    }
                    // Each group removes its skill, so no group leaves a level behind for the
                    // next.
                    stats.getSkills().removeSkill(skill);
                }
            }

            // A Human at super forms level 1: the access report must show Buffed unlocked and
            // selectable and Full Power locked.
            stats.getCharacter().setRace("human");
            stats.getSkills().removeSkill("superforms");
            stats.getSkills().registerDefaultSkill("superforms", 99);
            stats.getSkills().setSkillLevel("superforms", 1);
            // The report lines are joined and lowercased. The contains checks below can then match
            // any line, whatever its case, which is why the expected texts are written in
            // lowercase.
            String report = String.join("|", FormServerFixer.accessReport(fake)).toLowerCase(Locale.ROOT);
            if (!report.contains("buffed (level 1): unlocked, selectable")
                    || !report.contains("fullpower (level 2): locked")) {
                problems.add("the form check of a Human with the first super form reads: " + report);
            }
            stats.getSkills().removeSkill("superforms");

            // The mastery gate, checked with each of several selected forms: a Human with these
            // skill levels.
            stats.getCharacter().setRace("human");
            // Five skills for the Human: super forms 4, fist forms 3, sage forms 2, and the other
            // two at 0.
            for (String[] learned : new String[][] {
                    {"superforms", "4"}, {"fistforms", "3"}, {"sageforms", "2"},
                    {"majinandroidforms", "0"}, {"legendaryforms", "0"}}) {
                stats.getSkills().removeSkill(learned[0]);
                stats.getSkills().registerDefaultSkill(learned[0], 99);
                stats.getSkills().setSkillLevel(learned[0], Integer.parseInt(learned[1]));
            }
            // If this lookup is null, the explanation check fails with "null" and the
            // waived-explanation check is skipped.
            FormConfig.FormData fullPower = ConfigManager.getForm("human", "superforms", "fullpower");
            // Three selected states: a form from another group, nothing selected (empty strings),
            // and Buffed itself. The gate results must be the same in every state.
            for (String[] selected : new String[][] {
                    {"majinandroidforms", "majinandroid"}, {"", ""}, {"superforms", "buffed"}}) {
                stats.getCharacter().setSelectedFormGroup(selected[0]);
                stats.getCharacter().setSelectedForm(selected[1]);
                String at = selected[0] + "/" + selected[1];

                // With the gate on: Buffed is selectable, Full Power is not.
                SparkingServerConfig.waiveMasteryForTest(false);
                if (!TransformationsHelper.isSelectableForm(stats, "superforms", "buffed")) {
                    problems.add("a Human with the super forms bought cannot select Buffed (selected " + at + ")");
                }
                if (TransformationsHelper.isSelectableForm(stats, "superforms", "fullpower")) {
                    problems.add("Full Power was selectable with no mastery of Buffed (selected " + at + ")");
                }
                // The reason Full Power is held back names the needed skill and the amounts.
                String why = fullPower == null ? null : FormLocks.plain(stats, "superforms", fullPower);
                // The explanation must name the skill and form as "superforms.buffed" and contain
                // both 25 and 50.
                if (why == null || !why.contains("superforms.buffed") || !why.contains("25") || !why.contains("50")) {
                    problems.add("the held-back Full Power is not explained: " + why);
                }

                // With the gate waived: every listed form is selectable and nothing is explained
                // as held back.
                SparkingServerConfig.waiveMasteryForTest(true);
                for (String[] open : new String[][] {
                        {"superforms", "buffed"}, {"superforms", "fullpower"},
                        {"superforms", "overdrive"}, {"superforms", "solaris"},
                        {"superforms", "supernova"}, {"sageforms", "spiritbombsage"}}) {
                    if (!TransformationsHelper.isSelectableForm(stats, open[0], open[1])) {
                        problems.add("with forms.waiveMasteryRequisites on, " + open[0] + "/" + open[1]
                                + " is not selectable (selected " + at + ")");
                    }
                }
                // With the gate waived, FormLocks.plain must give null for Full Power, meaning no
                // reason to hold it back.
                if (fullPower != null && FormLocks.plain(stats, "superforms", fullPower) != null) {
                    problems.add("a waived requisite was still explained as holding Full Power back");
                }
            }
            } finally {
            SparkingServerConfig.waiveMasteryForTest(null);
            if (testedSkill != null) stats.getSkills().removeSkill(testedSkill);
            stats.getCharacter().setSelectedFormGroup(groupBefore);
            stats.getCharacter().setSelectedForm(formBefore);

            // These skills are removed rather than restored, so any levels the test character had
            // in them before are not kept.
            for (String name : new String[] {"superforms", "fistforms", "sageforms", "majinandroidforms", "legendaryforms"}) {
                stats.getSkills().removeSkill(name);
            }
            stats.getCharacter().setRace(raceBefore);
            }
        } catch (RuntimeException | LinkageError e) {
            problems.add("raised " + e);
        }
        // The success line reports how many groups were checked. The failure line joins all
        // problems with "; " into one log entry.
        if (problems.isEmpty()) {
            CysaTor.LOGGER.info("[SelfTest] Form access: the first bought form of {} form groups is listed as unlocked and selectable for its race.", checked);
        } else {
            CysaTor.LOGGER.error("[SelfTest] Form access: FAILED ({} groups) - {}", checked, String.join("; ", problems));
        }
    }
}
