/*
 * Gathers, for each race id, the facts the race chooser shows, reading translations, the race
 * character and stats configs, the forms config and, when present, a racial-skill registry reached
 * by reflection. The entry point is all, which first averages each race's class stat scalings and
 * records the roster-wide maximum per stat. It then builds each entry, so that share can be
 * normalised against that maximum. A race whose build throws gets a placeholder with empty text
 * and no growth. bestAt works afterwards on the finished map to pick up to two stats a race
 * clearly leads on.
 */
package com.cysator.client.race;

import com.cysator.CysaTor;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.RaceStatsConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The facts one race contributes to the chooser page: its display name and accent colour, its description, the name and
 * description of its racial ability, the shape of its growth, and the labels of the form groups it carries.
 *
 * <p>Gathering is defensive: a race whose facts cannot be gathered gets a plain entry with empty text instead of
 * breaking the whole page.
 */
@OnlyIn(Dist.CLIENT)
public final class RaceFacts {

    /** The six stats, in the order of the growth and share arrays. */
    public enum Stat {
        /**
         * Declaration order is the index used by growth, share and bestAt: growth fills slots 0 to
         * 5 in this same order, so reordering the constants would mislabel every stat.
         */
        STRENGTH("strength"), STRIKE("strike"), DEFENSE("defense"), VITALITY("vitality"), KI_POWER("ki_power"), ENERGY("energy");
        public final String key;
        Stat(String key) { this.key = key; }
    }

    /**
     * The race id as passed to all, also used as the name when no translation exists.
     */
    public final String id;
    public final String name;
    /** Accent colour, RGB without alpha. */
    public final int colour;
    public final String description;
    public final String abilityName;
    /** What the racial ability does, or empty when no text is available. */
    public final String abilityText;
    /** Six stat scalings in {@link Stat} order, averaged over the race's classes, or {@code null} when none could be read. */
    public final float[] growth;
    /** Each stat divided by the best across the roster, so the shapes share one 0..1 scale. */
    public final float[] share;
    /**
     * Labels of the race's form groups, each listed once, in the forms map's iteration order;
     * empty when there are none or gathering failed.
     */
    public final List<String> forms;
    /** {@code null} when the race has no character config. */
    public final Boolean tail;
    /**
     * Like tail, null rather than false when the race has no character config, so a caller can
     * tell unknown from no.
     */
    public final Boolean gendered;

    private RaceFacts(String id, String name, int colour, String description, String abilityName, String abilityText,
                      float[] growth, float[] share, List<String> forms, Boolean tail, Boolean gendered) {
        this.id = id;
        this.name = name;
        this.colour = colour;
        this.description = description;
        this.abilityName = abilityName;
        this.abilityText = abilityText;
        this.growth = growth;
        this.share = share;
        this.forms = forms;
        this.tail = tail;
        this.gendered = gendered;
    }

    /**
     * Two passes are needed because share divides by the per-stat maximum over every race, which
     * is only known once all growths are read. best starts at zero, so a stat whose scalings are
     * all zero or negative keeps a zero maximum and gets a share of 0. A duplicate id overwrites
     * the same map key. Example: strength growths 1.2 and 0.8 give best 1.2 and shares 1.0 and
     * about 0.67.
     */
    public static Map<String, RaceFacts> all(List<String> races) {
        Map<String, float[]> raw = new HashMap<>();
        float[] best = new float[Stat.values().length];
        for (String race : races) {
            float[] g = growth(race);
            raw.put(race, g);
            // A race without growth still gets a null entry in raw, so build receives null for it
            // and leaves share null.
            if (g == null) continue;
            for (int i = 0; i < best.length; i++) best[i] = Math.max(best[i], g[i]);
        }

        Map<String, RaceFacts> out = new HashMap<>();
        for (String race : races) {
            // Only RuntimeException is caught; the failure is logged with the race id and the race
            // still gets an entry, so the result has a key for every listed race.
            try {
                out.put(race, build(race, raw.get(race), best));
            } catch (RuntimeException broken) {
                CysaTor.LOGGER.warn("[RaceChooser] facts of race '{}' could not be gathered", race, broken);
                // Placeholder: the id as name, a fixed accent, empty texts, no growth or share, no
                // forms, and unknown tail and gender.
                out.put(race, new RaceFacts(race, race, 0x6BE7FF, "", "", "", null, null, List.of(), null, null));
            }
        }
        return out;
    }

