/*
 * Decides which of the seven Super Dragon Balls lie in Universe 6 instead of Universe 7. For those
 * balls, it moves Noea's position into Universe 6's region, clear of nearby bodies, and remembers
 * the result in the Multiverse data. The assignment is dealt from the world seed and cached.
 * Placement either returns the remembered position or builds one and stores it. While the raw flag
 * is set, place returns its input unchanged, so lookups made inside noeaPlace or place see Noea's
 * own position.
 */
package com.cysator.multiverse;

import com.butterjaffa.noeabosses.DeepSpaceEvents;
import com.butterjaffa.noeabosses.DeepSpaceLandmarksPacket;
import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.GalaxyNavigationService;
import com.butterjaffa.noeabosses.entity.DeepSpaceBlackHoleEntity;
import com.butterjaffa.noeabosses.entity.SuperDragonBallEntity;
import com.cysator.CysaTor;
import com.cysator.form.SparkingServerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Spreads the Super Dragon Balls between Universe 6 and Universe 7. */
public final class SuperBallUniverses {
    private SuperBallUniverses() {}

    public static final int STARS = 7;
    public static final int TWIN = 6;
    public static final int SCHEME = 2;

    /** Scale from Noea's coordinates to a place around the home Universe's centre. */
    private static final double REACH = 0.375D;
    /** Distance from its place beyond which a ball counts as strayed. */
    private static final double STRAY = 128.0D;

    public static boolean enabled() {
        return SparkingServerConfig.superBallsAcrossUniverses();
    }

    private static int star(int star) {
        // Clamps to 1..7 (0 becomes 1, 9 becomes 7), so universeOf never indexes outside the
        // array.
        return Math.max(1, Math.min(STARS, star));
    }

    // =================================================================== the assignment

    private static long cachedSeed;
    private static int[] cachedUniverses;

    /**
     * The Universe of each star, by world seed: three or four stars go to Universe 6, the rest
     * stay in Universe 7. Dealt once per seed and cached so every caller agrees.
     */
    public static synchronized int[] universes(long seed) {
        // Only one seed is cached; a different seed reshuffles and replaces it. Copies are
        // returned so callers cannot change the cached array.
        if (cachedUniverses != null && cachedSeed == seed) return cachedUniverses.clone();
        Random rng = new Random(seed ^ 0x5DB7A11C0FFEEL);
        List<Integer> stars = new ArrayList<>();
        for (int i = 1; i <= STARS; i++) stars.add(i);
        Collections.shuffle(stars, rng);
        // Example: if the shuffle gives 5,2,7,1,3,6,4 and inTwin is 3, stars 5, 2 and 7 go to
        // Universe 6 and the other four stay in 7.
        int inTwin = 3 + rng.nextInt(2);
        int[] out = new int[STARS];
        for (int i = 0; i < STARS; i++) {
            out[stars.get(i) - 1] = i < inTwin ? TWIN : STARS;
        }
        cachedSeed = seed;
        cachedUniverses = out;
        return out.clone();
    }

    public static int universeOf(long seed, int star) {
        return universes(seed)[star(star) - 1];
    }

    // =================================================================== placement

    private static boolean raw;

    /**
     * The ball's position as Noea places it, with the Multiverse placement switched off for the
     * duration of the call.
     */
    public static BlockPos noeaPlace(long seed, int star) {
        // Restores the earlier value rather than clearing it, so a call nested inside place leaves
        // raw set when it returns.
        boolean was = raw;
        raw = true;
        try {
            return DeepSpaceEvents.getSuperDragonBallPosition(seed, star);
        } finally {
            raw = was;
        }
    }

    /**
     * Where a star lies once the Multiverse is taken into account: the remembered place, or a new
     * one grown from Noea's position around the home Universe and then remembered.
     */
    public static BlockPos place(long seed, int star, BlockPos noea) {
        // Universe 7 stars, a disabled config, an out-of-range star and a missing server all fall
        // back to Noea's position unchanged.
        if (raw || noea == null) return noea;
        if (star < 1 || star > STARS || !enabled()) return noea;
        int universe = universeOf(seed, star);
        if (universe == STARS) return noea;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return noea;
        // raw stays true while the Multiverse is consulted, so any place call reached from here
        // returns its input instead of recursing.
        raw = true;
        try {
            Multiverse world = Multiverse.get(server);
            // A remembered position always wins, so a ball keeps its spot across calls.
            BlockPos kept = world.superBall(seed, star, SCHEME);
            if (kept != null) return kept;
            Multiverse.Universe home = world.universe(universe);
            // Example: a home centre of 100000, 0 and a Noea position of 2000, 150, -800 give
            // 100750, 150, -300 before clearing.
            BlockPos at = clearOfWorlds(server, new Vec3(
                    home.centreX + noea.m_123341_() * REACH,
                    noea.m_123342_(),
                    home.centreZ + noea.m_123343_() * REACH));
            world.keepSuperBall(seed, star, at, SCHEME);
            CysaTor.LOGGER.info(
                    "[SuperDragonBalls] The {}-star ball lies in Universe {} at {}, {}, {}.",
                    star, universe, at.m_123341_(), at.m_123342_(), at.m_123343_());
            return at;
        } catch (RuntimeException unlucky) {
            return noea;
        } finally {
            raw = false;
        }
    }

