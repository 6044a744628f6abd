/*
 * Decides which counter ids the ascension tree may ask for and turns those ids into numbers for
 * one player. known accepts an id from the fixed list, a Missions trigger or Renown deed enum
 * name, or a lowercase form:/technique: pattern. A Sample is built from a player, their journal
 * state and their stats; it scans form lines once, then computes each requested counter lazily and
 * memoizes it, turning any lookup failure into 0.
 */
package com.cysator.tree;

import com.butterjaffa.noeabosses.DestroyerRank;
import com.cysator.CysaTor;
import com.cysator.angelpath.AngelCareer;
import com.cysator.battlepower.BattlePowerApply;
import com.cysator.divine.AngelStaffAccess;
import com.cysator.divine.DestroyerDomains;
import com.cysator.divine.GodChamber;
import com.cysator.journal.Journal;
import com.cysator.journal.Missions;
import com.cysator.journal.Regimens;
import com.cysator.journal.Renown;
import com.cysator.kai.KaiApi;
import com.cysator.multiverse.Multiverse;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.skills.Skill;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/**
 * The allowlist of counters the ascension tree may read, and the server-side readers behind them.
 * {@link Journal} triggers, deeds and forms are read here alongside the fixed counters.
 */
public final class AscensionCounters {
    /** The fixed vocabulary; the j., deed., form: and technique: families are matched by prefix. */
    public static final List<String> FIXED = List.of(
            "c.forms", "c.mastered", "c.lines", "c.techniques", "c.skills", "c.heirs", "c.rank",
            "c.universes", "c.charted", "c.sagas", "c.quests", "c.angel", "c.destroyer",
            "c.godki", "c.bp", "c.seals",
            "c.angel_rank", "c.angel_taught", "c.angel_dishes", "c.angel_reports", "c.kai");

    private AscensionCounters() {
    }

    /** Whether a counter id may be read at all. */
    public static boolean known(String counter) {
        // Ids longer than 64 characters are rejected before any lookup, which also caps what the
        // enum and regex checks below see.
        if (counter == null || counter.isEmpty() || counter.length() > 64) {
            return false;
        }
        if (FIXED.contains(counter)) {
            return true;
        }
        if (counter.startsWith("j.")) {
            // Enum lookup is exact and case-sensitive, so the text after j. must be a
            // Missions.Trigger constant name exactly as declared; a bad name throws and becomes
            // false.
            try {
                Missions.Trigger.valueOf(counter.substring(2));
                return true;
            } catch (IllegalArgumentException none) {
                return false;
            }
        }
        if (counter.startsWith("deed.")) {
            try {
                Renown.Deed.valueOf(counter.substring(5));
                return true;
            } catch (IllegalArgumentException none) {
                return false;
            }
        }
        // Any other id must be a form: or technique: prefix followed by 2 to 40 lowercase letters,
        // digits or underscores: form:ab_1 passes, while technique:x and form:AB fail.
        return (counter.startsWith("form:") || counter.startsWith("technique:"))
                && counter.matches("[a-z]+:[a-z0-9_]{2,40}");
    }

    /** A cached set of counter readings for one player. */
    public static final class Sample {
        private final ServerPlayer player;
        private final Journal.State state;
        private final StatsData data;
        private final List<AscensionForms.Line> lines;
        /**
         * Holds every value read has returned, including the 0 from a failed lookup, so a Sample
         * reflects the player as first read; build a new Sample to see later changes.
         */
        private final Map<String, Long> cache = new HashMap<>();

        public Sample(ServerPlayer player, Journal.State state, StatsData data) {
            this.player = player;
            this.state = state;
            this.data = data;
            // Scanned once here; with no stats data the list is empty and the form and line
            // counters read 0.
            this.lines = data == null ? List.of() : AscensionForms.scan(data);
        }

        public List<AscensionForms.Line> lines() {
            return lines;
        }

        public StatsData data() {
            return data;
        }

        public Journal.State state() {
            return state;
        }

        /** The named reading, cached; 0 when it cannot be read. */
        public long read(String counter) {
            // Each id is computed at most once per Sample, and ids are not checked with known
            // here, so an id outside the vocabulary simply caches 0.
            Long hit = cache.get(counter);
            if (hit == null) {
                hit = compute(counter);
                cache.put(counter, hit);
            }
            return hit;
        }

