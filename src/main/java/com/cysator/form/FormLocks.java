/*
 * Builds the explanation shown when a form cannot be selected yet. held computes one Held record
 * from the player's stats and from the form's requisite, unlock and free-transform mastery values.
 * reason turns that record into a translatable chat line, and plain turns it into an English
 * sentence for logs. afterPurchase sends reasons to a player right after a skill level is bought.
 * Every entry point gives nothing when held finds nothing to report.
 */
package com.cysator.form;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Explains why a form is not selectable yet: which requisite form is short of mastery, how much
 * it needs and how much the player has, together with the free-transform mastery the radial menu
 * shows for the form.
 */
public final class FormLocks {

    private FormLocks() {}

    /**
     * What stands between the player and the form.
     *
     * <p>{@code group}/{@code form} name the requisite link that is reported, {@code need} what it
     * asks and {@code have} what the player shows. {@code group == null} means the form has no
     * requisite and only its free-transform mastery is reported. {@code climbable} marks a
     * requisite that is met. {@code free} and {@code own} are the form's free-transform mastery
     * and the player's own mastery of it.
     */
    private record Held(String group, String form, double need, double have,
                        boolean climbable, double free, double own) {}

    /**
     * The reason as a translatable line - for the chat.
     * Returns {@code null} when nothing is in the way.
     */
    public static Component reason(StatsData stats, String race, String group, FormConfig.FormData form) {
        // reason and plain both go through held, so they always agree on whether to report and on
        // what to report.
        Held held = held(stats, group, form);
        if (held == null) {
            return null;
        }
        // There are three keys: form_free when there is no requisite, form_climb when the
        // requisite is met, and form_locked otherwise. The climb and locked keys take the form
        // name, the requisite name, need, have, free and own, in that order.
        if (held.group() == null) {
            return Component.m_237110_("message.cysator.form_free",
                    name(race, group, form.getName()),
                    percent(held.free()), percent(held.own()));
        }
        return Component.m_237110_(held.climbable()
                        ? "message.cysator.form_climb"
                        : "message.cysator.form_locked",
                name(race, group, form.getName()),
                name(race, held.group(), held.form()),
                percent(held.need()), percent(held.have()),
                percent(held.free()), percent(held.own()));
    }

    /**
     * The same reason as plain text - for the log file and for diagnostics.
     */
    public static String plain(StatsData stats, String group, FormConfig.FormData form) {
        Held held = held(stats, group, form);
        if (held == null) {
            return null;
        }
        // Free-transform mastery of the form next to the player's own mastery of it.
        String radial = "the radial menu lists it at " + percent(held.free())
                + "% mastery of its own (you have " + percent(held.own()) + "%)";
        if (held.group() == null) {
            return radial;
        }
        // The requisite is shown as the raw group.form pair from the link, not as a translated
        // name.
        String from = held.group() + "." + held.form();
        return held.climbable()
                ? "climbable: transform again from " + from + " ("
                        + percent(held.have()) + "% of " + percent(held.need()) + "% asked); " + radial
                : "held back: " + from + " must reach " + percent(held.need())
                        + "% mastery (you have " + percent(held.have()) + "%) before you can climb to it; "
                        + radial;
    }

