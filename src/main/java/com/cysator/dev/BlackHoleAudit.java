/*
 * Scripts an audit that records pictures of a fall into a black hole by handing a fixed list of
 * steps to a Sink. Each step carries a minimum gap, an optional picture name, an optional server
 * action and an optional client action. The script moves the watcher to the old stage, clears
 * left-over holes there and picks a fresh stage with chooseStage. It stores that stage and a yaw
 * in static fields that toStage, report and the fall's log read later, so the choosing step has to
 * run before them. Client actions hold the fall's clock with hold and toggle the plain look and
 * the interface. Server actions start previews, set out a tagged golem for the bystanders' view,
 * cause a real fall and log checks through report and arrival.
 */
package com.cysator.dev;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DeepSpaceEntities;
import com.butterjaffa.noeabosses.DeepSpaceEvents;
import com.butterjaffa.noeabosses.DeepSpaceLandmarksPacket;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.GalaxyNavigationService;
import com.butterjaffa.noeabosses.entity.DeepSpaceBlackHoleEntity;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.CysaTor;
import com.cysator.EntitySweep;
import com.cysator.client.BlackHoleRiftClient;
import com.cysator.command.PlayerSwitches;
import com.cysator.multiverse.BlackHoleRift;
import com.cysator.quest.TimeMachine;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The captures of a fall into a black hole: the held stills of each stage of
 * the fall, the brief and plain previews, the view of the bystanders, the real
 * fall and the arrival on the far side.
 *
 * <p>The stage is chosen, not given: it is looked for round a search point and
 * must lie inside the protected region, away from the old stage, at least
 * 1500 blocks from any of Noea's black holes and clear of every body.
 */
public final class BlackHoleAudit {
    /**
     * Everything here is static, so the class is never instantiated.
     */
    private BlackHoleAudit() {}

    /** Where the first pictures of this audit stood; cleared of left-over
     *  black holes and kept away from when the stage is chosen. */
    private static final Vec3 OLD_STAGE = new Vec3(2000.5, 120, 2000.5);
    /** Where looking for the stage starts. */
    private static final Vec3 STAGE_SEARCH = new Vec3(1200.5, 150, 1800.5);
    /**
     * A place is rejected when any type-1 survey entry lies nearer than this, measured as the
     * square root of the squared distance.
     */
    private static final double HOLE_CLEARANCE = 1500;
    /**
     * Measured to a type-0 body's surface, which is the distance to its visual centre minus its
     * radius. A star's distance is divided by three first, so a star needs 960 blocks.
     */
    private static final double BODY_CLEARANCE = 320;

    /** Where it stands and where it looks - found once, by {@link #chooseStage}. */
    private static Vec3 stage = STAGE_SEARCH;
    /**
     * Set together with stage in the second step of script, and zero until then.
     */
    private static float stageYaw;

    /** The stills: {index into STAGES, the clock the fall is held at in ms, iris}. */
    private static final float[][] STILLS = {
        {0, 50, 0},    {0, 600, 0},    {0, 1200, 0},   {0, 1800, 0},   {0, 2400, 0},   {0, 2900, 0},
        {1, 3200, 0},  {1, 3800, 0},   {1, 4400, 0},   {1, 5000, 0},   {1, 5500, 0},   {1, 5900, 0},
        {2, 6150, 0},  {2, 6600, 0},   {2, 7100, 0},   {2, 7550, 0},   {2, 8000, 0},   {2, 8450, 0},
        {3, 9000, 0},  {3, 9700, 0},   {3, 10500, 0},  {3, 11300, 0},  {3, 12000, 0},  {3, 12400, 0},
        {4, 12520, 0}, {4, 12700, 0},  {4, 13100, 0},
        {4, 14250, 0}, {4, 14250, .3f}, {4, 14250, .65f},
    };
    /**
     * Indexed by the first column of STILLS, and its length sizes the per-stage counters in
     * script. The three stills held at 14250 with rising iris become blackhole_s5_out_4 to
     * blackhole_s5_out_6.
     */
    private static final String[] STAGES = {"s1_caught", "s2_skim", "s3_plunge", "s4_inside", "s5_out"};

    /**
     * script passes -1 with iris 0 at the start and after each block of stills, and passes a clock
     * from STILLS or a fixed list otherwise.
     */
    private static void hold(float ms, float iris) {
        BlackHoleRiftClient.hold(ms, iris);
    }