    private static RaceFacts build(String id, float[] growth, float[] best) {
        String langKey = "race.dragonminez." + id;
        // Falls back to the raw id when no translation exists for the race key.
        String name = I18n.m_118936_(langKey) ? I18n.m_118938_(langKey, new Object[0]) : id;
        RaceCharacterConfig rc = ConfigManager.getRaceCharacter(id);
        // Passed the unstripped name, which may still begin with a colour code.
        int colour = colourOf(name, rc);
        // The colour has been read from the name; the shown name drops the legacy formatting codes.
        name = ChatFormatting.m_126649_(name);
        // A name made only of formatting codes strips to blank, so the id is shown instead.
        if (name == null || name.isBlank()) name = id;

        // Empty when untranslated; otherwise formatting is removed and wrapped lines joined.
        String description = I18n.m_118936_(langKey + ".desc")
                ? strip(I18n.m_118938_(langKey + ".desc", new Object[0])) : "";

        // Without a character config or a racial skill key, the ability name and text stay empty
        // strings, never null.
        String racialKey = rc == null ? null : rc.getRacialSkill();
        String abilityName = "";
        String abilityText = "";
        if (racialKey != null && !racialKey.isEmpty()) {
            abilityName = abilityName(racialKey);
            abilityText = abilityText(racialKey);
        }

        float[] share = null;
        if (growth != null) {
            share = new float[growth.length];
            for (int i = 0; i < growth.length; i++) {
                // Growth over the roster maximum, clamped to 0..1; a zero or negative maximum
                // gives 0 instead of dividing. Example: 0.9 against a best of 1.2 gives 0.75.
                share[i] = best[i] <= 0f ? 0f : Math.max(0f, Math.min(1f, growth[i] / best[i]));
            }
        }

        Boolean tail = rc == null ? null : rc.getHasSaiyanTail();
        Boolean gendered = rc == null ? null : rc.getHasGender();

        return new RaceFacts(id, name, colour, description, abilityName, abilityText,
                growth, share, forms(id), tail, gendered);
    }

    /**
     * The accent. A legacy colour code at the start of the translated name is preferred; otherwise the race's default
     * aura colour is read, and a neutral accent is the last resort.
     */
    private static int colourOf(String name, RaceCharacterConfig rc) {
        if (name != null && name.length() >= 2 && name.charAt(0) == '\u00a7') {
            ChatFormatting formatting = ChatFormatting.m_126645_(name.charAt(1));
            if (formatting != null && formatting.m_126665_() != null) {
                // Masked to 24 bits to match the RGB-without-alpha field.
                return formatting.m_126665_() & 0xFFFFFF;
            }
        }
        if (rc != null && rc.getDefaultAuraColor() != null) {
            try {
                // Accepts the hex with or without a leading '#', so '#FF8800' parses to 0xFF8800;
                // anything unparsable throws and ends at the neutral accent.
                String hex = rc.getDefaultAuraColor().trim();
                if (hex.startsWith("#")) hex = hex.substring(1);
                return (int) Long.parseLong(hex, 16) & 0xFFFFFF;
            } catch (NumberFormatException ignored) {
                // Fall through to the neutral accent.
            }
        }
        // Used when neither the name nor the aura colour yields an accent.
        return 0x35E0FF;
    }

    /** Removes the formatting codes and joins wrapped lines into one. */
    private static String strip(String text) {
        String plain = ChatFormatting.m_126649_(text);
        // A null result becomes empty; newlines become spaces and U+FFFD replacement characters
        // become hyphens before trimming.
        return plain == null ? "" : plain.replace('\n', ' ').replace('\uFFFD', '-').trim();
    }

    /**
     * The ability's name: the title of the matching revamp racial skill when that is present, otherwise the
     * {@code skill.dragonminez.racial_X} translation, or empty.
     */
    private static String abilityName(String id) {
        String key = "skill.dragonminez.racial_" + id;

        // The registry's skill title takes precedence over the translation.
        String revamp = revamp(id, false);
        if (revamp != null) return strip(revamp);

        return I18n.m_118936_(key) ? strip(I18n.m_118938_(key, new Object[0])) : "";
    }

