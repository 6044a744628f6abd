/*
 * Builds one of eleven themed landscapes from a theme name and returns the finished Plan, or null
 * when the name matches no theme. Each private subclass of Site sets the inherited materials and
 * layout fields in configure, then overrides shape, relief and sometimes surface or inside to give
 * the land its outline, heights and top blocks. The lay, temple and flora overrides add pads,
 * pools and pre-set ground, then the landmark buildings, then vegetation. They share the inherited
 * state: configure's coordinates such as daisX/daisZ, heights read back through ground and
 * groundNear, and the cells that reserve and mark record and that free and marked later test.
 */
package com.cysator.divine.sanctuary;

/** The eleven finished themed forests, selected by theme name. */
public final class Themes {

    private Themes() {}

    /**
     * Picks the subclass with a string switch and calls build on it, so a caller gets a fresh site
     * per call. For example, "reef" builds a new Reef for the given universe. A null theme makes
     * the string switch throw NullPointerException, while an unrecognised name falls through to
     * default.
     */
    public static Plan plan(int universe, String theme) {
        Site site = switch (theme) {
            case "summit" -> new Summit(universe);
            case "garden" -> new Garden(universe);
            case "foundry" -> new Foundry(universe);
            case "warren" -> new Warren(universe);
            case "observatory" -> new Observatory(universe);
            case "twin" -> new Twin(universe);
            case "grove" -> new Grove(universe);
            case "hold" -> new Hold(universe);
            case "coliseum" -> new Coliseum(universe);
            case "bigtop" -> new BigTop(universe);
            case "reef" -> new Reef(universe);
            // Unknown names leave site null, so nothing is built for them.
            default -> null;
        };
        // The null check keeps build from being called on a missing site and passes null back to
        // the caller.
        return site == null ? null : site.build();
    }

    /**
     * Plain horizontal distance from the origin, used by most shapes and reliefs as a radius. For
     * example, (3, 4) gives 5.
     */
    private static double hypot(double x, double z) { return Math.sqrt(x * x + z * z); }

    /**
     * A round mountain with a straight stair climbing the south slope to a summit dais, a pillar
     * ring, a floating halo and ice shards.
     */
    private static final class Summit extends Site {
        /**
         * Caps relief's height offset and sets the number of road and stair steps in lay and
         * temple. It also places the snow bands in surface, so those parts stay in step when it
         * changes.
         */
        private static final int PEAK = 40;

        Summit(int universe) { super(universe, "summit"); }

        protected void configure() {
            // Radius 78 is the distance at which shape reaches 1.0.
            radius = 78;            bulk = 30;
            cliff = "minecraft:calcite"; deep = "minecraft:diorite"; ore = "minecraft:sea_lantern";
            paving = "minecraft:quartz_bricks"; pavingAlt = "minecraft:smooth_quartz";
            trim = "minecraft:chiseled_quartz_block"; slab = "minecraft:quartz_slab";
            stairs = "minecraft:quartz_stairs"; pillar = "minecraft:quartz_pillar";
            wall = "minecraft:quartz_block"; roof = "minecraft:waxed_cut_copper";
            light = "minecraft:sea_lantern"; post = "minecraft:diorite_wall";
            cloth = "minecraft:yellow_wool";
            arrivalZ = 62;
            // The dais sits near the middle of the summit, north of the stair landing at z 9 to
            // 11, and temple reads its height with ground(daisX, daisZ).
            daisX = 0;              daisZ = -2;             daisRadius = 8;
            pavilionX = -13;        pavilionZ = 8;
            ringX = 42;             ringZ = 20;             ringRadius = 10;
            mainWay = new int[] { 0, 53, 0, 52 };
            ringWay = new int[] { 4, 37, 30, 27 };
        }

        /**
         * Gives 0 at the centre and 1 at the radius. For example, (39, 0) gives 0.5.
         */
        protected double shape(double x, double z) { return hypot(x, z) / radius; }

        protected double relief(double x, double z, double t) {
            // Offsets t by (fbm − 0.5)·0.08, which is at most ±0.04 when fbm stays in 0 to 1, so
            // the terrace edges wander instead of forming perfect circles.
            double top = 1.0 - smooth(0.24, 0.80, t + (fbm(x * 0.06, z * 0.06, 21) - 0.5) * 0.08);
            // Rounds PEAK·top to a multiple of 5, which gives terraces of 0 to 40. For example,
            // top 0.63 gives 25.2, then 25.2/5 = 5.04 rounds to 5, so the result is 25.
            return 5 * Math.round((PEAK * top) / 5.0);
        }

        protected String surface(int x, int z, int ground, boolean steep) {
            if (steep) return cliff;
            // With PEAK 40, ground at 122 or above is fully snow, and between 112 and 121 about
            // every third hashed cell is snow; below that it is the theme grass.
            if (ground >= 100 + PEAK - 18) return "minecraft:snow_block";
            if (ground >= 100 + PEAK - 28 && hash(x, z, 4) % 3 == 0) return "minecraft:snow_block";
            return grass;
        }

        // The road climbs the mountain one block per step.
        protected void lay() {
            // Step i sits at z = 52 − i and height 100 + max(0, i − 1), so steps 0 and 1 are both
            // 100 and step 40 reaches 139 at z 12. That is one below the landing laid next.
            for (int i = 0; i <= PEAK; i++) {
                int z = 52 - i;
                for (int dx = -3; dx <= 3; dx++) setGround(dx, z, 100 + Math.max(0, i - 1), (byte) 1);
            }
            // A flat landing at the summit for the stair.
            for (int z = 9; z <= 11; z++) for (int dx = -3; dx <= 3; dx++) setGround(dx, z, 140, (byte) 1);
        }

        /**
         * The stair here follows the same z = 52 − i rule as lay's road, so the two loops must
         * keep the same range and base height.
         */
        protected void temple() {
            // A stair up the slope onto the summit.
            for (int i = 1; i <= PEAK; i++) {
                int z = 52 - i;
                for (int dx = -2; dx <= 2; dx++) {
                    // Each step is five wide at height 100 + i, with paving one block lower. Step
                    // 40 therefore sits at 140 at z 12, level with the landing.
                    b(dx, 100 + i, z, stair(stairs, 'n', false));
                    b(dx, 100 + i - 1, z, paving);
                }
                // side takes only the values −3 and +3, so it edges the stair on both sides. Every
                // eighth step (i = 8, 16, … 40) gets a light instead of a slab on top of the trim.
                for (int side = -3; side <= 3; side += 6) {
                    b(side, 100 + i, z, trim);
                    b(side, 100 + i + 1, z, (i % 8 == 0) ? light : slab);
                }
            }
            // Paves the three-row landing at 140, the same height lay gave it, between the stair
            // head and the dais.
            box(-2, 140, 9, 2, 140, 11, paving);

            int y = ground(daisX, daisZ);
            // A ring of pillars around the dais.
            for (int i = 0; i < 14; i++) {
                // The half-step offset π/14 keeps pillars off the axes. With 14 pillars, i = 3
                // lands exactly at π/2.
                double ang = 2 * Math.PI * i / 14 + Math.PI / 14;
                // cos(ang − π/2) equals sin(ang), so pillars pointing toward +z, where the stair
                // arrives, are skipped. That drops i = 2, 3 and 4 (sines about 0.90, 1.0, 0.90)
                // and leaves 11 pillars.
                if (Math.cos(ang - Math.PI / 2) > 0.86) continue;       // the way up is open
                int px = daisX + (int) Math.round(12 * Math.cos(ang));
                int pz = daisZ + (int) Math.round(12 * Math.sin(ang));
                // When ground reports Integer.MIN_VALUE (no ground at that cell), the pillar
                // stands on the dais height instead.
                int py = ground(px, pz) == Integer.MIN_VALUE ? y : ground(px, pz);
                // Ten-block columns stand on the ground, and the metal cap at py + 11 sits right
                // on top of each one.
                column(px, py + 1, pz, 10, trim, pillar, trim);
                b(px, py + 11, pz, metal);
            }

            // A halo held level above the pillars.
            ringFlat(daisX, y + 20, daisZ, 8.4, 10.6, metal);
            // The light band 7.4–8.4 meets the inner edge of the 8.4–10.6 metal band at y + 20,
            // and the 9.0–10.0 metal band sits one layer higher, inside the outer one.
            ringFlat(daisX, y + 20, daisZ, 7.4, 8.4, light);
            ringFlat(daisX, y + 21, daisZ, 9.0, 10.0, metal);

            // Shards of ice scattered around the summit.
            for (int i = 0; i < 11; i++) {
                // Eleven directions spaced 2π/11 apart, rotated 0.4 rad so none falls exactly on
                // an axis.
                double ang = 2 * Math.PI * i / 11 + 0.4;
                // Skips angles pointing toward +z, where the stair is. Only i = 2 (about 1.54 rad,
                // sine about 0.9996) meets all three tests.
                if (Math.abs(Math.sin(ang)) > 0.9 && Math.cos(ang) < 0.3 && Math.sin(ang) > 0) continue;
                // Distance 26 plus hash mod 30, so for non-negative hashes the shards stand 26 to
                // 55 from the centre, past the pillar ring at 12.
                double dist = 26 + (hash(i, 7, 2) % 30);
                int x = (int) Math.round(dist * Math.cos(ang));
                int z = (int) Math.round(dist * Math.sin(ang));
                // Shards only go where free allows. Each placed one is reserved right after, with
                // radius 3, so later placements tested with free can see it.
                if (!free(x, z)) continue;
                // Height 9 to 18 for non-negative hashes. Shards taller than 14 get width 3.0
                // instead of 2.0.
                int h = 9 + (hash(i, 3, 5) % 10);
                // Each shard leans outward from the centre.
                shard(x, ground(x, z), z, h, 2.0 + (h > 14 ? 1 : 0), Math.cos(ang) * 3, Math.sin(ang) * 3,
                        "minecraft:packed_ice", light);
                reserve(x, z, 3);
            }
        }

        protected void flora() {
            // The ground ≤ 112 test keeps spruces below the snow band that surface starts at 112.
            scatter(36, 3, (x, z, ground) -> {
                if (ground <= 112)
                    spire(x, z, 7 + rnd.nextInt(5), 2.8, "minecraft:spruce_log", leaves("minecraft:spruce_leaves"));
            });
            carpet(14, "minecraft:grass_block", "minecraft:lily_of_the_valley", "minecraft:oxeye_daisy",
                    "minecraft:azure_bluet", "minecraft:grass", "minecraft:grass");
        }
    }

    /**
     * A heart-shaped island with a pond, a stepped pyramid, flanking pillars and a rose avenue.
     * radius is not set here because shape uses its own scale of 60.
     */
    private static final class Garden extends Site {

        Garden(int universe) { super(universe, "garden"); }

        protected void configure() {
            bulk = 22;
            rock = "minecraft:sandstone"; cliff = "minecraft:sandstone"; deep = "minecraft:smooth_sandstone";
            ore = "minecraft:glowstone"; bed = "minecraft:smooth_sandstone";
            paving = "minecraft:smooth_sandstone"; pavingAlt = "minecraft:cut_sandstone";
            trim = "minecraft:chiseled_sandstone"; slab = "minecraft:smooth_sandstone_slab";
            stairs = "minecraft:sandstone_stairs"; pillar = "minecraft:cut_sandstone";
            wall = "minecraft:smooth_sandstone"; roof = "minecraft:pink_terracotta";
            light = "minecraft:ochre_froglight"; post = "minecraft:sandstone_wall";
            cloth = "minecraft:pink_wool";
            arrivalZ = 60;
            daisZ = -4;
            pavilionX = -19;        pavilionZ = -2;
            ringX = 40;             ringZ = -20;
        }