    /** Whether a black hole at this point is one of Noea's own, by the survey
     *  of bodies given - those are kept, the audit's own are not. */
    private static boolean landmarkHole(List<DeepSpaceLandmarksPacket.Entry> bodies, Vec3 at) {
        // The first type-1 entry within squared distance 256 of the point, which is 16 blocks,
        // makes the hole one of Noea's own.
        for (DeepSpaceLandmarksPacket.Entry b : bodies)
            if (b.type() == 1 && at.m_82531_(b.x(), b.y(), b.z()) < 256)
                return true;
        // No matching entry, including an empty survey, means the hole is the audit's and purge
        // removes it.
        return false;
    }

    /** Removes the black holes within range that are not Noea's own and logs
     *  what was removed, what was kept and whether the place is loaded. */
    private static int purge(ServerLevel space, Vec3 around, double range, String what) {
        // The survey always covers 3000 blocks round the centre whatever the range; callers pass
        // 420.
        List<DeepSpaceLandmarksPacket.Entry> bodies = DeepSpaceEvents.galaxyBodiesWithoutTreasure(space, around, 3000);
        int removed = 0;
        int kept = 0;
        // Collects the coordinates of each removed hole, and nothing else, for the log line.
        StringBuilder where = new StringBuilder();
        // The box reaches range blocks out along each axis, so its corners lie further away than
        // range. The filter accepts every black hole entity.
        for (Entity hole : space.m_142425_(DeepSpaceEntities.BLACK_HOLE.get(),
                new AABB(around, around).m_82400_(range), found -> true)) {
            if (landmarkHole(bodies, hole.m_20182_())) {
                kept++;
                continue;
            }
            where.append(String.format(Locale.ROOT, " (%.0f, %.0f, %.0f)", hole.m_20185_(), hole.m_20186_(), hole.m_20189_()));
            // The coordinates are appended before the entity is discarded, so the log shows where
            // it stood.
            hole.m_146870_();
            removed++;
        }
        // Whether the place is loaded only goes into the log; it changes nothing that was removed.
        boolean loaded = space.m_46749_(BlockPos.m_274446_(around));
        CysaTor.LOGGER.info("[Audit] black hole stage: {} - {} left-over hole(s) removed{}, {} of Noea's own kept, the place {} loaded",
            what, removed, where, kept, loaded ? "is" : "IS NOT");
        // script ignores this count.
        return removed;
    }

