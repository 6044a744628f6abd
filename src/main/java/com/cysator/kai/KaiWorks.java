/*
 * Turns queued Kai world works into built landmarks and spawned natives once a planet's surface is
 * ready, and prices, times and scores those choices. Each server tick, tick walks the works held
 * by KaiSeats and calls place for every waiting one. place picks the first usable spot near the
 * planet's cell centre, then calls landmark for the blocks and people for the natives. The outcome
 * is written back as a new Work record with an updated stage and try count, and the Kai player
 * gets a notice when a design stands. The other public methods are pure helpers for cost, duration
 * and balance lift, plus a listing view.
 */
package com.cysator.kai;

import com.butterjaffa.noeabosses.DeepSpaceEntities;
import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.entity.AlienInhabitantEntity;
import com.cysator.CysaTor;
import com.cysator.civilization.CivilizationData;
import com.cysator.divine.UniverseBalance;
import com.cysator.multiverse.Multiverse;
import com.cysator.net.UltraNoticeS2CPacket;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Kai's designed worlds: once a planet's surface exists, the chosen design is built near its centre
 * and natives are spawned around it.
 */
public final class KaiWorks {

    /**
     * Holds only static members and constants, so it is never instantiated.
     */
    private KaiWorks() {}

    /* ---- designs ---- */

    /** The world left as it was. */
    public static final int AS_IT_WAS = 0;
    public static final int LUSH = 1;
    public static final int ARID = 2;
    public static final int FROZEN = 3;
    public static final int ARCHIPELAGO = 4;
    public static final int CRYSTAL = 5;
    /**
     * This is the highest design number, not a count; extraCost clamps to it, so it must stay
     * equal to the last index of DESIGN_COST.
     */
    public static final int DESIGNS = 5;

    /* ---- natives ---- */

    public static final int NATIVES_NONE = 0;
    /** Three natives, each with its own look. */
    public static final int NATIVES_VILLAGE = 1;
    /** Six natives sharing one people's look. */
    public static final int NATIVES_PEOPLE = 2;

    /* ---- attitudes ---- */

    public static final int ATTITUDES = 3;

    /** Waiting to be built. */
    public static final int STAGE_WAITING = 0;
    /** Built. */
    public static final int STAGE_PLACED = 1;
    /** No fitting spot was found within the allowed tries. */
    public static final int STAGE_GAVE_UP = 2;

    /** Tries before giving up. */
    private static final int MOST_TRIES = 24;

    /**
     * Both tables are indexed directly by the design and natives numbers above, so their order
     * must match those constants.
     */
    private static final int[] DESIGN_COST = {0, 0, 0, 5, 10, 15};
    private static final int[] NATIVES_COST = {0, 5, 15};

    /** The extra cost of a design and natives choice (attitude costs nothing). */
    public static int extraCost(int design, int natives) {
        // Out-of-range input is clamped rather than rejected: extraCost(4, 2) is 10 + 15 = 25,
        // while extraCost(9, -1) clamps to design 5 and natives 0 and gives 15.
        return DESIGN_COST[Math.max(0, Math.min(DESIGNS, design))]
                + NATIVES_COST[Math.max(0, Math.min(NATIVES_VILLAGE + 1, natives))];
    }

    /** The time a world takes; a people takes a fifth longer. */
    public static long ticks(long base, int natives) {
        // Uses integer division, so ticks(1000, NATIVES_PEOPLE) is 1200 but ticks(7,
        // NATIVES_PEOPLE) is 8; a village or no natives leaves the time unchanged.
        return natives == NATIVES_PEOPLE ? base + base / 5 : base;
    }

    /** True when nothing was chosen beyond the plain world. */
    public static boolean plain(int design, int natives, int attitude) {
        return design == AS_IT_WAS && natives == NATIVES_NONE && attitude == 0;
    }

    /** How much the balance rises for a rebuilt world of this design and attitude. */
    public static double lift(int design, int attitude) {
        // The conditional binds loosest, so AS_IT_WAS gives 2, and any other design gives 4 with
        // attitude 0 or 3 otherwise.
        return design == AS_IT_WAS ? 2 : 3 + (attitude == 0 ? 1 : 0);
    }

