/*
 * The ring a v2 fight is held on: its level, centre, floor, the two spots the sides start on and
 * the box a fighter must stay in. A ring is a plain value, rebuilt freely (a tournament saves and
 * reloads its own), so who holds it is kept apart, in one table shared by every Ring value, keyed
 * by level and centre: claim takes it for a match and free gives it back.
 */
package com.cysator.arena.v2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A ring, and who holds it. */
public record Ring(ResourceKey<Level> level, BlockPos centre, BlockPos floor, BlockPos spotA, BlockPos spotB,
                   AABB bounds) {

    /** Which match holds each ring, by level and centre. */
    private static final Map<String, MatchId> HELD = new ConcurrentHashMap<>();

    private String key() {
        return level.m_135782_() + "@" + centre.m_121878_();
    }

    /** Whether a point lies inside the ring's box. */
    public boolean contains(Vec3 point) {
        return point != null && bounds.m_82390_(point);
    }

    /** Takes the ring for a match; false when another match holds it. */
    public boolean claim(MatchId match) {
        MatchId holder = HELD.putIfAbsent(key(), match);
        return holder == null || holder.equals(match);
    }

    /** Gives the ring back, if this match holds it. */
    public void free(MatchId match) {
        HELD.remove(key(), match);
    }
}
