/*
 * Records at most one arena footprint per dimension and cancels newly created mobs that join a
 * level inside it. remember fills the map from TournamentArena.bounds the first time a dimension's
 * arena is known, and forget empties it. footprint and inside expose the same map to other code;
 * ArenaProtection depends on inside for every refusal. For a dimension whose footprint has not
 * been remembered, the guard and everything built on inside stay inactive.
 */
package com.cysator.arena;

import com.cysator.CysaTor;
import com.cysator.tournament.TournamentArena;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps mobs from spawning inside a known arena.
 *
 * <p>Once an arena's footprint is recorded for a dimension, any mob that joins the level inside it
 * is refused, unless it carries the {@link #OURS} mark or was loaded from the save.
 *
 * <p>Where the arena is comes from {@link TournamentArena#bounds}; one footprint is kept per
 * dimension.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class ArenaSpawnGuard {

    /**
     * Keyed by the string form of the dimension id. The first footprint stored for a key stays
     * until forget is called; later remember calls never replace it.
     */
    private static final Map<String, BoundingBox> ARENAS = new ConcurrentHashMap<>();

    /** Set on anything that is placed here on purpose, so the guard lets it through. */
    public static final String OURS = "cysator_arena_own";

    /** How far outside the footprint a position still counts as inside. */
    private static final int PAST_THE_WALL = 0;

    private ArenaSpawnGuard() {}

    /** Mark a mob this mod put here on purpose, so the guard knows to let it through. */
    public static void ours(Entity what) {
        if (what != null) {
            // The mark goes into the entity's persistent data, which onJoin reads before any
            // footprint lookup. It must therefore be set before the mob is added to the level.
            what.getPersistentData().m_128379_(OURS, true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        // Only Mob instances are considered, so players, dropped items and other non-mob entities
        // always pass.
        if (!(event.getEntity() instanceof Mob mob)) return;
        // A marked mob passes before the level cast and the footprint test are reached.
        if (mob.getPersistentData().m_128471_(OURS)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!inAnArena(level, mob.m_20183_())) return;
        // The footprint test comes first, so this line only matters inside the arena. There, a mob
        // read back from the save is kept and only newly created ones are refused.
        if (event.loadedFromDisk()) {
            // Already in the save; leave it be.
            return;
        }
        event.setCanceled(true);
        CysaTor.LOGGER.debug("[Arena] refused a {} spawning inside the arena at {}.",
                mob.m_6095_().m_20675_(), mob.m_20183_());
    }

    /**
     * Record this dimension's arena footprint the first time it is known.
     */
    public static void remember(ServerLevel level, BlockPos ring) {
        if (level == null || ring == null) return;
        String key = level.m_46472_().m_135782_().toString();
        // The first record wins: a later ring position in the same dimension is ignored even if it
        // would give a different box.
        if (ARENAS.containsKey(key)) return;
        BoundingBox arena = TournamentArena.bounds(level, ring);
        // A null box records nothing, so a later call for this dimension can try again.
        if (arena == null) return;
        ARENAS.put(key, arena);
        CysaTor.LOGGER.info("[Arena] the arena's footprint is known; nothing else will spawn inside it.");
    }

    /** Forget every recorded footprint. */
    public static void forget() {
        // After clearing, no position is inside any arena until remember runs again, so both spawn
        // refusal and ArenaProtection stop refusing.
        ARENAS.clear();
    }

    /** The recorded footprint of this dimension's arena, or {@code null} if none is known. */
    public static BoundingBox footprint(ServerLevel level) {
        // Unlike inside, this tolerates a null level and answers null.
        return level == null ? null : ARENAS.get(level.m_46472_().m_135782_().toString());
    }

    /** Is {@code at} inside this dimension's arena? */
    public static boolean inside(ServerLevel level, BlockPos at) {
        return inAnArena(level, at);
    }

    /**
     * Does {@code at} sit inside this dimension's recorded arena footprint, widened by
     * {@link #PAST_THE_WALL}? Without a recorded footprint nothing is inside.
     */
    private static boolean inAnArena(ServerLevel level, BlockPos at) {
        // Unlike footprint, this dereferences level without a null check.
        BoundingBox arena = ARENAS.get(level.m_46472_().m_135782_().toString());
        if (arena == null) {
            return false;
        }
        // Bounds are inclusive on all six faces. For example, with the margin at 0, a box spanning
        // x 0 to 10 counts x 10 as inside and x 11 as outside.
        return at.m_123341_() >= arena.m_162395_() - PAST_THE_WALL && at.m_123341_() <= arena.m_162399_() + PAST_THE_WALL
                && at.m_123343_() >= arena.m_162398_() - PAST_THE_WALL && at.m_123343_() <= arena.m_162401_() + PAST_THE_WALL
                && at.m_123342_() >= arena.m_162396_() - PAST_THE_WALL && at.m_123342_() <= arena.m_162400_() + PAST_THE_WALL;
    }

}
