/*
 * Turns a subclass's island description into block placements on a Plan, in the fixed order that
 * build() runs. Per-column arrays hold the top, bottom, water level and claim of each column.
 * shapeLand fills them, then level, way, pool and the other column editors reshape them. fillLand
 * and pave convert the arrays into blocks, and structures and flora are placed afterwards, reading
 * ground heights and claims so they avoid each other. The arrays are indexed by coordinate plus G,
 * so every editor checks onGrid first. The seed comes from the universe number alone, so a
 * universe repeats its layout as long as the order of calls stays the same.
 */
package com.cysator.divine.sanctuary;

import java.util.Random;

/**
 * Base for every sanctuary site. It holds the column model of the land (top,
 * bottom, water level and a claim mark per column), shapes and fills that
 * land, offers a set of block forms (boxes, discs, rings, balls, cones,
 * wheels, hoops, trees, spires, mushrooms, shards, boulders) and builds the
 * shared structures: the arrival terrace, the dais, the pavilion and the
 * trial ring. Subclasses supply the island shape, materials, temple and flora.
 *
 * <p>{@link #free} means a column is land and has not been claimed.
 * {@link #marked} tells how a column was claimed: built, path or water.
 */
public abstract class Site {

    /** Base ground height of every site. */
    public static final int BASE = 100;
    /**
     * Half-width of the column grid: coordinates run from -120 to 120, so each array holds 241 by
     * 241 columns and column x lives at index x + G.
     */
    protected static final int G = BASE + 20;
    /**
     * Marks an empty entry: a top of NONE means the column is open air, and a water entry of NONE
     * means the column is dry.
     */
    protected static final int NONE = Integer.MIN_VALUE;
    /**
     * Claim values kept in mask. FREE is zero, so a freshly allocated mask starts with every
     * column unclaimed.
     */
    protected static final byte FREE = 0, BUILT = 1, PATH = 2, WATER = 3;

    protected final Plan plan;
    /**
     * Shared by scatter, so which spots a scatter call picks depends on how many draws earlier
     * calls used.
     */
    protected final Random rnd;
    /**
     * Depends only on the universe number, not on the theme; salt() takes its low 16 bits for the
     * terrain noise.
     */
    protected final long seed;

    /**
     * Highest solid block of each column, or NONE for air. bottom holds the lowest solid block,
     * water the standing-water surface or NONE, and mask the claim. All four share the [x + G][z +
     * G] indexing.
     */
    private final int[][] top = new int[2 * G + 1][2 * G + 1];
    private final int[][] bottom = new int[2 * G + 1][2 * G + 1];
    private final int[][] water = new int[2 * G + 1][2 * G + 1];
    private final byte[][] mask = new byte[2 * G + 1][2 * G + 1];

    /* The site's materials. */
    protected String grass = "minecraft:grass_block";
    protected String soil = "minecraft:dirt";
    protected String rock = "minecraft:stone";
    protected String deep = "minecraft:deepslate";
    protected String cliff = "minecraft:stone";
    /**
     * While this stays null, inside() always returns deep rock for the bottom layer.
     */
    protected String ore = null;
    protected String fluid = "minecraft:water";
    protected String bed = "minecraft:sand";
    protected String paving = "minecraft:stone_bricks";
    protected String pavingAlt = "minecraft:polished_andesite";
    protected String trim = "minecraft:chiseled_stone_bricks";
    protected String slab = "minecraft:stone_brick_slab";
    protected String stairs = "minecraft:stone_brick_stairs";
    protected String pillar = "minecraft:quartz_pillar";
    protected String wall = "minecraft:quartz_block";
    protected String roof = "minecraft:deepslate_tiles";
    protected String metal = "minecraft:gold_block";
    protected String light = "minecraft:sea_lantern";
    protected String post = "minecraft:stone_brick_wall";
    protected String cloth = "minecraft:purple_wool";
    /** Pattern of {@link #floor}: 0 rings, 1 checker, 2 sectors. */
    protected int floorStyle = 0;
    protected double radius = 84;
    /**
     * Extra underside thickness at the island's centre: shapeLand multiplies it by inner^0.8,
     * which is 1 where the island strength is 0 and falls to 0 at the edge.
     */
    protected double bulk = 24;

    /** Anchors each site is laid out around, in site coordinates. */
    protected int arrivalX = 0, arrivalZ = 58;
    /**
     * The dais area is levelled out to daisRadius + 3 and reserved out to daisRadius + 3.5, and
     * the default main path ends at daisRadius + 3, so changing the radius moves all three.
     */
    protected int daisX = 0, daisZ = -16, daisRadius = 9;
    protected int pavilionX = -19, pavilionZ = -14;
    protected int ringX = 44, ringZ = 14, ringRadius = 11;
    /** Path corners as (x, z) pairs; derived from the anchors in {@link #build} when left null. */
    protected int[] mainWay, ringWay;
    /** Width of the paths from their centre line, in columns. */
    protected int wayWidth = 2;

    protected Site(int universe, String theme) {
        plan = new Plan(universe, theme);
        // Two sites built for the same universe get the same seed, and so the same rnd sequence
        // and noise salt.
        seed = 192439619L + universe * 104729L;
        rnd = new Random(seed);
    }

    /** Sets the site's materials, anchors and options before anything is built. */
    protected abstract void configure();

    // ===================== the universe's shape =====================

    /**
     * Island strength at a column: values below 1 are land (lower values lie
     * further inside the island), 1 or more is open air.
     */
    protected abstract double shape(double x, double z);

    /**
     * Extra height a site wants on top of the base level. It is partly faded
     * out near the island's edge. The default has none.
     *
     * @param t the island strength at this column, 0–1
     * @return extra blocks of height before the edge blend
     */
    protected double relief(double x, double z, double t) {
        // With zero relief the surface sits at BASE and only drops by up to 2.5 blocks near the
        // edge.
        return 0;
    }

    // ===================== materials by depth =====================

    /** The top block of a column: the cliff block on steep ground, grass otherwise. */
    protected String surface(int x, int z, int y, boolean steep) {
        return steep ? cliff : grass;
    }

    /**
     * The block under the top of a column: soil for the upper three blocks,
     * deep rock (occasionally ore) in the lowest layer or two, rock between.
     */
    protected String inside(int x, int y, int z, int depth, int above) {
        // depth counts blocks below the top and is at least 1, because fillLand handles the top
        // block itself. The first three blocks below are always soil, even in thin columns that
        // reach their bottom.
        if (depth <= 3) return soil;
        // above counts blocks over the column's bottom. The hash adds 0 or 1, so the deep layer is
        // two blocks (above 0 to 1) or three (0 to 2), and it varies from column to column.
        if (above <= 1 + (hash(x, z, 5) & 1)) {
            // The bottom layer: deep rock with occasional ore
            return ore != null && hash(x, z, 9) % 11 == 0 ? ore : deep;
        }
        return rock;
    }

    /** Hook to reshape the land after the anchors are levelled and before paths are laid. */
    protected void lay() {
    }

    /** Builds the site's temple. */
    protected abstract void temple();

    /** The flora that completes the scene: {@link #carpet}s, {@link #scatter}s, single specimens. */
    protected abstract void flora();

    // ===================== entry =====================