    /**
     * Find the stage: the first place on square rings of 240 blocks round the
     * search point that lies inside the protected region, away from the old
     * stage, no nearer than 1500 blocks to a black hole of Noea's and no nearer
     * than 320 blocks to a body's surface (a star's distance counted at a third).
     * Falls back to the search point itself when no such place is found.
     */
    public static Vec3 chooseStage(ServerLevel space) {
        // The survey radius of 9000 covers the farthest ring, which is 8 × 240 = 1920 blocks out
        // along each axis, plus the 1500-block hole clearance.
        List<DeepSpaceLandmarksPacket.Entry> bodies = DeepSpaceEvents.galaxyBodiesWithoutTreasure(space, STAGE_SEARCH, 9000);
        Vec3 chosen = null;
        // These keep the accepted place's distances for the log; MAX_VALUE stays when no entry of
        // that type was surveyed.
        double holeAt = Double.MAX_VALUE;
        double bodyAt = Double.MAX_VALUE;
        // The label lets the first acceptable place end all three loops at once.
        search:
        for (int ring = 0; ring <= 8; ring++) {
            // The whole square is scanned and the inner places are skipped. Within a ring the
            // order runs by dx, then dz, both ascending, so ties go to the smallest dx.
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // only the places on the edge of this ring
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    // Only x and z move, so every candidate keeps the search height of 150.
                    Vec3 place = STAGE_SEARCH.m_82520_(dx * 240.0, 0, dz * 240.0);
                    // The search point itself is about 825 blocks from OLD_STAGE (800, 30 and 200
                    // apart on the three axes), so it passes the 520-block test.
                    if (!CanonicalSolarSystem.isInsideProtectedRegion(place.f_82479_, place.f_82481_)
                            || place.m_82554_(OLD_STAGE) < 520) continue;
                    // Starting at MAX_VALUE means a place with no surveyed holes or bodies passes
                    // both clearances.
                    double hole = Double.MAX_VALUE;
                    double body = Double.MAX_VALUE;
                    for (DeepSpaceLandmarksPacket.Entry entry : bodies) {
                        if (entry.type() == 1) {
                            hole = Math.min(hole, Math.sqrt(place.m_82531_(entry.x(), entry.y(), entry.z())));
                            continue;
                        }
                        if (entry.type() == 0) {
                            double surface = GalaxyNavigationService.visualCenter(entry).m_82554_(place)
                                - GalaxyNavigationService.radius(entry);
                            // A star whose surface is 900 blocks away counts as 300 and fails the
                            // 320-block clearance.
                            body = Math.min(body, entry.bodyKind() == 4 ? surface / 3 : surface);
                        }
                    }
                    // Both clearances must hold; the first place that meets them wins, however
                    // close a later place might be to the ideal.
                    if (hole >= HOLE_CLEARANCE && body >= BODY_CLEARANCE) {
                        chosen = place;
                        holeAt = hole;
                        bodyAt = body;
                        break search;
                    }
                }
            }
        }
        // The fallback returns the search point even though it may fail the clearances; the error
        // log says so.
        if (chosen == null) {
            CysaTor.LOGGER.error("[Audit] black hole stage: no place round {} is clear of Noea's black holes and bodies - the scenario stands at {} and its pictures may be over a real fall",
                STAGE_SEARCH, STAGE_SEARCH);
            return STAGE_SEARCH;
        }
        // A hole distance of MAX_VALUE is reported as none within 9000 blocks rather than as a
        // number.
        CysaTor.LOGGER.info(String.format(Locale.ROOT,
            "[Audit] black hole stage: at (%.1f, %.1f, %.1f) - the nearest black hole of Noea's survey is %s, the nearest body's surface %.0f blocks away (a star counted at a third)",
            chosen.f_82479_, chosen.f_82480_, chosen.f_82481_,
            holeAt == Double.MAX_VALUE ? "none within 9000 blocks" : Math.round(holeAt) + " blocks away",
            bodyAt));
        return chosen;
    }

    /** Logs where the watcher stands before a block of pictures, and an error
     *  when they are falling or not on the stage. */
    private static void report(ServerPlayer p, String block) {
        // Counts every black hole entity within a 400-block box of the player, only for the log.
        int holes = p.m_284548_().m_142425_(DeepSpaceEntities.BLACK_HOLE.get(),
            new AABB(p.m_20182_(), p.m_20182_()).m_82400_(400), found -> true).size();
        CysaTor.LOGGER.info(String.format(Locale.ROOT,
            "[Audit] black hole stage, before %s: falling %s, %s at (%.1f, %.1f, %.1f) in %s, %d black hole(s) within 400 blocks",
            block, BlackHoleRift.falling(p), p.f_8941_.m_9290_().m_46405_(),
            p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_9236_().m_46472_().m_135782_(), holes));
        // More than 24 blocks from stage, or still falling, is only logged; the script carries on.
        if (BlackHoleRift.falling(p) || p.m_20182_().m_82554_(stage) > 24) {
            CysaTor.LOGGER.error("[Audit] black hole stage: the watcher is not standing still on the stage - the pictures of '{}' are not what they are named",
                block);
        }
    }

    /**
     * Reads the static stage and stageYaw, so this only puts the watcher on the chosen stage after
     * the second step of script has run.
     */
    private static void toStage(ServerPlayer p) {
        AuditServer.spaceWatcher(p, stage.f_82479_, stage.f_82480_, stage.f_82481_, stageYaw, 0);
    }

    /** The tag of the figure the bystanders' view is shot of. */
    private static final String SEEN_TAG = "cysator_audit_fall_figure";

    /**
     * Scans every entity in the player's level and returns the first one with the tag. On null it
     * logs an error, and the callers skip their action.
     */
    private static Entity bystander(ServerPlayer p) {
        for (Entity e : p.m_284548_().m_8583_())
            if (e.m_19880_().contains(SEEN_TAG)) return e;
        CysaTor.LOGGER.error("[Audit] the figure for the bystanders' view is not there");
        return null;
    }

    /**
     * The steps go to the Sink in this order, and later steps depend on state earlier ones leave:
     * the chosen stage, the tagged golem and the fall switch.
     */
    public static void script(Sink s) {
        // -- to the old stage, with a plain first-person view
        s.step(100, null, p -> { BlackHoleRift.forget(p);
            // forget runs before the move, then the watcher is placed at OLD_STAGE facing yaw 0.
            AuditServer.spaceWatcher(p, OLD_STAGE.f_82479_, OLD_STAGE.f_82480_, OLD_STAGE.f_82481_, 0, 0); }, () -> {
            var mc = Minecraft.m_91087_();
            // Shows the interface; the same flag is set true for blackhole_f1.
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.f_91066_.m_231837_().m_231514_(70); BlackHoleRiftClient.auditPlain = false; hold(-1, 0); });
        // Without the deep space level the step returns early, leaving stage at STAGE_SEARCH and
        // stageYaw at zero.
        s.step(100, null, p -> { var space = p.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
            if (space == null) { CysaTor.LOGGER.error("[Audit] no deep space dimension"); return; }
            purge(space, OLD_STAGE, 420, "the old stage");
            stage = chooseStage(space);
            // Face a little off the direction of a fixed point at the stage's height.
            Vec3 toward = new Vec3(-175, stage.f_82480_, 700).m_82546_(stage);
            // The offset's height is zero because it uses the stage's own height. An offset
            // straight along +z gives atan2(0, z) = 0, so the yaw is 24.
            stageYaw = (float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_)) + 24;
            toStage(p);
        }, null);
        // A second purge, now round the chosen stage, in whatever level the player is in.
        s.step(10, null, p -> { purge(p.m_284548_(), stage, 420, "the stage");
            report(p, "the stills"); }, null);
        // -- the stills: each named after its stage and numbered within it
        s.step(20, null, p -> BlackHoleRift.preview(p, 1), () -> hold(STILLS[0][1], 0));
        // The counters are pre-incremented, so each stage's stills are numbered from 1; s2_skim,
        // for example, gets 1 to 6.
        int[] shot = new int[STAGES.length];
        for (float[] stance : STILLS) {
            // This local name shadows the static stage only inside the loop.
            String stage = String.format(Locale.ROOT, "blackhole_%s_%d", STAGES[(int) stance[0]], ++shot[(int) stance[0]]);
            s.step(6, stage, null, () -> hold(stance[1], stance[2]));
        }
        // Releases the hold after the last still.
        s.step(50, null, null, () -> hold(-1, 0));
        // -- the brief stills
        s.step(20, null, p -> { report(p, "the brief stills");
            // Preview mode 2, held at 400 ms, which is also the first brief still's clock.
            BlackHoleRift.preview(p, 2); }, () -> hold(400, 0));
        float[] inside = {400, 1800, 3000, 4300};
        for (int i = 0; i < inside.length; i++) {
            // Copied to a final local so that each lambda keeps its own clock.
            final float clock = inside[i];
            s.step(6, "blackhole_brief_" + (i + 1), null, () -> hold(clock, 0));
        }
        s.step(50, null, null, () -> hold(-1, 0));
        // -- the fall with the plain look
        s.step(4, "blackhole_plain_1", p -> BlackHoleRift.preview(p, 2),
            () -> BlackHoleRiftClient.auditPlain = true);
        s.step(10, "blackhole_plain_2", null, () -> {});
        s.step(20, "blackhole_plain_3", null, () -> {});
        s.step(120, null, null, () -> BlackHoleRiftClient.auditPlain = false);
        // -- one still with the interface hidden
        s.step(20, "blackhole_f1", p -> BlackHoleRift.preview(p, 2), () -> {
            Minecraft.m_91087_().f_91066_.f_92062_ = true;
            hold(1900, 0);
        });
        s.step(50, null, null, () -> {
            Minecraft.m_91087_().f_91066_.f_92062_ = false;
            hold(-1, 0);
        });
        s.step(30, null, p -> { toStage(p); report(p, "the picture by its own clock"); }, null);
        // -- the preview running by its own clock
        s.step(2, "blackhole_live_00", p -> BlackHoleRift.preview(p, 2), () -> {});
        for (int i = 1; i <= 15; i++) {
            s.step(10, String.format(Locale.ROOT, "blackhole_live_%02d", i), null, () -> {});
        }
        // -- the bystanders' view: a tagged, still iron golem set in front of
        // the watcher stands in for the one being taken
        s.step(30, null, p -> {
            toStage(p);
            report(p, "what the bystanders see");
            IronGolem golem = EntityType.f_20460_.m_20615_(p.m_284548_());
            // If the golem cannot be created the step does nothing, and the following steps skip
            // through bystander's null.
            if (golem != null) {
                Vec3 take = p.m_146892_().m_82549_(p.m_20154_().m_82490_(8)).m_82520_(0, -1.6, 0);
                golem.m_7678_(take.f_82479_, take.f_82480_, take.f_82481_, p.m_146908_() + 180, 0);
                golem.m_21557_(true);
                golem.m_20242_(true);
                golem.m_20331_(true);
                golem.m_20049_(SEEN_TAG);
                p.m_284548_().m_7967_(golem);
            }
        }, null);
        // side is the cross product of the look with straight up. The shown point lies 70 blocks
        // to that side of the golem, 28 up and 60 along the look.
        s.step(3, "blackhole_seen_take_0", p -> {
            Entity golem = bystander(p);
            if (golem != null) {
                Vec3 look = p.m_20154_();
                Vec3 side = look.m_82537_(new Vec3(0, 1, 0)).m_82541_();
                BlackHoleRift.show(p, golem, 0,
                    golem.m_20182_().m_82549_(side.m_82490_(70)).m_82520_(0, 28, 0).m_82549_(look.m_82490_(60)));
            }
        }, null);
        for (int i = 1; i <= 8; i++) {
            s.step(4, "blackhole_seen_take_" + i, null, null);
        }
        // Mode 2 is shown at the golem's own position.
        s.step(3, "blackhole_seen_arrive_0", p -> {
            Entity golem = bystander(p);
            if (golem != null) BlackHoleRift.show(p, golem, 2, golem.m_20182_());
        }, null);
        for (int i = 1; i <= 6; i++) {
            s.step(4, "blackhole_seen_arrive_" + i, null, null);
        }
        // Mode 3 is shown, then the golem is discarded, so it never appears in the real fall.
        s.step(10, null, p -> {
            Entity golem = bystander(p);
            if (golem != null) { BlackHoleRift.show(p, golem, 3, Vec3.f_82478_); golem.m_146870_(); }
        }, null);
        // -- the real fall: a black hole put ahead of the player in survival
        s.step(30, null, p -> {
            toStage(p);
            report(p, "the real fall");
            PlayerSwitches.setBlackHoleFall(p, 1);
        }, null);
        // Survival mode is set before conjure. A null hole is logged and the fall pictures are
        // still taken.
        s.step(4, "blackhole_fall_00", p -> {
            p.m_143403_(GameType.SURVIVAL);
            var hole = BlackHoleRift.conjure(p, 150);
            if (hole == null) CysaTor.LOGGER.error("[Audit] no black hole could be put ahead of the player (not in deep space?)");
            else CysaTor.LOGGER.info(String.format(Locale.ROOT,
                "[Audit] the real fall: one of Noea's black holes put at (%.1f, %.1f, %.1f), 150 blocks ahead",
                hole.m_20185_(), hole.m_20186_(), hole.m_20189_()));
        }, () -> {});
        for (int i = 1; i <= 24; i++) {
            // Only the fifth of the 24 fall frames gets a server action. It logs the fall's state
            // and then discards every DeepSpaceBlackHoleEntity that a fresh 1000-block survey
            // round it does not match.
            Consumer<ServerPlayer> wave = i == 5 ? p -> {
                CysaTor.LOGGER.info(String.format(Locale.ROOT,
                    "[Audit] two seconds into the fall: falling %s, %d ticks, towards %s; weightless %s, at (%.1f, %.1f, %.1f), %.1f blocks from where they were caught",
                    BlackHoleRift.falling(p), BlackHoleRift.ticksOf(p),
                    BlackHoleRift.leadsTo(p) == null ? "nowhere"
                        : BlackHoleRift.leadsTo(p).planet().name() + " in Universe " + BlackHoleRift.leadsTo(p).universe(),
                    p.m_20068_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_20182_().m_82554_(stage)));
                // Take away only the black holes the audit put down; Noea's own stay.
                int cleared = EntitySweep.sweep(p.m_284548_().m_8583_(),
                    e -> e instanceof DeepSpaceBlackHoleEntity
                            && !landmarkHole(DeepSpaceEvents.galaxyBodiesWithoutTreasure(p.m_284548_(), e.m_20182_(), 1000), e.m_20182_()));
                CysaTor.LOGGER.info("[Audit] the real fall: {} black hole(s) of the audit taken away again", cleared);
            } : null;
            // Frames 01 to 24 run 10 apart; the empty client action is passed rather than null.
            s.step(10, String.format(Locale.ROOT, "blackhole_fall_%02d", i), wave, () -> {});
        }
        // -- the arrival on the far side, checked twice on the way
        for (int i = 0; i <= 31; i++) {
            // arrival runs only at frames 06 and 20 of the 32 arrival frames.
            Consumer<ServerPlayer> check = i == 6 || i == 20 ? BlackHoleAudit::arrival : null;
            s.step(4, String.format(Locale.ROOT, "blackhole_arrive_%02d", i), check, () -> {});
        }
        for (int i = 0; i < 6; i++)
            s.step(40, "blackhole_after_" + i, null, () -> {});
        // Clears both switches and releases the hold once the pictures are done.
        s.step(10, null, p -> {
            CysaTor.LOGGER.info("[Audit] after the black hole: {} at {}, weightless {}",
                p.m_9236_().m_46472_().m_135782_(), p.m_20183_(), p.m_20068_());
            PlayerSwitches.setBlackHoleFall(p, 0);
            PlayerSwitches.setBlackHoleSeen(p, false);
        }, () -> hold(-1, 0));
        // The client hides the interface and switches to third-person front for whatever
        // AuditServer.stage sets up next.
        s.step(40, null, p -> {
            TimeMachine.ride(p, "erde");
            AuditServer.stage(p);
        }, () -> {
            var o = Minecraft.m_91087_().f_91066_;
            o.f_92062_ = true;
            o.m_92157_(CameraType.THIRD_PERSON_FRONT);
            o.m_231837_().m_231514_(30);
        });
    }

    /**
     * Logs where the fall is taking the traveller and how the destination
     * world stands in their view: its distance in blocks and radii, how far
     * off the middle of the view, how wide it appears, and how far the
     * traveller stands towards its star.
     */
    private static void arrival(ServerPlayer p) {
        // A null pick is logged with the player's dimension and position, and nothing else is
        // measured.
        BlackHoleRift.Pick leads = BlackHoleRift.leadsTo(p);
        if (leads == null) {
            CysaTor.LOGGER.info(String.format(Locale.ROOT,
                "[Audit] the arrival: no fall is going on (%s at (%.1f, %.1f, %.1f), weightless %s)",
                p.m_9236_().m_46472_().m_135782_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_20068_()));
            return;
        }
        // vantage supplies the intended eye position and the light direction even when the planet
        // entity exists.
        BlackHoleRift.Vantage vantage = BlackHoleRift.vantage(p.f_8924_, leads.planet());
        Vec3 eye = p.m_146892_();
        DeepSpacePlanetEntity real = null;
        // Every entity is scanned, and the last planet with the pick's id wins.
        for (Entity e : p.m_284548_().m_8583_()) {
            if (e instanceof DeepSpacePlanetEntity planet && planet.getPlanetId() == leads.planet().id()) {
                real = planet;
            }
        }
        // Without the world in space yet, the fall's own numbers stand in.
        Vec3 centre = real == null ? vantage.centre() : real.getVisualCenter();
        double radius = real == null ? (double) vantage.radius() : real.getVisualRadius();
        Vec3 towards = centre.m_82546_(eye);
        double distance = towards.m_82553_();
        // The dot product is clamped to [-1, 1] before acos so that rounding cannot yield NaN; a
        // dot of 0.5 gives 60 degrees off the view.
        double off = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, towards.m_82541_().m_82526_(p.m_20154_())))));
        // This is the dot of the light vector with the unit vector from the centre to the eye,
        // which is 1 when the eye lies straight along the light.
        double lit = vantage.light().m_82526_(eye.m_82546_(centre).m_82541_());
        CysaTor.LOGGER.info(String.format(Locale.ROOT,
            "[Audit] the arrival: towards %s in Universe %d; the traveller at (%.1f, %.1f, %.1f) in %s, weightless %s, %.1f blocks from where the fall meant to set them down; Noea's world %s, its middle %.0f blocks away (%.2f radii), %.1f degrees off the middle of the view, %.0f degrees across; the traveller stands %.2f towards its star (1 = full face lit)",
            leads.planet().name(), leads.universe(), p.m_20185_(), p.m_20186_(), p.m_20189_(),
            p.m_9236_().m_46472_().m_135782_(), p.m_20068_(), eye.m_82554_(vantage.eye()),
            real == null ? "IS NOT THERE YET (the fall's own numbers follow)" : "is in space",
            distance, distance / Math.max(1, radius), off,
            Math.toDegrees(2 * Math.asin(Math.min(1, radius / Math.max(1, distance)))),
            lit));
    }

    /**
     * script builds its steps through this single method, so a lambda or method reference can
     * serve as the Sink.
     */
    @FunctionalInterface
    public interface Sink {
        /**
         * script passes null for save, onServer and onClient in various steps, so an
         * implementation must accept each of them as null.
         */
        void step(int minGap, String save, Consumer<ServerPlayer> onServer, Runnable onClient);
    }
}
