/*
 * Lays out a fixed city as block states in a Plan. build() makes the one private instance and runs
 * the landmark routines in a set order, so later writes overwrite earlier ones at the same cell;
 * then it records key spots on the plan. The shape helpers (box, walls, disc, ring, tube, dome,
 * ball) all write through set into the single plan field, and each landmark is built from them
 * plus the shared lamp, brazier and crest painters. street() and the house windows read back what
 * is already in the plan, so their results depend on call order. House positions and sizes come
 * from a fixed integer hash, so every build yields the same blocks.
 */
package com.cysator.vegeta;

import com.cysator.divine.sanctuary.Plan;

import java.util.ArrayList;
import java.util.List;

/**
 * The capital: a boulevard, a plaza, a stepped palace, a landing field, a
 * training ring, a medical bay, a tavern and the houses around all of it,
 * laid out as a block plan.
 */
public final class CapitalPlan {

    /**
     * The paving layer is G - 1 = 71; ground() clears G and G + 1, and most spots stand at G.
     */
    public static final int G    = 72;                        // first floor stands here
    /**
     * houses() keeps each house centre within REACH - girth - 9 of the origin.
     */
    public static final int REACH = 124;                      // the radius the houses keep inside
    /**
     * Larger than REACH and the beacon radius of 120, so ground() clears the two walkable layers
     * under all of them.
     */
    private static final int SWEEP = 134;                     // the radius cleared above the floor

    public static final int VERSION = 1;

    /** Where the world catches you. */
    public static final Plan.Spot ARRIVAL = new Plan.Spot(0, G, 80, 180f);

    /** The pad on the landing field that is boarded. */
    public static final Plan.Spot POD_PAD = new Plan.Spot(20, G, 100, 180f);

    /** The audience-chamber floor and the throne raised on its dais. */
    public static final int PALACE_Z = -82;
    /**
     * The three palace tiers top out at 71 + 3·4 = 83, so the hall floor stands one above that, on
     * the top tier's paving.
     */
    public static final int  PALACE_FLOOR = 84;
    /**
     * z = PALACE_Z - 13 = -95 is the first carpet cell on the upper dais step, just in front of
     * the seat at -96, and y is two above the hall floor because the upper step sits at f + 1.
     */
    public static final Plan.Spot THRONE   = new Plan.Spot(0, PALACE_FLOOR + 2, PALACE_Z - 13, 0f);
    /**
     * (0, 84, -86) is on the hall floor under the dome, which palace() centres at cz - 4.
     */
    public static final Plan.Spot AUDIENCE = new Plan.Spot(0, PALACE_FLOOR, PALACE_Z - 4, 180f);

    /** The training ring. */
    public static final int RING_X = 80;
    public static final int RING_Z = -2;
    public static final int RING_RADIUS = 17;
    public static final Plan.Spot RING      = new Plan.Spot(RING_X, G, RING_Z, 90f);
    /**
     * x = 80 - 17 - 5 = 58 puts this spot on the east approach street (z -4..0), just outside the
     * ring's west gate.
     */
    public static final Plan.Spot RING_GATE = new Plan.Spot(RING_X - RING_RADIUS - 5, G, RING_Z, -90f);
    /**
     * (60, G, 2) is about 20.4 from the ring centre, on the paving band between the edge wall (out
     * to 18.5) and the curb.
     */
    public static final Plan.Spot RING_MASTER = new Plan.Spot(RING_X - 20, G, RING_Z + 4, 90f);

    /**
     * x = -7 is one cell west of the field's centre lane (|x| ≤ 6), on the plain deck.
     */
    public static final Plan.Spot FIELD_MASTER = new Plan.Spot(-7, G, 86, -135f);

    /**
     * On the bay's centre line z = 40, four cells in from its east door at x -54.
     */
    public static final Plan.Spot BAY_KEEPER = new Plan.Spot(-58, G, 40, -90f);

    /** The tavern's regular - see {@link #tavern()}. */
    public static final Plan.Spot TAVERN_GUEST = new Plan.Spot(-48, G, -25, 0f);

    /** The centre of the plaza on the boulevard. */
    public static final int PLAZA_Z = 14;

    public static final Plan.Spot AIR = new Plan.Spot(0, 168, 168, 180f);

    /** Across the boulevard, facing the palace. */
    public static final Plan.Spot PALACE_VIEW = new Plan.Spot(0, G, -14, 180f);
    /** Down the palace's central stair toward the hall and throne. */
    public static final Plan.Spot THRONE_VIEW = new Plan.Spot(0, 84, -70, 180f);
    /** Out across the landing field. */
    public static final Plan.Spot FIELD_VIEW  = new Plan.Spot(-44, 81, 74, -125f);
    /** Down the street toward the palace. */
    public static final Plan.Spot STREET_VIEW = new Plan.Spot(12, G, 46, 150f);
    /** Toward the training ring. */
    public static final Plan.Spot RING_VIEW   = new Plan.Spot(50, 79, 14, -115f);

    /**
     * free() treats this the same as an unset cell; writing it is how later parts cut doors and
     * openings into earlier ones.
     */
    private static final String AIR_BLOCK = "minecraft:air";
    /**
     * The states are Minecraft block ids, some with properties in brackets, and they reach the
     * plan unchanged.
     */
    private static final String PAVE      = "minecraft:smooth_red_sandstone";
    private static final String PAVE_EDGE = "minecraft:cut_red_sandstone";
    private static final String PAVE_LINE = "minecraft:polished_granite";
    private static final String ROCK      = "minecraft:red_sandstone";
    private static final String WHITE     = "minecraft:smooth_quartz";
    private static final String WHITE_BRICK = "minecraft:quartz_bricks";
    private static final String PILLAR    = "minecraft:quartz_pillar[axis=y]";
    private static final String SHELL     = "minecraft:white_concrete";
    private static final String RED       = "minecraft:red_concrete";
    private static final String ROOF      = "minecraft:red_terracotta";
    private static final String GOLD      = "minecraft:gold_block";
    private static final String GLOW      = "minecraft:ochre_froglight";
    private static final String EMBER     = "minecraft:shroomlight";
    private static final String WINDOW    = "minecraft:orange_stained_glass";
    private static final String STEEL     = "minecraft:polished_deepslate";
    private static final String DECK      = "minecraft:smooth_stone";
    private static final String DECK_LINE = "minecraft:light_gray_concrete";
    private static final String IRON      = "minecraft:iron_block";
    private static final String SAND      = "minecraft:sand";            // training yard floor
    private static final String CARPET    = "minecraft:red_carpet";
    private static final String POST      = "minecraft:red_sandstone_wall";

    /** The crest, 9 wide x 11 tall, 'X' marked, '.' field. */
    private static final String[] CREST = {
        "....X....",
        "X...X...X",
        "X..XXX..X",
        "XX.XXX.XX",
        "XX..X..XX",
        ".XX.X.XX.",
        ".XXXXXXX.",
        "..XXXXX..",
        "...XXX...",
        "...XXX...",
        "....X...."
    };

    /**
     * Every helper writes into this one plan; build() fills it and returns it, and the private
     * constructor leaves build() as the only way to get one.
     */
    private final Plan plan = new Plan(7, "vegeta_capital");

    private CapitalPlan() {}

    /**
     * ground() must run first because it writes air over the walkable layers of the whole disc.
     * streets() follows avenue() and plaza() because street() only fills unset cells. houses()
     * follows every landmark, and its reserved() zones mirror their footprints, so moving a
     * landmark means updating reserved() too.
     */
    public static Plan build() {
        CapitalPlan m = new CapitalPlan();
        // Order matters where parts overlap: later parts overwrite earlier ones.
        m.ground();
        m.avenue();
        m.plaza();
        m.streets();
        m.palace();
        m.landingField();
        m.trainingGround();
        m.medicalBay();
        m.tavern();
        m.houses();
        // Runs last, so each beacon pad overwrites whatever is under it at radius 120; house
        // centres stay within 111 of the origin, so house floors end near 116 and do not reach the
        // pads.
        m.beacons();

        // The spots are constants, independent of the drawing, so their coordinates must be kept
        // in step with the geometry by hand; THRONE, for instance, relies on the dais that
        // palace() draws.
        m.plan.arrival   = ARRIVAL;
        m.plan.god       = THRONE;
        m.plan.angel     = RING_MASTER;
        m.plan.ring      = RING;
        m.plan.ringRadius = RING_RADIUS;
        m.plan.air       = AIR;
        m.plan.seatView  = THRONE_VIEW;
        m.plan.board     = POD_PAD;
        return m.plan;
    }

    /**
     * Every write goes through here, so the last call for a cell decides its state; nothing in
     * this class checks bounds.
     */
    private void set(int x, int y, int z, String state) { plan.set(x, y, z, state); }

