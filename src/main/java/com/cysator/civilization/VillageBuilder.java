/*
 * Turns a lot kind, a corner position, a door side and a palette into placed blocks. build finds
 * the highest ground under the footprint and has levelSite level a pad and path ring to it. It
 * then hands off to well, plaza or shell (which calls roof) and returns the box it claimed plus
 * the door threshold. suitable and ground let a caller test a lot first, and clear undoes a build
 * from the returned box alone. size, build's height table and the box top must stay in step for
 * clear to remove the whole structure.
 */
package com.cysator.civilization;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Builds the Civilization's settlement structures in real blocks, each standing on a
 * pad levelled to the highest ground in its footprint.
 */
final class VillageBuilder {

    private VillageBuilder() {}

    /** A structure's materials, so a village does not come out as one block. */
    record Palette(Block wall, Block pillar, Block floor, Block roof, Block roofStair,
                   Block roofSlab, Block pane, Block path) {}

    /**
     * Six palettes, reached only through palette(int); some entries reuse one block for several
     * roles.
     */
    private static final Palette[] PALETTES = {
        new Palette(Blocks.f_50222_, Blocks.f_50005_, Blocks.f_50741_,
            Blocks.f_50745_, Blocks.f_50373_, Blocks.f_50403_,
            Blocks.f_50185_, Blocks.f_152481_),
        new Palette(Blocks.f_50471_, Blocks.f_50064_, Blocks.f_50742_,
            Blocks.f_50352_, Blocks.f_50263_, Blocks.f_50406_,
            Blocks.f_50185_, Blocks.f_49992_),
        new Palette(Blocks.f_50542_, Blocks.f_50283_, Blocks.f_50472_,
            Blocks.f_50545_, Blocks.f_50284_, Blocks.f_50413_,
            Blocks.f_50306_, Blocks.f_50470_),
        new Palette(Blocks.f_152589_, Blocks.f_50734_, Blocks.f_152555_,
            Blocks.f_152510_, Blocks.f_152566_, Blocks.f_152570_,
            Blocks.f_50185_, Blocks.f_152551_),
        new Palette(Blocks.f_220844_, Blocks.f_220835_, Blocks.f_220865_,
            Blocks.f_220865_, Blocks.f_220848_, Blocks.f_220851_,
            Blocks.f_50185_, Blocks.f_220843_),
        new Palette(Blocks.f_50378_, Blocks.f_50379_, Blocks.f_50379_,
            Blocks.f_50379_, Blocks.f_50382_, Blocks.f_50385_,
            Blocks.f_50365_, Blocks.f_50387_),
    };

    static Palette palette(int index) {
        // floorMod keeps any int in range, negatives included: with six palettes, index 7 gives 1
        // and index -1 gives 5.
        return PALETTES[Math.floorMod(index, PALETTES.length)];
    }

    // ---- footprints -------------------------------------------------------

    /** Interior footprint {@code [width, depth]} for a lot kind. */
    static int[] size(String kind) {
        // Every size is odd, which gives roof a single ridge column and keeps w / 2 on the true
        // centre; tower shares the hut footprint and differs only in height and roof.
        return switch (kind) {
            case "hut"   -> new int[]{5, 5};
            case "house" -> new int[]{7, 7};
            case "hall"  -> new int[]{11, 9};
            case "tower" -> new int[]{5, 5};
            case "well"  -> new int[]{3, 3};
            // Any other kind, plaza included, gets 9 by 9.
            default      -> new int[]{9, 9};
        };
    }

    // ---- site acceptance --------------------------------------------------

    /** Y of the topmost motion-blocking, non-leaf block at the given column. */
    static int ground(ServerLevel level, int x, int z) {
        // The minus one makes the result the surface block's own Y, so callers build from this
        // value plus one.
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
    }

    /**
     * A lot is taken only if, at its four corners and centre, the ground is neither
     * air nor fluid, lies within twenty blocks of the expected height, and varies by
     * at most four blocks.
     */
    static boolean suitable(ServerLevel level, int x0, int z0, int w, int d, int expectedY) {
        // Seeded at the extremes so the first sampled column sets both bounds.
        int lo = Integer.MAX_VALUE;
        int hi = Integer.MIN_VALUE;
        // Only five columns are probed; for w = 5 the centre sample is x0 + 2, and any failing
        // sample returns at once.
        for (int[] p : new int[][]{{x0, z0}, {x0 + w - 1, z0}, {x0, z0 + d - 1},
                                   {x0 + w - 1, z0 + d - 1}, {x0 + w / 2, z0 + d / 2}}) {
            int y = ground(level, p[0], p[1]);
            BlockState top = level.m_8055_(new BlockPos(p[0], y, p[1]));
            if (top.m_60795_() || !top.m_60819_().m_76178_()) return false;
            if (Math.abs(y - expectedY) > 20) return false;
            lo = Math.min(lo, y);
            hi = Math.max(hi, y);
        }
        // Example: samples at 64, 66, 68, 65 and 67 give a spread of 4 and pass; a 69 anywhere
        // makes it 5 and fails.
        return hi - lo <= 4;
    }