    /** Builds waiting designs whose surfaces have generated, and notifies the Kai when one is placed. */
    static void tick(MinecraftServer server) {
        KaiSeats book = KaiSeats.get(server);
        // Reads nothing else when no works exist, and stops all building while the
        // "designedWorlds" option is off.
        if (book.works().isEmpty() || !KaiOptions.flag("designedWorlds")) return;
        DeepSpaceSavedData data = DeepSpaceSavedData.get(server.m_129783_());
        for (Map.Entry<Long, KaiSeats.Work> entry : book.works().entrySet()) {
            KaiSeats.Work work = entry.getValue();
            if (work.stage() != STAGE_WAITING) continue;
            // Destroyed planets, planets with a pending rebuild, and surfaces not yet generated
            // are skipped without spending a try, so they stay waiting indefinitely.
            if (data.isPlanetDestroyed(work.planet())) continue;
            if (book.rebuild(work.planet()) != null) continue;
            if (!data.isSurfaceGenerated(work.planet())) continue;
            boolean placed = false;
            try {
                placed = place(server, work);
            } catch (RuntimeException e) {
                CysaTor.LOGGER.warn("[Kai] The design of {} could not be set yet: {}", work.world(), e.toString());
            }
            // Every real attempt counts, whether place returned false or threw, so a work that
            // never fits gives up on its 24th failed attempt.
            int tries = work.tries() + 1;
            // Example: a work at 23 tries that fails again reaches 24 and becomes STAGE_GAVE_UP; a
            // success at any count becomes STAGE_PLACED and is not retried.
            int stage = placed ? STAGE_PLACED : tries >= MOST_TRIES ? STAGE_GAVE_UP : STAGE_WAITING;
            book.putWork(new KaiSeats.Work(work.planet(), work.universe(), work.kai(), work.kaiName(),
                    work.design(), work.natives(), work.attitude(), work.at(), stage, tries, work.world()));
            if (placed) {
                // The notice only goes to the Kai if they are online now; it is not queued for
                // later. Its id carries the planet number, so there is one notice per planet.
                ServerPlayer kaiPlayer = server.m_6846_().m_11259_(work.kai());
                if (kaiPlayer != null) {
                    UltraNoticeS2CPacket.send(kaiPlayer, "kai_design_" + work.planet(), KaiService.ACCENT, 0,
                            KaiService.line("notice.design.head"),
                            KaiService.line("notice.design.line", work.world(),
                                    Component.m_237115_("gui.cysator.kai.design." + work.design())),
                            1, -1.0F);
                }
            }
        }
    }

    /** Builds the design on this planet's surface; false if it is not ready or the spot won't do yet. */
    private static boolean place(MinecraftServer server, KaiSeats.Work work) {
        // A missing surface level returns false, which tick counts as a failed try.
        ServerLevel surface = server.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        if (surface == null) return false;
        int cx = DeepSpaceTravel.cellX(work.planet());
        int cz = DeepSpaceTravel.cellZ(work.planet());
        CivilizationData.Entry civ = CivilizationData.get(server.m_129783_()).peek(work.planet());
        // Candidate offsets from the cell centre are tried strictly in this order; the centre
        // itself is never used.
        int[][] spots = {{16, 0}, {-16, 0}, {0, 16}, {0, -16}, {12, 12}, {-12, 12}, {12, -12}, {-12, -12}, {20, 6}, {-20, -6}};
        for (int[] offset : spots) {
            int x = cx + offset[0];
            int z = cz + offset[1];
            // Calls m_6325_ for the chunk containing the spot (block coordinate >> 4) and for
            // points 8 blocks off on each diagonal, before any height is read there.
            surface.m_6325_(x >> 4, z >> 4);
            surface.m_6325_((x + 8) >> 4, (z + 8) >> 4);
            surface.m_6325_((x - 8) >> 4, (z - 8) >> 4);
            if (civ != null) {
                boolean taken = false;
                for (CivilizationData.Building b : civ.buildings) {
                    // The landmark's 13-wide footprint (x ± 6) is tested against each civilization
                    // building grown by 2 on every side. Example: a building at minX 20 puts spot
                    // x = 16 in conflict on x, because 22 >= 18.
                    if (x + 6 >= b.minX() - 2 && x - 6 <= b.maxX() + 2
                            && z + 6 >= b.minZ() - 2 && z - 6 <= b.maxZ() + 2) {
                        taken = true;
                        break;
                    }
                }
                if (taken) continue;
            }
            // The footprint must be flat enough, dry, and above the world's floor; the first such spot is used.
            int low = Integer.MAX_VALUE;
            int high = Integer.MIN_VALUE;
            boolean wet = false;
            // Samples nine columns on a 3×3 grid at offsets −5, 0 and 5, which is enough to reject
            // slopes and water without scanning every block.
            for (int dx = -5; dx <= 5; dx += 5) {
                for (int dz = -5; dz <= 5; dz += 5) {
                    int h = surface.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz);
                    low = Math.min(low, h);
                    high = Math.max(high, h);
                    // One failing column is enough for wet, since the flag is OR-ed across all
                    // nine samples.
                    wet |= !surface.m_6425_(new BlockPos(x + dx, h - 1, z + dz)).m_76178_();
                }
            }
            // Heights may differ by at most 2, and the lowest sample must lie more than two above
            // m_141937_; otherwise the next offset is tried.
            if (high - low > 2 || wet || low <= surface.m_141937_() + 2) continue;
            // The heightmap value minus one is the topmost solid block, so every design replaces
            // that surface layer and builds upward from ground + 1.
            BlockPos ground = new BlockPos(x, surface.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
            landmark(surface, ground, work.design());
            people(surface, work, ground);
            CysaTor.LOGGER.info("[Kai] The design of {} ({}) stands at {} {} {}.",
                    work.world(), work.design(), ground.m_123341_(), ground.m_123342_(), ground.m_123343_());
            return true;
        }
        return false;
    }