    /**
     * What the ability does: the race-selection description of the matching revamp racial skill when that is present,
     * otherwise the {@code skill.dragonminez.racial_X.desc} translation filled with the configured numbers, or empty.
     */
    private static String abilityText(String id) {
        String revamp = revamp(id, true);
        if (revamp != null) return strip(revamp);

        String key = "skill.dragonminez.racial_" + id + ".desc";
        if (!I18n.m_118936_(key)) return "";

        // The numbers come from the server config, so the sentence follows the configured values.
        GeneralServerConfig.RacialSkillsConfig racial = ConfigManager.getServerConfig().getRacialSkills();
        // Each race's argument order must match the placeholders of its translation; races not
        // listed get no arguments.
        Object[] args = switch (id) {
            // Ratios become whole percents, e.g. a health regen of 0.25 shows as 25.
            case "saiyan" -> new Object[]{percent(racial.getSaiyanZenkaiHealthRegen() * 100),
                    percent(racial.getSaiyanZenkaiStatBoost() * 100), racial.getSaiyanZenkaiCooldownSeconds(),
                    racial.getSaiyanZenkaiAmount(), racial.getSaiyanZenkaiMinLevel()};
            case "namekian" -> new Object[]{percent(racial.getNamekianAssimilationHealthRegen() * 100),
                    percent(racial.getNamekianAssimilationStatBoost() * 100), racial.getNamekianAssimilationAmount()};
            case "majin" -> new Object[]{percent(racial.getMajinAbsorptionHealthRegen() * 100),
                    percent(racial.getMajinAbsorptionStatCopy() * 100), racial.getMajinAbsorptionAmount()};
            // Multipliers are shown as their gain over 1, e.g. a boost of 1.15 shows as 15.
            case "human" -> new Object[]{percent((racial.getHumanKiRegenBoost() - 1.0) * 100)};
            case "bioandroid" -> new Object[]{percent(racial.getBioAndroidDrainRatio() * 100),
                    racial.getBioAndroidCooldownSeconds()};
            case "frostdemon" -> new Object[]{percent((racial.getFrostDemonTPBoost() - 1.0) * 100)};
            default -> new Object[0];
        };
        try {
            // Placeholders are filled when the component is turned into a string, which is where a
            // mismatch would throw.
            return strip(Component.m_237110_(key, args).getString());
        } catch (RuntimeException broken) {
            // A description that no longer fits its numbers falls back to the unfilled text.
            return strip(I18n.m_118938_(key, new Object[0]));
        }
    }

    private static Integer percent(double value) {
        // Rounded to the nearest whole number and boxed so it can sit among the Object arguments.
        return (int) Math.round(value);
    }

    /**
     * The text of the matching custom racial skill from {@code com.dmzrevamp.racial}, or {@code null} when that is
     * absent or does not answer. Reflective, because those classes only exist when the revamp is installed.
     */
    private static String revamp(String raceId, boolean description) {
        try {
            // Both classes are looked up on every call; a missing one throws
            // ClassNotFoundException and the method yields null.
            Class<?> registry = Class.forName("com.dmzrevamp.racial.CustomRacialSkillRegistry");
            Class<?> skill = Class.forName("com.dmzrevamp.racial.CustomRacialSkill");
            // bootstrap runs before every get, so the registry is filled before it is queried;
            // both are static, hence the null receiver.
            registry.getMethod("bootstrap").invoke(null);
            Object found = registry.getMethod("get", String.class).invoke(null, raceId);
            if (found == null) return null;
            Method accessor = skill.getMethod(description ? "getRaceSelectionDescription" : "getSkillTitle");
            Object text = accessor.invoke(found);
            // Only a Component result counts; any other value yields null, sending the caller to
            // its translation fallback.
            return text instanceof Component c ? c.getString() : null;
        } catch (ClassNotFoundException absent) {
            // Not the revamp.
        } catch (ReflectiveOperationException | RuntimeException broken) {
            // A revamp that is present but answers differently must not cost this panel its label.
        }
        return null;
    }