        /**
         * Uses the heart curve (a² + b² − 1)³ − a²b³ = 0. z is flipped and shifted 0.30 so the
         * lobes face −z and the point faces the arrival at +z.
         */
        protected double shape(double x, double z) {
            double a = x / 60.0;
            double b = -z / 60.0 + 0.30;
            double heart = Math.pow(a * a + b * b - 1.0, 3) - a * a * b * b * b;
            // Outside the curve (heart ≥ 0) the result is 1 + heart, so 1 or more. Inside, heart +
            // 1 lies in 0 to 1 and its cube root stays below 1. The max guard keeps cbrt's input
            // from going negative. For example, at the origin b = 0.3, heart ≈ −0.754 and the
            // result is cbrt(0.246) ≈ 0.627.
            return heart >= 0 ? 1.0 + heart : Math.cbrt(Math.max(0, heart + 1.0));
        }

        protected double relief(double x, double z, double t) {
            return fbm(x * 0.05, z * 0.05, 31) * 2.6;
        }

        protected void lay() {
            // The pool at (−40, −22) with size 10 is where flora later floats lily pads.
            pool(-40, -22, 10, 100, 3);
            // The pad at the pyramid centre (0, −31) gets the height found near the dais, so the
            // temple and dais share a level.
            level(0, -31, 15, groundNear(daisX, daisZ), 4, true);
        }

        protected void temple() {
            int cx = 0, cz = -31, y = ground(cx, cz);

            // A stepped sandstone pyramid with lit corners.
            for (int k = 0; k < 6; k++) {
                // Tier k has half-width 12 − 2k (12 down to 2) and is two blocks tall, from y + 1
                // + 2k to y + 2 + 2k, so each tier sits directly on the one below.
                int half = 12 - k * 2;
                box(cx - half, y + 1 + k * 2, cz - half, cx + half, y + 2 + k * 2, cz + half, wall);
                walls(cx - half, y + 2 + k * 2, cz - half, cx + half, y + 2 + k * 2, cz + half, pavingAlt);
                for (int corner = 0; corner < 4; corner++) {
                    // corner bit 0 chooses the x side and corner < 2 chooses the z side, covering
                    // all four corners. Even tiers get a light and odd tiers get trim, one block
                    // above the tier's top layer.
                    b(cx + ((corner & 1) == 0 ? -half : half), y + 3 + k * 2,
                            cz + (corner < 2 ? -half : half), (k % 2 == 0) ? light : trim);
                }
            }
            for (int i = 0; i < 12; i++) {                              // the steps up the south side
                for (int dx = -1; dx <= 1; dx++) {
                    // Step i sits at z = cz + 12 − i and height y + 1 + i. Step 0 is at the base
                    // edge and step 11 reaches y + 12 just inside the top tier. The three blocks
                    // above each step are cleared after the tiers are built, so the climb stays
                    // open.
                    b(cx + dx, y + 1 + i, cz + (12 - i), stair(stairs, 'n', false));
                    clear(cx + dx, y + 2 + i, cz + (12 - i), cx + dx, y + 4 + i, cz + (12 - i));
                }
            }
            // The 3×3 cap at y + 13 to y + 14 rests on the top tier, whose top is y + 12. A metal
            // spike and a light go on it.
            box(cx - 1, y + 13, cz - 1, cx + 1, y + 14, cz + 1, metal);
            b(cx, y + 15, cz, metal); b(cx, y + 16, cz, light);

            // Two tall pillars flanking the approach.
            for (int side = -1; side <= 1; side += 2) {
                // The pillars stand 7 either side of arrivalX and 13 in from arrivalZ. Each uses
                // its own nearby ground height, so they stay upright on uneven land.
                int ax = arrivalX + side * 7, az = arrivalZ - 13, ay = groundNear(ax, az);
                box(ax - 1, ay + 1, az - 1, ax + 1, ay + 1, az + 1, trim);
                // Shafts run from ay + 2 to ay + 15 with trim at k = 5, 10 and 15. The metal tip
                // at ay + 16 continues the column.
                for (int k = 2; k <= 15; k++) b(ax, ay + k, az, (k % 5 == 0) ? trim : pillar);
                b(ax, ay + 16, az, metal);
                reserve(ax, az, 2.5);
            }

            // A rose avenue either side of the path.
            for (int z = arrivalZ - 12; z > daisZ + 14; z -= 2) {
                tallPlant(-5, z, "minecraft:rose_bush");
                tallPlant(5, z, "minecraft:rose_bush");
            }
        }

        protected void flora() {
            scatter(30, 4, (x, z, ground) -> tree(x, z, 5 + rnd.nextInt(3), 3.6 + rnd.nextDouble() * 1.2,
                    "minecraft:cherry_log", leaves("minecraft:cherry_leaves")));
            scatter(40, 1, (x, z, ground) -> tallPlant(x, z, rnd.nextBoolean()
                    ? "minecraft:peony" : "minecraft:rose_bush"));
            carpet(26, "minecraft:grass_block", "minecraft:pink_petals[flower_amount=4]",
                    "minecraft:pink_petals[flower_amount=3]", "minecraft:pink_tulip",
                    "minecraft:allium", "minecraft:grass", "minecraft:pink_petals[flower_amount=2]");
            for (int i = 0; i < 16; i++) {                              // lilies on the pond
                // Samples ±8 around the pool centre (−40, −22), which covers the pool's size of
                // 10. Only cells that wet reports get a pad, one above waterLevel.
                int x = -40 + rnd.nextInt(17) - 8, z = -22 + rnd.nextInt(17) - 8;
                if (wet(x, z)) b(x, waterLevel(x, z) + 1, z, "minecraft:lily_pad");
            }
        }
    }

    /**
     * A gear-edged plateau of dark tile and copper, with a casting hall, chimneys, gears, lava
     * channels and a crane.
     */
    private static final class Foundry extends Site {

        Foundry(int universe) { super(universe, "foundry"); }

        protected void configure() {
            radius = 74;            bulk = 20;
            grass = "minecraft:polished_deepslate"; soil = "minecraft:deepslate_bricks";
            rock = "minecraft:deepslate";
            cliff = "minecraft:deepslate_bricks"; deep = "minecraft:blackstone"; ore = "minecraft:shroomlight";
            paving = "minecraft:deepslate_tiles"; pavingAlt = "minecraft:waxed_cut_copper";
            trim = "minecraft:waxed_copper_block";
            slab = "minecraft:deepslate_tile_slab"; stairs = "minecraft:deepslate_tile_stairs";
            pillar = "minecraft:polished_basalt"; wall = "minecraft:deepslate_bricks";
            roof = "minecraft:waxed_oxidized_cut_copper"; metal = "minecraft:iron_block";
            light = "minecraft:shroomlight"; post = "minecraft:polished_deepslate_wall";
            cloth = "minecraft:orange_wool";
            floorStyle = 2;
            arrivalZ = 56;
            daisZ = -10;
            pavilionZ = -8;
            ringX = 42;             ringZ = 10;
        }

        /**
         * a is measured from +z. sin(14a)·5 clipped to ±1 gives 14 flat-topped teeth, so the edge
         * radius switches between 74·0.925 ≈ 68.5 and 74·1.075 ≈ 79.6. For example, a = π/28 gives
         * the full 79.6.
         */
        protected double shape(double x, double z) {
            double a = Math.atan2(x, z);
            double teeth = Math.max(-1, Math.min(1, Math.sin(a * 14) * 5));
            return hypot(x, z) / (radius * (1.0 + 0.075 * teeth));      // gear teeth around the map
        }

        protected String surface(int x, int z, int ground, boolean steep) {
            // floorMod keeps the copper grid lines every 8 blocks on negative coordinates too: x =
            // −8 gives 0, where % would also give 0 but x = −3 would give −3. This override never
            // returns cliff, even on steep cells.
            if ((Math.floorMod(x, 8) == 0) || (Math.floorMod(z, 8) == 0)) return "minecraft:waxed_cut_copper";
            // Hashing x >> 1 and z >> 1 makes the weathered patches 2×2 blocks, about one cell in
            // nine when the hash is evenly spread.
            if (hash(x >> 1, z >> 1, 8) % 9 == 0) return "minecraft:waxed_exposed_cut_copper";
            return grass;
        }

        protected void lay() {
            // The large pad under the casting hall at (0, −33) takes the dais height. The small
            // one at (−42, 22) is fixed at 100 for the crane that temple places at the same spot.
            level(0, -33, 20, groundNear(daisX, daisZ), 3, true);
            level(-42, 22, 6, 100, 2, false);
        }

