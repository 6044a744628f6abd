/*
 * Removes entities in two phases: collect copies the matches into a fresh list, discard calls
 * m_146870_ on each, and sweep chains the two. Keeping the phases apart lets a caller drop
 * entities from a source it is still iterating over, or measure something between the phases.
 */
package com.cysator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;

/**
 * The snapshot-then-mutate rule, written down once: collect matching entities
 * first, act on them second, so nothing is removed while a live source is
 * being iterated.
 */
public final class EntitySweep {

    private EntitySweep() {}

    /** Snapshot now. The returned list is detached from the source and safe to mutate against. */
    public static List<Entity> collect(Iterable<Entity> source, Predicate<Entity> match) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : source) {
            // Null entries and entities that fail the m_213877_ check are dropped before the
            // predicate runs, so match never receives null.
            if (entity != null && !entity.m_213877_() && match.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    /**
     * Discards every entity in the snapshot that is not already removed and
     * returns how many were discarded.
     */
    public static int discard(List<Entity> snapshot) {
        int acted = 0;
        for (Entity entity : snapshot) {
            // The check is repeated because entities may change between collect and discard, and
            // only entities that still pass are counted; a snapshot of three where one now fails
            // the check returns 2.
            if (entity != null && !entity.m_213877_()) {
                entity.m_146870_();
                acted++;
            }
        }
        return acted;
    }

    /** One-shot convenience for when there is nothing to measure between the phases. */
    public static int sweep(Iterable<Entity> source, Predicate<Entity> match) {
        return discard(collect(source, match));
    }
}