    /**
     * The six stat scalings, averaged across the race's classes. {@code null} when the race has no stat config, no
     * classes, or no class with scalings.
     */
    private static float[] growth(String raceId) {
        RaceStatsConfig rs = ConfigManager.getRaceStats(raceId);
        // No stats config, or a null or empty class map, leaves growth null.
        if (rs == null || rs.getClasses() == null || rs.getClasses().isEmpty()) return null;

        float[] sum = new float[Stat.values().length];
        int counted = 0;
        for (RaceStatsConfig.ClassStats cls : rs.getClasses().values()) {
            RaceStatsConfig.StatScaling scaling = cls == null ? null : cls.getStatScaling();
            // Classes without scaling are skipped and not counted, so they don't pull the average
            // toward zero; a single missing scaling counts as 0 through num.
            if (scaling == null) continue;
            sum[0] += num(scaling.getStrengthScaling());
            sum[1] += num(scaling.getStrikePowerScaling());
            sum[2] += num(scaling.getDefenseScaling());
            sum[3] += num(scaling.getVitalityScaling());
            sum[4] += num(scaling.getKiPowerScaling());
            sum[5] += num(scaling.getEnergyScaling());
            counted++;
        }
        if (counted == 0) return null;
        // Example: two classes with strength 1.0 and 1.4 average to 1.2.
        for (int i = 0; i < sum.length; i++) sum[i] /= counted;
        return sum;
    }

    private static float num(Double value) {
        return value == null ? 0f : value.floatValue();
    }

    /**
     * Labels of the race's form groups from the forms config. A group with no forms is dropped, and each label is
     * listed once.
     */
    private static List<String> forms(String raceId) {
        List<String> out = new ArrayList<>();
        Map<String, FormConfig> byGroup = ConfigManager.getAllFormsForRace(raceId);
        // No forms map gives an empty list.
        if (byGroup == null) return out;

        for (Map.Entry<String, FormConfig> entry : byGroup.entrySet()) {
            FormConfig group = entry.getValue();
            if (group == null || group.getForms() == null || group.getForms().isEmpty()) continue;
            // First translated group key wins; without one the label is made from the group id.
            String label = "";
            for (String key : new String[]{
                    "race.dragonminez." + raceId + ".group." + entry.getKey(),
                    "race.dragonminez.stack.group." + entry.getKey(),
                    "group." + entry.getKey()}) {
                if (I18n.m_118936_(key)) { label = strip(I18n.m_118938_(key, new Object[0])); break; }
            }
            if (label.isEmpty()) label = words(entry.getKey());
            // Two groups that resolve to the same label add it once; order follows the map's
            // iteration.
            if (!label.isEmpty() && !out.contains(label)) out.add(label);
        }
        return out;
    }

    /** "majin_forms" to "Majin forms". */
    private static String words(String id) {
        String s = id == null ? "" : id.toLowerCase(Locale.ROOT).replace('_', ' ').trim();
        // Example: 'majin_forms' lowers to 'majin forms', is rebuilt as 'majin' plus ' forms',
        // then capitalised to 'Majin forms'; 'majinforms' also becomes 'Majin forms'. A bare
        // 'forms' is only capitalised.
        if (s.endsWith("forms") && s.length() > 5) s = s.substring(0, s.length() - 5).trim() + " forms";
        return s.isEmpty() ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Up to two stats this race leads on, each clearing the roster mean by a small margin so the list stays empty for
     * an even race rather than crowning an arbitrary top two.
     */
    public static List<Stat> bestAt(RaceFacts race, Map<String, RaceFacts> all) {
        List<Stat> out = new ArrayList<>();
        // A race without growth leads on nothing.
        if (race.growth == null) return out;
        Stat[] stats = Stat.values();
        float[] lead = new float[stats.length];
        for (int i = 0; i < stats.length; i++) {
            float sum = 0f;
            int counted = 0;
            for (RaceFacts other : all.values()) {
                if (other.growth == null) continue;
                sum += other.growth[i];
                counted++;
            }
            float mean = counted == 0 ? 0f : sum / counted;
            // The lead is this race's ratio to the roster mean for the stat, counting only races
            // with growth, this race included; a non-positive mean gives 0. Example: 1.3 against a
            // mean of 1.0 is a lead of 1.3.
            lead[i] = mean <= 0f ? 0f : race.growth[i] / mean;
        }
        // Take the two biggest leads, each above the mean by more than 4%.
        for (int pick = 0; pick < 2; pick++) {
            int at = -1;
            for (int i = 0; i < stats.length; i++) {
                // Each pass takes the largest unchosen lead above 1.04; on a tie the earlier stat
                // stays because the comparison is strict.
                if (lead[i] > 1.04f && (at < 0 || lead[i] > lead[at]) && !out.contains(stats[i])) at = i;
            }
            // Stops as soon as no stat clears the margin, so the list holds zero, one or two
            // stats.
            if (at < 0) break;
            out.add(stats[at]);
        }
        return out;
    }
}