        protected void temple() {
            int y = ground(0, -33);

            // The casting hall: a long copper-roofed shed down the south side.
            int z0 = -42, z1 = -27;
            // The hall is 35 wide and spans z −42 to −27. The clear leaves walls one block thick
            // and a solid layer at y + 12.
            box(-17, y + 1, z0, 17, y + 12, z1, wall);
            clear(-16, y + 1, z0 + 1, 16, y + 11, z1 - 1);
            // The metal bands fill the whole footprint, and the next clear hollows the inside
            // again from y + 4 to y + 9. This leaves the bands only in the walls, so the clear
            // must come after them.
            box(-17, y + 4, z0, 17, y + 4, z1, metal);
            box(-17, y + 9, z0, 17, y + 9, z1, metal);
            clear(-16, y + 4, z0 + 1, 16, y + 9, z1 - 1);
            // Windows at x = −14, −7, 0, 7, 14 on the south wall z1. Each has a light one row
            // inside, behind the glass.
            for (int wx = -14; wx <= 14; wx += 7) {
                box(wx - 1, y + 5, z1, wx + 1, y + 8, z1, "minecraft:orange_stained_glass");
                box(wx - 1, y + 5, z1 - 1, wx + 1, y + 8, z1 - 1, light);
            }
            // Bays start at −17, −10, −3, 4 and 11. Within a bay, column i rises i/2 (0, 0, 1, 1,
            // 2, 2, 3), which gives the stepped saw-tooth profile along x.
            for (int bay = -17; bay < 17; bay += 7) {                   // saw-tooth roof
                for (int i = 0; i < 7; i++) {
                    int rx = Math.min(17, bay + i);
                    box(rx, y + 13, z0, rx, y + 13 + i / 2, z1, roof);
                }
            }

            // Two chimneys on the hall, each with a signal fire at the top.
            for (int side = -1; side <= 1; side += 2) {
                // Chimneys at x = ±11 on the hall's middle row (z −35) rise from the hall top at y
                // + 12 to y + 30.
                int sx = side * 11, sz = -35;
                tube(sx, y + 12, y + 30, sz, 1.6, 3.0, "minecraft:polished_blackstone_bricks");
                ringFlat(sx, y + 31, sz, 1.6, 3.6, trim);
                // The hay disc sits directly under the campfire at y + 30. In the game, a campfire
                // over a hay bale gives signal smoke.
                disc(sx, y + 29, sz, 1.6, "minecraft:hay_block");
                b(sx, y + 30, sz, "minecraft:campfire[lit=true,signal_fire=true]");
            }

            // A big gear on the hall's front wall.
            int wx = 0, wz = z1 + 1, wy = y + 24;
            wheel(wx, wy, wz, 7, 10, 2, 0, 12, trim);
            wheel(wx, wy, wz, -1, 2.2, 3, 0, 0, metal);
            for (int k = 0; k < 4; k++) {
                double a = Math.PI / 4 + k * (Math.PI / 2);
                line(wx, wy, wz, wx + (int) Math.round(Math.cos(a) * 7), wy + (int) Math.round(Math.sin(a) * 7), wz, metal);
            }

            // A pair of gears on posts either side of the dais.
            int dy = ground(daisX, daisZ);
            for (int side = -1; side <= 1; side += 2) {
                // The gears stand 17 either side of the dais and 3 north of it, with hubs 8 above
                // local ground. Each is held by a post one block south, up to gy + 7.
                int gx = daisX + side * 17, gz = daisZ - 3, gy = groundNear(gx, gz);
                wheel(gx, gy + 8, gz, 4, 6.2, 2, side * 20, 9, trim);
                wheel(gx, gy + 8, gz, -1, 1.6, 3, side * 20, 0, metal);
                box(gx, gy + 1, gz + 1, gx, gy + 7, gz + 1, pillar);
                reserve(gx, gz, 4);
            }

            // Lava channels running down both sides of the approach.
            for (int z = arrivalZ - 12; z >= daisZ + 15; z--) {
                for (int side = -1; side <= 1; side += 2) {
                    int cx = side * 6, cy = ground(cx, z);
                    // Cells with no ground are skipped.
                    if (cy == Integer.MIN_VALUE) continue;
                    // Only on solid ground the road did not take.
                    if (marked(cx, z) != 0) continue;
                    // Any lower neighbour skips the cell, so the lava is always walled in by
                    // ground at least as high. A neighbour with no ground reports
                    // Integer.MIN_VALUE, which counts as lower and also skips the cell.
                    if (ground(cx - 1, z) < cy || ground(cx + 1, z) < cy
                            || ground(cx, z - 1) < cy || ground(cx, z + 1) < cy) continue;
                    // Glass over lava over deep stone. The mark afterwards makes the next marked
                    // test see the cell as taken.
                    b(cx, cy, z, "minecraft:orange_stained_glass");
                    b(cx, cy - 1, z, "minecraft:lava");
                    b(cx, cy - 2, z, deep);
                    mark(cx, z, (byte) 1);
                }
            }

            // A crane by the works, and a light set into the dais.
            int cx = -42, cz = 22, cy = ground(cx, cz);
            if (cy != Integer.MIN_VALUE) {
                box(cx, cy + 1, cz, cx, cy + 20, cz, pillar);
                // The jib runs 14 east while rising 2, and the counterweight arm runs 5 west while
                // dropping 2, both from the mast top at cy + 20. The chain hangs from the jib end
                // at x + 14 down to the 3×3 hook block.
                line(cx, cy + 20, cz, cx + 14, cy + 22, cz, trim);
                line(cx, cy + 20, cz, cx - 5, cy + 18, cz, trim);
                box(cx + 14, cy + 15, cz, cx + 14, cy + 21, cz, "minecraft:chain[axis=y]");
                box(cx + 13, cy + 13, cz - 1, cx + 15, cy + 14, cz + 1, metal);
                reserve(cx, cz, 3);
            }
            // dy comes from ground(daisX, daisZ), so the light replaces the dais centre block
            // itself rather than sitting above it.
            b(daisX, dy, daisZ, light);
        }

        protected void flora() {
            scatter(12, 4, (x, z, ground) -> boulder(x, z, 1.6 + rnd.nextDouble() * 1.4,
                    rnd.nextBoolean() ? "minecraft:raw_iron_block" : "minecraft:raw_copper_block"));
            scatter(22, 5, (x, z, ground) -> {
                // Stacks of 2 to 4 pillar blocks, topped one block higher by a light in one case
                // of three and by metal otherwise.
                int h = 2 + rnd.nextInt(3);                             // stacks of produced metal
                box(x, ground + 1, z, x, ground + h, z, pillar);
                b(x, ground + h + 1, z, rnd.nextInt(3) == 0 ? light : metal);
                reserve(x, z, 1);
            });
        }
    }

    /**
     * A round mushroom land with a circular bite taken from its east side, a sloping temple block,
     * and two curving towers.
     */
    private static final class Warren extends Site {

        Warren(int universe) { super(universe, "warren"); }

        protected void configure() {
            radius = 80;
            grass = "minecraft:mycelium"; cliff = "minecraft:tuff"; ore = "minecraft:pearlescent_froglight";
            paving = "minecraft:yellow_terracotta"; pavingAlt = "minecraft:purple_terracotta";
            trim = "minecraft:honeycomb_block"; slab = "minecraft:birch_slab";
            stairs = "minecraft:birch_stairs"; pillar = "minecraft:stripped_birch_log";
            wall = "minecraft:yellow_concrete"; roof = "minecraft:purple_concrete";
            light = "minecraft:pearlescent_froglight"; post = "minecraft:birch_fence";
            cloth = "minecraft:purple_wool";
            floorStyle = 1;
            arrivalZ = 58;
            daisX = -14;            daisZ = -14;
            pavilionX = -33;        pavilionZ = -10;
            ringX = -46;            ringZ = 28;             ringRadius = 10;
            mainWay = new int[] { 0, 49, -14, 32, -14, -2 };
            ringWay = new int[] { -14, 28, -34, 28 };
        }

        protected double shape(double x, double z) {
            // into is 42 divided by the distance to (56, −6), so it passes 1 within 42 of that
            // point and takes that disc out of the land. Clamping to 9 below distance 1 avoids
            // dividing by zero or near zero.
            double bite = hypot(x - 56, z + 6);
            double into = bite < 1.0 ? 9.0 : 42.0 / bite;
            // The larger of the two ratios wins. For example, (20, −6) is 36 from the bite centre,
            // so into ≈ 1.17 and the point is outside even though it is near the middle. (0, 0)
            // gives max(0, 0.75), so it is inside.
            return Math.max(hypot(x, z) / radius, into);
        }

        protected double relief(double x, double z, double t) {
            return fbm(x * 0.045, z * 0.045, 41) * 8.0;
        }

        protected String surface(int x, int z, int ground, boolean steep) {
            if (steep) return cliff;
            // Podzol patches where noise exceeds 0.62. surface and carpet(…"minecraft:podzol"…) in
            // flora both depend on this block name.
            if (noise(x * 0.09, z * 0.09, 44) > 0.62) return "minecraft:podzol";
            return grass;
        }

        protected void lay() {
            // The pad centre is 22 north of the dais, at (−14, −36), with radius 18. It sits at
            // the dais height so the block's base matches the dais.
            level(daisX, daisZ - 22, 18, groundNear(daisX, daisZ), 4, true);    // the temple pad
        }

        protected void temple() {
            int y = ground(daisX, daisZ - 22);

            // A sloping block, tall at the back and low towards the front.
            int x0 = daisX - 15, x1 = daisX + 15;
            // With daisX −14 and daisZ −14, the block spans x −29 to 1 and z −46 (back) to −27
            // (front), 19 rows deep.
            int zFront = daisZ - 13, zBack = daisZ - 32;
            for (int z = zBack; z <= zFront; z++) {
                // h grows linearly from 3 at the front to 19 at the back. For example, z = −37
                // gives round(16·10/19) = round(8.42) = 8, so h = 11.
                int h = 3 + (int) Math.round(16.0 * (zFront - z) / (zFront - zBack));   // tall at the back
                box(x0, y + 1, z, x1, y + h, z, wall);
                // Faces the west column x0 of every slice, while the back face below covers the z
                // = zBack row up to y + 19, the same as the tallest slice.
                box(x0, y + 1, z, x0, y + h, z, "minecraft:orange_terracotta");     // one side faced in terracotta
            }
            // The back face.
            box(x0, y + 1, zBack, x1, y + 19, zBack, "minecraft:orange_terracotta");
            // Dents pitted into the top and into one side.
            for (int i = 0; i < 34; i++) {
                // For non-negative hashes, hx falls between x0 + 2 and x0 + 28 and hz lands in one
                // of the 19 rows behind the front. up is then the top-surface height at that row,
                // y + h.
                int hx = x0 + 2 + (hash(i, 1, 71) % 27);
                int hz = zBack + 1 + (hash(i, 2, 72) % (zFront - zBack));
                int up = y + 3 + (int) Math.round(16.0 * (zFront - hz) / (zFront - zBack));
                double rh = 1.7 + (hash(i, 3, 73) % 16) / 10.0;
                boolean onSide = (i % 4 == 0);
                // Every fourth dent (i = 0, 4, … 32) goes on the east face x1 at a hashed height
                // from y + 3 up to just below the top. Math.max(1, …) avoids a modulo by zero on
                // the front row, where up equals y + 3.
                dent(onSide ? x1 : hx, onSide ? y + 3 + (hash(i, 4, 74) % Math.max(1, up - (y + 3))) : up,
                        hz, rh, trim);
            }

            // Two curved towers on the wings, each under a cone roof.
            for (int side = -1; side <= 1; side += 2) {
                // Towers stand 23 either side of the dais (x −37 and 9) and 6 north of it, each on
                // its own nearby ground.
                int tx = daisX + side * 23, tz = daisZ - 6, ty = groundNear(tx, tz);
                int lean = 0;
                for (int i = 1; i <= 24; i++) {
                    double bendt = i / 24.0;
                    // The sideways offset is round(3·sin(πi/24)): 0 at the base, 2 at i = 6, 3 at
                    // i = 12, and back to 0 by i = 24. side makes each tower bow away from the
                    // other.
                    lean = (int) Math.round(Math.sin(bendt * Math.PI) * 3) * side;      // the tower curves outward
                    ringFlat(tx + lean, ty + i, tz, 1.4, 3.0, (i % 6 == 0) ? pavingAlt : paving);
                    // Lights at i = 3, 9, 15 and 21 sit three blocks south of the shaft's axis, on
                    // its outer ring.
                    if (i % 6 == 3) b(tx + lean, ty + i, tz + 3, light);
                }
                // After the loop, lean holds the value for i = 24, which rounds to 0, so the cone
                // and its tip at ty + 33 sit straight above the base.
                cone(tx + lean, ty + 25, tz, 4.6, 8, false, roof);
                b(tx + lean, ty + 33, tz, metal);
                reserve(tx, tz, 5);
            }
        }

        protected void flora() {
            // Giant mushrooms and thin lit stalks.
            scatter(22, 5, (x, z, ground) -> mushroom(x, z, 5 + rnd.nextInt(6), 3.0 + rnd.nextDouble() * 2.4,
                    "minecraft:mushroom_stem", "minecraft:red_mushroom_block"));
            scatter(16, 5, (x, z, ground) -> mushroom(x, z, 4 + rnd.nextInt(4), 4.0 + rnd.nextDouble() * 2.5,
                    "minecraft:mushroom_stem", "minecraft:brown_mushroom_block"));
            scatter(10, 4, (x, z, ground) -> {
                // Thin stems two or three blocks high, each with a light placed on the stem top.
                int h = 2 + rnd.nextInt(2);
                box(x, ground + 1, z, x, ground + h, z, "minecraft:mushroom_stem");
                b(x, ground + h + 1, z, light);
                reserve(x, z, 1);
            });
            carpet(9, "minecraft:mycelium", "minecraft:red_mushroom", "minecraft:brown_mushroom", "minecraft:allium");
            carpet(12, "minecraft:podzol", "minecraft:brown_mushroom", "minecraft:fern", "minecraft:red_mushroom");
        }
    }

    /**
     * A hexagonal sandstone plateau in stepped terraces, with a domed observatory and its
     * telescope, and an orrery floating over the dais.
     */
    private static final class Observatory extends Site {

        Observatory(int universe) { super(universe, "observatory"); }