    /**
     * A cell counts as free when the plan holds nothing there or holds air, so cells cleared by
     * ground() still count as free; house() uses this to find its dome shell for a window.
     */
    private boolean free(int x, int y, int z) {
        String have = plan.get(x, y, z);
        return have == null || have.equals(AIR_BLOCK);
    }

    /**
     * Fills the inclusive box between two corners; the min/max makes the corner order irrelevant,
     * and equal coordinates on an axis give a layer one block thick.
     */
    private void box(int x1, int y1, int z1, int x2, int y2, int z2, String state) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                    set(x, y, z, state);
    }

    /**
     * Draws only the four vertical faces, with no floor or ceiling, and writes each corner column
     * twice with the same state; a one-layer call, as for plinth and eave courses, yields a single
     * rectangular course.
     */
    private void walls(int x1, int y1, int z1, int x2, int y2, int z2, String state) {
        box(x1, y1, z1, x2, y2, z1, state);
        box(x1, y1, z2, x2, y2, z2, state);
        box(x1, y1, z1, x1, y2, z2, state);
        box(x2, y1, z1, x2, y2, z2, state);
    }

    /**
     * Keeps cells whose centre lies within r on one layer, scanning a square out to ceil(r); for r
     * = 3.3 it scans -4..4 and keeps x²+z² ≤ 10.89, so (3, 1) is in and (3, 2) is out.
     */
    private void disc(int cx, int cz, double r, int y, String state) {
        int ri = (int) Math.ceil(r);
        for (int x = -ri; x <= ri; x++)
            for (int z = -ri; z <= ri; z++)
                if (x * x + z * z <= r * r) set(cx + x, y, cz + z, state);
    }

    /**
     * Keeps squared distances in (inner², outer²], with the inner edge open and the outer one
     * closed; for 15.0..16.3, (16, 0) and (15, 5) are in but (15, 0) is out. Drawn over a disc, it
     * replaces a band and leaves the middle as it was.
     */
    private void ring(int cx, int cz, double inner, double outer, int y, String state) {
        int ri = (int) Math.ceil(outer);
        for (int x = -ri; x <= ri; x++)
            for (int z = -ri; z <= ri; z++) {
                double d = x * x + z * z;
                if (d <= outer * outer && d > inner * inner) set(cx + x, y, cz + z, state);
            }
    }

    /**
     * Stacks the same ring on every layer from y1 to y2 inclusive, giving a hollow cylinder wall.
     */
    private void tube(int cx, int cz, double inner, double outer, int y1, int y2, String state) {
        for (int y = y1; y <= y2; y++) ring(cx, cz, inner, outer, y, state);
    }

    /** Hollow hemisphere shell of the given thickness, resting on {@code base}. */
    private void dome(int cx, int base, int cz, double r, double shell, String state) {
        // Keeps cells whose distance d from the centre lies in (r - shell + 0.25, r + 0.25]; y
        // only runs upward from 0, giving the upper half. For r = 9 and shell 1.2 that is (8.05,
        // 9.25], with the top cell at base + 9. Cells inside the shell are not cleared.
        int ri = (int) Math.ceil(r);
        for (int x = -ri; x <= ri; x++)
            for (int z = -ri; z <= ri; z++)
                for (int y = 0; y <= ri; y++) {
                    double d = Math.sqrt(x * x + y * y + z * z);
                    if (d <= r + 0.25 && d > r - shell + 0.25)
                        set(cx + x, base + y, cz + z, state);
                }
    }

    /**
     * Solid sphere; the +0.3 slack admits the axis tips, so with r = 2.0 the cell (0, ±2, 0) is in
     * because 4 ≤ 4.3, while (1, 1, 2) at 6 is out.
     */
    private void ball(int cx, int cy, int cz, double r, String state) {
        int ri = (int) Math.ceil(r);
        for (int x = -ri; x <= ri; x++)
            for (int y = -ri; y <= ri; y++)
                for (int z = -ri; z <= ri; z++)
                    if (x * x + y * y + z * z <= r * r + 0.3) set(cx + x, cy + y, cz + z, state);
    }

    /** Deterministic non-negative noise for a grid cell, so every build lays out the same. */
    private static int hash(int x, int z, int salt) {
        // Mixes coordinates and salt with multiplications that wrap on int overflow and with
        // xor-shifts, so neighbouring cells give unrelated values, while the same inputs always
        // give the same result. Different salts give independent draws for one cell, as houses()
        // does with 1, 2 and 4.
        int h = (x * 73428767) ^ (z * 912931) ^ (salt * 19349663);
        h ^= (h >>> 13);
        h *= 1540483477;
        h ^= (h >>> 15);
        // Clearing the sign bit keeps the result non-negative; Java's % keeps the dividend's sign,
        // and callers rely on hash % 5 landing in 0..4.
        return h & 0x7FFFFFFF;
    }

    // ---------------------------------------------------------------------------
    // Small shared parts
    // ---------------------------------------------------------------------------

    /** A street lantern: a short mast topped with a glowing lamp. */
    private void lamp(int x, int z) {
        set(x, G - 1, z, PAVE_EDGE);
        set(x, G, z, POST);
        set(x, G + 1, z, POST);
        set(x, G + 2, z, GLOW);
        set(x, G + 3, z, "minecraft:red_sandstone_slab[type=bottom]");
    }

    /** A stone brazier: a fire on a short pedestal. */
    private void brazier(int x, int y, int z, int h) {
        // Builds h pedestal blocks up from y, the topmost one chiseled, then the fire at y + h;
        // brazier(x, G, z, 3) puts edge stone at G and G + 1, chiseled stone at G + 2 and fire at
        // G + 3.
        for (int i = 0; i < h; i++)
            set(x, y + i, z, i == h - 1 ? "minecraft:chiseled_red_sandstone" : PAVE_EDGE);
        set(x, y + h, z, EMBER);
    }

    /**
     * The crest, painted on a wall: marked blocks against a field.
     * {@code pixel} is the size of one crest pixel in blocks.
     */
    private void crestOnWall(int cx, int topY, int z, int pixel, String field, String raised) {
        // Column c maps to x = cx + (c - 4)·pixel + px - (pixel - 1)/2 and row r to y = topY -
        // r·pixel - py, so CREST row 0 is the top. At pixel 1 the panel spans cx - 4..cx + 4 and
        // topY - 10..topY. The '.' cells are written too, in the field state, so the whole panel
        // replaces what was there.
        int width = 9;
        for (int r = 0; r < CREST.length; r++)
            for (int c = 0; c < width; c++) {
                boolean up = CREST[r].charAt(c) == 'X';
                // the top row is the highest point of the mark, pixels step down
                for (int px = 0; px < pixel; px++)
                    for (int py = 0; py < pixel; py++)
                        set(cx + (c - width / 2) * pixel + px - (pixel - 1) / 2,
                            topY - r * pixel - py, z, up ? raised : field);
            }
    }

    /** The crest laid flat; only the marked pixels are placed. */
    private void crestOnFloor(int cx, int y, int cz, int pixel, String raised) {
        // Uses the same column mapping as crestOnWall, with rows laid along z from cz + (r -
        // 5)·pixel, so row 0 lands at the smallest z. At the plaza, pixel 2 and cz 14 give x -8..9
        // and z 4..25: (pixel - 1)/2 rounds down to 0, so even pixel sizes sit one block off
        // centre toward +x and +z.
        int width = 9;
        for (int r = 0; r < CREST.length; r++)
            for (int c = 0; c < width; c++) {
                // Skipping '.' cells leaves the floor beneath as it was, so the plaza crest shows
                // against the white disc.
                if (CREST[r].charAt(c) != 'X') continue;
                for (int px = 0; px < pixel; px++)
                    for (int py = 0; py < pixel; py++)
                        set(cx + (c - width / 2) * pixel + px - (pixel - 1) / 2, y,
                            cz + (r - CREST.length / 2) * pixel + py - (pixel - 1) / 2, raised);
            }
    }

    // ---------------------------------------------------------------------------
    // The ground
    // ---------------------------------------------------------------------------

    /** Clears the two layers above the city floor across the whole site. */
    private void ground() {
        // Only G and G + 1 are cleared; the floor layer G - 1 is left alone, and every part lays
        // its own paving there.
        for (int y = G; y <= G + 1; y++) disc(0, 0, SWEEP, y, AIR_BLOCK);
    }

    // ---------------------------------------------------------------------------
    // The boulevard
    // ---------------------------------------------------------------------------

    /** The spine of the city, running north-south through the plaza. */
    private void avenue() {
        // Paves x -4..4 from z -36, where the palace stair's foot lies, to 78, where the landing
        // field's border overwrites the last row; |x| = 4 takes the edge stone and x = 0 the
        // centre line.
        for (int z = -36; z <= 78; z++)
            for (int x = -4; x <= 4; x++) {
                int across = Math.abs(x);
                set(x, G - 1, z, across == 4 ? PAVE_EDGE : across == 0 ? PAVE_LINE : PAVE);
            }
        // a lamp on each side every ten blocks, kept clear of the plaza, which has its own braziers
        for (int z = -30; z <= 70; z += 10) {
            // Lamps within 18 of the plaza centre at z 14 are skipped: of the eleven z values only
            // -30, -20, -10, 40, 50, 60 and 70 pass.
            if (Math.abs(z - PLAZA_Z) > 18) { lamp(-6, z); lamp(6, z); }
        }
    }

    /** The round the boulevard opens into. */
    private void plaza() {
        // Layer order matters. The paved disc goes down first, then the edge band (15, 16.3] and
        // the line band (12.2, 13.2], and last the white disc overwrites everything within 12.2.
        // That leaves plain paving only in (13.2, 15].
        disc(0, PLAZA_Z, 16.3, G - 1, PAVE);
        ring(0, PLAZA_Z, 15.0, 16.3, G - 1, PAVE_EDGE);
        ring(0, PLAZA_Z, 12.2, 13.2, G - 1, PAVE_LINE);
        disc(0, PLAZA_Z, 12.2, G - 1, WHITE);

        // the crest, laid flat at the hub at two blocks per pixel
        crestOnFloor(0, G - 1, PLAZA_Z, 2, RED);

        // braziers at eight points around the ring
        for (int i = 0; i < 8; i++) {
            // The π/8 offset keeps every brazier off the axes. The first lands at (13, 19), and
            // the two nearest the centre line sit at x = ±5, just outside the boulevard's x -4..4.
            double a = Math.PI / 8 + i * Math.PI / 4;
            int bx = (int) Math.round(Math.cos(a) * 14), bz = PLAZA_Z + (int) Math.round(Math.sin(a) * 14);
            brazier(bx, G, bz, 3);
        }
    }

    /** A road between two points, only on cells nothing has been laid on yet. */
    private void street(int x1, int z1, int x2, int z2, int half) {
        // A road is horizontal when z1 == z2; otherwise it runs along z at x1 alone, and x2 is
        // ignored. It is 2·half + 1 wide, with edge stone on both outer rows. Only unset floor
        // cells are paved, so earlier pavement keeps its pattern at crossings, while parts drawn
        // later simply overwrite the road.
        if (z1 == z2) {
            for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
                for (int w = -half; w <= half; w++)
                    if (plan.get(x, G - 1, z1 + w) == null)
                        set(x, G - 1, z1 + w, Math.abs(w) == half ? PAVE_EDGE : PAVE);
        } else {
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                for (int w = -half; w <= half; w++)
                    if (plan.get(x1 + w, G - 1, z) == null)
                        set(x1 + w, G - 1, z, Math.abs(w) == half ? PAVE_EDGE : PAVE);
        }
    }

    /** The side streets the houses stand along. */
    private void streets() {
        // The east approach covers x 5..59 on z -4..0 and stops where the training ground's
        // paving, outer radius 22.2 around x 80, begins near x 58.
        street(5, RING_Z, 59, RING_Z, 2);        // the east approach, to the ring
        street(-5, RING_Z, -70, RING_Z, 2);      // the west approach
        street(-5, 40, -50, 40, 2);
        street(5, 40, 70, 40, 2);
        // The lanes at x = ±31 and the cross streets at z -30, -2, 40 and 66 are the same lines
        // that reserved() and facingFrom() test, so moving one means changing those as well.
        street(-31, -30, -31, 66, 1);            // one lane each side of the boulevard
        street(31, -30, 31, 66, 1);
        street(-5, 66, -62, 66, 1);
        street(5, 66, 62, 66, 1);
        street(-5, -30, -62, -30, 1);
        street(5, -30, 54, -30, 1);

        // street lamps along the two wide cross streets
        for (int x = 14; x <= 54; x += 13) { lamp(x, -6); lamp(-x, -6); lamp(x, 44); lamp(-x, 44); }
    }

    // ---------------------------------------------------------------------------
    // The palace
    // ---------------------------------------------------------------------------

    /** The palace: three stepped tiers, a central stair, and the audience hall on top. */
    private void palace() {
        // Everything here is laid relative to PALACE_Z along z and to x = 0, with the front facing
        // +z toward the plaza; the hall floor sits at PALACE_FLOOR, one above the top tier's
        // surface at 83.
        final int cz = PALACE_Z;

        // ---- the three tiers, each four blocks tall and smaller than the last ----
        double[] radii = {46, 40, 34};
        // Tier step spans y from 71 + 4·step up to top = 71 + 4·(step + 1): 71..75, 75..79 and
        // 79..83. Each tier rewrites the shared boundary layer of the one below, within its own
        // smaller radius, and paves its top layer with a two-wide edge ring.
        for (int step = 0; step < 3; step++) {
            int top = G - 1 + (step + 1) * 4;
            for (int y = G - 1 + step * 4; y <= top; y++) {
                int r = (int) Math.ceil(radii[step]);
                for (int x = -r; x <= r; x++)
                    for (int z = -r; z <= r; z++) {
                        double d = Math.sqrt(x * x + z * z);
                        if (d > radii[step]) continue;
                        // Below the top layer, shell cells take edge stone where (y - G) % 4 == 1,
                        // that is at y 73, 77 and 81; at y 71 Java's remainder is -1, so that cell
                        // stays rock. Inner cells are solid rock.
                        boolean face = d > radii[step] - 1;          // one-wide shell
                        boolean band = y == top;
                        String m = band ? (d > radii[step] - 2 ? PAVE_EDGE : PAVE)
                                 : face ? (!band && (y - G) % 4 != 1 ? ROCK : PAVE_EDGE)
                                 : ROCK;
                        set(x, y, cz + z, m);
                    }
            }
            // lamp posts around each tier's rim, twisted on alternate tiers, kept off the stair
            for (int i = 0; i < 16; i++) {
                // Sixteen posts per tier sit 1.5 inside the rim, turned by π/16 on the middle
                // tier. The test drops any post with |x| ≤ 7 on the front half (lz ≥ 0), where the
                // stair climbs; on the bottom tier the post at a = π/2 rounds to (0, 45) and is
                // skipped.
                double a = i * Math.PI / 8 + step % 2 * Math.PI / 16;
                int lx = (int) Math.round(Math.cos(a) * (radii[step] - 1.5));
                int lz = (int) Math.round(Math.sin(a) * (radii[step] - 1.5));
                if (Math.abs(lx) > 7 || lz < 0) {
                    set(lx, top + 1, cz + lz, POST);
                    set(lx, top + 2, cz + lz, GLOW);
                }
            }
        }

        // ---- the approach: a straight stair up the centre, the column above it cleared ----
        for (int i = 0; i <= 12; i++) {
            // Step i sits at z = cz + 46 - i and y = 71 + i, so the stair climbs from z -36, the
            // boulevard's end, to z -48 at y 83. Each column above a step is cleared up to
            // PALACE_FLOOR + 2, cutting the passage through all three tiers. For i = 0 the column
            // is only cleared, so the boulevard paving stays at the foot.
            int z = cz + 46 - i, y = G - 1 + i;
            for (int x = -5; x <= 5; x++) {
                for (int up = y + 1; up <= PALACE_FLOOR + 2; up++) set(x, up, z, AIR_BLOCK);
                if (i > 0) {
                    set(x, y, z, "minecraft:smooth_red_sandstone_stairs[facing=north,half=bottom]");
                    set(x, y - 1, z, ROCK);
                }
            }
            // Walls at x ±6 and ±7 flank the 11-wide stair, and the inner one carries a light at i
            // = 4, 8 and 12.
            if (i > 0) {
                // flanking walls, lit every fourth step
                for (int side = -1; side <= 1; side += 2) {
                    set(6 * side, y, z, PAVE_EDGE);
                    set(6 * side, y + 1, z, i % 4 == 0 ? GLOW : PAVE_EDGE);
                    set(7 * side, y, z, PAVE_EDGE);
                }
            }
        }
        // the landing at the top of the stair
        for (int x = -5; x <= 5; x++)
            for (int z = cz + 30; z <= cz + 33; z++)
                set(x, PALACE_FLOOR - 1, z, x == 0 ? PAVE_LINE : PAVE);

        // ---- braziers at the foot of the stair ----
        brazier(-8, G, cz + 48, 5);
        // Both braziers stand at z -34, two cells in front of the first step, with their fire at G
        // + 5.
        brazier(8, G, cz + 48, 5);

        // ---- columns flanking the landing ----
        for (int z = cz + 22; z <= cz + 30; z += 4)
            for (int side = -1; side <= 1; side += 2) {
                set(side * 7, PALACE_FLOOR - 1, z, WHITE);
                // Columns stand at z -60, -56 and -52 on x ±7. The gold written next replaces the
                // pillar's base cell, so the order within the column matters.
                box(side * 7, PALACE_FLOOR, z, side * 7, PALACE_FLOOR + 6, z, PILLAR);
                set(side * 7, PALACE_FLOOR, z, GOLD);
                set(side * 7, PALACE_FLOOR + 7, z, "minecraft:chiseled_quartz_block");
                set(side * 7, PALACE_FLOOR + 8, z, EMBER);
            }

        // ---- the audience hall ----
        final int f = PALACE_FLOOR, x0 = -15, x1 = 15, z0 = cz - 18, z1 = cz + 18, eave = f + 14;
        // The hall spans x -15..15 and z -100..-64, with eave = 98. The wall is two cells thick:
        // an outer brick face, an inner white face, then the interior is hollowed to air over x
        // -13..13 and z -98..-66, up to the eave.
        box(x0, f - 1, z0, x1, f - 1, z1, WHITE);                         // floor
        walls(x0, f, z0, x1, eave, z1, WHITE_BRICK);
        walls(x0 + 1, f, z0 + 1, x1 - 1, eave, z1 - 1, WHITE);
        // The hollowing has to follow both walls() calls; the plinth and eave courses after it run
        // around the outer face only.
        box(x0 + 2, f, z0 + 2, x1 - 2, eave, z1 - 2, AIR_BLOCK);         // hollow
        walls(x0, f, z0, x1, f, z1, PAVE_EDGE);                          // plinth course
        walls(x0, eave, z0, x1, eave, z1, "minecraft:chiseled_quartz_block");

        // side windows, each framed by a pair of outer pilasters
        for (int z = z0 + 4; z <= z1 - 4; z += 7)
            for (int side = -1; side <= 1; side += 2) {
                // Windows sit at z -96, -89, -82, -75 and -68. Pilasters stand one cell outside
                // the wall at z ± 3. The glass goes in the outer face and the inner face behind it
                // is cleared, so each opening passes through the two-thick wall.
                int wx = side < 0 ? x0 : x1;
                box(wx + side, f, z - 3, wx + side, eave - 1, z - 3, PILLAR);
                box(wx + side, f, z + 3, wx + side, eave - 1, z + 3, PILLAR);
                set(wx + side, eave, z - 3, GOLD);
                set(wx + side, eave, z + 3, GOLD);
                for (int y = f + 3; y <= f + 10; y++)
                    for (int w = -1; w <= 1; w++) {
                        if (y == f + 10 && w != 0) continue;           // pointed top
                        set(wx, y, z + w, WINDOW);
                        set(wx - side, y, z + w, AIR_BLOCK);
                    }
            }

        // roof deck and crenellated parapet
        box(x0, eave + 1, z0, x1, eave + 1, z1, WHITE);
        walls(x0, eave + 2, z0, x1, eave + 2, z1, WHITE_BRICK);
        // Merlons go on every second cell counted from the corners; x0 = -15 and z0 = -100, so
        // both ends, 15 and -64, also get one.
        for (int x = x0; x <= x1; x += 2) { set(x, eave + 3, z0, WHITE_BRICK); set(x, eave + 3, z1, WHITE_BRICK); }
        for (int z = z0; z <= z1; z += 2) { set(x0, eave + 3, z, WHITE_BRICK); set(x1, eave + 3, z, WHITE_BRICK); }

        // the central dome on its drum, with a hanging lamp inside
        int domeZ = cz - 4;
        // The drum stands on the roof deck at eave + 2..5, with a gold ring at eave + 6 and the
        // dome shell starting at eave + 7. The air disc then opens the deck inside radius 9.5, so
        // the hall rises straight into the drum.
        tube(0, domeZ, 9.5, 11.3, eave + 2, eave + 5, WHITE_BRICK);
        ring(0, domeZ, 9.5, 11.3, eave + 6, GOLD);
        disc(0, domeZ, 9.5, eave + 1, AIR_BLOCK);
        dome(0, eave + 7, domeZ, 11.0, 1.2, ROOF);
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            // Radius 10.4 falls inside the drum's (9.5, 11.3] band, so each of the eight windows
            // replaces a wall cell.
            int wx = (int) Math.round(Math.cos(a) * 10.4);
            int wz = (int) Math.round(Math.sin(a) * 10.4);
            set(wx, eave + 3, domeZ + wz, WINDOW);
            set(wx, eave + 4, domeZ + wz, WINDOW);
        }
        // The dome's top shell cell is at eave + 7 + 11 = eave + 18, so the gold spire begins by
        // replacing it and rises to eave + 22, with a light on top.
        box(0, eave + 18, domeZ, 0, eave + 22, domeZ, GOLD);
        set(0, eave + 23, domeZ, GLOW);
        // Inside the dome, a chain from eave + 12 to eave + 16 hangs over a lit ball centred at
        // eave + 10.
        box(0, eave + 12, domeZ, 0, eave + 16, domeZ, "minecraft:chain[axis=y]");
        ball(0, eave + 10, domeZ, 1.5, GLOW);

        // four corner towers, the front pair shorter
        for (int sx = -1; sx <= 1; sx += 2)
            for (int sz = -1; sz <= 1; sz += 2) {
                // Towers sit at x ±16 and z = cz ± 19 (-63 and -101), so each one straddles a hall
                // corner. The front pair, on +z, stops at eave + 9 and the rear pair at eave + 13.
                int tx = sx * 16;
                int tz = cz + sz * 19;
                int height = sz > 0 ? eave + 9 : eave + 13;
                tube(tx, tz, 2.6, 4.3, f - 1, height, WHITE_BRICK);
                disc(tx, tz, 2.6, f - 1, WHITE);
                // Bands repeat every six cells from f + 4 while below height - 1. The front towers
                // (height 107) get bands at y 88, 94 and 100, and the rear ones (111) also at 106;
                // two windows go two cells above each band.
                for (int y = f + 4; y < height - 1; y += 6) {
                    ring(tx, tz, 3.4, 4.3, y, PAVE_EDGE);
                    set(tx + sx * 4, y + 2, tz, WINDOW);
                    set(tx, y + 2, tz + sz * 4, WINDOW);
                }
                // The cap is a collar at height + 1, a brick lip at height + 2 and a radius-4 dome
                // from there, whose top cell at height + 6 the gold finial replaces; the light
                // inside sits at height + 4.
                ring(tx, tz, 2.6, 5.2, height + 1, WHITE);
                ring(tx, tz, 4.3, 5.2, height + 2, WHITE_BRICK);
                dome(tx, height + 2, tz, 4.0, 1.2, ROOF);
                set(tx, height + 4, tz, GLOW);
                box(tx, height + 6, tz, tx, height + 9, tz, GOLD);
            }

        // ---- the front gable with the crest ----
        int front = z1;
        // The gable covers x -8..8 from eave + 1 to eave + 13 across z -64..-63, the front face
        // and one cell out, and then steps up toward a gold point at eave + 17.
        box(-8, eave + 1, front, 8, eave + 13, front + 1, WHITE);
        box(-9, f, front + 1, -8, eave + 13, front + 1, PILLAR);
        box(8, f, front + 1, 9, eave + 13, front + 1, PILLAR);
        box(-9, eave + 14, front, 9, eave + 14, front + 1, "minecraft:chiseled_quartz_block");
        box(-6, eave + 15, front, 6, eave + 15, front + 1, WHITE);
        box(-3, eave + 16, front, 3, eave + 16, front + 1, WHITE);
        set(0, eave + 17, front, GOLD);
        set(0, eave + 17, front + 1, GOLD);
        // The crest is painted on the gable's outer layer at z -63, in columns -4..4, with rows
        // running from eave + 12 down to eave + 2.
        crestOnWall(0, eave + 12, front + 1, 1, WHITE, RED);

        // the door, with a stepped top
        for (int x = -3; x <= 3; x++) {
            // The door's top steps down at the sides: f + 8 for |x| ≤ 1, f + 7 at |x| = 2 and f +
            // 6 at |x| = 3. Clearing both front and front - 1 cuts through the two-thick wall.
            int top = f + 8 - (Math.abs(x) == 3 ? 2 : Math.abs(x) == 2 ? 1 : 0);
            for (int y = f; y <= top; y++) {
                set(x, y, front, AIR_BLOCK);
                set(x, y, front - 1, AIR_BLOCK);
            }
        }
        box(-4, f, front + 1, -4, f + 9, front + 1, PILLAR);
        box(4, f, front + 1, 4, f + 9, front + 1, PILLAR);
        // The gold lintel at f + 10 spans the pilasters at x ±4, two cells above the door's
        // highest opening.
        box(-4, f + 10, front + 1, 4, f + 10, front + 1, GOLD);

        // a balcony over the door, with an opening onto it
        box(-6, f + 11, front + 1, 6, f + 11, front + 3, WHITE);
        // The railing alternates on x % 2. Java's remainder is -1 for odd negatives, which is
        // still non-zero, so odd columns on both sides take the slab.
        for (int x = -6; x <= 6; x++)
            set(x, f + 12, front + 3, x % 2 == 0 ? WHITE_BRICK : "minecraft:smooth_quartz_slab[type=bottom]");
        set(-6, f + 12, front + 2, WHITE_BRICK);
        set(6, f + 12, front + 2, WHITE_BRICK);
        // The opening onto the balcony spans x -1..1 at f + 12..f + 14, through both wall layers,
        // directly above the door.
        for (int x = -1; x <= 1; x++)
            for (int y = f + 12; y <= f + 14; y++) {
                set(x, y, front, AIR_BLOCK);
                set(x, y, front - 1, AIR_BLOCK);
            }

        // two banners on the front face
        for (int side = -1; side <= 1; side += 2) {
            // The banners hang on the outer layer at z -63 in columns |x| 11..13. They are red,
            // with a white stripe in the middle column from f + 6 to f + 10, and are capped with
            // gold at f + 13.
            for (int bx = 11; bx <= 13; bx++)
                for (int y = f + 3; y <= f + 12; y++)
                    set(side * bx, y, front + 1, (bx == 12 && y >= f + 6 && y <= f + 10) ? WHITE : RED);
            box(side * 11, f + 13, front + 1, side * 13, f + 13, front + 1, GOLD);
        }

        // ---- inside: the carpet up the hall ----
        for (int z = z0 + 6; z <= z1 - 2; z++)
            for (int x = -1; x <= 1; x++)
                set(x, f, z, CARPET);

        // rows of columns, with hangings on the walls between them
        for (int z = z0 + 9; z <= z1 - 5; z += 6)
            for (int side = -1; side <= 1; side += 2) {
                // Columns stand at x ±8 and z -91, -85, -79 and -73, each with a gold base, a
                // light and a chiseled cap; the red-and-white hanging at x ±12 shares the same z.
                box(side * 8, f, z, side * 8, f + 11, z, PILLAR);
                set(side * 8, f, z, GOLD);
                set(side * 8, f + 12, z, GLOW);
                set(side * 8, f + 13, z, "minecraft:chiseled_quartz_block");
                for (int y = f + 6; y <= f + 11; y++)
                    set(side * 12, y, z, y != f + 8 && y != f + 9 ? RED : WHITE);
                set(side * 12, f + 12, z, GOLD);
            }

        // ---- the dais and the throne ----
        box(-7, f, z0 + 2, 7, f, z0 + 7, WHITE);
        // The lower step spans x -7..7 and the upper x -5..5, both running back to z0 + 2 = -98.
        // The stair rows at z0 + 8 and z0 + 7 face toward lower z, so they climb toward the
        // throne.
        box(-5, f + 1, z0 + 2, 5, f + 1, z0 + 6, WHITE);
        for (int x = -7; x <= 7; x++) set(x, f, z0 + 8, "minecraft:smooth_quartz_stairs[facing=north,half=bottom]");
        for (int x = -5; x <= 5; x++) set(x, f + 1, z0 + 7, "minecraft:smooth_quartz_stairs[facing=north,half=bottom]");
        // The centre three cells of the upper stair row are rewritten with the same stair, and two
        // carpet rows at f + 2 on z0 + 5 and z0 + 6 lead to the seat.
        for (int x = -1; x <= 1; x++) {
            set(x, f + 2, z0 + 5, CARPET);
            set(x, f + 2, z0 + 6, CARPET);
            set(x, f + 1, z0 + 7, "minecraft:smooth_quartz_stairs[facing=north,half=bottom]");
        }
        // Gold fills x -1..1 on z0 + 3 and z0 + 4, and then the seat replaces the centre cell of
        // the front row; the wool back rises from f + 3 to f + 8 on z0 + 3, topped with gold.
        box(-1, f + 2, z0 + 3, 1, f + 2, z0 + 4, GOLD);
        set(0, f + 2, z0 + 4, "minecraft:red_wool");                      // the seat
        box(-2, f + 2, z0 + 3, -2, f + 4, z0 + 4, WHITE);                 // armrests
        box(2, f + 2, z0 + 3, 2, f + 4, z0 + 4, WHITE);
        set(-2, f + 5, z0 + 3, GOLD);
        set(2, f + 5, z0 + 3, GOLD);
        box(-1, f + 3, z0 + 3, 1, f + 8, z0 + 3, "minecraft:red_wool");   // the back
        box(-1, f + 9, z0 + 3, 1, f + 9, z0 + 3, GOLD);
        set(0, f + 10, z0 + 3, GOLD);
        // The crest stands at z0 + 2 = -98, against the inner wall at -99, spanning f + 3 to f +
        // 13 behind the throne's back.
        crestOnWall(0, f + 13, z0 + 2, 1, WHITE, RED);
        // At x ±6 the brazier pedestals start at f + 1 on the lower step, just outside the upper
        // step's x -5..5.
        brazier(-6, f + 1, z0 + 3, 3);
        brazier(6, f + 1, z0 + 3, 3);

        // ---- side balconies outside the hall walls ----
        for (int side = -1; side <= 1; side += 2) {
            int wx = side < 0 ? x0 : x1;
            // Each side balcony juts three cells out from the outer wall at f + 7 across z cz -
            // 2..cz + 2, with a railing along its outer edge.
            box(wx + side, f + 7, cz - 2, wx + side * 3, f + 7, cz + 2, WHITE);
            for (int z = cz - 2; z <= cz + 2; z++)
                set(wx + side * 3, f + 8, z, z % 2 == 0 ? WHITE_BRICK : "minecraft:smooth_quartz_slab[type=bottom]");
        }
    }

    // ---------------------------------------------------------------------------
    // The landing field
    // ---------------------------------------------------------------------------

    /** One pad on the field; a docked pad also carries a pod on four legs. */
    private void pod(int cx, int cz, boolean docked) {
        // the pad
        disc(cx, cz, 3.3, G - 1, STEEL);
        // The pad has radius 3.3 with a marking band in (2.2, 3.3]. The two lamps at (±3, +3) lie
        // about 4.2 out, just past the pad. An undocked pad returns after these, which is how the
        // boarding pad and the away pads stay empty.
        ring(cx, cz, 2.2, 3.3, G - 1, DECK_LINE);
        // the spot lamps
        set(cx + 3, G, cz + 3, GLOW);
        set(cx - 3, G, cz + 3, GLOW);
        if (!docked) {
            return;
        }
        // the body, a sphere raised on its legs
        ball(cx, G + 2, cz, 2.0, SHELL);
        // the viewport
        set(cx, G + 2, cz - 2, "minecraft:red_stained_glass");
        set(cx, G + 2, cz, GLOW);
        // landing legs
        set(cx - 1, G, cz - 1, STEEL); set(cx + 1, G, cz - 1, STEEL);
        set(cx - 1, G, cz + 1, STEEL); set(cx + 1, G, cz + 1, STEEL);
    }

    /**
     * The field spans x -46..46 and z 78..122 with a steel border; its z = 78 row overwrites the
     * boulevard's last row. The centre lane |x| ≤ 6 carries andesite, with marking at |x| = 6.
     */
    private void landingField() {
        // the field: one slab from the boulevard's end to its far edge
        for (int x = -46; x <= 46; x++)
            for (int z = 78; z <= 122; z++) {
                boolean edge = Math.abs(x) == 46 || z == 78 || z == 122;
                boolean lane = Math.abs(x) <= 6;       // the run up the middle
                set(x, G - 1, z, edge ? STEEL
                    : lane ? (Math.abs(x) == 6 ? DECK_LINE : "minecraft:polished_andesite") : DECK);
            }

        // guide lights along the lane
        for (int z = 82; z <= 96; z += 7) { set(-6, G - 1, z, GLOW); set(6, G - 1, z, GLOW); }

        // docking pads in rows either side of the lane
        int[] colsX = { -34, -20, 20, 34 };
        // There are twelve pad positions in three rows; POD_PAD (20, 100) is one of them, so that
        // pad stays empty and gets the gold ring.
        int[] colsZ = { 88, 100, 112 };
        for (int z : colsZ)
            for (int x : colsX) {
                // the boarding pad stays empty, and about one pad in six is away
                boolean boarding = x == POD_PAD.x() && z == POD_PAD.z();
                // Away pads come from hash(x, z, 3) % 6 == 0, which is fixed per position, so the
                // same pads are empty on every build; the gold ring depends only on the boarding
                // test.
                boolean away = hash(x, z, 3) % 6 == 0;
                pod(x, z, !boarding && !away);
                // a ring of gold around the boarding pad
                if (boarding) ring(x, z, 3.3, 4.4, G - 1, GOLD);
            }

        // gate towers at the field's mouth
        for (int side = -1; side <= 1; side += 2) {
            // The gate towers occupy x ±8..±9 at z 77..78, just outside the lane, from the floor
            // layer to G + 8, with a red panel on their outer face and four lights on top.
            box(side * 8, G - 1, 77, side * 9, G + 8, 78, STEEL);
            box(side * 8, G + 2, 77, side * 9, G + 6, 77, RED);
            set(side * 8, G + 9, 77, GLOW); set(side * 9, G + 9, 77, GLOW);
            set(side * 8, G + 9, 78, GLOW); set(side * 9, G + 9, 78, GLOW);
        }

        // the large landing circle, with four leaning posts carrying a rim
        final int lz = 112;
        // The big circle at z 112 lies on the lane between the pad columns at x ±20: steel out to
        // 8.4, a light band in (6.2, 7.3] and a red centre.
        disc(0, lz, 8.4, G - 1, STEEL);
        ring(0, lz, 6.2, 7.3, G - 1, GLOW);
        disc(0, lz, 2.4, G - 1, RED);
        for (int post = 0; post < 4; post++) {
            double a = Math.PI / 4 + post * Math.PI / 2;
            for (int y = 0; y <= 10; y++) {
                // At y = 0 the radius is 8.0 and at y = 10 it is 6.2, which rounds onto the
                // radius-6 rim drawn at G + 10; each post's top cell is a light.
                double r = 8.0 - y * 0.18;                 // the posts lean inward as they rise
                int px = (int) Math.round(Math.cos(a) * r);
                int pz = lz + (int) Math.round(Math.sin(a) * r);
                set(px, G + y, pz, y == 10 ? GLOW : IRON);
            }
        }
        // The rim has 48 cells at 7.5° steps, and every sixth one, each 45°, is a light, which
        // includes the four post directions at 45°, 135°, 225° and 315°.
        for (int i = 0; i < 48; i++) {
            double a = i * Math.PI / 24;
            int rx = (int) Math.round(Math.cos(a) * 6), rz = lz + (int) Math.round(Math.sin(a) * 6);
            set(rx, G + 10, rz, i % 6 == 0 ? GLOW : IRON);
        }

        // the control tower
        final int ix = -41, iz = 83;
        // The control tower at (-41, 83) stands inside the field's corner. It has a shaft of
        // radius 3.3 up to G + 11, a cab floor of radius 5 at G + 12 and a glass band at G +
        // 13..14, with G + 13 cleared inside the band.
        tube(ix, iz, 1.6, 3.3, G - 1, G + 11, STEEL);          // the shaft
        disc(ix, iz, 1.6, G - 1, DECK);
        disc(ix, iz, 5.0, G + 12, STEEL);                       // the cab floor
        tube(ix, iz, 3.6, 4.6, G + 13, G + 14, "minecraft:light_blue_stained_glass");   // the window band
        disc(ix, iz, 3.6, G + 13, AIR_BLOCK);
        // With radius 4.6 the canopy's top shell cell is at G + 19, so the block at G + 20 sits
        // directly on it.
        dome(ix, G + 15, iz, 4.6, 1.2, SHELL);                  // the canopy
        set(ix, G + 14, iz, GLOW);
        set(ix, G + 20, iz, "minecraft:redstone_block");        // the beacon on top
        // the door in the shaft
        for (int y = G; y <= G + 1; y++) set(ix, y, iz + 3, AIR_BLOCK);

        // stores beside the tower
        set(ix + 5, G, iz - 2, "minecraft:barrel[facing=up]"); set(ix + 6, G, iz - 2, "minecraft:barrel[facing=up]");
        set(ix + 5, G + 1, iz - 2, "minecraft:barrel[facing=up]");
        set(ix + 5, G, iz - 1, IRON);
    }

    // ---------------------------------------------------------------------------
    // The training ground
    // ---------------------------------------------------------------------------

    /** The sand ring with its braziers, stands and a weights corner. */
    private void trainingGround() {
        final int cx = RING_X, cz = RING_Z;
        final double r = RING_RADIUS;

        // The layers build outward from (80, -2) with radius 17. Paving goes in (18.5, 22.2], with
        // a curb from 21.2. The sand floor reaches 17, and red-sand markings go at radius 8 and at
        // the centre.
        ring(cx, cz, r + 1.5, r + 5.2, G - 1, PAVE);
        ring(cx, cz, r + 4.2, r + 5.2, G - 1, PAVE_EDGE);          // curb
        disc(cx, cz, r, G - 1, SAND);
        // The two-high edge wall fills (17, 18.5]. The openings cut after it remove its upper cell
        // at G for five cells on each axis, from radius 17 to 19.
        ring(cx, cz, r, r + 1.5, G - 1, PAVE_EDGE);                // the ring's edge, two high
        ring(cx, cz, r, r + 1.5, G, PAVE_EDGE);
        ring(cx, cz, 7.6, 8.4, G - 1, "minecraft:red_sand");
        disc(cx, cz, 1.5, G - 1, "minecraft:red_sand");

        // four openings in the edge, one on each axis
        for (int w = -2; w <= 2; w++)
            for (int out = (int) r; out <= (int) r + 2; out++) {
                set(cx - out, G, cz + w, AIR_BLOCK);
                set(cx + out, G, cz + w, AIR_BLOCK);
                set(cx + w, G, cz - out, AIR_BLOCK);
                set(cx + w, G, cz + out, AIR_BLOCK);
            }

        // braziers alternating with dark posts around the edge
        for (int i = 0; i < 12; i++) {
            // Twelve posts sit at 15° plus 30° steps on radius 17.8, so none lands on an axis
            // where the openings are. Even i take a brazier with its fire at G + 5, odd i a dark
            // post with a red cap at G + 4.
            double a = Math.PI / 12 + i * Math.PI / 6;
            int px = cx + (int) Math.round(Math.cos(a) * (r + 0.8));
            int pz = cz + (int) Math.round(Math.sin(a) * (r + 0.8));
            if (i % 2 == 0) {
                brazier(px, G, pz, 5);
            } else {
                box(px, G, pz, px, G + 3, pz, "minecraft:polished_blackstone");
                set(px, G + 4, pz, RED);
            }
        }

        // three stepped tiers of stands on the east side
        for (int tier = 0; tier < 3; tier++) {
            // The stands cover -34°..34°, the +x side since cos stays positive there, with tier t
            // spanning radii 22.2 + 2t to 2 beyond in half-block steps so rounding leaves no gaps.
            // Each cell is solid from G - 1 to G + t with paving on top, so the seats step up by
            // one per tier.
            double inner = r + 5.2 + tier * 2.0;
            for (int deg = -34; deg <= 34; deg++) {
                double a = Math.toRadians(deg);
                for (double d = inner; d < inner + 2.0; d += 0.5) {
                    int sx = cx + (int) Math.round(Math.cos(a) * d);
                    int sz = cz + (int) Math.round(Math.sin(a) * d);
                    for (int y = G - 1; y <= G + tier; y++)
                        set(sx, y, sz, y == G + tier ? PAVE : ROCK);
                }
            }
        }

        // the weights corner
        int wx = cx - 13;
        int wz = cz - 22;
        box(wx - 5, G - 1, wz - 3, wx + 5, G - 1, wz + 3, PAVE);
        set(wx - 4, G, wz, IRON);
        set(wx - 3, G, wz, "minecraft:polished_blackstone");
        set(wx - 2, G, wz, IRON);
        set(wx - 4, G + 1, wz, IRON);
        set(wx - 2, G + 1, wz, IRON);
        set(wx + 1, G, wz - 1, "minecraft:anvil[facing=north]");
        set(wx + 3, G, wz - 1, "minecraft:anvil[facing=east]");
        set(wx + 2, G, wz + 2, IRON);
        set(wx + 2, G + 1, wz + 2, IRON);
        set(wx + 2, G + 2, wz + 2, IRON);
        // straw targets on posts
        for (int i = 0; i < 3; i++) {
            // Target posts stand at x 63, 67 and 71, along the paved area's edge at z -21.
            int px = wx - 4 + i * 4;
            set(px, G, wz + 3, POST);
            set(px, G + 1, wz + 3, POST);
            set(px, G + 2, wz + 3, "minecraft:hay_block[axis=y]");
        }
    }

    // ---------------------------------------------------------------------------
    // The medical bay
    // ---------------------------------------------------------------------------

    /** A glass tank of water on a lit base. */
    private void tank(int x, int z) {
        // The tank is a 3 by 3 steel base with a lantern at its centre, three layers of glass
        // around a single water column, and an iron lid with a lantern; its footprint is x ± 1, z
        // ± 1.
        box(x - 1, G - 1, z - 1, x + 1, G - 1, z + 1, STEEL);
        set(x, G - 1, z, "minecraft:sea_lantern");
        for (int y = G; y <= G + 2; y++)
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    set(x + dx, y, z + dz, dx == 0 && dz == 0 ? "minecraft:water" : "minecraft:light_blue_stained_glass");
        box(x - 1, G + 3, z - 1, x + 1, G + 3, z + 1, IRON);
        set(x, G + 3, z, "minecraft:sea_lantern");
    }

    /** A long hall under a vaulted roof, with tanks along one side and beds along the other. */
    private void medicalBay() {
        // The hall covers x -86..-54 and z 32..48, with mid = 40. Its walls run from G to G + 4,
        // and the bottom course uses the line colour.
        int x0 = -86;
        int x1 = -54;
        int z0 = 32;
        int z1 = 48;
        int mid = (z0 + z1) / 2;
        box(x0, G - 1, z0, x1, G - 1, z1, "minecraft:white_terracotta");
        walls(x0, G, z0, x1, G + 4, z1, SHELL);
        walls(x0, G, z0, x1, G, z1, DECK_LINE);

        // the vault: a flattened arch across the hall, the gable ends filled in
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                double across = z - mid;
                // The arch follows a circle of radius 8.6 (73.96 is 8.6²) flattened by 0.62. At
                // mid, rise = 8.6·0.62 ≈ 5.33, giving a top at G + 9; at the long walls, across =
                // ±8 gives √9.96·0.62 ≈ 1.96 and a top at G + 6. Math.max keeps the square root's
                // argument non-negative.
                double rise = Math.sqrt(Math.max(0.0, 73.96 - across * across)) * 0.62;
                int top = G + 4 + (int) Math.round(rise);
                // Perimeter cells are filled solid from G + 5 up to the arch, raising the side
                // walls and closing both gable ends. Inside cells get only the roof cell, in the
                // line colour where (x - x0) % 8 == 4, at x -82, -74, -66 and -58.
                boolean end = x == x0 || x == x1 || z == z0 || z == z1;
                if (end) {
                    for (int y = G + 5; y <= top; y++) set(x, y, z, SHELL);
                } else {
                    set(x, top, z, (x - x0) % 8 == 4 ? DECK_LINE : SHELL);
                }
            }

        // windows along the north wall
        for (int x = x0 + 4; x <= x1 - 4; x += 8)
            for (int w = -1; w <= 1; w++) {
                set(x + w, G + 2, z1, "minecraft:light_blue_stained_glass");
                set(x + w, G + 3, z1, "minecraft:light_blue_stained_glass");
            }

        // the door in the east end, with a red cross above it
        for (int z = mid - 1; z <= mid + 1; z++)
            for (int y = G; y <= G + 2; y++)
                set(x1, y, z, AIR_BLOCK);
        set(x1, G + 3, mid, "minecraft:sea_lantern");
        set(x1 + 1, G + 4, mid, RED);
        set(x1 + 1, G + 5, mid - 1, RED);
        set(x1 + 1, G + 5, mid, RED);
        set(x1 + 1, G + 5, mid + 1, RED);
        set(x1 + 1, G + 6, mid, RED);

        // Five tanks go along z = 35 at x -81, -75, -69, -63 and -57; the last one's x -58..-56
        // stays inside the end wall at -54.
        for (int i = 0; i < 5; i++) tank(x0 + 5 + i * 6, z0 + 3);

        // beds, each with a light overhead
        for (int i = 0; i < 4; i++) {
            // The beds go at x -81, -74, -67 and -60 on z = 46, three cells long, each with a
            // lantern at G + 6 on the hall's centre line, below the vault top at G + 9.
            int bx = x0 + 5 + i * 7;
            set(bx, G, z1 - 2, "minecraft:white_wool");
            set(bx + 1, G, z1 - 2, "minecraft:white_wool");
            set(bx + 2, G, z1 - 2, "minecraft:light_gray_wool");
            set(bx + 1, G + 6, mid, "minecraft:sea_lantern");
        }
        // This path joins the east door to the z = 40 cross street, covering x -53..-50 on z
        // 39..41. That street already paved x = -50 with half 2, and only unset cells are filled.
        street(x1 + 1, mid, -50, mid, 1);
    }

    // ---------------------------------------------------------------------------
    // The houses
    // ---------------------------------------------------------------------------

    /**
     * A domed house. {@code facing}: 0 = +z, 1 = -x, 2 = -z, 3 = +x.
     * Houses of radius 6 or more get a small side dome.
     */
    private void house(int cx, int cz, int radius, int facing) {
        // The floor is edge stone out to radius + 1.3, with sandstone inside radius - 0.6. The
        // dome shell lies over it, and an edge-stone course at G in (radius - 0.9, radius + 0.25]
        // lines its base; for radius 5 the shell covers distances (4.1, 5.25].
        disc(cx, cz, radius + 1.3, G - 1, PAVE_EDGE);
        disc(cx, cz, radius - 0.6, G - 1, "minecraft:smooth_sandstone");
        dome(cx, G, cz, radius, 1.15, SHELL);
        ring(cx, cz, radius - 0.9, radius + 0.25, G, PAVE_EDGE);
        // facing becomes a unit step (dx, dz): 0 gives (0, 1), 1 gives (-1, 0), 2 gives (0, -1)
        // and 3 gives (1, 0), the same order as the sides table below.
        int dx = facing == 3 ? 1 : facing == 1 ? -1 : 0;
        int dz = facing == 0 ? 1 : facing == 2 ? -1 : 0;

        // the doorway, cut through the shell, with a red lintel
        for (int out = radius - 2; out <= radius + 1; out++)
            for (int y = G; y <= G + 1; y++)
                set(cx + dx * out, y, cz + dz * out, AIR_BLOCK);
        set(cx + dx * radius + dz, G + 2, cz + dz * radius + dx, RED);
        set(cx + dx * radius - dz, G + 2, cz + dz * radius - dx, RED);
        set(cx + dx * radius, G + 2, cz + dz * radius, RED);

        // a window on each other side, set into the first shell block found
        int[][] sides = {{0, 1}, {-1, 0}, {0, -1}, {1, 0}};
        // Each index in sides matches a facing code, so skipping i == facing leaves the door side
        // alone. The window height is G + max(2, radius / 2): G + 2 for radius 4 or 5, and G + 3
        // for 6.
        for (int i = 0; i < 4; i++) {
            if (i == facing) continue;
            int wx = sides[i][0];
            int wz = sides[i][1];
            int wy = G + Math.max(2, radius / 2);
            // The search tries distance radius, then radius - 1, and glazes the first occupied
            // cell; if both are free, that side gets no window. For radius 5 at G + 2, reach 5 is
            // √29 ≈ 5.39, outside the shell, so the glass lands at reach 4 (√20 ≈ 4.47). This
            // relies on dome() having run above.
            for (int reach = radius; reach >= radius - 1; reach--) {
                if (!free(cx + wx * reach, wy, cz + wz * reach)) {
                    set(cx + wx * reach, wy, cz + wz * reach, WINDOW);
                    break;
                }
            }
        }
        set(cx, G + radius - 2, cz, GLOW);
        set(cx, G + radius + 1, cz, radius >= 6 ? GOLD : RED);
        // The side dome is centred radius - 1 behind the door and radius - 1 to one side; for
        // facing 0 and radius 6 that is (cx + 5, cz - 5).
        if (radius >= 6) {
            int ax = cx - dx * (radius - 1) + dz * (radius - 1);
            int az = cz - dz * (radius - 1) + dx * (radius - 1);
            dome(ax, G, az, 3.0, 1.15, SHELL);
            disc(ax, az, 2.0, G - 1, "minecraft:smooth_sandstone");
            set(ax, G + 4, az, RED);
        }
    }

    /** Whether a house of this radius at (x, z) would touch a landmark or a street. */
    private boolean reserved(int x, int z, int radius) {
        // m = radius + 2 adds a two-block margin to every test, and each test is a circle or box
        // around what the drawing routines build. A radius-4 house, for example, needs its centre
        // at least 53 from the palace centre.
        int m = radius + 2;
        if (Math.abs(x) < 6 + m) return true;                                          // the boulevard
        if (Math.hypot(x, z - PLAZA_Z) < 17 + m) return true;                          // the plaza
        if (Math.hypot(x, z - PALACE_Z) < 47 + m) return true;                         // the palace
        // The landing field test rejects any centre with z + m above 74 and |x| below 50 + m.
        if (z + m > 74 && Math.abs(x) < 50 + m) return true;                           // the landing field
        if (Math.hypot(x - RING_X, z - RING_Z) < 30 + m) return true;                  // the training ground
        if (x - m < -52 && x + m > -88 && z + m > 30 && z - m < 50) return true;       // the medical bay
        if (Math.hypot(x + 48, z + 26) < 11 + m) return true;                          // the tavern
        if (Math.abs(z - RING_Z) < 3 + m || Math.abs(z - 40) < 3 + m
                || Math.abs(z - 66) < 2 + m || Math.abs(z + 30) < 2 + m) return true;  // cross streets
        // Taking |x| lets one test cover both lanes at x = ±31.
        return Math.abs(Math.abs(x) - 31) < 2 + m;                                     // side lanes
    }

    /** The facing that points a door toward the nearest street. */
    private static int facingFrom(int x, int z) {
        // The search starts with the boulevard at x = 0 as the nearest road, with the door facing
        // it, then tries the lanes at ±31 and the cross streets; the strict < keeps the earlier
        // road on ties. For (45, 20) the lane at 31 is 14 away, beats every street and gives
        // facing 1. For (50, 55) the lane gives 19 but z 66 gives 11, so the door faces +z.
        int best = Math.abs(x);
        int facing = x > 0 ? 1 : 3;
        for (int lane = -31; lane <= 31; lane += 62) {
            if (Math.abs(x - lane) < best) {
                best = Math.abs(x - lane);
                facing = x > lane ? 1 : 3;
            }
        }
        for (int street : new int[]{-30, -2, 40, 66}) {
            if (Math.abs(z - street) < best) {
                best = Math.abs(z - street);
                facing = z > street ? 2 : 0;
            }
        }
        return facing;
    }

    /** Houses on a jittered grid, shrinking each until it fits or giving up. */
    private void houses() {
        // Each entry holds x, z and girth of a house already placed, for the spacing test.
        List<int[]> standing = new ArrayList<>();
        for (int row = -66; row <= 100; row += 11)
            for (int column = -110; column <= 110; column += 11) {
                // Grid points 11 apart are shifted by hash % 5 - 2, that is -2..2 on each axis,
                // and start with radius 4, 5 or 6.
                int x = column + (hash(column, row, 1) % 5 - 2);
                int z = row + (hash(column, row, 2) % 5 - 2);
                int radius = 4 + hash(column, row, 4) % 3;
                boolean placed = false;
                // The loop tries the starting radius, then each smaller one down to 4, and places
                // the house at the first that fits; if none fits, that grid point stays empty.
                for (; radius >= 4 && !placed; radius--) {
                    int girth = radius + (radius >= 6 ? 3 : 0);    // the side dome widens the footprint
                    // The centre must lie within REACH - girth - 9 of the origin: 111 for radius
                    // 4, and 124 - 9 - 9 = 106 for radius 6, whose girth of 9 includes the side
                    // dome.
                    boolean clear = Math.hypot(x, z) <= REACH - girth - 9 && !reserved(x, z, radius);
                    for (int[] other : standing) {
                        // Two centres must be at least girth + other girth + 4 apart, so two
                        // radius-4 houses need 12 and a radius-6 next to a radius-4 needs 17.
                        if (clear && Math.hypot(x - other[0], z - other[1]) < girth + other[2] + 4) {
                            clear = false;
                        }
                    }
                    if (clear) {
                        house(x, z, radius, facingFrom(x, z));
                        standing.add(new int[]{x, z, girth});
                        placed = true;
                    }
                }
            }
    }

    // ---------------------------------------------------------------------------
    // The tavern
    // ---------------------------------------------------------------------------

    /** A domed tavern with a bar, barrels and tables, opening south onto the west street. */
    private void tavern() {
        // The tavern is centred on (-48, -26), with edge stone out to 10.4, planks to 8.4, a
        // radius-9 dome whose shell lies in (8.05, 9.25], and a base course ring at G.
        int cx = -48;
        int cz = -26;
        disc(cx, cz, 10.4, G - 1, PAVE_EDGE);
        disc(cx, cz, 8.4, G - 1, "minecraft:spruce_planks");
        dome(cx, G, cz, 9.0, 1.2, SHELL);
        ring(cx, cz, 8.0, 9.25, G, PAVE_EDGE);

        // the wide front opening, with a stepped top
        for (int x = -4; x <= 4; x++) {
            // The opening runs from cz + 5 to cz + 10 across x -4..4, clear through the shell on
            // the +z side. Its top is G + 4 in the middle, G + 3 at |x| = 3 and G + 2 at |x| = 4.
            int top = G + 4 - (Math.abs(x) == 4 ? 2 : Math.abs(x) == 3 ? 1 : 0);
            for (int z = 5; z <= 10; z++)
                for (int y = G; y <= top; y++)
                    set(cx + x, y, cz + z, AIR_BLOCK);
        }
        // the awning over it
        for (int x = -5; x <= 5; x++)
            set(cx + x, G + 5 - (Math.abs(x) >= 4 ? 1 : 0), cz + 8, RED);

        // the bar
        for (int x = -4; x <= 4; x++) {
            set(cx + x, G, cz - 4, x % 2 == 0 ? "minecraft:barrel[facing=up]" : "minecraft:spruce_planks");
            set(cx + x, G + 1, cz - 4, "minecraft:spruce_slab[type=bottom]");
        }
        set(cx - 5, G, cz - 6, "minecraft:barrel[facing=up]");
        set(cx - 5, G + 1, cz - 6, "minecraft:barrel[facing=up]");
        set(cx - 4, G, cz - 6, "minecraft:barrel[facing=up]");
        set(cx + 5, G, cz - 6, "minecraft:barrel[facing=up]");

        // tables, each with a seat either side
        int[][] tables = {{-4, 1}, {4, 1}, {0, 3}, {-5, 5}, {5, 5}};
        // Each table is a fence with a plate on top and stairs on its x + 1 and x - 1 sides for
        // seats, all in front of the bar row at cz - 4.
        for (int[] table : tables) {
            set(cx + table[0], G, cz + table[1], "minecraft:spruce_fence");
            set(cx + table[0], G + 1, cz + table[1], "minecraft:spruce_pressure_plate[powered=false]");
            set(cx + table[0] + 1, G, cz + table[1], "minecraft:spruce_stairs[facing=east,half=bottom]");
            set(cx + table[0] - 1, G, cz + table[1], "minecraft:spruce_stairs[facing=west,half=bottom]");
        }
        set(cx, G + 7, cz, GLOW);
        set(cx - 5, G + 5, cz - 2, EMBER);
        set(cx + 5, G + 5, cz - 2, EMBER);
        set(cx, G + 10, cz, GOLD);

        // outside tables and braziers by the door
        set(cx - 7, G, cz + 13, "minecraft:spruce_fence");
        set(cx - 7, G + 1, cz + 13, "minecraft:spruce_pressure_plate[powered=false]");
        set(cx + 7, G, cz + 13, "minecraft:spruce_fence");
        set(cx + 7, G + 1, cz + 13, "minecraft:spruce_pressure_plate[powered=false]");
        // The braziers flank the doorway outside the floor, at (-57, -15) and (-39, -15).
        brazier(cx - 9, G, cz + 11, 3);
        brazier(cx + 9, G, cz + 11, 3);
        // This lane runs from the doorway at z -16 to z -5, three wide on x -49..-47, meeting the
        // west approach's edge at z -4. Cells the tavern floor already paved keep their stone.
        street(cx, cz + 10, cx, -5, 1);
    }

    // ---------------------------------------------------------------------------
    // The beacons
    // ---------------------------------------------------------------------------

    /** Tall braziers around the city's edge, skipped where the landing field reaches out. */
    private void beacons() {
        // Sixteen beacons stand on radius 120 at 11.25° plus 22.5° steps. The test drops those
        // with z > 70 and |x| < 54, and only i = 3 and 4 fail, at about (±23, 118) beyond the
        // landing field; i = 2, at (67, 100), passes on |x|.
        for (int i = 0; i < 16; i++) {
            double a = Math.PI / 16 + i * Math.PI / 8;
            int x = (int) Math.round(Math.cos(a) * 120.0);
            int z = (int) Math.round(Math.sin(a) * 120.0);
            if (z <= 70 || Math.abs(x) >= 54) {
                // Each beacon gets a paved pad of radius 2.3 and a six-high brazier with its fire
                // at G + 6, plus four edge blocks at G around its foot.
                disc(x, z, 2.3, G - 1, PAVE_EDGE);
                brazier(x, G, z, 6);
                set(x + 1, G, z, PAVE_EDGE);
                set(x - 1, G, z, PAVE_EDGE);
                set(x, G, z + 1, PAVE_EDGE);
                set(x, G, z - 1, PAVE_EDGE);
            }
        }
    }
}
