/*
 * Answers race questions for the strain system: which races can give strains, which skill group
 * holds each race, which entity types are listed bosses or wild sources, what race an entity has
 * and how strong it is. Boss entries come from a JSON resource loaded once on first use and then
 * cached; the wild table is fixed in code. characterRace reads the stats capability first and
 * falls back to the saved data of ambient fighters, and wildRace depends on it for entries with an
 * empty race.
 */
package com.cysator.genome;

import com.cysator.CysaTor;
import com.cysator.battlepower.BattlePowerApply;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

public final class GenomeSources {

    /**
     * Races that can give strains; bioandroid is absent, so the killer's own race never qualifies,
     * and onLogin walks this list in order.
     */
    public static final List<String> RACES = List.of(
            "human", "saiyan", "namekian", "frostdemon", "majin", "alien",
            "sphinxian", "demon", "taimujin");

    private GenomeSources() {}

    /** Skill group that holds the strains of a race. */
    public static String group(String race) {
        // Group name is "genome" plus the race as given, so "saiyan" becomes "genomesaiyan".
        return "genome" + race;
    }

    /**
     * Case-insensitive: "GenomeSaiyan" matches, while a bare "genome" leaves an empty remainder
     * that RACES does not contain.
     */
    public static boolean isGenomeGroup(String skill) {
        return skill != null && skill.toLowerCase(Locale.ROOT).startsWith("genome")
                && RACES.contains(skill.toLowerCase(Locale.ROOT).substring("genome".length()));
    }

    /** Race and tier of a listed boss, read from sources.json. */
    public record Boss(String race, int tier) {}

    /**
     * Null until the first bosses() call; afterwards holds the table, possibly empty.
     */
    private static Map<String, Boss> bosses;

    /**
     * Synchronized so concurrent first calls load the table once. A missing resource or unreadable
     * JSON is logged, and whatever was read until then is cached for good, with no retry.
     */
    private static synchronized Map<String, Boss> bosses() {
        if (bosses == null) {
            Map<String, Boss> table = new HashMap<>();
            try (InputStream in = GenomeSources.class
                    .getResourceAsStream("/cysator/genome/sources.json")) {
                if (in != null) {
                    JsonObject root = JsonParser.parseString(
                            new String(in.readAllBytes(),
                                    StandardCharsets.UTF_8)).getAsJsonObject();
                    // Expects an "entities" object whose keys are entity type paths, each holding
                    // a race string and an integer tier.
                    for (Map.Entry<String, JsonElement> row : root.getAsJsonObject("entities").entrySet()) {
                        JsonObject value = row.getValue().getAsJsonObject();
                        table.put(row.getKey(), new Boss(value.get("race").getAsString(),
                                value.get("tier").getAsInt()));
                    }
                }
            } catch (IOException | RuntimeException e) {
                CysaTor.LOGGER.error("[Genome] The boss race table is unreadable: {}", e.toString());
            }
            bosses = table;
        }
        return bosses;
    }

    /** Wild entity types and the race they give; an empty race is read from the entity itself. */
    private static final Map<String, String> WILD = Map.of(
            "namek_warrior", "namekian",
            "bandit", "human",
            "red_ribbon_soldier", "human",
            "mini_buu", "majin",
            "raid_broly", "saiyan",
            "ambient_fighter", "");

    /** Race a wild entity gives, or null. */
    public static String wildRace(LivingEntity entity) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Only the registry path is matched, so the same path under any namespace gives the same
        // race.
        String race = key == null ? null : WILD.get(key.m_135815_());
        if (race == null) return null;
        return race.isEmpty() ? characterRace(entity) : race;
    }

    /** Number of listed bosses. */
    public static int listedBosses() {
        return bosses().size();
    }

    /** The listed boss entry for this entity's type, or null. */
    public static Boss boss(LivingEntity entity) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Boss lookup also uses the path alone, so the JSON keys carry no namespace.
        return key == null ? null : bosses().get(key.m_135815_());
    }

    /** Races by the index ambient fighters save under "Race". */
    private static final String[] LIVING_WORLD_RACES = {
            "human", "saiyan", "namekian", "majin", "frostdemon", "bioandroid"};

    /**
     * Reads the race name from the stats capability, lowercased and stripped of anything up to a
     * colon, so "ns:Saiyan" becomes "saiyan"; an empty name falls through to the fighter check.
     */
    public static String characterRace(LivingEntity entity) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, entity).resolve().orElse(null);
        if (data != null && data.getCharacter() != null) {
            String race = data.getCharacter().getRaceName();
            if (race != null && !race.isEmpty()) {
                race = race.toLowerCase(Locale.ROOT);
                int colon = race.indexOf(':');
                return colon >= 0 ? race.substring(colon + 1) : race;
            }
        }
        // Ambient fighters carry no stats; their race index is read from their saved data.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (key != null && "ambient_fighter".equals(key.m_135815_())) {
            try {
                // The entity's data is written into a fresh tag and the Race index read from it; a
                // missing key gives -1, and any index outside 0..5 gives null.
                CompoundTag saved = entity.m_20240_(new CompoundTag());
                int id = saved.m_128441_("Race") ? saved.m_128451_("Race") : -1;
                return id >= 0 && id < LIVING_WORLD_RACES.length ? LIVING_WORLD_RACES[id] : null;
            } catch (RuntimeException unreadable) {
                // A fighter whose data can't be read gives no race.
                return null;
            }
        }
        return null;
    }

    /** Battle power, falling back to the entity's own value for non-players without one. */
    public static long powerOf(LivingEntity entity) {
        // A player's exact value is kept even when it is zero or below; other IBattlePower
        // entities fall back to their own value, with negatives raised to 0.
        long exact = BattlePowerApply.trueValue(entity);
        if (exact <= 0L && !(entity instanceof Player) && entity instanceof IBattlePower carrier) {
            return Math.max(0, carrier.getBattlePower());
        }
        return exact;
    }
}