        private long compute(String counter) {
            // Failures such as an unknown enum name, a null state or classes that fail to link are
            // logged at debug level and read as 0 instead of breaking the tree.
            try {
                if (counter.startsWith("j.")) {
                    // Mission triggers and deeds are both read from the journal state: the trigger
                    // total, or the deeds tag's integer stored under the deed's enum name.
                    return state.total(Missions.Trigger.valueOf(counter.substring(2)));
                }
                if (counter.startsWith("deed.")) {
                    return state.deeds.m_128451_(Renown.Deed.valueOf(counter.substring(5)).name());
                }
                if (counter.startsWith("form:")) {
                    String want = counter.substring(5);
                    for (AscensionForms.Line line : lines) {
                        for (AscensionForms.Form form : line.forms) {
                            // Only owned forms count, and only the form name is lowercased, so
                            // form:ab matches a form named AB or Ab; the first match returns 1,
                            // never a count.
                            if (form.owned && form.name.toLowerCase(Locale.ROOT).equals(want)) {
                                return 1;
                            }
                        }
                    }
                    return 0;
                }
                if (counter.startsWith("technique:")) {
                    String want = counter.substring(10);
                    if (data == null) {
                        return 0;
                    }
                    for (String id : data.getTechniques().getUnlockedTechniques().keySet()) {
                        // A substring match, not equality: technique:ab reads 1 if any unlocked
                        // id, once lowercased, contains ab, such as xab_y.
                        if (id != null && id.toLowerCase(Locale.ROOT).contains(want)) {
                            return 1;
                        }
                    }
                    return 0;
                }
                return switch (counter) {
                    case "c.forms" -> forms(false);
                    case "c.mastered" -> forms(true);
                    case "c.lines" -> lines.stream().filter(line -> line.level > 0).count();
                    case "c.techniques" -> data == null ? 0
                            : data.getTechniques().getUnlockedTechniques().size();
                    case "c.skills" -> skillLevels();
                    case "c.heirs" -> heirs();
                    case "c.rank" -> Renown.rank(state);
                    case "c.universes" -> universes();
                    case "c.charted" -> Renown.charted(state);
                    case "c.sagas" -> sagas();
                    case "c.quests" -> data == null || data.getPlayerQuestData() == null ? 0
                            : data.getPlayerQuestData().getCompletedQuestIds().size();
                    case "c.angel" -> AngelStaffAccess.pathStage(player);
                    case "c.destroyer" -> destroyer();
                    case "c.kai" -> KaiApi.rankOf(player);
                    case "c.angel_rank" -> AngelCareer.rank(player);
                    case "c.angel_taught" -> AngelCareer.taught(player);
                    case "c.angel_dishes" -> AngelCareer.dishCount(player);
                    case "c.angel_reports" -> AngelCareer.reports(player);
                    case "c.godki" -> GodChamber.hasGodKi(player) ? 1 : 0;
                    case "c.bp" -> BattlePowerApply.trueValue(player);
                    case "c.seals" -> seals();
                    // Every FIXED id has a case above, so this is reached only by ids that belong
                    // to no family, and they read 0.
                    default -> 0;
                };
            } catch (RuntimeException | LinkageError failure) {
                CysaTor.LOGGER.debug("[Ascension] The counter {} could not be read: {}", counter,
                        failure.toString());
                return 0;
            }
        }

        private long forms(boolean mastered) {
            long n = 0;
            for (AscensionForms.Line line : lines) {
                for (AscensionForms.Form form : line.forms) {
                    if (mastered ? form.mastered : form.owned) {
                        n++;
                    }
                }
            }
            return n;
        }

        /** The summed levels of skills that are neither form nor stack skills. */
        private long skillLevels() {
            if (data == null) {
                return 0;
            }
            // Without a skills config nothing is treated as a form or stack skill, so every
            // skill's level is summed.
            SkillsConfig skills = ConfigManager.getSkillsConfig();
            long total = 0;
            for (Skill skill : data.getSkills().getAllSkills().values()) {
                String name = skill.getName() == null ? "" : skill.getName();
                boolean form = skills != null && (skills.getFormSkills().contains(name)
                        || skills.getStackSkills().contains(name));
                if (!form) {
                    // Negative levels count as 0: non-form levels 3, -1 and 5 sum to 8.
                    total += Math.max(0, skill.getLevel());
                }
            }
            return total;
        }

        /** Regimens with at least three seals. */
        private long heirs() {
            long n = 0;
            for (Regimens.Regimen regimen : Regimens.ALL) {
                // Seal counts of 2, 3 and 5 across three regimens give 2 heirs; seals() over the
                // same three gives 10.
                if (state.seals.m_128451_(regimen.id()) >= 3) {
                    n++;
                }
            }
            return n;
        }

        private long seals() {
            long n = 0;
            for (Regimens.Regimen regimen : Regimens.ALL) {
                n += state.seals.m_128451_(regimen.id());
            }
            return n;
        }

        /** Universes 1 to 12 whose ray has its lowest bit set. */
        private long universes() {
            long n = 0;
            for (int u = 1; u <= Multiverse.COUNT; u++) {
                // Index 0 is skipped and indices 1 to 12 are read, so rays needs at least 13
                // entries; a ray of 3 counts, a ray of 2 does not.
                if ((state.rays[u] & 1) != 0) {
                    n++;
                }
            }
            return n;
        }

        private long destroyer() {
            DestroyerRank rank = DestroyerDomains.rank(player);
            // No rank reads 0; otherwise the result is the rank's position in DestroyerRank, so
            // the first constant also reads 0.
            return rank == null ? 0 : Math.max(0, rank.ordinal());
        }

        private long sagas() {
            if (data == null || data.getPlayerQuestData() == null) {
                return 0;
            }
            long n = 0;
            var quests = data.getPlayerQuestData();
            for (Saga saga : QuestRegistry.getAllSagas().values()) {
                if (done(quests, saga)) {
                    n++;
                }
            }
            return n;
        }
    }

    /** Whether a saga's final quest is completed. */
    public static boolean done(PlayerQuestData quests, Saga saga) {
        // A null or empty quest list means the saga can never read as done.
        if (saga == null || saga.getQuests() == null || saga.getQuests().isEmpty()) {
            return false;
        }
        Quest last = saga.getQuests().get(saga.getQuests().size() - 1);
        // Looked up under the key built from the saga id and the last quest's id, so a three-quest
        // saga reads done once the third quest is complete, whatever the first two say.
        return quests.isQuestCompleted(PlayerQuestData.sagaQuestKey(saga.getId(), last.getId()));
    }
}
