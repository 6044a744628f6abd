/*
 * Answers companion questions about DMZ Companions entities without linking against that mod.
 * ready() checks once whether the mod is loaded, then caches its entity class and two reflective
 * method handles. The public checks build on each other: isCompanion feeds isCompanionOf, which
 * feeds followsPlayer. Every path, including a failed probe or a failed invocation, ends in false
 * rather than an exception.
 */
package com.cysator.compat;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

/**
 * Read-only bridge to DMZ Companions. A presence check plus a one-way question
 * ("is this entity a companion?") so the rest of the mod never imports the
 * companions mod directly. When DMZ Companions is absent every method returns
 * false.
 */
public final class CompanionsCompat {

    private static final String COMPANION = "com.dmzcompanions.entity.CompanionEntity";

    /**
     * Three states: null before the probe, then fixed. It is set to false before probing, so a
     * probe that throws is never retried and later calls return false at once.
     */
    private static Boolean present; // null = not yet probed
    private static Class<?> type;
    private static Method owner;          // getOwnerUUID()
    private static Method following;      // isFollowEnabled()

    private CompanionsCompat() {}

    /** Probes once and caches the companion class and method handles. */
    private static boolean ready() {
        if (present == null) {
            present = false;
            try {
                if (ModList.get() != null && ModList.get().isLoaded("dmzcompanions")) {
                    type = Class.forName(COMPANION);
                    owner = type.getMethod("getOwnerUUID");
                    following = type.getMethod("isFollowEnabled");
                    present = true;
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                present = false;
            }
        }
        return present;
    }

    /** True iff DMZ Companions is installed and {@code entity} is one of its companions. */
    public static boolean isCompanion(Entity entity) {
        // ready() runs only for a non-null entity, and type is read only after ready() has
        // returned true, so it is set when used.
        return entity != null && ready() && type.isInstance(entity);
    }

    /** True iff {@code entity} is a companion whose owner is {@code player}. */
    public static boolean isCompanionOf(Entity entity, Player player) {
        if (!isCompanion(entity) || player == null) return false;
        try {
            UUID id = (UUID) owner.invoke(entity);
            // A null owner id fails the equals check and gives false.
            return player.m_20148_().equals(id);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** True iff {@code entity} is {@code player}'s companion and is following them. */
    public static boolean followsPlayer(Entity entity, Player player) {
        if (!isCompanionOf(entity, player)) return false;
        try {
            return (Boolean) following.invoke(entity);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