        protected void configure() {
            radius = 80;            bulk = 22;
            grass = "minecraft:smooth_sandstone"; soil = "minecraft:sandstone";
            rock = "minecraft:sandstone";
            cliff = "minecraft:cut_sandstone"; deep = "minecraft:terracotta"; ore = "minecraft:sea_lantern";
            paving = "minecraft:dark_prismarine"; pavingAlt = "minecraft:prismarine_bricks";
            trim = "minecraft:waxed_oxidized_copper";
            slab = "minecraft:dark_prismarine_slab"; stairs = "minecraft:dark_prismarine_stairs";
            pillar = "minecraft:waxed_oxidized_cut_copper"; wall = "minecraft:smooth_sandstone";
            roof = "minecraft:cyan_terracotta"; light = "minecraft:sea_lantern";
            post = "minecraft:prismarine_wall"; cloth = "minecraft:cyan_wool";
            floorStyle = 2;
            arrivalZ = 56;
            daisX = 0;              daisZ = 0;              daisRadius = 8;
            pavilionX = -16;        pavilionZ = -4;
            ringX = 42;             ringZ = 8;              ringRadius = 10;
        }

        protected double shape(double x, double z) {        // hexagonal
            double a = Math.atan2(z, x);
            // Takes the angle mod 60° (floor keeps negative angles in range) and subtracts 30°,
            // giving the offset from the middle of the current hexagon side, from −30° up to 30°.
            double inv = a - Math.floor(a / (Math.PI / 3)) * (Math.PI / 3) - Math.PI / 6;
            // The edge distance is the apothem 80·cos 30° ≈ 69.3 divided by cos(inv). That is 69.3
            // mid-side and 80 at a corner. Because the side centres fall at 30° + k·60°, +z (90°)
            // faces a flat side.
            return hypot(x, z) / (radius * Math.cos(Math.PI / 6) / Math.cos(inv));
        }

        protected double relief(double x, double z, double t) {
            // Terraces 3 high, one per 0.2 of t. For example, t = 0.1 gives floor(0.9/0.2) = 4,
            // capped at 4, so 12; t = 0.5 gives floor(2.5) = 2, so 6. Past t = 1 the result turns
            // negative.
            return 3.0 * Math.min(4, (int) Math.floor((1.0 - t) / 0.20));
        }

        protected String surface(int x, int z, int ground, boolean steep) {
            if (steep) return cliff;
            // Sand only on ground exactly 103 where the noise passes 0.5, so sand patches occur on
            // one terrace height only.
            if (ground == 103 && noise(x * 0.08, z * 0.08, 52) > 0.5) return "minecraft:sand";
            return grass;
        }

        protected void lay() {
            // The pad at (0, −38) has radius 13 at a fixed height of 106, and temple reads that
            // height back with ground.
            level(0, -38, 13, 106, 3, true);
        }

        protected void temple() {
            int cx = 0, y = ground(0, -38);

            // The observation dome: a sandstone drum under a ribbed glass dome with a slit.
            int cz = -38, oy = y, r = 10;
            disc(cx, oy, cz, r + 0.2, paving);
            // The drum wall runs from radius 9 to 10.2, up to oy + 7. The band at oy + 4 reaches
            // 10.4 and the trim at oy + 8 reaches 10.6, so both jut out past it.
            tube(cx, oy + 1, oy + 7, cz, r - 1, r + 0.2, wall);
            tube(cx, oy + 4, oy + 4, cz, r - 1, r + 0.4, pavingAlt);
            tube(cx, oy + 8, oy + 8, cz, r - 1.4, r + 0.6, trim);
            // The door is cut through the south (+z) wall after the drum is built, three wide and
            // four high.
            clear(cx - 1, oy + 1, cz + r - 2, cx + 1, oy + 4, cz + r + 1);     // the door
            for (int dx = -r - 1; dx <= r + 1; dx++) {
                for (int dy = 0; dy <= r + 1; dy++) {
                    for (int dz = -r - 1; dz <= r + 1; dz++) {
                        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        // Keeps points between radius 9.2 and 10.4 of the centre at oy + 9. Since
                        // dy starts at 0, only the upper half-shell is made.
                        if (d > r - 0.8 && d <= r + 0.4) {
                            // Ribs run along the x and z axes and both diagonals, giving eight
                            // meridians. The rest of the shell is cyan glass.
                            boolean rib = dx == 0 || dz == 0 || Math.abs(dx) == Math.abs(dz);
                            // Leaves a three-wide slot on the south half above dy = 3. For
                            // example, (0, 5, 8) has d ≈ 9.43, which is in the shell, so it stays
                            // open.
                            boolean slot = Math.abs(dx) <= 1 && dz > 0 && dy > 3;
                            if (!slot) b(cx + dx, oy + 9 + dy, cz + dz,
                                    rib ? trim : "minecraft:cyan_stained_glass");
                        }
                    }
                }
            }

            // The telescope, pointing out through the slit.
            for (int w = -1; w <= 1; w++) line(cx + w, oy + 9, cz, cx + w, oy + 23, cz + r + 1,
                    "minecraft:waxed_copper_block");
            line(cx, oy + 10, cz, cx, oy + 24, cz + r + 1, "minecraft:waxed_copper_block");
            box(cx - 1, oy + 23, cz + r + 2, cx + 1, oy + 25, cz + r + 2, metal);
            // Written after the lines, so the light replaces the tube's starting block at the
            // mount.
            b(cx, oy + 9, cz, light);

            // The orrery above the dais: hoops for the orbits, bodies between.
            int ocx = daisX, ocy = ground(daisX, daisZ) + 26, ocz = daisZ;
            ball(ocx, ocy, ocz, -1, 2.3, 0, "minecraft:shroomlight");                 // the sun
            hoop(ocx, ocy, ocz, 6, 2.0, 1.0, metal);                        // inner orbit
            hoop(ocx, ocy, ocz, 9, -3.0, 2.0, "minecraft:waxed_copper_block");           // middle orbit
            hoop(ocx, ocy, ocz, 12.5, 1.5, -4.0, trim);              // outer orbit
            ball(ocx + 6, ocy + 2, ocz, -1, 1.2, 0, light);                           // inner planet
            ball(ocx - 6, ocy + 2, ocz + 6, -1, 1.6, 0, "minecraft:prismarine_bricks");      // middle planet
            ball(ocx + 3, ocy - 3, ocz - 12, -1, 1.9, 0, "minecraft:orange_terracotta");    // outer planet
        }

        protected void flora() {
            scatter(26, 5, (x, z, ground) -> {
                // Columns 3 to 7 high, topped one above by metal in one case of three and by light
                // otherwise.
                int h = 3 + rnd.nextInt(5);                             // short lit columns
                box(x, ground + 1, z, x, ground + h, z, pavingAlt);
                b(x, ground + h + 1, z, rnd.nextInt(3) == 0 ? metal : light);
                reserve(x, z, 1);
            });
            scatter(8, 5, (x, z, ground) -> boulder(x, z, 1.8, "minecraft:cut_sandstone"));
            carpet(7, "minecraft:sand", "minecraft:dead_bush");
        }
    }

    /**
     * Two round lobes joined by a smooth waist, with a giant azalea carrying a sky platform on the
     * west lobe and farm crops on the east.
     */
    private static final class Twin extends Site {

        Twin(int universe) { super(universe, "twin"); }

        protected void configure() {
            bulk = 26;
            ore = "minecraft:pearlescent_froglight"; paving = "minecraft:purpur_block";
            pavingAlt = "minecraft:purpur_pillar"; trim = "minecraft:end_stone_bricks";
            slab = "minecraft:purpur_slab"; stairs = "minecraft:purpur_stairs";
            pillar = "minecraft:purpur_pillar"; wall = "minecraft:purpur_block";
            roof = "minecraft:yellow_terracotta"; light = "minecraft:pearlescent_froglight";
            post = "minecraft:end_stone_brick_wall"; cloth = "minecraft:magenta_wool";
            arrivalZ = 32;
            daisX = -34;            daisZ = -4;
            pavilionX = -53;        pavilionZ = 2;
            ringX = 37;             ringZ = 2;
            mainWay = new int[] { 0, 23, 0, 11, -34, 11 };
            ringWay = new int[] { 0, 11, 23, 6 };
        }

        protected double shape(double x, double z) {
            // a and b are distances to the lobe centres (±34, 0) scaled by 60, so each lobe alone
            // is a circle of radius 60.
            double a = hypot(x + 34, z) / 60.0;
            double b = hypot(x - 34, z) / 60.0;
            double k = 0.14;
            // h goes from 0 to 1 as the two distances approach each other within k = 0.14.
            // Subtracting h²·k·0.25 (the polynomial smooth minimum) fills the waist. For example,
            // at the origin a = b ≈ 0.567 and the result is 0.567 − 0.035 ≈ 0.532.
            double h = Math.max(k - Math.abs(a - b), 0) / k;
            return Math.min(a, b) - h * h * k * 0.25;
        }

        protected double relief(double x, double z, double t) {
            return fbm(x * 0.045, z * 0.045, 61) * 4.5;
        }

        protected void lay() {
            // The pool sits in the east lobe at (42, −34). The pad at (−34, −36) with radius 9 is
            // under the azalea trunk and takes the dais height.
            pool(42, -34, 12, 100, 4);
            level(-34, -36, 9, groundNear(daisX, daisZ), 4, true);
        }

        protected void temple() {
            // A great azalea tree.
            int cx = -34, cz = -36, y = ground(cx, cz);
            for (int i = 1; i <= 30; i++) {
                // The base radius is 4.4. The bottom six layers flare by (7 − i)·0.7, so i = 1
                // gives 8.6, and layers 26 to 30 widen by (i − 25)·0.5, up to 6.9, to meet the
                // platform.
                double r = 4.4 + (i <= 6 ? (7 - i) * 0.7 : 0) + (i >= 26 ? (i - 25) * 0.5 : 0);
                disc(cx, y + i, cz, r, "minecraft:dark_oak_log");
            }
            for (int k = 0; k < 6; k++) {
                double ang = 2 * Math.PI * k / 6 + 0.3;
                // Six roots, each from radius 5 at y + 4 down to radius 11 at y + 1, rotated 0.3
                // rad so they miss the axes.
                line(cx + (int) Math.round(Math.cos(ang) * 5), y + 4, cz + (int) Math.round(Math.sin(ang) * 5),
                     cx + (int) Math.round(Math.cos(ang) * 11), y + 1, cz + (int) Math.round(Math.sin(ang) * 11),
                     "minecraft:dark_oak_log");
            }
            int reach = 10;
            for (int dx = -reach; dx <= reach; dx++) for (int dy = -4; dy <= 3; dy++)
                for (int dz = -reach; dz <= reach; dz++) {
                    // dy counts twice in the distance, squashing the canopy to half height around
                    // y + 28. The hash term adds up to about 1.65 for non-negative hashes and
                    // roughens the edge.
                    double d = Math.sqrt(dx * dx + dy * dy * 4.0 + dz * dz)
                            + (hash(dx, dz, dy + 9) % 100) / 60.0;
                    // Leaves only go where plan.empty holds, so the trunk passing through the
                    // canopy keeps its logs.
                    if (d <= 10 && plan.empty(cx + dx, y + 28 + dy, cz + dz))
                        b(cx + dx, y + 28 + dy, cz + dz, leaves(hash(dx, dz, dy) % 3 == 0
                                ? "minecraft:flowering_azalea_leaves" : "minecraft:azalea_leaves"));
                }

            // A platform in the crown, with a small domed shrine and four flowering trees.
            for (int i = 0; i <= 13; i++) {                 // an inverted spire
                // Layer i at y + 31 + i has half-width 3 + i, widening to 16 at y + 44. Layers 3,
                // 7 and 11 get a pavingAlt fill with a metal edge, and the top layer gets a trim
                // edge.
                int h = 3 + i;
                box(cx - h, y + 31 + i, cz - h, cx + h, y + 31 + i, cz + h, (i % 4 == 3) ? pavingAlt : wall);
                walls(cx - h, y + 31 + i, cz - h, cx + h, y + 31 + i, cz + h,
                        (i == 13) ? trim : (i % 4 == 3 ? metal : wall));
            }
            // ty is one above the widest layer, so the 31-wide grass deck rests on it.
            int ty = y + 45;
            box(cx - 15, ty, cz - 15, cx + 15, ty, cz + 15, "minecraft:grass_block");
            for (int corner = 0; corner < 4; corner++) {
                int px = cx + ((corner & 1) == 0 ? -4 : 4), pz = cz + (corner < 2 ? -4 : 4);
                // The four shrine pillars at ±4 are five high, starting at ty + 1, and hold up the
                // dome centred at ty + 6.
                column(px, ty + 1, pz, 5, trim, pillar, trim);
            }
            ball(cx, ty + 6, cz, 4.4, 5.6, 1, metal);                                       // the dome
            b(cx, ty + 1, cz, light);
            for (int corner = 0; corner < 4; corner++) {
                int px = cx + ((corner & 1) == 0 ? -12 : 12), pz = cz + (corner < 2 ? -12 : 12);
                // The corner trees at ±12 have four-log trunks, ty + 1 to ty + 4, under a leaf
                // ball centred at ty + 6.
                for (int i = 1; i <= 4; i++) b(px, ty + i, pz, "minecraft:oak_log");
                ball(px, ty + 6, pz, -1, 2.6, 0, leaves("minecraft:flowering_azalea_leaves"));
            }

            // A cake at the pavilion.
            int py = ground(pavilionX, pavilionZ);
            // The cake goes two above the ground at the pavilion coordinates.
            b(pavilionX, py + 2, pavilionZ, "minecraft:cake");
        }