    /* ---- the building ---- */

    private static void put(ServerLevel level, BlockPos pos, BlockState state) {
        // Writes only where level.m_46739_ holds, so every design silently drops blocks outside it
        // instead of failing; the update flag is 2.
        if (level.m_46739_(pos)) level.m_7731_(pos, state, 2);
    }

    private static BlockState leaves(boolean oak) {
        // Chooses between the two leaf blocks and sets LeavesBlock.f_54419_ to true on the default
        // state.
        return (oak ? Blocks.f_50050_ : Blocks.f_50053_).m_49966_().m_61124_(LeavesBlock.f_54419_, true);
    }

    /** Builds the design's landmark around the ground position. */
    private static void landmark(ServerLevel level, BlockPos ground, int design) {
        switch (design) {
            case CRYSTAL -> {
                for (int dx = -3; dx <= 3; dx++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        // The test dx² + dz² ≤ 10 keeps a 37-column rough disc: (3, 1) gives 10
                        // and stays, while (3, 2) gives 13 and is cut.
                        if (dx * dx + dz * dz > 10) continue;
                        BlockPos g = ground.m_7918_(dx, 0, dz);
                        put(level, g, ((dx + dz) % 2 == 0 ? Blocks.f_152497_ : Blocks.f_152597_).m_49966_());
                    }
                }
                // The centre is written after the checkerboard disc, so it overwrites whatever the
                // disc put there.
                put(level, ground, Blocks.f_152491_.m_49966_());
                for (int up = 1; up <= 4; up++) put(level, ground.m_6630_(up), Blocks.f_152490_.m_49966_());
                put(level, ground.m_6630_(5), Blocks.f_152492_.m_49966_());
                for (int[] side : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    put(level, ground.m_7918_(side[0], 1, side[1]), Blocks.f_152492_.m_49966_());
                    put(level, ground.m_7918_(side[0] * 2, 1, side[1] * 2), Blocks.f_152495_.m_49966_());
                }
            }
            case LUSH -> {
                // Green ground with flowers and a tree in the middle.
                for (int dx = -3; dx <= 3; dx++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        if (dx * dx + dz * dz > 10) continue;
                        BlockPos g = ground.m_7918_(dx, 0, dz);
                        put(level, g, Blocks.f_50440_.m_49966_());
                        // Java's % keeps the sign, so negative sums such as −3 still hit 0.
                        // Example: (1, 2) sums to 3, which is odd, so it gets the second block;
                        // the centre never gets one.
                        if ((dx + dz) % 3 == 0 && (dx != 0 || dz != 0)) {
                            put(level, g.m_7494_(), (dx + dz) % 2 == 0 ? Blocks.f_50112_.m_49966_() : Blocks.f_50115_.m_49966_());
                        }
                    }
                }
                for (int up = 1; up <= 6; up++) put(level, ground.m_6630_(up), Blocks.f_49999_.m_49966_());
                for (int dy = 4; dy <= 8; dy++) {
                    // The canopy radius runs 3, 3, 2, 2, 1 for dy 4 to 8. Corners are trimmed only
                    // while r > 1.
                    int r = dy >= 8 ? 1 : 3 - (dy - 4) / 2;
                    for (int dx = -r; dx <= r; dx++) {
                        for (int dz = -r; dz <= r; dz++) {
                            if (Math.abs(dx) == r && Math.abs(dz) == r && r > 1) continue;
                            BlockPos at = ground.m_7918_(dx, dy, dz);
                            // Leaves go only where the current state passes m_60795_; the trunk
                            // fills the centre column at dy 4 to 6, inside the canopy.
                            if (level.m_8055_(at).m_60795_()) put(level, at, leaves(true));
                        }
                    }
                }
            }
            case ARID -> {
                for (int dx = -3; dx <= 3; dx++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        if (dx * dx + dz * dz > 10) continue;
                        BlockPos g = ground.m_7918_(dx, 0, dz);
                        put(level, g, (Math.abs(dx) + Math.abs(dz)) % 2 == 0 ? Blocks.f_49992_.m_49966_() : Blocks.f_49993_.m_49966_());
                        // Inside the disc this matches only the four cardinal edge cells, such as
                        // (3, 0). Cells like (3, ±1) have even sums and are skipped.
                        if ((dx == 3 || dx == -3 || dz == 3 || dz == -3) && (dx + dz) % 2 != 0) {
                            put(level, g.m_7494_(), Blocks.f_50036_.m_49966_());
                        }
                    }
                }
                // A four-high central column: three of one block capped by a different one at
                // height 4.
                for (int up = 1; up <= 4; up++) {
                    put(level, ground.m_6630_(up), (up == 4 ? Blocks.f_50063_ : Blocks.f_50064_).m_49966_());
                }
                // Three extra blocks beside the column, the last two stacked at (−2, 1).
                put(level, ground.m_7918_(2, 1, 0), Blocks.f_50128_.m_49966_());
                put(level, ground.m_7918_(-2, 1, 1), Blocks.f_50128_.m_49966_());
                put(level, ground.m_7918_(-2, 2, 1), Blocks.f_50128_.m_49966_());
            }
            case FROZEN -> {
                for (int dx = -3; dx <= 3; dx++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        if (dx * dx + dz * dz > 10) continue;
                        BlockPos g = ground.m_7918_(dx, 0, dz);
                        put(level, g, Blocks.f_50127_.m_49966_());
                        if ((dx + dz) % 2 == 0 && (dx != 0 || dz != 0)) put(level, g.m_7494_(), Blocks.f_50125_.m_49966_());
                    }
                }
                for (int up = 1; up <= 6; up++) {
                    put(level, ground.m_6630_(up), (up <= 2 ? Blocks.f_50568_ : Blocks.f_50354_).m_49966_());
                }
                for (int[] side : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    for (int up = 1; up <= 3; up++) put(level, ground.m_7918_(side[0], up, side[1]), Blocks.f_50354_.m_49966_());
                }
            }
            case ARCHIPELAGO -> {
                for (int dx = -4; dx <= 4; dx++) {
                    for (int dz = -4; dz <= 4; dz++) {
                        // The 9×9 square is split by squared distance: d ≤ 2 is the centre island,
                        // 3 to 13 is a ring with a block under it at y − 1, and 14 to 20 is the
                        // rim. Corners such as (4, 3), where d = 25, are left untouched.
                        int d = dx * dx + dz * dz;
                        BlockPos g = ground.m_7918_(dx, 0, dz);
                        if (d <= 2) put(level, g, Blocks.f_49992_.m_49966_());
                        else if (d <= 13) {
                            put(level, g, Blocks.f_49990_.m_49966_());
                            put(level, g.m_7495_(), Blocks.f_49992_.m_49966_());
                        } else if (d <= 20) put(level, g, Blocks.f_49992_.m_49966_());
                    }
                }
                for (int up = 1; up <= 4; up++) put(level, ground.m_6630_(up), Blocks.f_50002_.m_49966_());
                for (int[] frond : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {0, 0}}) {
                    put(level, ground.m_7918_(frond[0], 5, frond[1]), leaves(false));
                }
                put(level, ground.m_7918_(2, 4, 0), leaves(false));
                put(level, ground.m_7918_(-2, 4, 0), leaves(false));
                put(level, ground.m_7918_(0, 4, 2), leaves(false));
                put(level, ground.m_7918_(0, 4, -2), leaves(false));
                // (2, 2) lies in the ring (d = 8), so this block sits one above that ring
                // position.
                put(level, ground.m_7918_(2, 1, 2), Blocks.f_50196_.m_49966_());
            }
            default -> { }
        }
    }

    /**
     * Spawns the natives beside the landmark; their battle power follows the planet's tier and the
     * chosen attitude.
     */
    private static void people(ServerLevel surface, KaiSeats.Work work, BlockPos ground) {
        // Only 6, 3 or 0 natives are possible; any other natives value spawns nobody.
        int count = work.natives() == NATIVES_PEOPLE ? 6 : work.natives() == NATIVES_VILLAGE ? 3 : 0;
        if (count == 0) return;
        int tier = 0;
        // Tier stays 0 when the planet is not among the universe's known planets; if several
        // match, the last one wins.
        for (Multiverse.Planet planet : Multiverse.get(surface.m_7654_()).known(work.universe())) {
            if (planet.id() == work.planet()) tier = planet.tier();
        }
        // Attitude 0 halves power, 1 keeps it, and any other value doubles it.
        double mood = work.attitude() == 0 ? 0.5 : work.attitude() == 1 ? 1.0 : 2.0;
        // Example: tier 3 with attitude 2 gives 20 × 4 × 2 = 160. Tier 0 with attitude 0 gives 10.
        // Negative tiers count as 0, and the result is clamped to 5..2,000,000 before the cast.
        int power = (int) Math.max(5, Math.min(2_000_000, 20 * (1 + Math.max(0, tier)) * mood));
        // Uses long arithmetic that may wrap. The value depends only on planet and design, so the
        // same work always produces the same looks.
        long people = work.planet() * 1315423911L + work.design() * 7919L;
        for (int i = 0; i < count; i++) {
            AlienInhabitantEntity npc = DeepSpaceEntities.ALIEN_INHABITANT.get().m_20615_(surface);
            // If creation returns null, the remaining natives are not spawned and nothing is
            // retried.
            if (npc == null) return;
            // A people shares one seed; a village's natives each get their own.
            long seed = work.natives() == NATIVES_PEOPLE ? people : people + (i + 1) * 2654435761L;
            // A people's natives take variants 0, 1, 2, 3, 0, 1 by index; a village's native takes
            // floorMod(seed >> 7, 4), which is always 0 to 3.
            npc.appearance(seed, work.natives() == NATIVES_PEOPLE ? i % 4 : (int) Math.floorMod(seed >> 7, 4L));
            // Lays the natives out in rows south of the landmark. Indices 0–2 get x offsets −3, 0,
            // 3 at z + 5, and indices 3–5 get −2, 1, 4 at z + 7. Both rows lie outside even the
            // archipelago's 20 rim.
            int x = ground.m_123341_() + (i % 3 - 1) * 3 + (i >= 3 ? 1 : 0);
            int z = ground.m_123343_() + 5 + (i / 3) * 2;
            surface.m_6325_(x >> 4, z >> 4);
            // Unlike ground, no one is subtracted here, so the native is placed at the heightmap
            // top above the surface block.
            int y = surface.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            npc.m_7678_(x + 0.5, y, z + 0.5, surface.f_46441_.m_188501_() * 360.0F, 0.0F);
            npc.setBattlePower(power);
            npc.m_21530_();
            npc.m_6518_(surface, surface.m_6436_(npc.m_20183_()), MobSpawnType.EVENT, null, null);
            surface.m_7967_(npc);
        }
    }

    /** Raises the universe's balance for a rebuilt world. */
    static void restored(MinecraftServer server, int universe, long planet, String kaiName, int design, int attitude) {
        // With the "balance" option off, a rebuild leaves the balance unchanged.
        if (!KaiOptions.flag("balance")) return;
        UniverseBalance.get(server).add(universe, lift(design, attitude), "kai.rebuild", kaiName);
    }

    /* ---- the view ---- */

    /** The twelve newest works in a universe. */
    public static List<KaiSeats.Work> worldsOf(MinecraftServer server, int universe) {
        // Sorts newest first by at and keeps at most twelve. A universe with no works gives an
        // empty list, and Stream.toList returns an unmodifiable list.
        return KaiSeats.get(server).works().values().stream()
                .filter(w -> w.universe() == universe)
                .sorted((a, b) -> Long.compare(b.at(), a.at()))
                .limit(12)
                .toList();
    }
}