    /**
     * Pushes a position outward, away from nearby bodies and black holes, until it is clear of all
     * of them or six passes have been made. The height is kept between 80 and 290.
     */
    private static BlockPos clearOfWorlds(MinecraftServer server, Vec3 at) {
        // Without the deep space level nothing is pushed, and only the height clamp applies.
        ServerLevel space = server.m_129880_(DeepSpaceTravel.SPACE);
        if (space != null) {
            for (int pass = 0; pass < 6; pass++) {
                boolean moved = false;
                for (DeepSpaceLandmarksPacket.Entry body : DeepSpaceEvents.galaxyBodiesWithoutTreasure(
                        space, at, 1800.0D)) {
                    Vec3 centre = GalaxyNavigationService.visualCenter(body);
                    // Black holes (type 1) keep out to their pull radius plus 260. Other bodies
                    // keep out to their radius plus 420 when bodyKind is 4, or plus 160 otherwise.
                    double keepOut = body.type() == 1
                            ? DeepSpaceBlackHoleEntity.pullRadius() + 260.0D
                            : GalaxyNavigationService.radius(body)
                            + (body.bodyKind() == 4 ? 420.0D : 160.0D);
                    if (at.m_82554_(centre) < keepOut) {
                        double dx = at.f_82479_ - centre.f_82479_;
                        double dz = at.f_82481_ - centre.f_82481_;
                        // The push is horizontal: the point is set keepOut + 40 from the centre,
                        // along the centre-to-point direction, with its height kept. Example:
                        // radius 500, a kind other than 4 and a point 300 east give keepOut 660
                        // and a new point 700 east. Within one block of the centre, the push goes
                        // along +x.
                        double direction = Math.sqrt(dx * dx + dz * dz);
                        if (direction < 1.0D) {
                            dx = 1.0D;
                            dz = 0.0D;
                            direction = 1.0D;
                        }
                        double step = keepOut + 40.0D;
                        at = new Vec3(centre.f_82479_ + dx / direction * step, at.f_82480_,
                                centre.f_82481_ + dz / direction * step);
                        moved = true;
                    }
                }
                // Stops once a pass moves nothing; after six passes the last point is used as it
                // is.
                if (!moved) break;
            }
        }
        // For example, a height of 40 becomes 80 and 300 becomes 290.
        int y = (int) Mth.m_14008_(at.f_82480_, 80.0D, 290.0D);
        return BlockPos.m_274561_(at.f_82479_, y, at.f_82481_);
    }

    /** Whether this ball in deep space is farther than STRAY blocks from its place. */
    public static boolean stray(SuperDragonBallEntity ball) {
        if (!(ball.m_9236_() instanceof ServerLevel level)
                || !enabled()
                || !level.m_46472_().equals(DeepSpaceTravel.SPACE)) return false;
        BlockPos home = DeepSpaceEvents.getSuperDragonBallPosition(level.m_7328_(), ball.getStar());
        // Compares squared distance to the block centre of the star's position, so 128 blocks
        // means 16384.
        return ball.m_20275_(home.m_123341_() + 0.5, home.m_123342_() + 0.5, home.m_123343_() + 0.5)
                > STRAY * STRAY;
    }

    /** The Universe each star lies in, for the Scouter; 7 when deep space is not loaded. */
    public static byte[] scan(MinecraftServer server) {
        byte[] out = new byte[STARS];
        ServerLevel space = server.m_129880_(DeepSpaceTravel.SPACE);
        long seed = server.m_129783_().m_7328_();
        Multiverse world = Multiverse.get(server);
        for (int star = 1; star <= STARS; star++) {
            // Takes the Universe from the ball's actual position through universeAt, not from the
            // assignment table.
            BlockPos at = space == null ? null : DeepSpaceEvents.getSuperDragonBallPosition(seed, star);
            out[star - 1] = (byte) (at == null
                    ? STARS
                    : world.universeAt(at.m_123341_(), at.m_123343_()));
        }
        return out;
    }

    /** A bit mask of the stars already collected, bit n standing for the n-star ball. */
    public static int recovered(MinecraftServer server) {
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(server.m_129783_());
        int mask = 0;
        for (int star = 1; star <= STARS; star++) {
            // Bit 0 is never set. For example, stars 1 and 3 collected give 2 + 8 = 10.
            if (saved.isSuperDragonBallCollected(star)) mask |= 1 << star;
        }
        return mask;
    }
}