        protected void flora() {
            scatter(34, 4, (x, z, ground) -> tree(x, z, 5 + rnd.nextInt(4), 3.4 + rnd.nextDouble() * 1.6,
                    "minecraft:oak_log", leaves("minecraft:azalea_leaves"),
                    leaves("minecraft:azalea_leaves"), leaves("minecraft:flowering_azalea_leaves")));
            scatter(26, 1, (x, z, ground) -> {
                // The callback does nothing when x ≤ 4, which keeps crops and hay to the east
                // lobe.
                if (x > 4) plant(x, z, rnd.nextInt(3) == 0 ? "minecraft:pumpkin" : "minecraft:melon");
            });
            scatter(8, 2, (x, z, ground) -> {
                if (x > 4) {
                    box(x, ground + 1, z, x, ground + 1 + rnd.nextInt(2), z, "minecraft:hay_block");
                    reserve(x, z, 1);
                }
            });
            scatter(30, 1, (x, z, ground) -> tallPlant(x, z, "minecraft:lilac"));
            carpet(24, "minecraft:grass_block", "minecraft:grass", "minecraft:grass", "minecraft:allium",
                    "minecraft:pink_tulip", "minecraft:fern");
        }
    }

    /**
     * A long oval valley rising to a hill in the north, with torii-like gates along the road, a
     * three-tier pagoda on the hill, and autumn trees.
     */
    private static final class Grove extends Site {

        Grove(int universe) { super(universe, "grove"); }

        protected void configure() {
            ore = "minecraft:shroomlight"; paving = "minecraft:stone_bricks";
            pavingAlt = "minecraft:mossy_stone_bricks"; trim = "minecraft:mangrove_planks";
            pillar = "minecraft:mangrove_log"; wall = "minecraft:calcite";
            roof = "minecraft:deepslate_tiles"; light = "minecraft:shroomlight";
            post = "minecraft:mangrove_fence"; cloth = "minecraft:red_wool";
            arrivalZ = 64;
            daisZ = -8;
            pavilionZ = -6;
            ringX = 34;             ringZ = 24;             ringRadius = 10;
        }

        protected double shape(double x, double z) {
            // 3600 is 60² and 7396 is 86², so the edge lies 60 out along x and 86 along z. For
            // example, (60, 0) and (0, 86) both give 1.
            return Math.sqrt((x * x) / 3600.0 + (z * z) / 7396.0);      // an ellipse, long north-south
        }

        protected double relief(double x, double z, double t) {
            // The Gaussian term adds a hill up to 9 high centred at (0, −50). At about 20.5 blocks
            // away it has dropped to 9/e ≈ 3.3, which lifts the pagoda site at (0, −46).
            return fbm(x * 0.035, z * 0.035, 81) * 9.0
                 + 9.0 * Math.exp(-(x * x + (z + 50) * (z + 50)) / 420.0);
        }

        protected String surface(int x, int z, int ground, boolean steep) {
            if (steep) return cliff;
            return noise(x * 0.10, z * 0.10, 84) > 0.64 ? "minecraft:podzol" : grass;
        }

        protected void lay() {
            level(0, -46, 10, groundNear(0, -46), 4, true);          // the pagoda's pad, up on the hill
        }

        /** A gate: two posts and two lintels, marked so the road stays out from beneath the posts. */
        private void gate(int x, int z) {
            // A gate whose centre has no ground is skipped entirely.
            int y = ground(x, z);
            if (y == Integer.MIN_VALUE) return;
            for (int side = -1; side <= 1; side += 2) {
                // Each post starts on its own ground but always runs up to y + 7, so both reach
                // the lintels even when the ground slopes across the road.
                int px = x + side * 4, py = groundNear(px, z);
                box(px, py + 1, z, px, y + 7, z, pillar);
                b(px, py + 1, z, "minecraft:polished_blackstone");
                // Marking the post cells keeps them from being treated as free road cells.
                mark(px, z, (byte) 1);
                b(x + side * 2, y + 5, z, "minecraft:lantern[hanging=true]");
                // End blocks at ±7, one above the upper lintel at y + 8, which spans only ±6.
                b(x + side * 7, y + 9, z, trim);
            }
            box(x - 5, y + 6, z, x + 5, y + 6, z, trim);
            box(x - 6, y + 8, z, x + 6, y + 8, z, trim);
            // The lower beam at y + 6 and the upper at y + 8 are joined by this centre block at y
            // + 7. The lanterns at ±2, y + 5 hang just under the lower beam.
            b(x, y + 7, z, trim);
        }

        protected void temple() {
            // The gates the road climbs, every eight blocks.
            for (int z = arrivalZ - 14; z >= daisZ + 16; z -= 8) gate(arrivalX, z);

            // A three-tier pagoda at the head of the path.
            int cx = 0, cz = -46, y = ground(cx, cz);
            // The half-widths of the three tiers, widest at the bottom.
            int[] levels = { 6, 5, 3 };
            int at = y + 1;
            box(cx - 8, y, cz - 8, cx + 8, y, cz + 8, paving);
            for (int level = 0; level < levels.length; level++) {
                int h = levels[level];
                // Each tier's walls run five high from at to at + 4, with pillars at the four
                // corners.
                walls(cx - h, at, cz - h, cx + h, at + 4, cz + h, wall);
                for (int corner = 0; corner < 4; corner++) {
                    int px = cx + ((corner & 1) == 0 ? -h : h), pz = cz + (corner < 2 ? -h : h);
                    box(px, at, pz, px, at + 4, pz, pillar);
                }
                box(cx - h, at + 2, cz + h, cx + h, at + 2, cz + h, trim);
                // On the ground tier the doorway box gets null and the upper tiers get light. The
                // box is three wide and three high on the south face.
                box(cx - 1, at, cz + h, cx + 1, at + 2, cz + h, level == 0 ? null : light);
                // Two roof layers overhang by 2 and then 1. The corners at ±(h + 2) get a roof
                // block at at + 6 and trim at at + 7, so they turn upward.
                box(cx - h - 2, at + 5, cz - h - 2, cx + h + 2, at + 5, cz + h + 2, roof);
                box(cx - h - 1, at + 6, cz - h - 1, cx + h + 1, at + 6, cz + h + 1, roof);
                for (int corner = 0; corner < 4; corner++) {
                    int px = cx + ((corner & 1) == 0 ? -h - 2 : h + 2), pz = cz + (corner < 2 ? -h - 2 : h + 2);
                    b(px, at + 6, pz, roof);
                    b(px, at + 7, pz, trim);            // the eaves carry the corners up
                }
                // Adding 7 starts the next tier directly above this tier's two roof layers. From
                // at = y + 1, the tiers start at y + 1, y + 8 and y + 15, and the finial sits at y
                // + 22 to y + 26 with its light at y + 27.
                at += 7;
            }
            box(cx, at, cz, cx, at + 4, cz, metal);                     // the finial
            b(cx, at + 5, cz, light);

            // Stone lanterns either side of the dais.
            int dy = ground(daisX, daisZ);
            for (int side = -1; side <= 1; side += 2) {
                // The lanterns stand 7 either side of the dais and 4 past its radius toward the
                // road, each on its own nearby ground, and are marked like the gate posts.
                int lx = daisX + side * 7, lz = daisZ + daisRadius + 4, ly = groundNear(lx, lz);
                b(lx, ly + 1, lz, paving);
                b(lx, ly + 2, lz, light);
                b(lx, ly + 3, lz, "minecraft:stone_brick_slab");
                mark(lx, lz, (byte) 1);
            }
            // dy is the dais ground height, so the bowl replaces the dais block two south of the
            // centre.
            b(daisX, dy, daisZ + 2, metal);             // the offering bowl
        }

        protected void flora() {
            // Autumn trees, each dropping a scatter of fallen-leaf carpets around it.
            String[] felled = { "minecraft:orange_carpet", "minecraft:red_carpet", "minecraft:yellow_carpet" };
            // Each tree is followed by nine fallen-leaf carpets in a 9×9 square around the trunk,
            // drawn from the same random source as the tree.
            scatter(58, 4, (x, z, ground) -> {
                tree(x, z, 5 + rnd.nextInt(4), 3.5 + rnd.nextDouble() * 1.8,
                        "minecraft:dark_oak_log", "minecraft:orange_wool", "minecraft:red_wool",
                        "minecraft:yellow_wool", "minecraft:orange_terracotta",
                        "minecraft:nether_wart_block", "minecraft:orange_wool");
                for (int i = 0; i < 9; i++) plant(x + rnd.nextInt(9) - 4, z + rnd.nextInt(9) - 4,
                        felled[rnd.nextInt(felled.length)]);
            });
            scatter(10, 4, (x, z, ground) -> boulder(x, z, 1.5 + rnd.nextDouble(), "minecraft:mossy_cobblestone"));
            carpet(20, "minecraft:grass_block", "minecraft:grass", "minecraft:fern", "minecraft:orange_tulip",
                    "minecraft:grass", "minecraft:red_tulip");
            carpet(14, "minecraft:podzol", "minecraft:fern", "minecraft:brown_mushroom");
        }
    }

    /**
     * A jagged mesa land of banded terracotta, with a temple cut into a rock block and a hall
     * behind it, a hanging obsidian orb, and bone arches.
     */
    private static final class Hold extends Site {
        /**
         * Ten bands indexed by height mod 10, so the colours repeat every ten blocks up a cliff.
         */
        private static final String[] BANDS = { "minecraft:terracotta", "minecraft:orange_terracotta",
                "minecraft:red_terracotta", "minecraft:terracotta", "minecraft:white_terracotta",
                "minecraft:orange_terracotta", "minecraft:brown_terracotta", "minecraft:yellow_terracotta",
                "minecraft:red_terracotta", "minecraft:light_gray_terracotta" };