    /**
     * Runs {@link #configure()}, shapes the land, calls {@link #lay}, lays the
     * paths, fills the land, raises the structures and flora, and returns the plan.
     */
    public final Plan build() {
        // Runs first because every later step reads the materials, anchors and options it sets.
        configure();
        // Default main path: from 9 blocks inside the arrival toward the dais, to 3 blocks beyond
        // the dais radius. With the default anchors it runs from (0, 49) to (0, -4).
        if (mainWay == null) mainWay = new int[]{arrivalX, arrivalZ - 9, daisX, daisZ + daisRadius + 3};
        if (ringWay == null) {
            // With the default anchors midZ is (58 - 16) / 2 + 6 = 27, so the ring path runs east
            // along z = 27 to x = 44. Because 27 > ringZ, it then ends at 14 + 13 = 27, the same
            // corner, and way() handles that as a zero-length segment.
            int midZ = (arrivalZ + daisZ) / 2 + 6;
            ringWay = new int[]{arrivalX, midZ, ringX, midZ,
                    ringX, ringZ + (midZ > ringZ ? ringRadius + 2 : -ringRadius - 2)};
        }
        shapeLand();
        // Levelling comes before the paths so that the levelled columns are marked built and way()
        // leaves their flat heights alone. The ease values blend the surrounding free land into
        // each platform.
        level(arrivalX, arrivalZ, 9, groundNear(arrivalX, arrivalZ), 5, true);
        level(daisX, daisZ, daisRadius + 3, groundNear(daisX, daisZ), 6, true);
        // The pavilion is levelled to the height found near the dais, not near itself, so both
        // stand on the same floor level.
        level(pavilionX, pavilionZ, 6, groundNear(daisX, daisZ), 3, true);
        level(ringX, ringZ, ringRadius + 3, groundNear(ringX, ringZ), 5, true);
        lay();
        // groundNear at the path corners now sees the levelled anchor heights, so each path meets
        // its platforms at their level.
        way(mainWay);
        way(ringWay);
        // Only here do the column arrays become blocks. Column edits made later, in temple or
        // flora, change what ground() reports but place no terrain.
        fillLand();
        // Runs after fillLand so the paving overwrites the grass or bed block on every path
        // column.
        pave();
        // Each structure reserves its area, so the lamps and flora placed after it keep clear of
        // it.
        terrace();
        dais();
        pavilion();
        trialRing();
        temple();
        // Placed after the temple so the empty-air check skips spots the temple filled, and before
        // flora so the lamp columns are already claimed.
        lamps(mainWay);
        flora();
        // One above the terrace floor, the height the arrival, board and air spots all start from.
        int ay = ground(arrivalX, arrivalZ) + 1;
        plan.arrival = new Plan.Spot(arrivalX, ay, arrivalZ, 180);
        // The board goes to the first candidate near the arrival with room, else the last one
        int[][] places = {{4, -7}, {-4, -7}, {5, -6}, {-5, -6}, {6, 2}};
        int[] place = places[places.length - 1];
        // The candidates sit in front of the terrace centre, inside its paved round; the first one
        // with a solid floor and six blocks of air wins.
        for (int[] candidate : places)
            if (boardRoom(arrivalX + candidate[0], ay, arrivalZ + candidate[1])) {
                place = candidate;
                break;
            }
        plan.board = new Plan.Spot(arrivalX + place[0], ay, arrivalZ + place[1], place[1] < 0 ? 0 : 180);
        // 44 columns further along z and 62 blocks up, capped at 251 however high the arrival
        // sits.
        plan.air = new Plan.Spot(arrivalX, Math.min(251, ay + 62), arrivalZ + 44, 180);
        return plan;
    }