    // ---- the build --------------------------------------------------------

    record Placed(CivilizationData.Building building, BlockPos door) {}

    /**
     * Builds one lot and returns its bounding box and where its door opens, in world
     * coordinates.
     */
    static Placed build(ServerLevel level, String kind, int x0, int z0, Direction doorSide, Palette p) {
        int[] ext = size(kind);
        int w = ext[0], d = ext[1];
        // The pad sits at the highest ground within the footprint.
        int y0 = Integer.MIN_VALUE;
        // y0 is the maximum over every footprint column, so inside the footprint levelSite only
        // ever fills upward.
        for (int x = x0; x < x0 + w; x++)
            for (int z = z0; z < z0 + d; z++)
                y0 = Math.max(y0, ground(level, x, z));

        // Wall height for shell; well and plaza fall to the default 4, which places none of their
        // blocks but still sets the cleared height and the box top.
        int h = switch (kind) {
            case "hut" -> 3;
            case "house" -> 3;
            case "hall" -> 4;
            case "tower" -> 10;
            default -> 4;
        };

        // Clearing h + 6 above the pad leaves room for the roof: a hall (h 4) gets its ridge at y0
        // + 10, exactly the top cleared layer.
        levelSite(level, x0, z0, w, d, y0, h + 6, p);

        switch (kind) {
            case "well" -> well(level, x0, z0, y0, p);
            case "plaza" -> plaza(level, x0, z0, w, d, y0, p);
            default -> shell(level, kind, x0, z0, w, d, y0, h, doorSide, p);
        }

        // Uses the same centre as shell's doorway, so the threshold sits straight outside the
        // opening.
        BlockPos door = doorOutside(x0, z0, w, d, y0, doorSide);
        // The box spans the footprint from pad level to y0 + h + 6; clear widens it by one to take
        // the ring and roof overhang.
        return new Placed(new CivilizationData.Building(
                x0, y0, z0, x0 + w - 1, y0 + h + 6, z0 + d - 1, kind), door);
    }

    /** The threshold, one block out from the doorway, where a path meets it. */
    private static BlockPos doorOutside(int x0, int z0, int w, int d, int y0, Direction side) {
        // Example: a lot at x0 100, z0 200, 7 wide, with NORTH gives the threshold (103, y0 + 1,
        // 199), the space above the path ring.
        int cx = x0 + w / 2, cz = z0 + d / 2;
        return switch (side) {
            case NORTH -> new BlockPos(cx, y0 + 1, z0 - 1);
            case SOUTH -> new BlockPos(cx, y0 + 1, z0 + d);
            case WEST  -> new BlockPos(x0 - 1, y0 + 1, cz);
            // EAST and any other direction land on the column just past the east wall.
            default    -> new BlockPos(x0 + w, y0 + 1, cz);
        };
    }

    /**
     * Raise and clear the footprint to a flat pad at {@code y0}, and level a one-block
     * ring around it to the same height, topped with the palette's path block.
     */
    private static void levelSite(ServerLevel level, int x0, int z0, int w, int d,
                                  int y0, int clear, Palette p) {
        // The footprint is raised with the wall block; the ring is raised with a fixed block and
        // then capped with the path block.
        BlockState fill = p.wall().m_49966_();
        for (int x = x0 - 1; x <= x0 + w; x++) {
            for (int z = z0 - 1; z <= z0 + d; z++) {
                boolean footprint = x >= x0 && x < x0 + w && z >= z0 && z < z0 + d;
                // Read before this column is written, so the fill starts just above the column's
                // own surface; a column already at or above y0 gets none.
                int y = ground(level, x, z);
                for (int yy = y + 1; yy <= y0; yy++)
                    level.m_7731_(new BlockPos(x, yy, z),
                            footprint ? fill : Blocks.f_50493_.m_49966_(), 2);
                if (footprint) {
                    for (int yy = y0 + 1; yy <= y0 + clear; yy++) {
                        BlockPos q = new BlockPos(x, yy, z);
                        if (!level.m_8055_(q).m_60795_())   // only what is actually in the way
                            level.m_7731_(q, Blocks.f_50016_.m_49966_(), 2);
                    }
                } else {
                    // Ring columns above the pad are cut down so the path block at y0 ends up on
                    // the surface rather than buried.
                    for (int yy = y0 + 1; yy <= y; yy++)      // cut the ring down to the pad
                        level.m_7731_(new BlockPos(x, yy, z),
                                Blocks.f_50016_.m_49966_(), 2);
                    // Written last, so the ring's surface at y0 is always the path block, whatever
                    // was filled below.
                    level.m_7731_(new BlockPos(x, y0, z), p.path().m_49966_(), 2);
                }
            }
        }
    }