        Hold(int universe) { super(universe, "hold"); }

        protected void configure() {
            radius = 80;            bulk = 26;
            grass = "minecraft:red_sand"; soil = "minecraft:terracotta";
            deep = "minecraft:smooth_basalt"; ore = "minecraft:crying_obsidian";
            paving = "minecraft:polished_blackstone_bricks"; pavingAlt = "minecraft:cut_red_sandstone";
            trim = "minecraft:chiseled_red_sandstone"; slab = "minecraft:polished_blackstone_brick_slab";
            stairs = "minecraft:polished_blackstone_brick_stairs"; pillar = "minecraft:polished_basalt";
            wall = "minecraft:polished_blackstone"; roof = "minecraft:red_nether_bricks";
            light = "minecraft:shroomlight"; post = "minecraft:polished_blackstone_wall";
            cloth = "minecraft:red_wool";
            arrivalZ = 58;
            daisZ = -10;
            pavilionZ = -8;
            ringX = 40;             ringZ = 18;
        }

        protected double shape(double x, double z) {
            double dir = Math.atan2(z, x);
            // Noise is sampled on a circle of radius 2.2 around (5, 5) by direction. Since −π and
            // π give the same point, the edge has no seam where atan2 wraps, and the edge distance
            // is 80 times 0.80 to 1.14 when noise stays in 0 to 1.
            double jag = 0.80 + 0.34 * noise(Math.cos(dir) * 2.2 + 5, Math.sin(dir) * 2.2 + 5, 91);
            return hypot(x, z) / (radius * jag);
        }

        protected double relief(double x, double z, double t) {
            double n = fbm(x * 0.04, z * 0.04, 93);
            // Step heights 0, 6, 12 or 18 by fbm threshold.
            double mesa = n > 0.62 ? 18.0 : n > 0.52 ? 12.0 : n > 0.42 ? 6.0 : 0.0;
            // The temple stands in its own block of rock.
            if (Math.abs(x) <= 24 && z <= -30 && z >= -62) mesa = 24.0;
            // The approach valley stays flat; the mesas rise beside it.
            double valley = z > -29 ? smooth(12, 20, Math.abs(x)) : 1.0;
            // Scales heights around the ring at (ringX, ringZ) by distance between 15 and 22, so
            // the ring keeps its own level area.
            double flat = smooth(15, 22, hypot(x - ringX, z - ringZ));
            // The rounding keeps every result a multiple of 6. For example, 18·0.5 = 9 gives
            // round(1.5) = 2, so 12.
            return 6 * Math.round((mesa * valley * flat) / 6.0);    // banded steps
        }

        private static String band(int x, int y, int z) {
            // Shifts the band by 0 or 1 per 8×8 column cell from the hash, and floorMod keeps the
            // index in 0 to 9 even if hash % 2 is −1. For example, y = 103 with shift 1 gives
            // index 4, which is white_terracotta.
            return BANDS[Math.floorMod(y + hash(x >> 3, z >> 3, 95) % 2, BANDS.length)];
        }

        protected String surface(int x, int z, int ground, boolean steep) {
            // Steep faces show the band for their ground height, so the stripes line up with
            // inside's banding below.
            if (steep) return band(x, ground, z);
            return noise(x * 0.12, z * 0.12, 96) > 0.7 ? "minecraft:terracotta" : grass;
        }

        protected String inside(int x, int y, int z, int depth, int above) {
            // When above is 2 or less, the result is deep stone with about one cell in nine as
            // ore. Otherwise the same band pattern as the cliffs is used, so cut rock shows
            // stripes. depth is not consulted.
            if (above <= 2) return (hash(x, z, 9) % 9 == 0) ? ore : deep;
            return band(x, y, z);
        }

        protected void temple() {
            // A temple cut into the mesa front, with a hall set back into the rock.
            int y = ground(daisX, daisZ), face = -30;
            // The facade.
            box(-8, y + 1, face - 1, 8, y + 15, face, wall);
            box(-9, y + 16, face - 1, 9, y + 16, face, trim);
            // A metal band across it.
            box(-6, y + 12, face, 6, y + 13, face, metal);
            // The hall behind it.
            box(-8, y, face - 19, 8, y + 11, face - 2, wall);
            clear(-4, y + 1, face - 7, 4, y + 9, face);
            clear(-3, y + 10, face - 7, 3, y + 10, face);   // the arch over the entrance
            clear(-7, y + 1, face - 18, 7, y + 9, face - 8);   // the hall's interior
            // The floor, with an inlaid centre line.
            box(-7, y, face - 18, 7, y, face, paving);
            box(-1, y, face - 18, 1, y, face, pavingAlt);
            for (int side = -1; side <= 1; side += 2) {
                // Pillar pairs at x = ±5 stand at z −46 and −40, seven high, with a light on top.
                box(side * 5, y + 1, face - 16, side * 5, y + 7, face - 16, pillar);
                b(side * 5, y + 8, face - 16, light);
                box(side * 5, y + 1, face - 10, side * 5, y + 7, face - 10, pillar);
                b(side * 5, y + 8, face - 10, light);
                // A brazier either side of the entrance.
                int bx = side * 7, bz = face + 2, by = groundNear(bx, bz);
                box(bx, by + 1, bz, bx, by + 2, bz, wall);
                b(bx, by + 3, bz, "minecraft:campfire[lit=true]");
                mark(bx, bz, (byte) 1);
            }
            // An altar at the back of the hall.
            box(-2, y + 1, face - 17, 2, y + 3, face - 17, wall);
            b(0, y + 4, face - 17, ore);

            // A glowing orb of crying obsidian hung on four chains above the ground.
            int bx = -42, bz = 10;
            // The orb hangs 30 above the nearby ground at (−42, 10).
            int by = groundNear(bx, bz) + 30;
            for (int dx = -7; dx <= 7; dx++) for (int dy = -7; dy <= 7; dy++)
                for (int dz = -7; dz <= 7; dz++) {
                    double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // The solid light core reaches radius 3. The shell out to 6.6 is crying
                    // obsidian, with about a third of its outer skin past 5.6 turned to glass by
                    // the hash. The ±7 loop just covers 6.6.
                    if (d <= 3) b(bx + dx, by + dy, bz + dz, light);
                    else if (d <= 6.6) b(bx + dx, by + dy, bz + dz, (d > 5.6 && hash(dx, dz, dy + 30) % 3 == 0)
                            ? "minecraft:magenta_stained_glass" : "minecraft:crying_obsidian");
                }
            for (int k = 0; k < 4; k++) {               // the chains down to the ground
                // Chains hang at the four (±4, ±4) offsets, running down from by − 5 to two above
                // each cell's ground, with an iron block at ground + 1. Cells with no ground are
                // skipped.
                int ax = bx + ((k & 1) == 0 ? -4 : 4), az = bz + (k < 2 ? -4 : 4);
                int ay = ground(ax, az);
                if (ay == Integer.MIN_VALUE) continue;
                box(ax, ay + 2, az, ax, by - 5, az, "minecraft:chain[axis=y]");
                b(ax, ay + 1, az, "minecraft:iron_block");
                mark(ax, az, (byte) 1);
            }
        }

        // A bone arch: one rib of a buried skeleton.
        private void rib(int x, int z, int h, int w) {
            int y = ground(x, z);
            // 25 points on a half circle, half-width w and height h in the x–y plane. Both feet (i
            // = 0 and 24) sit at height y itself.
            for (int i = 0; i <= 24; i++) {
                double ang = Math.PI * i / 24.0;
                b(x + (int) Math.round(Math.cos(ang) * w), y + (int) Math.round(Math.sin(ang) * h),
                        z, "minecraft:bone_block");
            }
            reserve(x, z, 1.5);
        }

        protected void flora() {
            scatter(14, 4, (x, z, ground) -> {              // desert scrub: acacia among the red sand
                int h = 4 + rnd.nextInt(3);
                box(x, ground + 1, z, x, ground + h, z, "minecraft:acacia_log");
                // Each acacia gets a 4- to 6-block log with a leaf ball centred one above its top.
                ball(x, ground + h + 1, z, -1, 2.2, 1, leaves("minecraft:acacia_leaves"));
                reserve(x, z, 1.5);
            });
            scatter(12, 4, (x, z, ground) -> boulder(x, z, 1.6 + rnd.nextDouble() * 1.6, "minecraft:red_sandstone"));
            // The ribs: five arches in a row down the sand, tallest in the middle.
            for (int i = 0; i < 5; i++) {
                // The ribs stand at x = −34 and z 34, 39, 44, 49 and 54.
                int z = 34 + i * 5;
                // Each rib must be free and level with the one at z = 34. For i = 0 that compares
                // the cell with itself, so only free applies.
                if (!free(-34, z) || ground(-34, z) != ground(-34, 34)) continue;   // only on the same level
                // Integer division gives sizes (h, w) of (5, 4), (6, 5), (7, 5), (6, 5) and (5,
                // 4), highest in the middle.
                rib(-34, z, 7 - Math.abs(i - 2), 5 - Math.abs(i - 2) / 2);
            }
            carpet(5, "minecraft:red_sand", "minecraft:dead_bush");
        }
    }

    /**
     * A round jungle island whose centre is flattened for an arcaded colosseum with seating, masts
     * and three approach arches.
     */
    private static final class Coliseum extends Site {

        Coliseum(int universe) { super(universe, "coliseum"); }

        protected void configure() {
            cliff = "minecraft:mossy_cobblestone"; ore = "minecraft:verdant_froglight";
            paving = "minecraft:pink_terracotta"; pavingAlt = "minecraft:white_terracotta";
            trim = "minecraft:quartz_bricks"; slab = "minecraft:quartz_slab";
            stairs = "minecraft:quartz_stairs"; wall = "minecraft:pink_terracotta";
            roof = "minecraft:magenta_terracotta"; light = "minecraft:ochre_froglight";
            post = "minecraft:jungle_fence"; cloth = "minecraft:pink_wool";
            arrivalZ = 62;
            daisZ = -19;
            daisRadius = 8;
            pavilionX = -18;        pavilionZ = -5;
            ringX = 0;              ringZ = 8;              ringRadius = 10;
            // The road and the ring's link run along x = 0: the road stops at z 20 and the link
            // runs from z −3 to −8.
            mainWay = new int[] { 0, 53, 0, 20 };
            ringWay = new int[] { 0, -3, 0, -8 };
        }

        protected double shape(double x, double z) {
            return hypot(x, z) / radius;
        }

        protected double relief(double x, double z, double t) {
            // fbm variation is scaled by a factor of distance between 34 and 46, which matches the
            // 34-radius floor that lay levels.
            return fbm(x * 0.05, z * 0.05, 101) * 4.0 * smooth(34, 46, hypot(x, z));
        }

        protected void lay() {
            // Flatten the arena floor to one level.
            for (int x = -34; x <= 34; x++) {
                for (int z = -34; z <= 34; z++) {
                    // Skips cells beyond radius 34, cells already marked and cells that land
                    // rejects, so the flattening never touches road or sea.
                    if (x * x + z * z > 34 * 34 || marked(x, z) != 0 || !land(x, z)) continue;
                    setGround(x, z, 100, (byte) 0);
                }
            }
        }

