/*
 * Manages a separate cellmax form group for bioandroids, unlocked by its own skill instead of
 * level 5 of the superforms skill in the bioevolution group. decide() holds the pure eligibility
 * rule. grant() and revoke() change the player's skills and then send a ProgressionSyncS2C to the
 * player and everyone tracking them. diagnose() builds a one-line report of every config and stat
 * bearing on the unlock. On each login migrate() moves bioandroids off the old model: it repoints
 * the selected form, grants the skill to anyone who bought the old level or has mastery in the old
 * form, and copies that mastery.
 */
package com.cysator.form;

import com.cysator.CysaTor;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.stats.skills.Skills;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cell Max als eigene Formgruppe "cellmax" mit eigenem Skill, statt als
 * fünfte Stufe von Bio-Evolution.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class CellMax {
    /**
     * GROUP and SKILL share the value "cellmax", and FORM is the form name in both the old and the
     * new group.
     */
    public static final String GROUP = "cellmax";
    public static final String FORM = "corruptedgiant";
    public static final String SKILL = "cellmax";

    /** Das frühere Freischalt-Modell, das wir aufräumen. */
    static final String OLD_GROUP = "bioevolution";
    static final String OLD_SKILL = "superforms";
    static final int OLD_LEVEL = 5;

    /** Preis, mit dem die Form nicht kaufbar ist. */
    public static final int LOCKED_PRICE = Integer.MAX_VALUE;

    private CellMax() {}

    /**
     * The checks run in a fixed order, so a missing character beats race and race beats skill
     * level. The race match ignores case: (true, "BioAndroid", 0) gives GRANTED, (true, "saiyan",
     * 3) gives NOT_BIOANDROID and (true, "bioandroid", 1) gives ALREADY.
     */
    public static Outcome decide(boolean hasCharacter, String race, int cellMaxLevel) {
        if (!hasCharacter) return Outcome.NO_CHARACTER;
        if (!"bioandroid".equalsIgnoreCase(race)) return Outcome.NOT_BIOANDROID;
        return cellMaxLevel >= 1 ? Outcome.ALREADY : Outcome.GRANTED;
    }

    /**
     * Schaltet den Cell-Max-Skill für einen Bioandroiden frei und
     * synchronisiert den Fortschritt zum Client.
     */
    public static Outcome grant(ServerPlayer player, StatsData data) {
        // Besides character and skills, a status with a created character is required. When any
        // piece is missing the result is NO_CHARACTER, and the race and level passed along are
        // placeholders that decide() never reads.
        boolean hasCharacter = data != null
                && data.getCharacter() != null
                && data.getSkills() != null
                && data.getStatus() != null
                && data.getStatus().isHasCreatedCharacter();
        Outcome outcome = decide(
                hasCharacter,
                hasCharacter ? data.getCharacter().getRaceName() : "",
                hasCharacter ? data.getSkills().getSkillLevel(SKILL) : 0);
        // Only GRANTED goes on to change anything; every other outcome returns with the data
        // untouched and no packet sent.
        if (outcome != Outcome.GRANTED) return outcome;

        Skills skills = data.getSkills();
        // Registers the skill with a default of 1 when its max level is below 1, so the skill has
        // a max of at least 1 before its level is set.
        if (skills.getMaxSkillLevel(SKILL) < 1) {
            skills.registerDefaultSkill(SKILL, 1);
        }
        skills.setSkillLevel(SKILL, 1);
        NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(player), player);
        return Outcome.GRANTED;
    }

    /** Eine Zeile mit allem, was die Freischaltung von Cell Max beeinflusst. */
    public static String diagnose(ServerPlayer player, StatsData data) {
        // Returns a fixed text instead of failing when the basic data is absent.
        if (data == null || data.getCharacter() == null || data.getSkills() == null) {
            return "no DragonMineZ character data";
        }
        String race = data.getCharacter().getRaceName();
        Skill skill = data.getSkills().getSkill(SKILL);
        SkillsConfig skillsConfig = ConfigManager.getSkillsConfig();
        // Either config may be null, and every dependent field then prints "-" or "no race config"
        // instead.
        FormConfig group = ConfigManager.getFormGroup(race, GROUP);
        RaceCharacterConfig raceConfig = ConfigManager.getRaceCharacter(race);
        List<String> unlocked = new ArrayList<>();
        for (FormConfig.FormData f : TransformationsHelper.getUnlockedForms(data, race, GROUP)) {
            unlocked.add(f.getName());
        }
        List<String> selectable = TransformationsHelper.getSelectableFormNames(data, race, GROUP);
        FormConfig.FormData form = group == null ? null : group.getForm(FORM);
        // Locale.ROOT keeps the mastery printed with a dot and one decimal, e.g. 12.5, whatever
        // the server locale. perfectMastery is read from the old bioevolution group.
        return String.format(Locale.ROOT,
                "race=%s skill=%s formSkills.has=%s allowedForRace=%s racePrices=%s group=%s formType=%s form=%s unlockLevel=%s requisite=%s needMastery=%s perfectMastery=%.1f stackable=%s unlocked=%s selectable=%s selected=%s.%s androidUpgraded=%s creative=%s",
                race,
                skill == null ? "none" : skill.getLevel() + "/" + skill.getMaxLevel(),
                skillsConfig != null && skillsConfig.getFormSkills().contains(SKILL),
                skillsConfig != null && skillsConfig.isSkillAllowedForRace(SKILL, race),
                raceConfig == null ? "no race config" : Arrays.toString(raceConfig.getFormSkillTpCosts(SKILL)),
                group != null,
                group == null ? "-" : group.getFormType(),
                form != null,
                form == null ? "-" : form.getUnlockOnSkillLevel(),
                form == null ? "-" : form.getFormRequisite(),
                form == null ? "-" : form.getUnlockOnMastery(),
                data.getCharacter().getFormMasteries().getMastery(OLD_GROUP, "perfect"),
                form == null ? "-" : form.getFormStackable(),
                unlocked,
                selectable,
                data.getCharacter().getSelectedFormGroup(),
                data.getCharacter().getSelectedForm(),
                data.getStatus().isAndroidUpgraded(),
                player.m_7500_());
    }

    /** Entfernt den Cell-Max-Skill wieder. */
    public static boolean revoke(ServerPlayer player, StatsData data) {
        // Returns false without any change when there is nothing to remove, so a second revoke
        // does nothing.
        if (data == null || data.getSkills() == null || data.getSkills().getSkillLevel(SKILL) < 1) {
            return false;
        }
        // The whole skill entry is removed rather than lowered, and clients are synced right
        // after.
        data.getSkills().removeSkill(SKILL);
        NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(player), player);
        return true;
    }

    // ───────────────────────── Migration ──────────────────────────────────

    // Beim Einloggen wird geprüft, ob der Spieler Cell Max noch im alten Modell hat.
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // When NoeaCompat.skip reports true for the old group, no migration runs at login.
        if (NoeaCompat.skip(OLD_GROUP)) return;
        if (event.getEntity() instanceof ServerPlayer player) {
            // Only server players whose stats capability is present are migrated; any other login
            // passes unchanged.
            StatsProvider.get(StatsCapability.INSTANCE, player)
                    .ifPresent(stats -> migrate(player, stats));
        }
    }

    /**
     * Überträgt Cell Max bei Bioandroiden aus dem alten Modell (bioevolution,
     * superforms Stufe 5) auf die Gruppe cellmax, samt gewählter Form und Mastery.
     */
    static void migrate(ServerPlayer player, StatsData data) {
        if (data == null || data.getCharacter() == null || data.getSkills() == null) return;
        if (!"bioandroid".equalsIgnoreCase(data.getCharacter().getRaceName())) return;

        // Gewählte Form auf die neue Gruppe umstellen.
        com.dragonminez.common.stats.character.Character character = data.getCharacter();
        // This runs before the grant check on every login, so a bioandroid who still has
        // bioevolution.corruptedgiant selected is moved even if the skill was granted earlier.
        // Both comparisons ignore case.
        if (OLD_GROUP.equalsIgnoreCase(character.getSelectedFormGroup())
                && FORM.equalsIgnoreCase(character.getSelectedForm())) {
            character.setSelectedFormGroup(GROUP);
            character.setSelectedForm(FORM);
            CysaTor.LOGGER.info("[Forms] {}'s selected form moved from {}.{} to {}.{}.",
                    player.m_36316_().getName(), OLD_GROUP, FORM, GROUP, FORM);
        }

        // An already granted skill ends the migration here, which limits it to one grant and one
        // chat message per player. Later logins only log a diagnosis when the group still shows no
        // unlocked form.
        if (data.getSkills().getSkillLevel(SKILL) >= 1) {
            // Schon erteilt: nur melden, wenn die Form trotzdem nicht
            // freigeschaltet ist.
            if (TransformationsHelper.getUnlockedForms(data,
                    data.getCharacter().getRaceName(), GROUP).isEmpty()) {
                CysaTor.LOGGER.warn("[Forms] Cell Max is granted but not unlocked for {}: {}",
                        player.m_36316_().getName(), diagnose(player, data));
            }
            return;
        }

        // Übertragen wird nur, wer die alte Stufe gekauft oder Mastery darin hat.
        boolean boughtOld = data.getSkills().getSkillLevel(OLD_SKILL) >= OLD_LEVEL;
        double oldMastery = data.getCharacter().getFormMasteries().getMastery(OLD_GROUP, FORM);
        if (!boughtOld && oldMastery <= 0.0) return;
        // grant() checks character, status and race again; any outcome other than GRANTED stops
        // here, before mastery is copied or the player is told.
        if (grant(player, data) != Outcome.GRANTED) return;

        // Bisherige Mastery in die neue Gruppe übernehmen.
        if (oldMastery > 0.0) {
            // The old bioevolution mastery stays in place; only a copy is written to the new
            // group.
            data.getCharacter().getFormMasteries().setMastery(SKILL, FORM, oldMastery, 100.0D);
        }
        // The chat text comes from a translation key and is shown in gold.
        player.m_213846_(Component.m_237115_("message.cysator.cellmax.migrated")
                .m_130940_(ChatFormatting.GOLD));
        CysaTor.LOGGER.info("[Forms] {} had Cell Max as Bio-Evolution 5 (level {}, mastery {}) - moved to the cellmax side branch.",
                player.m_36316_().getName(),
                data.getSkills().getSkillLevel(OLD_SKILL), oldMastery);
    }

    /**
     * Result of decide() and grant(); from grant(), only GRANTED means this call set the skill.
     */
    public enum Outcome { GRANTED, ALREADY, NOT_BIOANDROID, NO_CHARACTER }
}
