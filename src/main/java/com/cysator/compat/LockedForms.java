/*
 * Ties each level of a DMZ skill to the quest that must be completed to hold it, and lowers skills
 * above what has been earned. A bundled JSON table is read lazily into two lowercase-keyed maps,
 * one per race and one general. requirement and governed read these maps after calling load(), and
 * enforce walks every governed skill level by level, asking requirement and met at each step.
 * Enforcement runs on login for server players when the locked-transformations mod is loaded. When
 * anything drops, it syncs stats to the player and its trackers and sends a red notice.
 */
package com.cysator.compat;

import com.cysator.CysaTor;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * DMZ Locked Transformations support: a data table tying each form (skill)
 * level to the quest that earns it, optionally per race, and a login sweep
 * that enforces it.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class LockedForms {

    public static final String MOD = "dmzlockedtransformations";

    private static final String TABLE = "/cysator/compat/locked_transformations.json";

    // race -> skill -> [quest per level, index 0 = level 1]; null until loaded.
    private static Map<String, Map<String, List<String>>> races;
    private static Map<String, List<String>> skills;

    private LockedForms() {}

    public static boolean present() {
        return ModList.get() != null && ModList.get().isLoaded(MOD);
    }

    /**
     * Runs at most once, because skills becomes non-null before any reading. A missing resource or
     * a parse error leaves the maps empty or partly filled and is not retried. Keys are lowercased
     * so lookups ignore case.
     */
    private static synchronized void load() {
        if (skills != null) return;
        races = new HashMap<>();
        skills = new HashMap<>();
        try (InputStream in = LockedForms.class.getResourceAsStream(TABLE)) {
            if (in == null) return;
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.has("races")) {
                for (var race : root.getAsJsonObject("races").entrySet()) {
                    Map<String, List<String>> bySkill = new HashMap<>();
                    for (var skill : race.getValue().getAsJsonObject().entrySet()) {
                        bySkill.put(skill.getKey().toLowerCase(Locale.ROOT), quests(skill.getValue()));
                    }
                    races.put(race.getKey().toLowerCase(Locale.ROOT), bySkill);
                }
            }
            if (root.has("skills")) {
                for (var skill : root.getAsJsonObject("skills").entrySet()) {
                    skills.put(skill.getKey().toLowerCase(Locale.ROOT), quests(skill.getValue()));
                }
            }
        } catch (Exception e) {
            CysaTor.LOGGER.error("[LockedForms] Could not read {}: {}", TABLE, e.toString());
        }
    }

    /**
     * Each array element becomes one trimmed quest id, kept in order so that position 0 is level
     * 1. A value that is not an array throws, and load() catches it.
     */
    private static List<String> quests(JsonElement element) {
        List<String> out = new ArrayList<>();
        for (JsonElement quest : element.getAsJsonArray()) {
            out.add(quest.getAsString().trim());
        }
        return out;
    }

    /**
     * The quest that earns {@code skill} level {@code level} for {@code race},
     * or an empty string when nothing is declared or the declared quest is not
     * registered. A race entry wins over the skill entry, and a race without an
     * entry for the skill falls back to the skill entry.
     */
    public static String requirement(String skill, int level, String race) {
        load();
        if (skill == null || level < 1) return "";
        String key = skill.toLowerCase(Locale.ROOT);
        List<String> list = null;
        // A race entry replaces the whole skill list rather than merging per level. If race saiyan
        // lists two quests for a skill and the general table lists three, level 3 for saiyan
        // returns an empty string.
        Map<String, List<String>> byRace = race == null ? null : races.get(race.toLowerCase(Locale.ROOT));
        if (byRace != null) list = byRace.get(key);
        if (list == null) list = skills.get(key);
        if (list == null || level > list.size()) return "";
        String quest = list.get(level - 1);
        // Quest ids take the form saga:number. An id whose saga or quest is not registered is
        // treated as if nothing were declared.
        return exists(quest) ? quest : "";
    }

    private static boolean exists(String quest) {
        int colon = quest.indexOf(':');
        // A missing colon, or a colon at index 0, leaves no saga name, so the id is rejected
        // before any lookup.
        if (colon <= 0) return false;
        try {
            Saga saga = QuestRegistry.getSaga(quest.substring(0, colon));
            return saga != null && saga.getQuestById(Integer.parseInt(quest.substring(colon + 1))) != null;
        } catch (RuntimeException unknown) {
            return false;
        }
    }

    /**
     * Checks completion through the saga:number key. An id with no colon or a non-numeric number
     * throws inside the try and counts as met, so an unreadable id never strips a level.
     */
    public static boolean met(String quest, PlayerQuestData data) {
        int colon = quest.indexOf(':');
        try {
            return data.isQuestCompleted(PlayerQuestData.sagaQuestKey(
                    quest.substring(0, colon), Integer.parseInt(quest.substring(colon + 1))));
        } catch (RuntimeException unreadable) {
            return true;
        }
    }

    /** Every skill the table governs for {@code race}. */
    public static Set<String> governed(String race) {
        load();
        // General skills come first, then race-only skills; the set drops duplicates and keeps
        // insertion order.
        Set<String> out = new LinkedHashSet<>(skills.keySet());
        Map<String, List<String>> byRace = race == null ? null : races.get(race.toLowerCase(Locale.ROOT));
        if (byRace != null) out.addAll(byRace.keySet());
        return out;
    }

    // ---- Enforcement ----

    /**
     * Sweeps on login: a form whose quest the player has not completed drops
     * them to the highest level they have earned.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!present() || !(event.getEntity() instanceof ServerPlayer player)) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> enforce(player, stats));
    }

    /** Applies the rule once. True when anything was lowered. */
    public static boolean enforce(ServerPlayer player, StatsData stats) {
        PlayerQuestData quests = stats.getPlayerQuestData();
        if (quests == null) return false; // no saga data to read, nothing to judge against
        String race = stats.getCharacter().getRaceName();
        boolean changed = false;
        for (String skill : governed(race)) {
            // Walks the levels upward and stops at the first unmet quest, counting undeclared
            // levels as earned. Example: at level 3, with level 1 undeclared, level 2's quest done
            // and level 3's not done, allowed becomes 2 and the skill drops from 3 to 2.
            int level = stats.getSkills().getSkillLevel(skill);
            int allowed = 0;
            for (int to = 1; to <= level; to++) {
                String quest = requirement(skill, to, race);
                if (quest.isEmpty() || met(quest, quests)) allowed = to;
                else break;
            }
            if (allowed < level) {
                stats.getSkills().setSkillLevel(skill, allowed);
                // At level 0 nothing is earned, so the skill is also switched off if it exists.
                if (allowed == 0 && stats.getSkills().getSkill(skill) != null) {
                    stats.getSkills().getSkill(skill).setActive(false);
                }
                changed = true;
            }
        }
        if (changed) {
            // The sync and the notice go out once per sweep, and only when some skill changed.
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
            player.m_213846_(Component.m_237115_("dmzlockedtransformations.stripped")
                    .m_130940_(ChatFormatting.RED));
        }
        return changed;
    }
}