        protected void temple() {
            // Matches the height lay gave the arena floor.
            int y = 100;
            // The colosseum: an arcaded ring of pink walls with a gate to the south.
            for (int dx = -33; dx <= 33; dx++) for (int dz = -33; dz <= 33; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // Degrees from +z (south), so 0 points at the approach. arch opens the wall within
                // 9° of it for the gate.
                double a = Math.toDegrees(Math.atan2(dx, dz));
                boolean arch = Math.abs(a) < 9;
                if (d > 29.2 && d <= 31.8) {
                    // Java's % keeps the sign of a, so +15 and a second % bring it into 0 to 15.
                    // bay is then 0 at the middle of each 15° bay and 7.5 at the piers.
                    double bay = Math.abs((a % 15 + 15) % 15 - 7.5);    // arches running around
                    for (int i = 1; i <= 13; i++) {
                        // The lower arcade (rows 1 to 5) and upper arcade (rows 8 to 11) open
                        // where bay < 4.4, narrowing to 2.4 on their top rows to round the arches.
                        // For example, 20° gives bay 2.5, so rows 1 to 4 are open but row 5 is
                        // solid.
                        boolean opening = (i <= 5 && bay < (i == 5 ? 2.4 : 4.4))
                                || (i >= 8 && i <= 11 && bay < (i == 11 ? 2.4 : 4.4))
                                || (arch && i <= 9);
                        if (opening) continue;
                        // Rows 6, 7 and 13 are trim bands. Cells with bay > 6 lie on the piers and
                        // take quartz pillar.
                        b(dx, y + i, dz, (i == 6 || i == 7 || i == 13) ? trim
                                : (bay > 6 ? "minecraft:quartz_pillar" : wall));
                    }
                    mark(dx, dz, (byte) 1);
                } else if (d > 28.6 && d <= 32.4) {
                    b(dx, y + 14, dz, trim);                            // the coping
                }
                // Tiered seating inside the ring.
                if (d > 24.4 && d <= 29.2 && dz > -9 && (Math.abs(dx) >= 4 || dz <= 0)) {
                    // One to three rows by radius, highest at the back. The top row of each column
                    // is pavingAlt.
                    int rows = d > 27.6 ? 3 : (d > 26.0 ? 2 : 1);
                    for (int i = 1; i <= rows; i++) b(dx, y + i, dz, i == rows ? pavingAlt : wall);
                    mark(dx, dz, (byte) 1);
                }
            }
            // Pink canvas masts around the rim.
            for (int k = 0; k < 8; k++) {
                double ang = 2 * Math.PI * k / 8 + Math.PI / 8;
                // x uses sin and z uses cos, the same as a above, so the π/8 offset keeps the
                // masts off the gate line.
                int mx = (int) Math.round(30.5 * Math.sin(ang)), mz = (int) Math.round(30.5 * Math.cos(ang));
                box(mx, y + 15, mz, mx, y + 19, mz, "minecraft:quartz_pillar");
                box(mx, y + 17, mz + 1, mx, y + 19, mz + 2, cloth);
                b(mx, y + 20, mz, light);
            }

            // Three arches over the approach.
            reserve(0, 0, 33);
            // Arches stand at z 38, 44 and 50, each built from the road's ground height at x = 0.
            for (int z = 38; z <= 50; z += 6) {
                int ty = ground(0, z);
                for (int side = -1; side <= 1; side += 2) {
                    for (int i = 0; i <= 20; i++) {
                        double t = i / 20.0;
                        // Each half runs from x = ±6 at the foot to ±1 at the top, climbing 11
                        // along a sine. For example, i = 10 (t = 0.5) gives x = round(4.75) = 5 at
                        // height ty + 9.
                        int tx = side * (int) Math.round(6 - 5 * t * t);
                        int tyy = ty + 1 + (int) Math.round(11 * Math.sin(t * Math.PI / 2));
                        b(tx, tyy, z, t > 0.85 ? metal : "minecraft:smooth_quartz");
                        // The lower 45% is doubled in z and x to thicken the legs. Above t = 0.85
                        // the points are metal.
                        if (t < 0.45) {
                            b(tx, tyy, z + 1, "minecraft:smooth_quartz");
                            b(tx + side, tyy, z, "minecraft:smooth_quartz");
                        }
                    }
                    // Marks both foot cells, x = ±6 and ±7, so the road stays between the legs.
                    mark(side * 6, z, (byte) 1);
                    mark(side * 7, z, (byte) 1);
                }
            }
        }

        protected void flora() {
            scatter(44, 4, (x, z, ground) -> tree(x, z, 7 + rnd.nextInt(6), 4.0 + rnd.nextDouble() * 1.6,
                    "minecraft:jungle_log", leaves("minecraft:jungle_leaves")));
            scatter(50, 2, (x, z, ground) -> {
                ball(x, ground + 1, z, -1, 1.6, 1, leaves("minecraft:jungle_leaves"));
                reserve(x, z, 1);
            });
            scatter(14, 1, (x, z, ground) -> plant(x, z, "minecraft:melon"));
            scatter(30, 1, (x, z, ground) -> tallPlant(x, z, "minecraft:peony"));
            carpet(32, "minecraft:grass_block", "minecraft:grass", "minecraft:fern", "minecraft:grass",
                    "minecraft:pink_tulip", "minecraft:blue_orchid", "minecraft:fern");
        }
    }

    /**
     * A star-shaped fairground with a striped circus tent, a ferris wheel, balloons and striped
     * posts.
     */
    private static final class BigTop extends Site {
        /**
         * Eight colours, one per ferris car in index order. Balloons draw from all but the last.
         */
        private static final String[] BRIGHT = { "minecraft:red_wool", "minecraft:yellow_wool",
                "minecraft:light_blue_wool", "minecraft:lime_wool", "minecraft:orange_wool",
                "minecraft:magenta_wool", "minecraft:cyan_wool", "minecraft:white_wool" };

        BigTop(int universe) { super(universe, "bigtop"); }

        protected void configure() {
            bulk = 22;
            ore = "minecraft:glowstone"; paving = "minecraft:red_concrete";
            pavingAlt = "minecraft:white_concrete"; trim = "minecraft:yellow_concrete";
            slab = "minecraft:smooth_quartz_slab"; stairs = "minecraft:smooth_quartz_stairs";
            wall = "minecraft:white_concrete"; roof = "minecraft:red_wool";
            light = "minecraft:glowstone"; post = "minecraft:oak_fence"; cloth = "minecraft:red_wool";
            floorStyle = 2;
            arrivalZ = 62;
            daisZ = -6;
            pavilionZ = -4;
            ringX = 40;             ringZ = 14;
        }

        protected double shape(double x, double z) {        // a five-pointed star
            double a = Math.atan2(x, z);
            // The edge distance is 64·(1 + 0.26·cos 5a) with a measured from +z. It peaks at about
            // 80.6 toward the approach and every 72°, and drops to about 47.4 halfway between.
            return hypot(x, z) / (64 * (1.0 + 0.26 * Math.cos(a * 5)));
        }

        protected double relief(double x, double z, double t) {
            return fbm(x * 0.05, z * 0.05, 111) * 1.6;
        }

        protected void lay() {
            // The tent floor pad at (0, −36), radius 20, takes the dais height. The ferris plaza
            // at (−50, 16), radius 9, takes its own nearby height.
            level(0, -36, 20, groundNear(daisX, daisZ), 3, true);           // the big top's floor
            level(-50, 16, 9, groundNear(-50, 16), 3, true);         // the ferris wheel's plaza
        }

        private static String stripe(int dx, int dz) {
            // The + π shift maps atan2 into 0 to 2π, split into 20 sectors of 18°. For example,
            // (1, 1) gives (π/4 + π)/(π/10) = 12.5, so sector 12, which is red. Odd sectors are
            // white.
            int sector = (int) Math.floor((Math.atan2(dz, dx) + Math.PI) / (Math.PI / 10));
            return ((sector & 1) == 0) ? "minecraft:red_wool" : "minecraft:white_wool";
        }

        protected void temple() {
            int cx = 0, cz = -36, y = ground(cx, cz);
            // The big top: a circle of striped walls under a cone of striped canvas, lit inside.
            for (int dx = -19; dx <= 19; dx++) for (int dz = -19; dz <= 19; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // The wall ring between 16.2 and 17.4 is six high, with a seven-wide entrance on
                // the south side (|dx| ≤ 3, dz > 0).
                if (d > 16.2 && d <= 17.4 && (Math.abs(dx) > 3 || dz <= 0))
                    for (int i = 1; i <= 6; i++) b(cx + dx, y + i, cz + dz, stripe(dx, dz));
                for (int i = 0; i < 18; i++) {          // the canvas: widest just above the walls
                    // Canvas ring i at y + 7 + i has outer radius 18.6·(1 − i/18) and is 1.5
                    // thick. It starts at 18.6, overhanging the walls, and closes to about 1.03 at
                    // y + 24.
                    double at = 18.6 * (1.0 - i / 18.0);
                    if (d <= at && d > at - 1.5) b(cx + dx, y + 7 + i, cz + dz, stripe(dx, dz));
                }
                // Inside the wall the floor alternates spruce and birch in a checkerboard by the
                // parity of dx + dz.
                if (d <= 16.2) b(cx + dx, y, cz + dz, ((dx + dz) & 1) == 0 ? "minecraft:spruce_planks"
                        : "minecraft:birch_planks");
            }
            box(cx - 3, y + 6, cz + 17, cx + 3, y + 6, cz + 17, trim);  // the lintel over the entrance
            // The pole starts at y + 25, just above the canvas peak at y + 24. Its pennant extends
            // three east at the top.
            box(cx, y + 25, cz, cx, y + 30, cz, "minecraft:oak_fence");
            box(cx + 1, y + 28, cz, cx + 3, y + 30, cz, trim);          // the pole's pennant
            b(cx, y + 20, cz, light);
            disc(cx, y + 1, cz, 5, paving);
            ringFlat(cx, y + 1, cz, 5, 6, trim);

            // A ferris wheel, eight cars on a white frame.
            int wx = -50, wz = 16, wy = ground(wx, wz), hub = wy + 17;
            wheel(wx, hub, wz, 12.2, 13.4, 1, 0, 0, "minecraft:light_gray_concrete");
            for (int k = 0; k < 8; k++) {
                double a = 2 * Math.PI * k / 8;
                // Spoke ends are 12.5 out. Math.round rounds 12.5 to 13, so the top car's spoke
                // ends at hub + 13.
                int px = wx + (int) Math.round(Math.cos(a) * 12.5), py = hub + (int) Math.round(Math.sin(a) * 12.5);
                line(wx, hub, wz, px, py, wz, "minecraft:white_concrete");
                // Each car is a 3×3×2 box hung at py − 3 to py − 2, with a fence at py − 1 joining
                // it to the spoke end.
                box(px - 1, py - 3, wz - 1, px + 1, py - 2, wz + 1, BRIGHT[k]);
                b(px, py - 1, wz, "minecraft:oak_fence");
            }
            for (int side = -1; side <= 1; side += 2) {     // the legs
                // An A-frame on each side of the wheel (z ± 2), with legs from the hub down to ±7
                // in x at wy + 1.
                line(wx, hub, wz + side * 2, wx - 7, wy + 1, wz + side * 2, "minecraft:quartz_pillar");
                line(wx, hub, wz + side * 2, wx + 7, wy + 1, wz + side * 2, "minecraft:quartz_pillar");
            }
            // The axle spans z ± 2, joining the hub to both A-frames.
            box(wx, hub, wz - 2, wx, hub, wz + 2, metal);               // the axle
            reserve(wx, wz, 10);
        }