    private static void set(ServerLevel level, int x, int y, int z, BlockState state) {
        level.m_7731_(new BlockPos(x, y, z), state, 2);
    }

    /** Walls, corner posts, floor, windows, a doorway, furnishings, and a roof. */
    private static void shell(ServerLevel level, String kind, int x0, int z0, int w, int d,
                              int y0, int h, Direction door, Palette p) {
        BlockState wall = p.wall().m_49966_();
        BlockState post = p.pillar().m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();

        // The floor replaces the pad's top layer, and every column is rewritten from y0 + 1 to y0
        // + h, so interior air also removes anything left there.
        for (int x = x0; x < x0 + w; x++) {
            for (int z = z0; z < z0 + d; z++) {
                set(level, x, y0, z, p.floor().m_49966_());
                // A column on both an x edge and a z edge is a corner and gets the post; one on a
                // single edge is wall; the rest is interior.
                boolean wallX = x == x0 || x == x0 + w - 1;
                boolean wallZ = z == z0 || z == z0 + d - 1;
                for (int y = y0 + 1; y <= y0 + h; y++) {
                    BlockState s;
                    if (wallX && wallZ) s = post;
                    else if (wallX || wallZ) {
                        // a window every third block along each wall
                        boolean window = y == y0 + 2 && h >= 3
                                && (wallX ? (z - z0) % 3 == 2 : (x - x0) % 3 == 2)
                                && (!kind.equals("tower") || y <= y0 + 4);
                        // Windows sit only at y0 + 2 where the offset along the wall modulo 3 is
                        // 2; for a 7 wide wall that is offsets 2 and 5, and corners never qualify
                        // because the post branch comes first.
                        s = window ? p.pane().m_49966_() : wall;
                    } else s = air;
                    set(level, x, y, z, s);
                }
            }
        }

        // Two-block-high doorway on the given side.
        int cx = x0 + w / 2, cz = z0 + d / 2;
        // NORTH and SOUTH keep the x centre and pick a z wall, WEST and EAST keep the z centre and
        // pick an x wall, matching doorOutside.
        int dx = door == Direction.WEST ? x0 : (door == Direction.EAST ? x0 + w - 1 : cx);
        int dz = door == Direction.NORTH ? z0 : (door == Direction.SOUTH ? z0 + d - 1 : cz);
        set(level, dx, y0 + 1, dz, air);
        set(level, dx, y0 + 2, dz, air);

        // Furnishings in the corners; huts and towers get only the first.
        set(level, x0 + 1, y0 + 1, z0 + 1, Blocks.f_50681_.m_49966_());
        // The first furnishing sits just inside the walls at x0 + 1, z0 + 1; these two sit one in
        // from the opposite x wall, so none lands on the wall ring.
        if (!kind.equals("hut") && !kind.equals("tower")) {
            set(level, x0 + w - 2, y0 + 1, z0 + d - 2, Blocks.f_50091_.m_49966_());
            set(level, x0 + w - 2, y0 + 1, z0 + 1, Blocks.f_50618_.m_49966_());
        }

        roof(level, kind, x0, z0, w, d, y0 + h + 1, p);
    }