    /** A three-by-three spot with solid floor and six blocks of clear air above. */
    private boolean boardRoom(int x, int y, int z) {
        // Fails as soon as any of the nine floor blocks under y is empty or any block from y to y
        // + 5 is filled.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                if (plan.empty(x + dx, y - 1, z + dz)) return false;
                for (int dy = 0; dy <= 5; dy++)
                    if (!plan.empty(x + dx, y + dy, z + dz)) return false;
            }
        return true;
    }

    // ===================== randomness =====================

    /** Deterministic non-negative hash of a column and a salt. */
    protected static int hash(int x, int z, int salt) {
        // Integer multiplications wrap on overflow, and the xor-shifts spread the high bits
        // downward. The final mask clears the sign bit, so callers can take % n directly as an
        // index.
        int h = x * 374761393 + z * 668265263 + salt * 362437;
        h = (h ^ (h >>> 13)) * 1274126177;
        return (h ^ (h >>> 16)) & 0x7fffffff;
    }

    private static double lattice(int x, int z, int salt) {
        // Keeps the low 24 bits and divides by their maximum, giving a value from 0 to 1
        // inclusive.
        return (hash(x, z, salt) & 0xffffff) / (double) 0xffffff;
    }

    /** Smooth value noise in [0, 1]: bilinear lattice values with a smoothstep curve. */
    protected static double noise(double x, double z, int salt) {
        // Math.floor rather than a cast keeps negative coordinates right: x = -0.3 gives x0 = -1
        // and fx = 0.7, where a cast would give 0 and -0.3.
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = x - x0, fz = z - z0;
        // The smoothstep remap flattens the blend near lattice points, which hides the grid seams
        // plain linear blending would show.
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double v00 = lattice(x0, z0, salt);
        double v10 = lattice(x0 + 1, z0, salt);
        double v01 = lattice(x0, z0 + 1, salt);
        double v11 = lattice(x0 + 1, z0 + 1, salt);
        // Bilinear interpolation written out in expanded form: at fx = fz = 0 it returns v00, and
        // at fx = fz = 1 it returns v11.
        return v00 + (v10 - v00) * fx + (v01 - v00) * fz + (v00 - v10 - v01 + v11) * fx * fz;
    }

    /** Three octaves of {@link #noise}, roughly centred on 0.5. */
    protected static double fbm(double x, double z, int salt) {
        // The weights add up to 1.0, so the result stays within [0, 1] like a single octave, and
        // each finer octave contributes about half as much as the one before.
        return noise(x, z, salt) * 0.57 + noise(x * 2, z * 2, salt + 17) * 0.29
                + noise(x * 4, z * 4, salt + 31) * 0.14;
    }

    /** smoothstep from {@code a} to {@code b}. */
    protected static double smooth(double a, double b, double x) {
        // Clamped, so x below a gives 0 and x above b gives 1. For example smooth(0.82, 1.0, 0.91)
        // has t = 0.5 and returns 0.5.
        double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    protected int salt() {
        return (int) (seed & 0xffff);
    }

    // ===================== land =====================

    private static boolean onGrid(int x, int z) {
        return x >= -G && x <= G && z >= -G && z <= G;
    }

    /** Shapes the land for the whole grid from {@link #shape}, {@link #relief} and noise. */
    private void shapeLand() {
        int s = salt();
        for (int x = -G; x <= G; x++)
            for (int z = -G; z <= G; z++) {
                // Every column is reset to dry first, including those that end up as air.
                water[x + G][z + G] = NONE;
                // Roughen the coastline
                double raw = shape(x, z);
                // The noise term shifts the strength by at most ±0.035, roughening the coastline
                // without moving the island's interior.
                double t = raw + (noise(x * 0.11, z * 0.11, s) - 0.5) * 0.07;
                // t != t is true only for NaN, so a shape that returns NaN yields air instead of
                // corrupt heights.
                if (t >= 1.0 || t != t) {
                    top[x + G][z + G] = NONE;
                    continue;
                }
                // Negative strengths are treated as the centre, so inner never rises above 1.
                t = Math.max(0, t);
                // Relief fades and the surface drops slightly toward the edge
                double fall = smooth(0.82, 1.0, t);
                // Near the coast 70% of the relief fades out and the surface drops by 2.5. For
                // example relief 10 at fall 0.5 gives 100 + 10 * 0.65 - 1.25 = 105.25, which
                // rounds to 105.
                double h = BASE + relief(x, z, t) * (1 - fall * 0.7) - 2.5 * fall;
                double inner = 1 - t * t;
                // At the centre with the default bulk and an average fbm of about 0.5, this is
                // roughly 3.5 + 24 + 3.5 = 31 blocks. The keel term adds something only where the
                // noise exceeds 0.74, up to 0.26 * 46, about 12 blocks.
                double thick = 3.5 + bulk * Math.pow(inner, 0.8)
                        + 7 * fbm(x * 0.07, z * 0.07, s + 3) * inner
                        // Occasional deep keels under the island
                        + Math.max(0, noise(x * 0.31, z * 0.31, s + 7) - 0.74) * 46 * inner;
                int ty = (int) Math.round(h);
                top[x + G][z + G] = ty;
                // The bottom is measured down from the base level, not from the top, so relief
                // raises the surface without deepening the underside. Bottoms never go below y =
                // 2.
                bottom[x + G][z + G] = Math.max(2, (int) Math.round(BASE - 2.5 * fall - thick));
            }
    }

    /** Top of solid land at this column, or {@code NONE} if there is none. */
    protected int ground(int x, int z) {
        return onGrid(x, z) ? top[x + G][z + G] : NONE;
    }

    protected boolean land(int x, int z) {
        return ground(x, z) != NONE;
    }

    /** Nearest land surface within fourteen columns, or {@code BASE} if none is found. */
    protected int groundNear(int x, int z) {
        // Tests the centre first, then for r = 2, 4 … 14 only the eight points at offsets -r, 0
        // and r. Land lying between those samples is missed, and the first hit in that order is
        // returned, not the truly nearest one.
        for (int r = 0; r <= 14; r += 2)
            for (int dx = -r; dx <= r; dx += Math.max(1, r))
                for (int dz = -r; dz <= r; dz += Math.max(1, r)) {
                    int g = ground(x + dx, z + dz);
                    if (g != NONE) return g;
                }
        return BASE;
    }

    protected boolean free(int x, int z) {
        // Off-grid columns and air columns are never free.
        return onGrid(x, z) && top[x + G][z + G] != NONE && mask[x + G][z + G] == FREE;
    }

    /** The reason a column was claimed: free, built, a path, or water. */
    protected byte marked(int x, int z) {
        // Off-grid columns count as built, so pave treats a path touching the grid border as an
        // edge.
        return onGrid(x, z) ? mask[x + G][z + G] : BUILT;
    }

    protected void mark(int x, int z, byte what) {
        // Writes outside the grid are silently dropped.
        if (onGrid(x, z)) mask[x + G][z + G] = what;
    }

    protected void reserve(int cx, int cz, double r) {
        // Only free columns become built, so path and water claims inside the circle are kept.
        int reach = (int) Math.ceil(r);
        for (int dx = -reach; dx <= reach; dx++)
            for (int dz = -reach; dz <= reach; dz++)
                if (dx * dx + dz * dz <= r * r && marked(cx + dx, cz + dz) == FREE) mark(cx + dx, cz + dz, BUILT);
    }

    /**
     * Flattens the land within {@code r} to height {@code y}, easing free land
     * around it over {@code ease} columns. With {@code extend}, missing land
     * within {@code r} is filled in. Columns within {@code r} are marked built.
     */
    protected void level(int cx, int cz, double r, int y, double ease, boolean extend) {
        int reach = (int) Math.ceil(r + ease);
        for (int dx = -reach; dx <= reach; dx++)
            for (int dz = -reach; dz <= reach; dz++) {
                int x = cx + dx, z = cz + dz;
                // Columns outside the grid are skipped, so an anchor near the border is levelled
                // only partly.
                if (!onGrid(x, z)) continue;
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > r + ease) continue;
                int at = top[x + G][z + G];
                if (at == NONE) {
                    // Missing land is created only inside r; the ease band never adds land. New
                    // columns are 4 to 6 blocks thick, since the hash subtracts 0, 1 or 2 more.
                    if (extend && d <= r) {
                        top[x + G][z + G] = y;
                        bottom[x + G][z + G] = y - 3 - hash(x, z, 3) % 3;
                        mask[x + G][z + G] = BUILT;
                    }
                    continue;
                }
                // In the ease band only free columns are blended, so paths, water and earlier
                // platforms keep their heights.
                if (d > r && mask[x + G][z + G] != FREE) continue;
                // Example with r = 9 and ease = 5: at d = 11.5, (d - r) / ease is 0.5, smooth
                // gives 0.5, and w is 0.5, so a column at 100 eased toward 110 becomes 105.
                double w = d <= r ? 1 : 1 - smooth(0, 1, (d - r) / ease);
                int next = (int) Math.round(at + (y - at) * w);
                top[x + G][z + G] = next;
                // Keeps at least three blocks below the new top, so a column lowered by levelling
                // never ends up with its bottom above its top.
                if (bottom[x + G][z + G] > next - 3) bottom[x + G][z + G] = next - 3;
                if (d <= r) {
                    mask[x + G][z + G] = BUILT;
                    // Levelling dries the core, so a pool made earlier under an anchor is removed.
                    // Water in the ease band is left as it was.
                    water[x + G][z + G] = NONE;
                }
            }
    }

    /** Sinks a basin into the land and fills it with water up to {@code level}. */
    protected void pool(int cx, int cz, double r, int level, int depth) {
        // The noise can push the measured distance out by up to 1, and the rim band reaches 2.2
        // past r, so the loop scans 2 columns beyond the radius.
        int reach = (int) Math.ceil(r) + 2;
        for (int dx = -reach; dx <= reach; dx++)
            for (int dz = -reach; dz <= reach; dz++) {
                int x = cx + dx, z = cz + dz;
                if (!onGrid(x, z) || top[x + G][z + G] == NONE) continue;
                // Adds up to ±1 column of noise to the distance so the basin outline wobbles
                // instead of being a perfect circle.
                double d = Math.sqrt(dx * dx + dz * dz) + (noise(x * 0.3, z * 0.3, 77) - 0.5) * 2;
                if (d <= r) {
                    // Deepest at the centre, shallow at the rim
                    int floor = level - 1 - (int) Math.round(depth * Math.sqrt(Math.max(0, 1 - d / r)));
                    top[x + G][z + G] = Math.min(floor, level - 1);
                    water[x + G][z + G] = level;
                    // Inside r the column is claimed as water whatever claim it had before, built
                    // or path included.
                    mask[x + G][z + G] = WATER;
                    if (bottom[x + G][z + G] > floor - 3) bottom[x + G][z + G] = floor - 3;
                } else if (d <= r + 2.2 && mask[x + G][z + G] != WATER) {
                    top[x + G][z + G] = Math.max(top[x + G][z + G], level);
                    if (top[x + G][z + G] > level + 1) top[x + G][z + G] = level + 1;
                }
            }
    }

    protected boolean wet(int x, int z) {
        return onGrid(x, z) && water[x + G][z + G] != NONE;
    }

    protected int waterLevel(int x, int z) {
        return onGrid(x, z) ? water[x + G][z + G] : NONE;
    }

    /** Raises (or lowers) a single column to a platform or deck height. */
    protected void setGround(int x, int z, int y, byte what) {
        if (!onGrid(x, z)) return;
        // On an air column this creates land four blocks thick (y - 3 to y); on land it keeps at
        // least three blocks under the new top.
        if (top[x + G][z + G] == NONE || bottom[x + G][z + G] > y - 3) bottom[x + G][z + G] = y - 3;
        top[x + G][z + G] = y;
        water[x + G][z + G] = NONE;
        mask[x + G][z + G] = what;
    }

    /** Floods a single column to a given level, if it is free land. */
    protected void flood(int x, int z, int level, int floor) {
        // Only unclaimed land is flooded, so platforms, paths and existing water are unchanged.
        // The bed is clamped to at least one below the level.
        if (!onGrid(x, z) || top[x + G][z + G] == NONE || mask[x + G][z + G] != FREE) return;
        top[x + G][z + G] = Math.min(floor, level - 1);
        water[x + G][z + G] = level;
        mask[x + G][z + G] = WATER;
        if (bottom[x + G][z + G] > floor - 3) bottom[x + G][z + G] = floor - 3;
    }

    /** Raises the dry columns around any water to at least its level, adding land where there is none. */
    protected void shore() {
        // Scans every water column, whether pool or flood made it. It only has an effect if it
        // runs before fillLand, since later edits make no blocks.
        for (int x = -G; x <= G; x++)
            for (int z = -G; z <= G; z++) {
                int level = water[x + G][z + G];
                if (level == NONE) continue;
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++) {
                        int nx = x + dx, nz = z + dz;
                        if (!onGrid(nx, nz) || water[nx + G][nz + G] != NONE) continue;
                        // A dry air neighbour gets a new five-block column, from level - 4 to
                        // level, marked built; dry land already above the level is left alone.
                        if (top[nx + G][nz + G] == NONE) {
                            top[nx + G][nz + G] = level;
                            bottom[nx + G][nz + G] = level - 4;
                            mask[nx + G][nz + G] = BUILT;
                        } else if (top[nx + G][nz + G] < level) {
                            top[nx + G][nz + G] = level;
                        }
                    }
            }
    }

    /** Lays a path along a polyline of (x, z) corner pairs, interpolating both ends' heights. */
    protected void way(int[] corners) {
        // Corners are read as consecutive (x, z) pairs, so each loop pass draws one segment. An
        // odd trailing value is ignored.
        for (int i = 0; i + 3 < corners.length; i += 2) {
            int x0 = corners[i], z0 = corners[i + 1], x1 = corners[i + 2], z1 = corners[i + 3];
            // Each end takes its height from groundNear, so a segment starting at a levelled
            // anchor begins at that anchor's height.
            int y0 = groundNear(x0, z0), y1 = groundNear(x1, z1);
            // Chebyshev step count: each step moves at most one column along each axis, so the
            // centre line has no gaps. The segment (0, 49) to (0, -4) takes 53 steps.
            int steps = Math.max(Math.abs(x1 - x0), Math.abs(z1 - z0));
            for (int k = 0; k <= steps; k++) {
                double f = steps == 0 ? 0 : (double) k / steps;
                int x = (int) Math.round(x0 + (x1 - x0) * f);
                int z = (int) Math.round(z0 + (z1 - z0) * f);
                int y = (int) Math.round(y0 + (y1 - y0) * f);
                // A square brush: columns up to wayWidth from the centre are paved (5 by 5 with
                // the default width), and the next two rings are eased shoulders.
                for (int dx = -wayWidth - 2; dx <= wayWidth + 2; dx++)
                    for (int dz = -wayWidth - 2; dz <= wayWidth + 2; dz++) {
                        int px = x + dx, pz = z + dz;
                        if (!onGrid(px, pz)) continue;
                        int reach = Math.max(Math.abs(dx), Math.abs(dz));
                        boolean on = reach <= wayWidth;
                        int at = top[px + G][pz + G];
                        // Over air the path bridges the gap, but no shoulder land is created
                        // there.
                        if (at == NONE) {
                            if (on) {
                                top[px + G][pz + G] = y;
                                bottom[px + G][pz + G] = y - 3;
                                mask[px + G][pz + G] = PATH;
                            }
                            continue;
                        }
                        // Built columns are never repaved, so a path crossing a platform keeps the
                        // platform's flat height.
                        if (mask[px + G][pz + G] == BUILT) continue;
                        if (on) {
                            top[px + G][pz + G] = y;
                            water[px + G][pz + G] = NONE;
                            mask[px + G][pz + G] = PATH;
                            if (bottom[px + G][pz + G] > y - 3) bottom[px + G][pz + G] = y - 3;
                        } else if (mask[px + G][pz + G] == FREE) {
                            // The first shoulder ring moves 66% of the way to the path height and
                            // the second 33%: at 100 beside a path at 106 they become 104 and 102.
                            // Successive steps overlap, so a shoulder column is eased again from
                            // its new height.
                            double w = reach == wayWidth + 1 ? 0.66 : 0.33;
                            top[px + G][pz + G] = (int) Math.round(at + (y - at) * w);
                        }
                    }
            }
        }
    }

    /** Fills every land column with its blocks, and water columns with fluid. */
    private void fillLand() {
        for (int x = -G; x <= G; x++)
            for (int z = -G; z <= G; z++) {
                int ty = top[x + G][z + G];
                if (ty == NONE) continue;
                // A column is at least two blocks tall even if its bottom was left at or above its
                // top.
                int by = Math.min(bottom[x + G][z + G], ty - 1);
                int level = water[x + G][z + G];
                boolean steep = false;
                // A column counts as steep when one of its four neighbours is land two or more
                // blocks lower; air neighbours never count.
                for (int k = 0; k < 4 && !steep; k++) {
                    int n = ground(x + (k == 0 ? 1 : k == 1 ? -1 : 0), z + (k == 2 ? 1 : k == 3 ? -1 : 0));
                    steep = n != NONE && ty - n >= 2;
                }
                // Dry columns surrounded by land leave their core hollow
                int low = ty, high = by;
                for (int dx = -3; dx <= 3 && low != NONE; dx += 3)
                    for (int dz = -3; dz <= 3 && low != NONE; dz += 3) {
                        int n = ground(x + dx, z + dz);
                        low = n == NONE ? NONE : Math.min(low, n);
                        if (n != NONE) high = Math.max(high, bottom[x + dx + G][z + dz + G]);
                    }
                // The core is left empty from six above the deepest sampled bottom to seven below
                // the lowest sampled top. With tops of 100 and a deepest bottom of 70, blocks 76
                // to 93 are skipped. If the range is empty, nothing is skipped.
                int hollowFrom = low != NONE && level == NONE ? high + 6 : Integer.MAX_VALUE;
                int hollowTo = low == NONE ? Integer.MIN_VALUE : low - 7;
                for (int y = by; y <= ty; y++) {
                    if (y >= hollowFrom && y <= hollowTo) continue;
                    String block;
                    if (y == ty) block = level != NONE ? bed : surface(x, z, y, steep);
                    else block = steep && ty - y <= 6 ? cliff : inside(x, y, z, ty - y, y - by);
                    plan.set(x, y, z, block);
                }
                // Water stands from the bed up to its level
                if (level != NONE) for (int y = ty + 1; y <= level; y++) plan.set(x, y, z, fluid);
            }
    }

    /** Paves all paths, edges in the alternate paving, with slabs where a claimed neighbour is one block higher. */
    private void pave() {
        for (int x = -G; x <= G; x++)
            for (int z = -G; z <= G; z++) {
                if (mask[x + G][z + G] != PATH) continue;
                int y = top[x + G][z + G];
                // Any side neighbour that is not a path, including one off the grid, makes this an
                // edge block.
                boolean edge = marked(x + 1, z) != PATH || marked(x - 1, z) != PATH
                        || marked(x, z + 1) != PATH || marked(x, z - 1) != PATH;
                plan.set(x, y, z, edge ? pavingAlt : paving);
                for (int k = 0; k < 4; k++) {
                    int nx = x + (k == 0 ? 1 : k == 1 ? -1 : 0), nz = z + (k == 2 ? 1 : k == 3 ? -1 : 0);
                    // Free neighbours never trigger a slab, so only steps up onto claimed ground
                    // such as platforms get one. The empty check stops a second neighbour from
                    // placing it again.
                    if (marked(nx, nz) != FREE && ground(nx, nz) == y + 1 && plan.empty(x, y + 1, z))
                        plan.set(x, y + 1, z, slab);
                }
            }
    }

    // ===================== the primitives =====================

    protected void b(int x, int y, int z, String block) {
        plan.set(x, y, z, block);
    }

    protected void box(int x0, int y0, int z0, int x1, int y1, int z1, String block) {
        // Corners may be given in any order, because each axis runs from the min to the max.
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) plan.set(x, y, z, block);
    }

    /** The four side walls of a box, without floor or ceiling. */
    protected void walls(int x0, int y0, int z0, int x1, int y1, int z1, String block) {
        // The four faces share their corner columns.
        box(x0, y0, z0, x1, y1, z0, block);
        box(x0, y0, z1, x1, y1, z1, block);
        box(x0, y0, z0, x0, y1, z1, block);
        box(x1, y0, z0, x1, y1, z1, block);
    }

    /** A solid flat disc. */
    protected void disc(int cx, int y, int cz, double r, String block) {
        // An inner radius of -1 excludes nothing, because every distance, even the centre's 0, is
        // greater than -1.
        ringFlat(cx, y, cz, -1, r, block);
    }

    /**
     * Sets columns with r0 < d <= r1. For example (8.2, 9.3] gives the one-block rim around the
     * terrace floor.
     */
    protected void ringFlat(int cx, int y, int cz, double r0, double r1, String block) {
        int reach = (int) Math.ceil(r1);
        for (int dx = -reach; dx <= reach; dx++)
            for (int dz = -reach; dz <= reach; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > r0 && d <= r1) plan.set(cx + dx, y, cz + dz, block);
            }
    }

    /** A filled vertical cylinder between two heights. */
    protected void cyl(int cx, int y0, int y1, int cz, double r, String block) {
        for (int y = y0; y <= y1; y++) disc(cx, y, cz, r, block);
    }

    protected void tube(int cx, int y0, int y1, int cz, double r0, double r1, String block) {
        for (int y = y0; y <= y1; y++) ringFlat(cx, y, cz, r0, r1, block);
    }

    /**
     * A ball shell between two radii. {@code half} keeps one side: a positive
     * value only the upper hemisphere, a negative one only the lower, 0 the whole.
     */
    protected void ball(int cx, int cy, int cz, double r0, double r1, int half, String block) {
        // The half test narrows only the vertical range: positive keeps dy from 0 up, negative
        // keeps dy up to 0. With r0 = -1 the ball is solid.
        int reach = (int) Math.ceil(r1);
        for (int dx = -reach; dx <= reach; dx++)
            for (int dy = half > 0 ? 0 : -reach; dy <= (half < 0 ? 0 : reach); dy++)
                for (int dz = -reach; dz <= reach; dz++) {
                    double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    if (d > r0 && d <= r1) plan.set(cx + dx, cy + dy, cz + dz, block);
                }
    }

    /** A cone whose radius tapers to nothing over {@code h}; hollow leaves a shell. */
    protected void cone(int cx, int y0, int cz, double r, int h, boolean hollow, String block) {
        // Layer i has radius r * (1 - i / h), so r = 4.4 and h = 4 give 4.4, 3.3, 2.2 and 1.1; the
        // top layer is never a point.
        for (int i = 0; i < h; i++) {
            double at = r * (1 - (double) i / h);
            // The shell is 1.5 thick. Its inner radius is clamped at -1, so near the tip the
            // layers are full discs.
            if (hollow) ringFlat(cx, y0 + i, cz, Math.max(-1, at - 1.5), at, block);
            else disc(cx, y0 + i, cz, at, block);
        }
    }

    /** A straight line of blocks between two points. */
    protected void line(int x0, int y0, int z0, int x1, int y1, int z1, String block) {
        // The step count is the largest axis difference, so the line advances one block at a time
        // along its longest axis and leaves no gaps.
        int steps = Math.max(Math.abs(x1 - x0), Math.max(Math.abs(y1 - y0), Math.abs(z1 - z0)));
        for (int k = 0; k <= steps; k++) {
            double f = steps == 0 ? 0 : (double) k / steps;
            plan.set((int) Math.round(x0 + (x1 - x0) * f), (int) Math.round(y0 + (y1 - y0) * f),
                    (int) Math.round(z0 + (z1 - z0) * f), block);
        }
    }

    /**
     * An upright wheel between two radii, optionally toothed, turned
     * {@code turn} degrees about the vertical axis.
     */
    protected void wheel(int cx, int cy, int cz, double r0, double r1, int thick,
                         double turn, int teeth, String block) {
        // u runs across the face and v upward. Each point plus its offset along the thickness is
        // rotated about the vertical axis by turn degrees.
        double cosT = Math.cos(Math.toRadians(turn)), sinT = Math.sin(Math.toRadians(turn));
        int reach = (int) Math.ceil(r1) + 2;
        for (int u = -reach; u <= reach; u++)
            for (int v = -reach; v <= reach; v++) {
                double d = Math.sqrt(u * u + v * v);
                double outer = teeth > 0
                        ? r1 + (Math.sin(Math.atan2(v, u) * teeth) > 0.2 ? 1.6 : 0) : r1;
                if (d <= r0 || d > outer) continue;
                for (int w = 0; w < thick; w++) {
                    // Centres the thickness: thick 3 gives offsets -1, 0 and 1, and thick 2 gives
                    // -1 and 0.
                    int off = w - thick / 2;
                    plan.set(cx + (int) Math.round(u * cosT - off * sinT), cy + v,
                            cz + (int) Math.round(u * sinT + off * cosT), block);
                }
            }
    }

    /**
     * A thin closed horizontal ring, its height raised by up to {@code tiltX}
     * along x and {@code tiltZ} along z.
     */
    protected void hoop(int cx, int cy, int cz, double r, double tiltX, double tiltZ, String block) {
        // About seven points per unit of radius, so r = 5 gives 35 points, enough to join up after
        // rounding.
        int n = (int) Math.ceil(r * 7);
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * i / n;
            double x = Math.cos(a) * r, z = Math.sin(a) * r;
            // x / r and z / r run from -1 to 1, so the height shifts between -tiltX and +tiltX
            // across the x diameter and likewise along z.
            plan.set(cx + (int) Math.round(x), cy + (int) Math.round(x / r * tiltX + z / r * tiltZ),
                    cz + (int) Math.round(z), block);
        }
    }

    /**
     * Carves a round hollow: everything within {@code r} becomes air, and
     * solid blocks in the one-block shell around it become {@code lining}.
     */
    protected void dent(int cx, int cy, int cz, double r, String lining) {
        int reach = (int) Math.ceil(r) + 1;
        for (int dx = -reach; dx <= reach; dx++)
            for (int dy = -reach; dy <= reach; dy++)
                for (int dz = -reach; dz <= reach; dz++) {
                    double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // Setting null places air, as clear() relies on; in the shell only blocks that
                    // are already filled are relined, so the dent never adds material to open air.
                    if (d <= r) plan.set(cx + dx, cy + dy, cz + dz, null);
                    else if (d <= r + 1 && !plan.empty(cx + dx, cy + dy, cz + dz))
                        plan.set(cx + dx, cy + dy, cz + dz, lining);
                }
    }

    /** Clears a box back to air. */
    protected void clear(int x0, int y0, int z0, int x1, int y1, int z1) {
        box(x0, y0, z0, x1, y1, z1, null);
    }

    /** A stair block with an explicit facing and half. */
    protected static String stair(String id, char facing, boolean upsideDown) {
        // Any facing letter other than n, s or e gives west.
        String dir = facing == 'n' ? "north" : facing == 's' ? "south" : facing == 'e' ? "east" : "west";
        return id + "[facing=" + dir + ",half=" + (upsideDown ? "top" : "bottom") + "]";
    }

    protected static String topSlab(String id) {
        return id + "[type=top]";
    }

    protected static String leaves(String id) {
        return id + "[persistent=true]";
    }

    /**
     * A column {@code h} blocks tall: a base block, the shaft, a capital on top.
     */
    protected void column(int x, int y0, int z, int h, String foot, String shaft, String head) {
        // h counts the foot and head, so h = 4 gives a foot, two shaft blocks and a head. With h
        // below 3 the head overwrites part of the column.
        plan.set(x, y0, z, foot);
        for (int y = y0 + 1; y < y0 + h - 1; y++) plan.set(x, y, z, shaft);
        plan.set(x, y0 + h - 1, z, head);
    }

    /** A lit post on the column's land surface; the column is marked built. */
    protected void lamp(int x, int z, int h) {
        // Nothing is placed over air. Posts fill y + 1 to y + h and the light sits at y + h + 1.
        int y = ground(x, z);
        if (y == NONE) return;
        for (int i = 1; i <= h; i++) plan.set(x, y + i, z, post);
        plan.set(x, y + h + 1, z, light);
        // Claims the column whatever it was, path included.
        mark(x, z, BUILT);
    }

    /** Sets lamps in pairs every nine blocks alongside a path, where the ground is free. */
    private void lamps(int[] corners) {
        for (int i = 0; i + 3 < corners.length; i += 2) {
            int x0 = corners[i], z0 = corners[i + 1], x1 = corners[i + 2], z1 = corners[i + 3];
            int steps = Math.max(Math.abs(x1 - x0), Math.abs(z1 - z0));
            // Lamps stand beside the segment's main direction, offset along x for a mainly-z
            // segment and along z otherwise.
            boolean alongZ = Math.abs(z1 - z0) >= Math.abs(x1 - x0);
            // Pairs start 4 steps in and repeat every 9, stopping before the last two steps. The
            // 53-step main path gets pairs at 4, 13, 22, 31, 40 and 49, while segments of 6 steps
            // or fewer get none.
            for (int k = 4; k < steps - 2; k += 9) {
                double f = (double) k / steps;
                int x = (int) Math.round(x0 + (x1 - x0) * f), z = (int) Math.round(z0 + (z1 - z0) * f);
                for (int side = -1; side <= 1; side += 2) {
                    // wayWidth + 2 puts each lamp on the outer shoulder ring, just beyond the
                    // paving.
                    int lx = x + (alongZ ? side * (wayWidth + 2) : 0);
                    int lz = z + (alongZ ? 0 : side * (wayWidth + 2));
                    if (free(lx, lz) && plan.empty(lx, ground(lx, lz) + 1, lz)) lamp(lx, lz, 3);
                }
            }
        }
    }

    /**
     * Lays a round paved floor at height {@code y}, alternating two blocks in
     * the pattern chosen by {@link #floorStyle}.
     */
    protected void floor(int cx, int y, int cz, double r, String plainBlock, String altBlock) {
        int reach = (int) Math.ceil(r);
        for (int dx = -reach; dx <= reach; dx++)
            for (int dz = -reach; dz <= reach; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > r) continue;
                boolean alt;
                if (floorStyle == 1) {
                    // Checker of two-block tiles
                    alt = (Math.floorDiv(dx + 64, 2) + Math.floorDiv(dz + 64, 2)) % 2 == 0;
                } else if (floorStyle == 2) {
                    // Twelve alternating sectors around a plain centre
                    alt = (int) Math.floor((Math.atan2(dz, dx) + Math.PI) / (Math.PI / 6)) % 2 == 0 && d > 2;
                } else {
                    // Rings 2.5 wide: distances under 2.5 are plain, 2.5 to 5 alternate, 5 to 7.5
                    // plain, and so on.
                    alt = (int) Math.floor(d / 2.5) % 2 == 1;
                }
                plan.set(cx + dx, y, cz + dz, alt ? altBlock : plainBlock);
            }
    }

    // ===================== structures =====================

    /**
     * The arrival terrace: a paved round with a trimmed rim, a lit metal
     * centre and four lit columns.
     */
    protected void terrace() {
        // Relies on level() having flattened this area to the arrival height; the floor and rim
        // sit at the surface itself, replacing the grass there.
        int y = ground(arrivalX, arrivalZ);
        floor(arrivalX, y, arrivalZ, 8.2, paving, pavingAlt);
        ringFlat(arrivalX, y, arrivalZ, 8.2, 9.3, trim);
        disc(arrivalX, y, arrivalZ, 1.5, metal);
        b(arrivalX, y, arrivalZ, light);
        for (int k = 0; k < 4; k++) {
            // The columns stand at (±7, ±5), about 8.6 from the centre, so they sit on the trim
            // rim rather than the floor.
            int lx = arrivalX + (k < 2 ? -7 : 7), lz = arrivalZ + ((k & 1) == 0 ? -5 : 5);
            column(lx, y + 1, lz, 4, trim, pillar, trim);
            b(lx, y + 5, lz, light);
        }
        // 10.5 covers the 9.3 rim plus a margin, so lamps and flora stay off the terrace.
        reserve(arrivalX, arrivalZ, 10.5);
    }

    /**
     * The dais: three stepped tiers with a draped table and a back wall
     * flanked by lit columns; sets the god, angel and seat view spots.
     */
    protected void dais() {
        int y = ground(daisX, daisZ);
        int r = daisRadius;
        for (int k = 1; k <= 3; k++) {
            // With the default radius of 9 the tiers are 9, 6.8 and 4.6 wide, at one, two and
            // three blocks above the ground.
            double rk = r - (k - 1) * 2.2;
            disc(daisX, y + k, daisZ, rk, k == 3 ? paving : pavingAlt);
            ringFlat(daisX, y + k, daisZ, rk, rk + 1, slab);
            // The trim ring overwrites the outer block of each tier's disc, and the slab ring sits
            // just outside it.
            ringFlat(daisX, y + k, daisZ, rk - 1, rk, trim);
        }
        // The pattern floor's radius, r - 5.4, equals the inner edge of the top tier's trim (4.6 -
        // 1 = 3.6), so it fills exactly the untrimmed middle.
        floor(daisX, y + 3, daisZ, r - 5.4, paving, metal);
        // The table: a cloth-covered run between two metal ends
        int ty = y + 4, sz = daisZ - (r - 6);
        box(daisX - 2, ty - 1, sz - 1, daisX + 2, ty - 1, sz, paving);
        box(daisX - 1, ty, sz, daisX + 1, ty, sz, cloth);
        box(daisX - 2, ty, sz, daisX - 2, ty + 1, sz, metal);
        box(daisX + 2, ty, sz, daisX + 2, ty + 1, sz, metal);
        // Behind it a back wall with a lit centre, flanked by columns
        box(daisX - 2, ty - 1, sz - 1, daisX + 2, ty + 4, sz - 1, wall);
        box(daisX - 1, ty + 5, sz - 1, daisX + 1, ty + 5, sz - 1, wall);
        b(daisX, ty + 6, sz - 1, metal);
        b(daisX, ty + 3, sz - 1, light);
        for (int side = -1; side <= 1; side += 2) {
            int px = daisX + side * 4;
            // The flanking columns run from ty - 2 to ty + 6, with lights just above them at ty +
            // 7.
            column(px, ty - 2, sz - 1, 9, trim, pillar, trim);
            b(px, ty + 7, sz - 1, light);
        }
        plan.god = new Plan.Spot(daisX, ty, sz + 2, 0);
        // With the default radius, ax is 6 columns from the centre, on the second tier (radius
        // 6.8, top at y + 2); ty - 1 is the height above that tier.
        int ax = daisX - (int) Math.round(r - 2.8);
        plan.angel = new Plan.Spot(ax, ty - 1, daisZ, 0);
        // Four beyond the dais rim on the arrival side, at the height of the first tier plus one.
        plan.seatView = new Plan.Spot(daisX, y + 2, daisZ + r + 4, 180);
        reserve(daisX, daisZ, r + 3.5);
    }

    /** A small six-columned gazebo with a cone roof. */
    protected void pavilion() {
        int y = ground(pavilionX, pavilionZ);
        int cx = pavilionX, cz = pavilionZ;
        disc(cx, y, cz, 4.6, pavingAlt);
        // The smaller paving disc leaves a ring of the alternate paving around it.
        disc(cx, y, cz, 3.0, paving);
        for (int i = 0; i < 6; i++) {
            double a = 2 * Math.PI * i / 6 + Math.PI / 6;
            // Six columns on radius 4 starting at 30 degrees: i = 0 rounds to (3, 2) from the
            // centre, i = 1 to (0, 4).
            int px = cx + (int) Math.round(Math.cos(a) * 4), pz = cz + (int) Math.round(Math.sin(a) * 4);
            column(px, y + 1, pz, 4, trim, pillar, trim);
        }
        // The roof ring at y + 5 rests on the column tops, which reach y + 4; the cone then tapers
        // over four layers to the metal tip at y + 10.
        ringFlat(cx, y + 5, cz, 3.2, 5.4, roof);
        cone(cx, y + 6, cz, 4.4, 4, false, roof);
        b(cx, y + 10, cz, metal);
        // A lantern on a pillar between two stair seats
        b(cx, y + 1, cz, pillar);
        b(cx, y + 2, cz, "minecraft:lantern[hanging=false]");
        b(cx + 2, y + 1, cz, stair(stairs, 'e', false));
        b(cx - 2, y + 1, cz, stair(stairs, 'w', false));
        reserve(cx, cz, 6.5);
    }

    /**
     * The trial ring: a paved floor with a trimmed, slabbed rim and four lit
     * columns on the diagonals; sets the ring spot and radius.
     */
    protected void trialRing() {
        int y = ground(ringX, ringZ);
        int r = ringRadius;
        floor(ringX, y, ringZ, r, paving, pavingAlt);
        // The trim rim covers distances from r to r + 1.2, and the slab ring above it starts
        // slightly further out.
        ringFlat(ringX, y, ringZ, r, r + 1.2, trim);
        ringFlat(ringX, y + 1, ringZ, r + 0.2, r + 1.2, slab);
        disc(ringX, y, ringZ, 1.5, metal);
        for (int i = 0; i < 4; i++) {
            double a = Math.PI / 4 + Math.PI / 2 * i;
            // At r + 2.4 on the diagonals, each coordinate is 13.4 * 0.707, which rounds to 9, so
            // with defaults the columns stand about 12.7 out, just beyond the rim.
            int px = ringX + (int) Math.round(Math.cos(a) * (r + 2.4));
            int pz = ringZ + (int) Math.round(Math.sin(a) * (r + 2.4));
            // Each column stands on its own ground height, falling back to the ring's height when
            // that column is air.
            int py = ground(px, pz) == NONE ? y : ground(px, pz);
            column(px, py + 1, pz, 5, trim, pillar, trim);
            b(px, py + 6, pz, light);
        }
        plan.ring = new Plan.Spot(ringX, y + 1, ringZ, 0);
        plan.ringRadius = r;
        // Reserving r + 4 (15 by default) covers the diagonal columns.
        reserve(ringX, ringZ, r + 4);
    }

    // ===================== scatter =====================

    /** Plants one specimen at a column and its ground height. */
    protected interface Planter {
        void plant(int x, int z, int y);
    }

    /**
     * Plants up to {@code count} specimens on free land, avoiding the island's
     * outer fringe and any spot with claimed land within {@code apart}.
     */
    protected void scatter(int count, int apart, Planter planter) {
        int placed = 0;
        // Gives up after 40 tries per requested specimen, so crowded or small islands may receive
        // fewer than count.
        for (int tries = 0; tries < count * 40 && placed < count; tries++) {
            // 2 * BASE + 30 is 230, so spots range from -115 to 114, staying five columns inside
            // the grid.
            int x = rnd.nextInt(2 * BASE + 30) - G + 5;
            int z = rnd.nextInt(2 * BASE + 30) - G + 5;
            // Uses the raw shape without the coastline noise, so the cutoff at 0.9 is a smooth
            // band inside the coast.
            if (!free(x, z) || shape(x, z) > 0.9) continue;
            boolean room = true;
            // Samples a grid with a step of apart / 2: apart 4 checks offsets -4, -2, 0, 2 and 4,
            // and apart 0 checks only the spot itself. Claimed land fails the test, but air
            // passes.
            for (int dx = -apart; dx <= apart && room; dx += Math.max(1, apart / 2))
                for (int dz = -apart; dz <= apart && room; dz += Math.max(1, apart / 2))
                    room = free(x + dx, z + dz)
                            || !land(x + dx, z + dz);
            if (!room) continue;
            // The planter decides whether to claim the spot; tree, spire, mushroom and boulder
            // reserve it themselves, keeping later picks away.
            planter.plant(x, z, ground(x, z));
            placed++;
        }
    }

    /**
     * A tree: a trunk of {@code log} above the surface and a ragged crown of
     * the given radius, its leaf kind chosen per block.
     */
    protected void tree(int x, int z, int height, double crown, String log, String... leafKinds) {
        int y = ground(x, z);
        if (y == NONE) return;
        for (int i = 1; i <= height; i++) plan.set(x, y + i, z, log);
        // The crown is centred on the top log and reaches half its radius below it and its full
        // radius above.
        int cy = y + height;
        int reach = (int) Math.ceil(crown);
        for (int dx = -reach; dx <= reach; dx++)
            for (int dy = -reach / 2; dy <= reach; dy++)
                for (int dz = -reach; dz <= reach; dz++) {
                    // A slightly ragged boundary keeps the crown from reading as a solid
                    double d = Math.sqrt(dx * dx + dy * dy * 1.9 + dz * dz)
                            + (hash(x + dx, z + dz, dy + 40) % 100) / 70.0;
                    // Only empty blocks receive leaves, so the trunk and earlier builds are kept.
                    // The vertical weight of 1.9 and the jitter of up to about 1.4 make the crown
                    // flatter and ragged.
                    if (d <= crown && plan.empty(x + dx, cy + dy, z + dz))
                        plan.set(x + dx, cy + dy, z + dz,
                                leafKinds[hash(x + dx * 3, z + dz * 3, dy + 11) % leafKinds.length]);
                }
        reserve(x, z, 1.5);
    }

    /**
     * A conifer spire: the trunk with alternating wide and narrow leaf discs
     * tapering toward a leaf tip.
     */
    protected void spire(int x, int z, int height, double foot, String log, String leaf) {
        int y = ground(x, z);
        if (y == NONE) return;
        for (int i = 1; i <= height; i++) {
            plan.set(x, y + i, z, log);
            if (i >= 3) {
                // Layers start at the third log and shrink linearly; odd layers are cut to 60%.
                // With foot 3 and height 9, layer 3 has radius 1.8 and layer 4 about 2.6.
                double r = foot * (1 - (double) (i - 3) / (height - 1)) * ((i & 1) == 0 ? 1 : 0.6);
                int reach = (int) Math.ceil(r);
                for (int dx = -reach; dx <= reach; dx++)
                    for (int dz = -reach; dz <= reach; dz++)
                        if ((dx != 0 || dz != 0) && dx * dx + dz * dz <= r * r)
                            plan.set(x + dx, y + i, z + dz, leaf);
            }
        }
        plan.set(x, y + height + 1, z, leaf);
        reserve(x, z, 1.5);
    }

    /** A mushroom: a straight stem under a domed cap with a lowered rim. */
    protected void mushroom(int x, int z, int height, double r, String stem, String cap) {
        int y = ground(x, z);
        if (y == NONE) return;
        for (int i = 1; i <= height; i++) plan.set(x, y + i, z, stem);
        int reach = (int) Math.ceil(r);
        for (int dx = -reach; dx <= reach; dx++)
            for (int dz = -reach; dz <= reach; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > r) continue;
                // The cap rises as a quarter-ellipse: the centre lifts round(0.45 r), 2 blocks for
                // r = 4, and the rim lifts 0.
                int lift = (int) Math.round(Math.sqrt(Math.max(0, 1 - d / r * (d / r))) * r * 0.45);
                plan.set(x + dx, y + height + lift, z + dz, cap);
                // Columns within 1.2 of the rim get a second cap block below, forming the lowered
                // rim.
                if (d > r - 1.2) plan.set(x + dx, y + height + lift - 1, z + dz, cap);
            }
        reserve(x, z, 2);
    }

    /**
     * A leaning shard rising from one foot, tapering to a point, with the
     * {@code tip} block in its top fifth.
     */
    protected void shard(int x, int y, int z, int height, double foot, double leanX, double leanZ,
                         String block, String tip) {
        for (int i = 0; i < height; i++) {
            double f = (double) i / height;
            // Radius is measured as a diamond, with |dx| + |dz|. The floor of 0.4 keeps the top
            // layers a single block instead of vanishing.
            double r = Math.max(0.4, foot * (1 - f));
            // The centre drifts linearly with height, reaching nearly the full lean at the top
            // layer.
            int cx = x + (int) Math.round(leanX * f), cz = z + (int) Math.round(leanZ * f);
            int reach = (int) Math.ceil(r);
            for (int dx = -reach; dx <= reach; dx++)
                for (int dz = -reach; dz <= reach; dz++)
                    if (Math.abs(dx) + Math.abs(dz) <= r + 0.3)
                        plan.set(cx + dx, y + i, cz + dz, f > 0.8 ? tip : block);
        }
    }

    /** A rough, slightly flattened boulder resting on the ground. */
    protected void boulder(int x, int z, double r, String block) {
        int y = ground(x, z);
        if (y == NONE) return;
        int reach = (int) Math.ceil(r);
        for (int dx = -reach; dx <= reach; dx++)
            for (int dy = -1; dy <= reach; dy++)
                for (int dz = -reach; dz <= reach; dz++) {
                    // Jittered so the outline is rough
                    double d = Math.sqrt(dx * dx + dy * dy * 1.5 + dz * dz)
                            + (hash(x + dx, z + dz, dy + 60) % 100) / 110.0;
                    if (d <= r) plan.set(x + dx, y + 1 + dy, z + dz, block);
                }
        reserve(x, z, r);
    }

    /** One plant on open land with air above. */
    protected void plant(int x, int z, String block) {
        int y = ground(x, z);
        // Needs land that is unclaimed and has air above it; otherwise nothing happens.
        if (y != NONE && free(x, z) && plan.empty(x, y + 1, z)) plan.set(x, y + 1, z, block);
    }

    /**
     * A two-block plant: the lower half on open land, the upper half above it,
     * placed only where both blocks are empty.
     */
    protected void tallPlant(int x, int z, String id) {
        int y = ground(x, z);
        if (y == NONE || !free(x, z) || !plan.empty(x, y + 1, z) || !plan.empty(x, y + 2, z)) return;
        plan.set(x, y + 1, z, id + "[half=lower]");
        plan.set(x, y + 2, z, id + "[half=upper]");
    }

    /**
     * Covers about {@code percent} percent of the free columns whose surface
     * is {@code onTop} with plants picked per column.
     */
    protected void carpet(int percent, String onTop, String... plants) {
        for (int x = -G; x <= G; x++)
            for (int z = -G; z <= G; z++) {
                // The selection uses a fixed hash per column, so the same columns are chosen on
                // every build; percent 0 picks none and 100 picks all.
                if (!free(x, z) || hash(x, z, 123) % 100 >= percent) continue;
                int y = ground(x, z);
                // The surface must equal onTop exactly as a string, so grass, a paved block or a
                // bed under water are told apart.
                if (!onTop.equals(plan.get(x, y, z)) || !plan.empty(x, y + 1, z)) continue;
                plan.set(x, y + 1, z, plants[hash(x, z, 321) % plants.length]);
            }
    }
}