        protected void flora() {
            // Balloons on poles.
            scatter(18, 5, (x, z, ground) -> {
                int h = 5 + rnd.nextInt(6);
                box(x, ground + 1, z, x, ground + h, z, "minecraft:oak_fence");
                // nextInt(BRIGHT.length − 1) returns 0 to 6, so balloons never take the last
                // entry, white.
                ball(x, ground + h + 2, z, -1, 1.9, 0, BRIGHT[rnd.nextInt(BRIGHT.length - 1)]);
                reserve(x, z, 1);
            });
            // Striped posts, each lit at the top.
            scatter(16, 6, (x, z, ground) -> {
                // Odd rows are white and even rows red, from white at the bottom to red at row 6,
                // with the light at ground + 7.
                for (int i = 1; i <= 6; i++) b(x, ground + i, z, ((i & 1) == 0) ? "minecraft:red_concrete"
                        : "minecraft:white_concrete");
                b(x, ground + 7, z, light);
                reserve(x, z, 1);
            });
            scatter(10, 2, (x, z, ground) -> {
                b(x, ground + 1, z, "minecraft:hay_block");             // hay bales
                reserve(x, z, 1);
            });
            scatter(8, 4, (x, z, ground) -> tree(x, z, 5 + rnd.nextInt(2), 3.2,
                    "minecraft:birch_log", leaves("minecraft:birch_leaves")));
            carpet(16, "minecraft:grass_block", "minecraft:poppy", "minecraft:dandelion", "minecraft:white_tulip",
                    "minecraft:grass", "minecraft:grass");
        }
    }

    /**
     * A sandy atoll with a flooded lagoon ring, a glass dome on the temple pad, an arch over the
     * water, a spiral shell, and reef life.
     */
    private static final class Reef extends Site {
        private static final String[] CORAL = { "minecraft:tube_coral_block", "minecraft:brain_coral_block",
                "minecraft:bubble_coral_block", "minecraft:fire_coral_block", "minecraft:horn_coral_block" };
        /**
         * Used by lay's flood, by flora to find water depth, and for the pad height one above it.
         */
        private static final int LEVEL = 99;             // the water surface

        Reef(int universe) { super(universe, "reef"); }

        protected void configure() {
            bulk = 24;
            grass = "minecraft:sand"; soil = "minecraft:sandstone"; cliff = "minecraft:prismarine";
            deep = "minecraft:dark_prismarine"; ore = "minecraft:sea_lantern";
            paving = "minecraft:prismarine_bricks"; pavingAlt = "minecraft:dark_prismarine";
            trim = "minecraft:prismarine"; slab = "minecraft:prismarine_brick_slab";
            stairs = "minecraft:prismarine_brick_stairs"; pillar = "minecraft:prismarine_bricks";
            wall = "minecraft:prismarine_bricks"; roof = "minecraft:warped_planks";
            light = "minecraft:sea_lantern"; post = "minecraft:prismarine_wall";
            cloth = "minecraft:cyan_wool";
            arrivalZ = 62;
            daisZ = -4;
            daisRadius = 8;
            pavilionX = -20;        pavilionZ = -2;
            ringX = 46;             ringZ = 14;
            mainWay = new int[] { 0, 53, 0, 8 };
        }

        protected double shape(double x, double z) {
            return hypot(x, z) / radius;
        }

        protected double relief(double x, double z, double t) {
            // The base offset is 1. The fbm variation is scaled by distance between 40 and 54, so
            // the lagoon area stays nearly flat.
            return 1.0 + fbm(x * 0.06, z * 0.06, 121) * 3.0 * smooth(40, 54, hypot(x, z));
        }

        protected String surface(int x, int z, int ground, boolean steep) {
            double d = hypot(x, z);
            // Grass only in the outer band between 50 and 74 where noise exceeds 0.42. Everywhere
            // else, including the lagoon floor, stays sand.
            if (d > 50 && d < 74 && noise(x * 0.07, z * 0.07, 124) > 0.42) return "minecraft:grass_block";
            return grass;
        }

        protected void lay() {
            // The pad at (0, −24), radius 9.5, is set one above LEVEL.
            level(0, -24, 9.5, LEVEL + 1, 2, true);    // the temple pad
            // A lagoon ring around the centre, deepest midway across.
            for (int x = -40; x <= 40; x++) for (int z = -40; z <= 40; z++) {
                // The noise adds up to ±1.5 to the distance when noise stays in 0 to 1, so the
                // lagoon's banks wander.
                double d = hypot(x, z) + (noise(x * 0.2, z * 0.2, 126) - 0.5) * 3.0;
                // For 15 < d < 37 water reaches LEVEL over a floor 2 to 5 below it, deepest midway
                // at d = 26. For example, d = 20 gives round(3·sin(5π/22)) = round(1.96) = 2, so
                // the floor is 95.
                if (d > 15 && d < 37) flood(x, z, LEVEL,
                        LEVEL - 2 - (int) Math.round(3 * Math.sin(Math.PI * (d - 15) / 22)));
            }
            // Runs after flooding, once the lagoon cells are known.
            shore();
        }

        protected void temple() {
            // A small ribbed glass dome on the pad.
            int cx = 0, cz = -24, cy = ground(cx, cz);
            disc(cx, cy, cz, 9, pavingAlt);
            for (int dx = -9; dx <= 9; dx++) for (int dy = 0; dy <= 9; dy++) for (int dz = -9; dz <= 9; dz++) {
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Keeps points between radius 7.4 and 8.6 of the centre at cy + 1. The top of the
                // shell reaches dy = 8, so the metal at cy + 10 sits just above it.
                if (d > 7.4 && d <= 8.6) {
                    // dy == 0 makes the bottom ring solid, along with the eight meridians.
                    boolean rib = dx == 0 || dz == 0 || Math.abs(dx) == Math.abs(dz) || dy == 0;
                    // The door is three wide and four high on the south side.
                    boolean door = Math.abs(dx) <= 1 && dz > 0 && dy <= 3;
                    if (!door) b(cx + dx, cy + 1 + dy, cz + dz, rib ? wall : "minecraft:light_blue_stained_glass");
                }
            }
            box(cx, cy + 1, cz, cx, cy + 2, cz, wall);                  // a pedestal
            ball(cx, cy + 5, cz, -1, 2.2, 0, light);
            b(cx, cy + 10, cz, metal);

            // An arch over the lagoon.
            int az = 30;
            int ay = ground(0, az);
            for (int i = 0; i <= 60; i++) {
                double a = Math.PI * i / 60.0;
                // 61 points along a half ellipse, 10 wide each way in x and 12 high, in the plane
                // z = 30. Each is thickened to a 3×2×3 block.
                int px = (int) Math.round(10 * Math.cos(a)), py = ay + (int) Math.round(12 * Math.sin(a));
                box(px - 1, py, az - 1, px + 1, py + 1, az + 1,
                        (hash(i, 1, 130) % 3 == 0) ? "minecraft:dark_prismarine" : trim);
                if (hash(i, 2, 131) % 4 == 0) b(px, py + 2, az, light);
            }
            // A striped shell spiralling up and outward.
            int mx = -56, mz = 8, my = groundNear(mx, mz);
            for (int i = 0; i <= 260; i++) {
                double t = i / 260.0;
                // Over 261 samples the angle reaches 5π (2.5 turns). The coil radius grows from 1
                // to 7.5 and the ball radius from 0.7 to 3.3.
                double a = t * Math.PI * 5;
                double ring = 1.0 + 6.5 * t;
                double band = 0.7 + 2.6 * t;
                int px = mx + (int) Math.round(Math.cos(a) * ring);
                // ring + sin(a)·ring never goes below 0, so the shell never dips under my + 1. For
                // example, t = 0.5 gives a = 2.5π and ring 4.25, so round(8.5) = 9 and py = my +
                // 10, with px = mx and pz = mz.
                int py = my + 1 + (int) Math.round(ring + Math.sin(a) * ring);
                int pz = mz + (int) Math.round(-8 + 16 * t);
                // (int)(t·14) & 1 alternates 14 colour bands along the spiral. At t = 0.5 the
                // index is 7, which gives pink terracotta.
                ball(px, py, pz, -1, band, 0, ((int) (t * 14) & 1) == 0
                        ? "minecraft:white_concrete" : "minecraft:pink_terracotta");
            }
            reserve(mx, mz, 12);
        }

        protected void flora() {
            for (int i = 0; i < 1400; i++) {            // coral, kelp and seagrass in the lagoon
                // 1400 random cells in −40 to 39 on each axis, covering the lagoon ring out to 37.
                int x = rnd.nextInt(80) - 40, z = rnd.nextInt(80) - 40;
                if (!wet(x, z)) continue;
                int floor = ground(x, z);
                int depth = LEVEL - floor;
                // Needs at least 2 of water depth and floor + 2 empty or water, so plants never
                // replace something already built there.
                if (depth < 2 || (!plan.empty(x, floor + 2, z)
                        && !"minecraft:water".equals(plan.get(x, floor + 2, z)))) continue;
                int kind = rnd.nextInt(10);
                // kind 0 to 3 is coral, with a pickle above on about half of the cells at least 3
                // deep.
                if (kind < 4) {
                    b(x, floor + 1, z, CORAL[rnd.nextInt(CORAL.length)]);
                    if (depth >= 3 && rnd.nextBoolean()) b(x, floor + 2, z, "minecraft:sea_pickle[pickles=3,waterlogged=true]");
                } else if (kind < 7 && depth >= 3) {
                    // The stalk fills floor + 1 to floor + depth − 2, and the tip goes one below
                    // the surface block. For example, floor 94 (depth 5) gives stalk at 95 to 97
                    // and tip at 98.
                    for (int y = 1; y < depth - 1; y++) b(x, floor + y, z, "minecraft:kelp_plant");
                    b(x, floor + depth - 1, z, "minecraft:kelp[age=25]");
                } else if (kind < 9) {
                    b(x, floor + 1, z, "minecraft:seagrass");
                } else {
                    // kind 9 puts the light in the floor cell itself rather than above it.
                    b(x, floor, z, light);                              // a light set into the floor
                }
            }
            // Palms on the sand.
            scatter(26, 5, (x, z, ground) -> {
                int h = 6 + rnd.nextInt(4), lean = rnd.nextInt(3) - 1;
                // Only the upper half of the trunk (y > h/2) is shifted by lean. For example, h =
                // 7 moves rows 4 to 7. The crown is centred on the shifted top.
                for (int y = 1; y <= h; y++) b(x + (y > h / 2 ? lean : 0), ground + y, z, "minecraft:jungle_log");
                int tx = x + lean, ty = ground + h;                     // the crown
                for (int k = 0; k < 4; k++) {
                    int ax = k == 0 ? 1 : k == 1 ? -1 : 0, az = k == 2 ? 1 : k == 3 ? -1 : 0;
                    // Each of the four fronds runs four blocks out, at heights +1, +1, 0 and −1,
                    // so the tips droop below the crown.
                    for (int y = 1; y <= 4; y++) b(tx + ax * y, ty + (y <= 2 ? 1 : (y == 3 ? 0 : -1)),
                            z + az * y, leaves("minecraft:jungle_leaves"));
                    b(tx + ax + az, ty + 1, z + az + ax, leaves("minecraft:jungle_leaves"));
                }
                b(tx, ty + 1, z, leaves("minecraft:jungle_leaves"));
                reserve(x, z, 1.5);
            });
            carpet(22, "minecraft:grass_block", "minecraft:grass", "minecraft:fern", "minecraft:blue_orchid", "minecraft:grass");
            scatter(10, 3, (x, z, ground) -> boulder(x, z, 1.4 + rnd.nextDouble(), "minecraft:prismarine"));
        }
    }
}