    /**
     * Null when nothing is reported: no stats or form, mastery requisites waived, creative mode,
     * a form that is already selectable, or one without requisite and free-transform mastery.
     */
    private static Held held(StatsData stats, String group, FormConfig.FormData form) {
        // Waived requisites, or missing stats or form, end the check before any mastery lookup.
        if (stats == null || form == null || SparkingServerConfig.waiveMasteryRequisites()) {
            return null;
        }
        Player player = stats.getPlayer();
        if (player != null && player.m_7500_()) {
            return null;
        }
        // A form that is already selectable needs no explanation, whatever its requisites say.
        if (TransformationsHelper.isSelectableForm(stats, group, form.getName())) {
            return null;
        }
        // A null free-transform mastery counts as 0. For a form without a requisite, that means
        // nothing is reported.
        double free = form.getAllowFreeTransformOnMastery() != null
                ? form.getAllowFreeTransformOnMastery() : 0.0;
        // The player's own mastery is the higher of the normal and stack masteries, e.g. 40 and 55
        // give 55. Each requisite link below uses the same rule.
        double own = Math.max(stats.getCharacter().getFormMasteries().getMastery(group, form.getName()),
                stats.getCharacter().getStackFormMasteries().getMastery(group, form.getName()));

        String required = form.getFormRequisite();
        double need = form.getUnlockOnMastery() != null ? form.getUnlockOnMastery() : 0.0;
        // A null, zero or negative unlock mastery is treated as no requisite, because any mastery
        // would already meet it.
        if (required == null || required.isBlank() || need <= 0.0) {
            // No requisite: only the free-transform mastery is left to report.
            return free > 0.0 ? new Held(null, null, 0.0, 0.0, false, free, own) : null;
        }
        // Any other requisite type, null included, is read as all-of.
        boolean anyOf = "any".equalsIgnoreCase(form.getFormRequisiteType());
        // Links are "group.form", separated by commas; malformed links are skipped.
        String shortGroup = null;
        String shortForm = null;
        double have = 0.0;
        boolean unmet = false;
        boolean metAny = false;
        for (String link : required.split(",")) {
            link = link.trim();
            int dot = link.indexOf('.');
            // The dot must be neither first nor last, so ".x", "x." and "x" are skipped. "a.b.c"
            // splits at the first dot into group a and form b.c.
            if (dot <= 0 || dot >= link.length() - 1) {
                continue;
            }
            String requiredGroup = link.substring(0, dot);
            String requiredForm = link.substring(dot + 1);
            double mastered = Math.max(
                    stats.getCharacter().getFormMasteries().getMastery(requiredGroup, requiredForm),
                    stats.getCharacter().getStackFormMasteries().getMastery(requiredGroup, requiredForm));
            if (shortGroup == null) {
                // remember the first link as the one to report
                shortGroup = requiredGroup;
                shortForm = requiredForm;
                have = mastered;
            }
            // A link is met when its mastery reaches the need or goes beyond it, e.g. need 50 with
            // mastery 50.
            if (mastered >= need) {
                if (anyOf && !metAny) {
                    shortGroup = requiredGroup;
                    shortForm = requiredForm;
                    have = mastered;
                }
                metAny = true;
                continue;
            }
            unmet = true;
            // All-of stops at the first short link and reports it. Any-of keeps scanning, because
            // a later link may still meet the need, and reports the first met link, else the first link.
            if (!anyOf) {
                shortGroup = requiredGroup;
                shortForm = requiredForm;
                have = mastered;
                break;
            }
        }
        // Reached only when every link was malformed, so there is no link to name.
        if (shortGroup == null) {
            return null;
        }
        // An all-of gate is held by its first short link, an any-of gate only when no link met the need.
        boolean blocked = anyOf ? !metAny : unmet;
        return new Held(shortGroup, shortForm, need, have, !blocked, free, own);
    }

    private static Component name(String race, String group, String form) {
        return Component.m_237115_("race.dragonminez." + race.toLowerCase(Locale.ROOT) + ".form."
                + group.toLowerCase(Locale.ROOT) + "." + form.toLowerCase(Locale.ROOT));
    }

    /** "30", or "12.5" - whole numbers without decimals, others with one decimal place. */
    private static String percent(double value) {
        // Whole values print without a decimal point, e.g. 30.0 gives "30". Other values round to
        // one decimal with a dot in any locale, e.g. 12.34 gives "12.3".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * After a skill purchase: for up to three forms that the skill's new level unlocks but that
     * are still held back, tells the player why.
     */
    public static void afterPurchase(ServerPlayer player, StatsData stats, String skill) {
        // Returns quietly on any null input, so callers need no checks of their own.
        if (player == null || stats == null || skill == null) {
            return;
        }
        if (SparkingServerConfig.waiveMasteryRequisites()) {
            return;
        }
        try {
            String race = stats.getCharacter().getRace();
            Map<String, FormConfig> groups = ConfigManager.getAllFormsForRace(race);
            if (groups == null) {
                return;
            }
            // Only forms whose unlock skill level equals exactly the level just reached are
            // considered, so forms unlocked at lower levels are not announced again.
            int level = stats.getSkills().getSkillLevel(skill);
            int said = 0;
            for (Map.Entry<String, FormConfig> entry : groups.entrySet()) {
                FormConfig group = entry.getValue();
                if (group == null || group.getForms() == null || group.getFormType() == null) {
                    continue;
                }
                // Groups are matched to the purchased skill through the skill name of their form
                // type, compared without regard to case.
                String type = TransformationsHelper.getSkillNameForType(group.getFormType());
                if (type == null || !type.equalsIgnoreCase(skill)) {
                    continue;
                }
                for (FormConfig.FormData form : group.getForms().values()) {
                    // said caps the messages at three across all groups. The remaining forms are
                    // still iterated but never reported.
                    if (said < 3 && form.getUnlockOnSkillLevel() != null
                            && form.getUnlockOnSkillLevel().intValue() == level) {
                        Component why = reason(stats, race, entry.getKey(), form);
                        if (why != null) {
                            // Only forms with a non-null reason are sent and counted toward the
                            // cap.
                            player.m_213846_(why);
                            said++;
                        }
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // an explanation must never break a purchase
        }
    }
}