    /** A gabled roof for houses and halls, a flat slab lid for everything else. */
    private static void roof(ServerLevel level, String kind, int x0, int z0, int w, int d,
                             int y, Palette p) {
        boolean gabled = kind.equals("house") || kind.equals("hall");
        if (!gabled) {
            BlockState slab = p.roofSlab().m_49966_()
                    .m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
            // The lid reaches one block past each wall, the same ring that levelSite and clear
            // cover.
            for (int x = x0 - 1; x <= x0 + w; x++)
                for (int z = z0 - 1; z <= z0 + d; z++) {
                    // Towers get a crenellated rim around the lid.
                    boolean rim = x == x0 - 1 || x == x0 + w || z == z0 - 1 || z == z0 + d;
                    if (kind.equals("tower")) {
                        // Even (x + z) picks every other rim block; the remaining rim cells get
                        // nothing, and only the inside gets slabs.
                        if (rim && (x + z) % 2 == 0) set(level, x, y, z, p.wall().m_49966_());
                        else if (!rim) set(level, x, y, z, slab);
                    } else set(level, x, y, z, slab);
                }
            return;
        }
        // Sloping in from both x sides, ridge running along z.
        int half = (w - 1) / 2;
        // Each step moves both eaves one column inward and one block up; a house (w 7) has half 3
        // and ends in a single ridge column at x0 + 3, y + 3.
        for (int i = 0; i <= half; i++) {
            int lo = x0 + i, hi = x0 + w - 1 - i;
            for (int z = z0 - 1; z <= z0 + d; z++) {
                // Stairs face EAST on the low side and WEST on the high side, and each row runs
                // from z0 - 1 to z0 + d for the overhang.
                if (lo == hi) set(level, lo, y + i, z, p.roof().m_49966_());
                else {
                    set(level, lo, y + i, z, p.roofStair().m_49966_()
                            .m_61124_(StairBlock.f_56841_, Direction.EAST));
                    set(level, hi, y + i, z, p.roofStair().m_49966_()
                            .m_61124_(StairBlock.f_56841_, Direction.WEST));
                }
            }
            // Gable ends, walled in above the eave line.
            if (i > 0)
                for (int x = lo; x <= hi; x++)
                    for (int z : new int[]{z0, z0 + d - 1})
                        set(level, x, y + i - 1, z, p.wall().m_49966_());
        }
    }

    /**
     * Always 3 by 3 regardless of size, matching size("well"): a two-high ring round the centre,
     * corner posts above it, and a slab lid at y0 + 4.
     */
    private static void well(ServerLevel level, int x0, int z0, int y0, Palette p) {
        BlockState wall = p.wall().m_49966_();
        for (int x = x0; x < x0 + 3; x++)
            for (int z = z0; z < z0 + 3; z++) {
                // The centre takes the water at pad level and nothing above it, leaving the shaft
                // open up to the lid.
                boolean centre = x == x0 + 1 && z == z0 + 1;
                set(level, x, y0, z, centre ? Blocks.f_49990_.m_49966_() : wall);
                if (!centre) set(level, x, y0 + 1, z, wall);
            }
        // A floor under the water, and four corner posts carrying the slab roof.
        set(level, x0 + 1, y0 - 1, z0 + 1, p.wall().m_49966_());
        for (int[] c : new int[][]{{x0, z0}, {x0 + 2, z0}, {x0, z0 + 2}, {x0 + 2, z0 + 2}}) {
            set(level, c[0], y0 + 2, c[1], Blocks.f_50132_.m_49966_());
            set(level, c[0], y0 + 3, c[1], Blocks.f_50132_.m_49966_());
        }
        BlockState slab = p.roofSlab().m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
        for (int x = x0; x < x0 + 3; x++)
            for (int z = z0; z < z0 + 3; z++) set(level, x, y0 + 4, z, slab);
    }

    /** A paved yard with a bordered edge, so a village has somewhere to gather. */
    private static void plaza(ServerLevel level, int x0, int z0, int w, int d, int y0, Palette p) {
        // Only the pad layer at y0 is rewritten; everything above was already cleared by
        // levelSite.
        for (int x = x0; x < x0 + w; x++)
            for (int z = z0; z < z0 + d; z++) {
                // Edge cells take the palette's floor and inner cells its path block, so the
                // border differs from the path ring outside it.
                boolean edge = x == x0 || x == x0 + w - 1 || z == z0 || z == z0 + d - 1;
                set(level, x, y0, z, edge ? p.floor().m_49966_() : p.path().m_49966_());
            }
        // Corner posts two high, each with a cap block on top.
        for (int[] c : new int[][]{{x0, z0}, {x0 + w - 1, z0}, {x0, z0 + d - 1}, {x0 + w - 1, z0 + d - 1}}) {
            set(level, c[0], y0 + 1, c[1], Blocks.f_50132_.m_49966_());
            set(level, c[0], y0 + 2, c[1], Blocks.f_50132_.m_49966_());
            set(level, c[0], y0 + 3, c[1], Blocks.f_50681_.m_49966_());
        }
    }

    /** Remove a lot, including the one-block ring around its footprint. */
    static void clear(ServerLevel level, CivilizationData.Building b) {
        BlockState air = Blocks.f_50016_.m_49966_();
        // One block is added on each horizontal side to reach the path ring and roof overhang, but
        // the loop starts at minY, so fill below the pad stays.
        for (int x = b.minX() - 1; x <= b.maxX() + 1; x++)
            for (int z = b.minZ() - 1; z <= b.maxZ() + 1; z++)
                for (int y = b.minY(); y <= b.maxY(); y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    // Positions already passing m_60795_ are skipped, so only present blocks get a
                    // write.
                    if (!level.m_8055_(p).m_60795_()) level.m_7731_(p, air, 2);
                }
    }
}
