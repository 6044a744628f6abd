/*
 * Resolves a living entity to one of six race strings that absorption gains are keyed by. raceOf
 * tries three sources in order. First is the race name from the stats capability. Second is the
 * saved "Race" integer, read only when the registry path is exactly ambient_fighter. Third is a
 * substring match of the registry path against BY_PATH, and anything still unresolved becomes
 * human. The class holds only constant tables and static methods, so there is no shared state and
 * no required call order.
 */
package com.cysator.majin;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Maps any living thing to the race tag the Majin absorption mode keys its gains by.
 * DragonMinez's own races come from their stats capability; the Living World fighters only
 * carry a numeric race in their save data, which is read defensively. Every other mob
 * falls back to {@code human}. Entity ids are matched by substring.
 */
public final class AbsorptionTargets {

    public static final String HUMAN = "human";
    public static final String SAIYAN = "saiyan";
    public static final String NAMEKIAN = "namekian";
    public static final String FROSTDEMON = "frostdemon";
    public static final String BIOANDROID = "bioandroid";
    public static final String MAJIN = "majin";

    /**
     * Compared by equals against the lowercased registry path, so only this exact path reads the
     * saved race; a path that merely contains it goes straight to the keyword scan.
     */
    private static final String LIVING_WORLD_FIGHTER = "ambient_fighter";
    // Living World race indices as stored in the fighter's saved "Race" value.
    private static final String[] LIVING_WORLD_RACES = {"human", "saiyan", "namekian", "majin", "frostdemon", "bioandroid"};

    // Keyword checks in order; the first row with a matching keyword wins.
    private static final String[][] BY_PATH = {
            {NAMEKIAN, "piccolo", "namek", "nail", "slug", "dende", "guru", "kami"},
            {FROSTDEMON, "frieza", "cooler", "king_cold", "chilled"},
            {BIOANDROID, "cell", "bio_broly"},
            {MAJIN, "buu", "janemba", "babidi"},
            {SAIYAN, "goku", "vegeta", "gohan", "goten", "trunks", "broly", "raditz", "nappa",
                    "turles", "paragus", "gotenks", "vegetto", "ozaru", "bardock", "gokua"}};

    private AbsorptionTargets() {
    }

    /**
     * The race to credit for the given entity, or {@code human} when it names no known race.
     */
    public static String raceOf(LivingEntity target) {
        // A DragonMinez race capability takes precedence.
        String fromStats = fromStats(target);
        if (fromStats != null) {
            return fromStats;
        }
        // A null key means the entity type has no registry entry, which is treated as human.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(target.getType());
        if (key == null) {
            return HUMAN;
        }
        // Locale.ROOT keeps the lowercasing, and so the keyword matching, independent of the
        // default locale.
        String path = key.getPath().toLowerCase(Locale.ROOT);
        if (LIVING_WORLD_FIGHTER.equals(path)) {
            // A fighter whose saved race is missing or out of range falls through to the keyword
            // scan instead of returning human at once.
            String living = fromLivingWorld(target);
            if (living != null) {
                return living;
            }
        }
        // Match the registry id itself rather than any custom name.
        for (String[] row : BY_PATH) {
            // Index 0 holds the race tag itself, so keyword scanning starts at 1.
            for (int i = 1; i < row.length; i++) {
                if (path.contains(row[i])) {
                    return row[0];
                }
            }
        }
        return HUMAN;
    }

    private static String fromStats(LivingEntity target) {
        // An entity without the stats capability resolves to an empty optional and so to null
        // here.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, target).resolve().orElse(null);
        if (data == null || data.getCharacter() == null) {
            return null;
        }
        String race = data.getCharacter().getRaceName();
        if (race == null || race.isEmpty()) {
            return null;
        }
        race = race.toLowerCase(Locale.ROOT);
        // Only the part after the first colon is kept, so "mod:saiyan" becomes "saiyan".
        int colon = race.indexOf(':');
        if (colon >= 0) {
            race = race.substring(colon + 1);
        }
        // A name outside the six known tags returns null so the registry-based lookup still gets
        // its chance.
        return isKnown(race) ? race : null;
    }

    /**
     * Living World keeps the race as a numeric id on the fighter. Any failure while reading it
     * yields null instead of throwing.
     */
    private static String fromLivingWorld(LivingEntity target) {
        try {
            // The entity's full save data is written into a fresh tag, and Race is read from its
            // top level.
            CompoundTag tag = target.saveWithoutId(new CompoundTag());
            if (!tag.contains("Race")) {
                return null;
            }
            int race = tag.getInt("Race");
            // For example, a stored 3 maps to "majin", while -1 or 6 give null.
            return race >= 0 && race < LIVING_WORLD_RACES.length ? LIVING_WORLD_RACES[race] : null;
        } catch (Throwable unreadable) {
            return null;
        }
    }

    /**
     * Comparison is case-sensitive, so callers must pass lowercase text, as fromStats does.
     */
    public static boolean isKnown(String race) {
        return HUMAN.equals(race) || SAIYAN.equals(race) || NAMEKIAN.equals(race)
                || FROSTDEMON.equals(race) || BIOANDROID.equals(race) || MAJIN.equals(race);
    }
}
