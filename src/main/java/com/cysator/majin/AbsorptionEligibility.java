/*
 * Decides whether a living entity can be absorbed. isFighter accepts any Player outright. For
 * other entities it looks up the registry key of the entity's type, requires the key to be in
 * FIGHTER_NAMESPACES, and passes the id path to isFighterPath. isFighterPath is public and needs
 * only a string, so the outfit table's load-time checks apply the same exclusion list and prefix
 * rules without an entity.
 */
package com.cysator.majin;

import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Decides which kinds of beings can be absorbed, from their entity id alone.
 *
 * Players are always eligible. Other entities must come from one of the fighter namespaces, and
 * their id path must pass two exclusion rules, checked in order:
 *  1. an exclusion list of known non-fighters (mounts, vehicles, training machines, frog forms,
 *     quest markers, wish dragons);
 *  2. the excluded id prefixes {@code master_}, {@code ki_} and {@code sp_}.
 * Every other entity in those namespaces counts as a fighter.
 */
public final class AbsorptionEligibility {
    /** Namespaces whose non-player entities can be fighters. */
    private static final Set<String> FIGHTER_NAMESPACES = Set.of("dragonminez", "dmzlivingworld");

    /** Entity id paths that are never fighters. Exact paths, so no fighter is caught by substring. */
    private static final Set<String> NOT_A_FIGHTER = Set.of(
            "dino1", "dino2", "dino3", "dinokid", "sabertooth",
            "namek_frog", "namek_frog_ginyu", "black_nimbus",
            "flying_nimbus", "spacepod", "punch_machine", "shadow_dummy",
            "quest_npc", "shenron", "porunga");

    private AbsorptionEligibility() {
    }

    /**
     * Whether this target can be absorbed: players always, other entities only from a fighter
     * namespace and with a fighter id path.
     */
    public static boolean isFighter(LivingEntity target) {
        // Players skip the registry lookup, so a player is accepted whatever its entity id.
        if (target instanceof Player) return true;

        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        // An entity type with no registry key can't be matched to a namespace, so it is refused.
        if (key == null) {
            return false;
        }
        // Only keys in FIGHTER_NAMESPACES go on to the path check; every other key is refused
        // here.
        if (!FIGHTER_NAMESPACES.contains(key.m_135827_())) {
            return false;
        }
        return isFighterPath(key.m_135815_());
    }

    /** Path decision alone, case-insensitive; a null path is treated as empty. */
    public static boolean isFighterPath(String entityPath) {
        // Lowercasing first makes "Shenron" and "shenron" hit the same exclusion, and the prefix
        // checks likewise ignore case.
        String path = entityPath == null ? "" : entityPath.toLowerCase(Locale.ROOT);

        if (NOT_A_FIGHTER.contains(path)) return false;

        // Whole id families that are never absorbable.
        if (path.startsWith("master_") || path.startsWith("ki_") || path.startsWith("sp_")) return false;

        return true;
    }
}
