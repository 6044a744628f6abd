/*
 * Scripts two filmed audits as chains of steps on a BlackHoleAudit.Sink: the wormhole jump between
 * universes and the pod voyage between worlds. Each step pairs an optional shot name with a server
 * action on the ServerPlayer and a client action, and each step counts on the player, pod and
 * camera state the earlier steps left behind. Previews are frozen at chosen moments through
 * PodJumpClient.hold and VoyageScene.previewFlight, while the real jumps and voyages are started
 * on the server and filmed as they run. The static stage and stageYaw are set once by the wormhole
 * audit and then read to place the watcher and the bystander's pod. Both audits end by handing the
 * player back to AuditServer.stage with a third-person camera.
 */
package com.cysator.dev;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.GalaxyCatalog;
import com.butterjaffa.noeabosses.GalaxyNavigationService;
import com.butterjaffa.noeabosses.GalaxySnapshotPacket;
import com.cysator.CysaTor;
import com.cysator.client.PodJumpClient;
import com.cysator.client.travel.VoyageScene;
import com.cysator.command.PlayerSwitches;
import com.cysator.multiverse.MultiverseService;
import com.cysator.multiverse.PodUniverseJump;
import com.cysator.multiverse.PodVoyage;
import com.cysator.quest.TimeMachine;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.network.C2S.TravelToPlanetC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Audit shots for travel: the wormhole jump between universes and the pod voyage between worlds.
 */
public final class TravelAudit {
    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private TravelAudit() {}

    /** Where the watcher hangs in deep space. */
    private static Vec3 stage = new Vec3(1200.5, 150.0, 1800.5);
    /**
     * Starts at 0 and is set only in the wormhole audit's second step. It is read by toStage and
     * by the placement of the bystander's pod, so both follow whatever stage chooseStage picked.
     * The voyage audit never sets it.
     */
    private static float stageYaw;

    /**
     * Every log line carries the shot name in front of the description, so the logged text can be
     * matched against the captured image of the same name.
     */
    private static void say(String shot, String what) {
        CysaTor.LOGGER.info("[Audit] {}: {}", shot, what);
    }

    /** Holds the client's pod-jump picture at the given moments of the way and of its exit; -1 lets it run. */
    private static void hold(float ms, float exitMs) {
        PodJumpClient.hold(ms, exitMs);
    }

    private static void toStage(ServerPlayer p) {
        // Passes the stage's three components and stageYaw with a pitch of 0. Until the wormhole
        // audit's second step has run, this is the declared default stage with a yaw of 0.
        AuditServer.spaceWatcher(p, stage.f_82479_, stage.f_82480_, stage.f_82481_, stageYaw, 0);
    }

    /**
     * A six-long step with no server action. On the client it freezes the pod-jump picture at ms
     * into the way and exitMs into the exit, then logs what the shot should show. The same shot
     * name labels both the step and the log line.
     */
    private static void still(BlackHoleAudit.Sink s, String shot, float ms, float exitMs, String what) {
        s.step(6, shot, null, () -> {
            hold(ms, exitMs);
            say(shot, what);
        });
    }

    /** The tagged pod that stands in for someone else's, for the bystanders' view. */
    private static Entity auditPod(ServerPlayer p) {
        // Walks every entity of the player's server level and returns the first one whose
        // m_19880_() collection contains POD_TAG, the string given to m_20049_ when a bystander
        // pod is spawned.
        for (var e : p.m_284548_().m_8583_())
            if (e.m_19880_().contains(POD_TAG))
                return e;
        // Every caller returns early on null, so a missing pod only skips that step's bystander
        // effect, and the shots after it are still taken.
        CysaTor.LOGGER.error("[Audit] the pod for the bystanders' view is not there");
        return null;
    }

    /**
     * One tag serves the wormhole and the voyage bystander pods. auditPod returns the first match,
     * so each audit discards or removes its pod before the other spawns one.
     */
    private static final String POD_TAG = "cysator_audit_travel_pod";

    /**
     * Queues the whole wormhole audit: frozen previews of a full jump, a brief jump and a fold,
     * the plain and F1 variants, a live run, a bystander's view of another pod, then real jumps to
     * Universe 6 and back and a fold on the autopilot, ending back on Earth.
     */
    public static void wormhole(BlackHoleAudit.Sink s) {
        // --- a clean start: no jump running, the watcher in space facing north ---
        s.step(100, null, p -> {
            // Any jump still running is cancelled before the watcher is moved, so the first
            // preview does not start on top of an old one.
            PodUniverseJump.cancel(p);
            AuditServer.spaceWatcher(p, stage.f_82479_, stage.f_82480_, stage.f_82481_, 0, 0);
        }, () -> {
            Minecraft mc = Minecraft.m_91087_();
            // The flag that the F1 shots set true is cleared, the camera is put in first person
            // and option m_231837_ is set to 70. All of these are set again at the end for the
            // stages the other audits use.
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.f_91066_.m_231837_().m_231514_(70);
            // Clears the plain-picture mode and releases any hold, so that nothing left over from
            // an earlier run shapes the first shot.
            PodJumpClient.auditPlain = false;
            hold(-1, -1);
        });
        s.step(80, null, p -> {
            // If the deep-space level is absent, the step logs and returns. stage and stageYaw
            // then keep their earlier values, and the later steps still run from them.
            ServerLevel space = p.m_284548_().m_7654_().m_129880_(DeepSpaceTravel.SPACE);
            if (space == null) {
                CysaTor.LOGGER.error("[Audit] no deep space dimension");
                return;
            }
            // home takes its height from the new stage, so toHome has no vertical part and only
            // its other two components feed the yaw.
            stage = BlackHoleAudit.chooseStage(space);
            Vec3 home = new Vec3(-175, stage.f_82480_, 700);
            Vec3 toHome = home.m_82546_(stage);
            // face a little to the side of the home system
            stageYaw = (float) Math.toDegrees(Math.atan2(-toHome.f_82479_, toHome.f_82481_)) + 24;
            toStage(p);
            CysaTor.LOGGER.info(String.format(java.util.Locale.ROOT,
                    "[Audit] wormhole stage: the watcher hangs at (%.1f, %.1f, %.1f) as a spectator, in Universe %d",
                    stage.f_82479_, stage.f_82480_, stage.f_82481_,
                    MultiverseService.here(p)));
        }, null);

        // --- 1. the spool-up ---
        s.step(20, null, p -> PodUniverseJump.preview(p, 6, 1), () -> hold(100, -1));
        // The step just before started the preview and held it at 100. Each still then moves the
        // hold to a later moment, so within a section the milliseconds only rise.
        still(s, "wormhole_s1_spool_1", 300, -1, "the real sky, the two black bars closing, the pod coming up into the lower half of the view from behind; NOTHING written anywhere");
        still(s, "wormhole_s1_spool_2", 1300, -1, "the stars ahead drawn towards the middle and turning blue, a point of light on the axis; the pod's engine light growing");
        still(s, "wormhole_s1_spool_3", 2150, -1, "the same at its strongest, just before the mouth: the sky smeared along lines to the middle");

        // --- 2. the mouth ---
        still(s, "wormhole_s2_mouth_1", 2500, -1, "a small ring of light has opened in the middle; the real sky bent round it; inside it the lit tube runs away");
        still(s, "wormhole_s2_mouth_2", 3000, -1, "the ring fully open, still small: the pod has not moved yet");
        still(s, "wormhole_s2_mouth_3", 3450, -1, "the pod drawn towards the mouth: the ring a third of the view, a fork of energy inside");
        still(s, "wormhole_s2_mouth_4", 3760, -1, "the ring passing the edges of the view, the bent sky outside it");

        // --- 3. the transit ---
        still(s, "wormhole_s3_transit_1", 3950, -1, "inside: walls of streaming light in Universe 7's colours (Beerus' violet, Whis' pale blue), motes drawn out");
        still(s, "wormhole_s3_transit_2", 4700, -1, "the tube curving ahead; the title rising in the upper part: UNIVERSE 6 between two rules");
        still(s, "wormhole_s3_transit_3", 5700, -1, "THE ONE TITLE: 'UNIVERSE 6' large between two rules of light, 'CHAMPA AND VADOS' small under it - clear of the bars and of the pod; no stage name, no instrument, no numbers; a rough stretch: forks of energy on the wall");
        still(s, "wormhole_s3_transit_4", 6900, -1, "the colours turned to Universe 6's (Champa's and Vados'); the title still there; the far end a point of light");
        still(s, "wormhole_s3_transit_5", 8200, -1, "the title gone; the far end a growing light with rays, off the middle where the tube turns");
        still(s, "wormhole_s3_transit_6", 9300, -1, "the far end ahead: a heart of white in a breath of the destination's colour, rays standing in it - NOT a flat white disc");
        still(s, "wormhole_s3_transit_7", 10600, -1, "waiting for the far side: the far end stands ahead as a great soft light with rays, the walls bright round it");

        // --- 4. the far end opens onto the real view ---
        still(s, "wormhole_s4_exit_1", 10600, 200, "the far end begins to open: the real view shows through its heart");
        still(s, "wormhole_s4_exit_2", 10600, 550, "the opening shows the real view behind the picture, a rim of light with its colours a hair apart round it");
        still(s, "wormhole_s4_exit_3", 10600, 900, "the opening large, the walls streaming back past the edges");
        still(s, "wormhole_s4_exit_4", 10600, 1220, "the flash of dropping out: the view washed pale for a moment, a ring of light starting at the middle");
        still(s, "wormhole_s4_exit_5", 10600, 1450, "the walls gone off the view; the pod small ahead, the ring of light widening");

        // --- 5. settled: the real sky, the bars opening ---
        still(s, "wormhole_s5_settle_1", 10600, 1750, "the real view; the ring of light wide and thin; the pod gliding ahead; the bars still closed");
        still(s, "wormhole_s5_settle_2", 10600, 2150, "the bars opening, the drawn pod fading into a glint");
        still(s, "wormhole_s5_settle_3", 10600, 2550, "almost over: the plain view with a last thin line of the bars; the HUD comes back");
        // The server cancels the preview and the client releases both holds, so the next preview
        // starts from its own beginning and not from a frozen moment.
        s.step(12, null, PodUniverseJump::cancel, () -> hold(-1, -1));

        // --- 6. the brief jump ---
        s.step(20, null, p -> PodUniverseJump.preview(p, 3, 2), () -> hold(100, -1));
        // The brief run is held at much earlier moments than the full one; its exit stills hold
        // the way at 4600.
        still(s, "wormhole_brief_1", 500, -1, "brief: the spool - stars drawn together, bars closing");
        still(s, "wormhole_brief_2", 1100, -1, "brief: the mouth open");
        still(s, "wormhole_brief_3", 1420, -1, "brief: the pod going in");
        still(s, "wormhole_brief_4", 2300, -1, "brief: the tube, with the title 'UNIVERSE 3' and its god and angel under it");
        still(s, "wormhole_brief_5", 3500, -1, "brief: Universe 3's colours, the far end's light near");
        still(s, "wormhole_brief_6", 4600, 450, "brief: the far end opening on the real view");
        still(s, "wormhole_brief_7", 4600, 1000, "brief: the pod dropping out, the ring of light");
        s.step(12, null, PodUniverseJump::cancel, () -> hold(-1, -1));

        // --- 6b. the fold within one universe: nothing is named ---
        s.step(20, null, p -> PodUniverseJump.previewFold(p, "Namek"), () -> hold(100, -1));
        // The fold preview names a world ("Namek") and not a universe number; its stills follow
        // the same held pattern, with the way frozen at 4100 for the exit.
        still(s, "wormhole_hop_1", 450, -1, "fold: the spool");
        still(s, "wormhole_hop_2", 1000, -1, "fold: the mouth open");
        still(s, "wormhole_hop_3", 1250, -1, "fold: the pod going in");
        still(s, "wormhole_hop_4", 2000, -1, "fold: the tube in the home universe's two colours changing places - and NO title, nothing written");
        still(s, "wormhole_hop_5", 3100, -1, "fold: the far end's light");
        still(s, "wormhole_hop_6", 4100, 450, "fold: the far end opening on the real view");
        still(s, "wormhole_hop_7", 4100, 1000, "fold: the pod dropping out");
        s.step(12, null, PodUniverseJump::cancel, () -> hold(-1, -1));

        // --- 7. the plain picture, as with a shader pack ---
        s.step(6, "wormhole_plain_1", p -> PodUniverseJump.preview(p, 6, 2), () -> {
            // No hold is set here, and the step before released it, so the plain picture runs
            // freely. The waits of 6, 20, 24 and 66 add up to 6, 26, 50 and 116, which are the
            // 0.3, 1.3, 2.5 and 5.8 seconds the descriptions name at twenty per second.
            PodJumpClient.auditPlain = true;
            say("wormhole_plain_1", "as with a shader pack: 0.3 s in, the picture coming up OVER the view (the real sky still showing through it), a sky of its own");
        });
        s.step(20, "wormhole_plain_2", null, () -> say("wormhole_plain_2", "as with a shader pack: 1.3 s, the mouth open on the picture's own sky; nothing black, nothing missing"));
        s.step(24, "wormhole_plain_3", null, () -> say("wormhole_plain_3", "as with a shader pack: 2.5 s, the tube and the title"));
        s.step(66, "wormhole_plain_4", null, () -> say("wormhole_plain_4", "as with a shader pack: about 5.8 s, the far end open as a HOLE in the picture with the real view in it"));
        // The plain mode is cleared only after the cancel, so the rest of the audit films the
        // normal picture.
        s.step(60, null, PodUniverseJump::cancel, () -> PodJumpClient.auditPlain = false);

        // --- 8. the same with F1 ---
        s.step(20, "wormhole_f1", p -> PodUniverseJump.preview(p, 6, 2), () -> {
            // The F1 flag is set in the same client action that holds the picture at 2300. The
            // step after clears it again together with the hold.
            Minecraft.m_91087_().f_91066_.f_92062_ = true;
            hold(2300, -1);
            say("wormhole_f1", "with F1: the tube, the drawn pod and the two bars are there all the same (the title is HUD and may rest)");
        });
        s.step(12, null, PodUniverseJump::cancel, () -> {
            Minecraft.m_91087_().f_91066_.f_92062_ = false;
            hold(-1, -1);
        });

        // --- 9. the brief jump running by itself, a shot every half second ---
        s.step(30, null, p -> { toStage(p); }, null);
        // No hold is set, so the jump runs by itself. This opening shot and the fifteen that
        // follow it, ten apart, give the half-second spacing the description names.
        s.step(2, "wormhole_live_00", p -> PodUniverseJump.preview(p, 6, 2), () -> say("wormhole_live_00 .. 15",
                "the brief jump running by itself, a shot every half second: spool, mouth, tube with its title, the far end held about a second (the picture alone carries nobody), the opening on where the watcher is, the ring of light, the plain view with the HUD back"));
        for (int i = 1; i <= 15; i++) {
            // These steps carry only a shot name and an empty client action; the jump keeps
            // running between them.
            s.step(10, String.format(java.util.Locale.ROOT, "wormhole_live_%02d", i), null, () -> {});
        }
        // --- 9b. a jump seen by a bystander: someone else's pod, 13 blocks ahead of the watcher ---
        s.step(30, null, p -> {
            toStage(p);
            // The pod is spawned at the stage raised by p.m_20192_() less 1.2, then moved 13 along
            // the direction that Vec3.m_82498_ gives for stageYaw. It is turned to stageYaw plus
            // 90 and tagged with POD_TAG so that auditPod can find it.
            var pod = new SpacePodEntity(MainEntities.SPACE_POD.get(), p.m_284548_());
            Vec3 at = new Vec3(stage.f_82479_, stage.f_82480_ + p.m_20192_() - 1.2, stage.f_82481_)
                    .m_82549_(Vec3.m_82498_(0, stageYaw).m_82490_(13));
            pod.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, stageYaw + 90, 0);
            pod.m_21557_(true);
            pod.m_20242_(true);
            pod.m_20331_(true);
            pod.m_20049_(POD_TAG);
            p.m_284548_().m_7967_(pod);
        }, null);
        // seq 0: the pod going into the fold, its streak running off to the right
        s.step(3, "wormhole_seen_depart_00", p -> {
            // rightB is built from fwdB and the up vector through m_82537_ and m_82541_. The
            // vector handed to show mixes 0.85 of rightB with 0.5 of fwdB, and the arrival builds
            // the same mix again.
            Entity pod0 = auditPod(p);
            if (pod0 == null) return;
            Vec3 fwdB = Vec3.m_82498_(0, stageYaw);
            Vec3 rightB = fwdB.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            PodUniverseJump.show(p, pod0, 0,
                    rightB.m_82490_(0.85).m_82549_(fwdB.m_82490_(0.5)), 30);
        }, () -> say("wormhole_seen_depart_00 .. 13",
                "someone else's pod, 13 blocks ahead, going into the fold: for a second and a half light gathers on it and a ring of light draws in beside it (00 - 06); then it is a bright streak running off to the right and the pod is NOT drawn any more, a ring of light widening where it was (07 - 12); all but gone by 13"));
        for (int i = 1; i <= 13; i++) {
            // Steps with null for both actions only take a shot, four apart, while the effect set
            // off by show plays on.
            s.step(4, String.format(java.util.Locale.ROOT, "wormhole_seen_depart_%02d", i), null, null);
        }
        // seq 1: the same pod coming out of the fold at that place
        s.step(3, "wormhole_seen_arrive_00", p -> {
            Entity pod1 = auditPod(p);
            if (pod1 == null) return;
            Vec3 fwdB = Vec3.m_82498_(0, stageYaw);
            Vec3 rightB = fwdB.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            // The arrival passes sequence 1 with the same offset, and 14 in place of the
            // departure's 30.
            PodUniverseJump.show(p, pod1, 1,
                    rightB.m_82490_(0.85).m_82549_(fwdB.m_82490_(0.5)), 14);
        }, () -> say("wormhole_seen_arrive_00 .. 09",
                "the same pod coming out of the fold at that place: a ring of light gathers there with no pod in it (00 - 02), a streak runs in from the left and the pod is there in a flare (03 - 05), the ring widens and fades and the pod simply stands there (06 - 09)"));
        for (int i = 1; i <= 9; i++) {
            s.step(4, String.format(java.util.Locale.ROOT, "wormhole_seen_arrive_%02d", i), null, null);
        }
        // seq 2 ends the bystanders' view; then the pod goes
        s.step(20, null, p -> {
            Entity pod = auditPod(p);
            if (pod == null) return;
            // Sequence 2 is sent before the pod is discarded, so the bystander effect is closed
            // while the entity still exists.
            PodUniverseJump.show(p, pod, 2, Vec3.f_82478_, 0);
            pod.m_146870_();
        }, null);
        s.step(60, null, p -> {
            // The wormhole switches are reset, and seen is set back to false, so the first real
            // jump is the full one. The jump home is brief because this jump sets seen again.
            AuditServer.podPilot(p, true);
            PlayerSwitches.setWormhole(p, 0);
            PlayerSwitches.setWormholeSeen(p, false);
        }, null);
        // the real jump is filmed from the pilot's seat
        s.step(20, null, p -> {
            // The player is seated in a pod before the real jump, so the jump is filmed from the
            // pilot's seat.
            AuditServer.boardPod(p);
        }, null);
        s.step(40, "wormhole_jump_before", p -> CysaTor.LOGGER.info(
                "[Audit] wormhole, before the real jump: {}; a jump would last {} ticks",
                AuditServer.whereabouts(p), PodUniverseJump.length(p)),
                () -> say("wormhole_jump_before", "the pilot's own view from inside the pod near the home system, the HUD on"));
        // --- the real jump to Universe 6, a shot every half second ---
        s.step(4, "wormhole_jump_00", p -> {
            // force returns null when the jump begins, and a reason otherwise. Either way the step
            // logs it together with the tick count, so a refusal shows in the log and does not
            // stop the steps that follow.
            var why = PodUniverseJump.force(p, 6);
            CysaTor.LOGGER.info("[Audit] wormhole, the real jump to Universe 6: {} ({} ticks)",
                    why == null ? "begun" : "REFUSED - " + why.getString(), PodUniverseJump.ticksOf(p));
        }, () -> say("wormhole_jump_00 .. 27",
                "the real jump, whole, a shot every half second. NO CABIN ANYWHERE FROM 00 TO 25: the pilot's own pod is not drawn while the way is shown (the game showed its red walls behind the spool and the mouth, and its inside through the opening): 00 - 04 the spool over the REAL sky of deep space - stars, the home system's bodies - with the pod drawn from behind; 05 - 07 the mouth, that sky bent round it; the tube (08 - 19) with 'UNIVERSE 6 / CHAMPA AND VADOS' in it (10 - 17) and the far end's light growing (18 - 20), then - the pilot really carried - the opening on Universe 6's own sky: stars and its worlds, nothing red, no bar across it (21 - 23), the ring of light and the bars opening (24, 25), the pilot back in the cabin with the HUD (26, 27); no black frame, no white frame anywhere. THE DRAWN POD IS LIT: its top and flank bright from the star's side, its back in shadow, a rim of white heat along the foot of its hull and the engine's light climbing its back, the air under it shimmering"));
        for (int i = 1; i <= 27; i++) {
            final int n = i;
            // Only shot 22 gets a server action. It logs where the player is and the jump and seen
            // states at that moment, which its comment puts a second after the jump was due.
            s.step(10, String.format(java.util.Locale.ROOT, "wormhole_jump_%02d", n),
                    // a second after the jump was due, the server's side of it
                    n == 22 ? (p -> CysaTor.LOGGER.info("[Audit] wormhole, a second after the jump was due: {}; jumping {}; seen {}",
                            AuditServer.whereabouts(p), PodUniverseJump.jumping(p),
                            PlayerSwitches.wormholeSeen(p))) : null,
                    () -> {});
        }
        s.step(40, "wormhole_jump_after", p -> CysaTor.LOGGER.info(
                "[Audit] wormhole, after the real jump: {}", AuditServer.whereabouts(p)),
                () -> say("wormhole_jump_after", "in Universe 6: the cabin view, the HUD, and the arrival's notice card ('Universe 6. Open the Galaxy Atlas ...')"));
        // --- the way home, brief because the way has been seen ---
        s.step(4, "wormhole_back_00", p -> {
            // The same force-and-log pattern as the outbound jump, this time to Universe 7.
            var why = PodUniverseJump.force(p, 7);
            CysaTor.LOGGER.info("[Audit] wormhole, the jump home: {} ({} ticks - brief, the way has been seen)",
                    why == null ? "begun" : "REFUSED - " + why.getString(), PodUniverseJump.ticksOf(p));
        }, () -> say("wormhole_back_00 .. 13",
                "the jump home in brief (four seconds), a shot every half second: Universe 6's colours running to Universe 7's, the title 'UNIVERSE 7 / BEERUS AND WHIS', the opening on the home universe"));
        for (int i = 1; i <= 13; i++) {
            s.step(10, String.format(java.util.Locale.ROOT, "wormhole_back_%02d", i), null, () -> {});
        }
        // A pause with no shot, to let the jump home settle before the fold is requested.
        s.step(30, null, null, () -> {});
        // --- the fold within this universe, on Noea's autopilot, a shot every half second ---
        s.step(6, "wormhole_fold_00", p -> {
            CysaTor.LOGGER.info("[Audit] wormhole, before the fold: {}; Noea's autopilot readable {}",
                    AuditServer.whereabouts(p), PodUniverseJump.autopilotReadable());
            // the farthest unlocked landable world between 1250 and 9000 blocks away
            GalaxySnapshotPacket.Node far = null;
            // best holds the largest qualifying distance so far. It starts at 0, so the first
            // world that passes the filter always replaces it.
            double best = 0;
            var me = GalaxyNavigationService.origin(p);
            // The survey is measured from the origin that GalaxyNavigationService gives for the
            // player, not from the player's entity position.
            for (var node : GalaxyCatalog.survey(p, me)) {
                double dist = me.m_82554_(new Vec3(node.body().x(), node.body().y(), node.body().z()));
                // Keeps the farthest unlocked landable world strictly between 1250 and 9000
                // blocks. With worlds at 800, 3000, 8500 and 9500 blocks, 8500 is chosen; 800 and
                // 9500 fail the range test, and 3000 is passed over once 8500 has been seen.
                if (node.landable() && !node.locked() && dist > 1250 && dist < 9000 && dist > best) {
                    best = dist;
                    far = node;
                }
            }
            // With no world in range the step logs and returns. The 21 shots after it are still
            // taken, but they show no fold.
            if (far == null) {
                CysaTor.LOGGER.error("[Audit] wormhole: no landable world between 1250 and 9000 blocks from the pod - the fold cannot be shown");
                return;
            }
            // The request sends mode 1 with the chosen body's id; the cleanup step later sends
            // mode 2 with id 0.
            GalaxyNavigationService.request(p, 1, far.body().id());
            CysaTor.LOGGER.info(String.format(java.util.Locale.ROOT,
                    "[Audit] wormhole, the fold: Noea's autopilot asked for %s, %.0f blocks away - engaged %s",
                    far.name(), best, GalaxyNavigationService.active(p)));
        }, () -> say("wormhole_fold_00 .. 21",
                "Noea's autopilot to a far world, a shot every half second: Noea's own cruise with its autopilot box for about two seconds (00 - 03), then the fold - Noea's box GONE, the pod drawn from behind, spool, mouth, tube, no title (04 - 11), the opening near the destination with its globe ahead (12 - 14), then Noea's flight again with its box, the last 260 blocks to the world, and Noea's 'Arrived' line (15 - 21)"));
        for (int i = 1; i <= 21; i++) {
            // every two seconds: the server's clock, the pod's place and the autopilot's state
            final int n = i;
            // Only shots 4, 8, 12, 16 and 20 log, forty apart, so there is one line every two
            // seconds. The clock is reduced modulo 100000 and divided by 20 as an integer for %d,
            // so a reading of 123456 logs as 1172.
            s.step(10, String.format(java.util.Locale.ROOT, "wormhole_fold_%02d", n),
                    n % 4 == 0 ? (p -> CysaTor.LOGGER.info(String.format(java.util.Locale.ROOT,
                            "[Audit] wormhole, the fold, %d s in: at (%.0f, %.0f, %.0f), autopilot %s, folding %s",
                            p.f_8924_.m_129921_() % 100000 / 20,
                            p.m_20185_(), p.m_20186_(), p.m_20189_(),
                            GalaxyNavigationService.active(p), PodUniverseJump.folding(p)))) : null,
                    () -> {});
        }
        // --- clean up after the fold ---
        s.step(20, null, p -> {
            // The state is logged before anything is undone, so the log shows where the fold left
            // the pod.
            CysaTor.LOGGER.info("[Audit] wormhole, after the fold: {}; autopilot {}",
                    AuditServer.whereabouts(p), GalaxyNavigationService.active(p));
            // The cleanup order is: release the autopilot, cancel any jump, remove the pods, then
            // reset both wormhole switches. This leaves nothing running when the player is moved
            // to Earth.
            GalaxyNavigationService.request(p, 2, 0);
            PodUniverseJump.cancel(p);
            AuditServer.removePods(p);
            PlayerSwitches.setWormhole(p, 0);
            PlayerSwitches.setWormholeSeen(p, false);
        }, () -> hold(-1, -1));

        // --- 10. back to Earth and the stage, the camera as the other audits use it ---
        s.step(40, null, p -> {
            // The player rides the time machine to "erde" before AuditServer.stage places them.
            TimeMachine.ride(p, "erde");
            AuditServer.stage(p);
        }, () -> {
            Minecraft mc = Minecraft.m_91087_();
            // The F1 flag is set back on, with a third-person front camera and option m_231837_
            // set to 30, as the other audits leave them.
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.m_231837_().m_231514_(30);
        });
    }

    // ---- the pod voyage ----

    /** A still of the previewed flight to a destination at the given moment. */
    private static void flightStill(BlackHoleAudit.Sink s, String shot, String dest, boolean far, float ms, String what) {
        // Each call adds a six-long step with no server action. The client previews the flight to
        // dest, over a fold when far is true, frozen at ms, and then logs the shot's description.
        s.step(6, shot, null, () -> {
            VoyageScene.previewFlight(dest, far, true, ms);
            say(shot, what);
        });
    }

    /** Puts the watcher on the ground in survival, alive and with the Buu saga's quest done, no pod about. */
    private static void voyager(ServerPlayer p) {
        // The voyage is cancelled and the pods removed before the player is grounded, so no pod
        // from an earlier step can carry them off.
        PodVoyage.cancel(p);
        AuditServer.removePods(p);
        AuditServer.ground(p);
        // The player is switched to survival before the stats change; the sync after it goes to
        // the player and to everyone tracking them.
        p.m_143403_(GameType.SURVIVAL);
        // If the stats capability is missing, ifPresent skips everything: the player is not marked
        // alive, the saga quest is not completed and nothing is synced.
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(data -> {
            data.getStatus().setAlive(true);
            data.getPlayerQuestData().completeQuest(PlayerQuestData.sagaQuestKey("buu_saga", 23));
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
        });
    }

    private static void where(ServerPlayer p, String when) {
        // Logs the dimension, the block position, the vehicle's type (or "nothing" when not
        // riding), whether a voyage is running, and its mode. The legend in the message reads the
        // mode as 0 brief, 1 full, 2 plain.
        CysaTor.LOGGER.info("[Audit] voyage, {}: {} at {} riding {}; voyaging {} (shown in way {}: 0 brief, 1 full, 2 plain)",
                when, p.m_9236_().m_46472_().m_135782_(), p.m_20183_(),
                p.m_20202_() == null ? "nothing" : p.m_20202_().m_6095_().m_20675_(),
                PodVoyage.voyaging(p), PodVoyage.modeOf(p));
    }

    /**
     * Queues the voyage audit: frozen flight previews, a brief ride to Namek asked for as the
     * client asks, a full ride back to Earth, a far ride through a fold, and another pod launching
     * and landing seen from the ground.
     */
    public static void voyage(BlackHoleAudit.Sink s) {
        // voyager runs on the server while the client resets the camera and ends any flight
        // preview left from before.
        s.step(60, null, TravelAudit::voyager,
                () -> {
                    Minecraft mc = Minecraft.m_91087_();
                    mc.f_91066_.f_92062_ = false;
                    mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
                    mc.f_91066_.m_231837_().m_231514_(70);
                    VoyageScene.endPreview();
                });

        // --- the flight to Namek, previewed ---
        flightStill(s, "voyage_flight_1", "namek", false, 500,
                "the flight coming up out of black: the star sky of deep space, the home star small at the upper left, EARTH large at the lower left as the globe of deep space (lit from the star's side, its night side dark - no stars through it), the pod small beside it; two black bars; NOTHING written");
        // The Namek flight's stills rise from 500 to 6500 ms, so the series runs from take-off to
        // the last frame of entry.
        flightStill(s, "voyage_flight_2", "namek", false, 1600,
                "Earth smaller, Namek a small green globe at the upper right, the pod between them with its engine's light and a short wake of light behind it");
        flightStill(s, "voyage_flight_3", "namek", false, 3000,
                "half way: Earth small in the corner, Namek grown, the pod in the middle of the picture");
        flightStill(s, "voyage_flight_4", "namek", false, 4400,
                "Namek large ahead, Earth a point; the pod small against it");
        flightStill(s, "voyage_flight_5", "namek", false, 5500,
                "the dive: Namek swelling to fill the view, its air beginning to burn round the pod - tongues of fire streaming back from where the pod is");
        flightStill(s, "voyage_flight_6", "namek", false, 6050,
                "the fire of entry over most of the view, white-hot at the pod, gold and red tongues at the edges; the pod a small dark shape in its heart");
        flightStill(s, "voyage_flight_7", "namek", false, 6500,
                "the last frame, held until the new world is there: the heart gone to white, fire still streaming at the edges - not a flat white picture");
        // the far flight, through a fold, to the Sacred World of the Kais
        flightStill(s, "voyage_flight_far_1", "sacredkaiplanet", true, 500,
                "a far trip: Earth behind, no world ahead yet; the pod leaving");
        // The far flight to the Sacred World of the Kais passes true for far; its stills run from
        // 500 to 8200 ms, through the fold and the entry.
        flightStill(s, "voyage_flight_far_2", "sacredkaiplanet", true, 1500,
                "the pod swung onto the middle of the picture, seen from behind; the stars ahead drawn together");
        flightStill(s, "voyage_flight_far_3", "sacredkaiplanet", true, 2150,
                "the fold's mouth: a ring of light in the middle, the flight's own picture bent round it");
        flightStill(s, "voyage_flight_far_4", "sacredkaiplanet", true, 3000,
                "inside the fold: walls of streaming light, the pod flying into them");
        flightStill(s, "voyage_flight_far_5", "sacredkaiplanet", true, 4300,
                "the far end's light ahead");
        flightStill(s, "voyage_flight_far_6", "sacredkaiplanet", true, 4900,
                "the far end opening on the OTHER side of the way: another star, the Sacred World of the Kais ahead; the ring of light as the pod drops out");
        flightStill(s, "voyage_flight_far_7", "sacredkaiplanet", true, 6300,
                "the far side: the destination's globe growing, the pod off the middle again with its wake");
        flightStill(s, "voyage_flight_far_8", "sacredkaiplanet", true, 8200,
                "the dive and the fire of entry");
        // the same picture as voyage_flight_3 with F1
        s.step(6, "voyage_flight_f1", null, () -> {
            // The F1 flag and the preview are set in the same client action, at the 3000 ms of
            // voyage_flight_3, so the two stills can be compared directly.
            Minecraft.m_91087_().f_91066_.f_92062_ = true;
            VoyageScene.previewFlight("namek", false, true, 3000);
            say("voyage_flight_f1", "with F1: the same picture as voyage_flight_3, bars and all");
        });
        // A pause that clears the F1 flag and ends the preview before the real ride.
        s.step(10, null, null, () -> {
            Minecraft.m_91087_().f_91066_.f_92062_ = false;
            VoyageScene.endPreview();
        });

        // --- the brief voyage to Namek, as a real ride ---
        s.step(30, null, p -> {
            // The pod-voyage switch is reset before boarding, so the ride starts from its default
            // setting.
            PlayerSwitches.setPodVoyage(p, 0);
            AuditServer.boardPod(p);
        }, null);
        s.step(40, null, p -> where(p, "before the brief voyage"), null);
        s.step(3, "voyage_brief_00", null, () -> {
            // asked for as the client asks for it when the player picks a planet
            NetworkHandler.sendToServer(new TravelToPlanetC2S("namek"));
            say("voyage_brief_00 .. 42",
                    "the brief voyage, about eight seconds: TAKE-OFF 00 - 10, a shot every quarter second - from beside the pod (no pilot standing in it: the pod alone), THE LENS IN CLEAR AIR: no blade of grass, no leaf, no block before it; the pod's door towards it with THE CABIN'S LIGHT GLOWING IN ITS WINDOW, A RIM OF LIGHT ROUND THE FOOT OF ITS HULL, the air under it shimmering; steam along its door, the engine's light and rings of dust on the ground (00 - 04), the slow lift (05 - 07), the punch upward on a column of fire (08), then the long lens from far off: the streak leaving the sky, a ring torn in the cloud (09, 10), black; FLIGHT 11 - 19 - Earth shrinking, Namek growing, the pod lit (bright top, dark back, a rim of light at its foot), the dive, the fire of entry: A BURST OF GOLD AND RED TONGUES ROUND A WHITE HEART, THE WORLD SEEN BETWEEN THEM - NEVER A BLANK SCREEN, also while the new world loads; the LANDING, a shot every quarter second: the same fire drawing back off the new world (no white frame), from far off the pod coming down burning (about 21 - 27), from the ground beside it the strike - flash, ring of dust and thrown earth (about 28 - 30), the pod steaming in a dark scorch, a dull rim of heat round its foot, the air over it shimmering, its door opening (31 - 34), the camera back in the cabin, the bars open, the HUD back (35 - 40); 41, 42: a little later");
        });
        // The take-off shots are five apart, the quarter second the description names. Shot 2 also
        // logs the cameras VoyageScene reports.
        for (int i = 1; i <= 10; i++) {
            final int take = i;
            s.step(5, String.format(java.util.Locale.ROOT, "voyage_brief_%02d", take), null,
                    take == 2 ? (() -> CysaTor.LOGGER.info("[Audit] voyage, the brief take-off's cameras: {}", VoyageScene.cameras())) : () -> {});
        }
        // The flight shots are six apart, a little slower than the take-off and landing shots
        // around them.
        for (int i = 11; i <= 19; i++) {
            s.step(6, String.format(java.util.Locale.ROOT, "voyage_brief_%02d", i), null, () -> {});
        }
        // The landing shots are five apart again. Shot 26 logs the server-side state and shot 30
        // logs the client cameras.
        for (int i = 20; i <= 40; i++) {
            s.step(5, String.format(java.util.Locale.ROOT, "voyage_brief_%02d", i),
                    i == 26 ? (p -> where(p, "during the brief landing")) : null,
                    i == 30 ? (() -> CysaTor.LOGGER.info("[Audit] voyage, the brief landing's cameras: {}", VoyageScene.cameras())) : () -> {});
        }
        s.step(30, "voyage_brief_41", null, () -> {});
        s.step(40, "voyage_brief_42", p -> where(p, "after the brief voyage"), () -> {});
        // After the landing the camera moves behind the player, and the next step sets it back to
        // first person.
        s.step(20, "voyage_brief_arrived", null, () -> {
            Minecraft.m_91087_().f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            say("voyage_brief_arrived",
                    "from behind: the pod standing on Namek with its door open, what is left of the scorch round it");
        });

        // --- the full voyage, Namek to Earth: the pod closed, or boarded if the watcher is not in one ---
        s.step(20, null, p -> {
            // A pod the player already rides is closed with setOpenNave(false); otherwise a pod is
            // boarded. Either way the full voyage starts from a pod.
            Entity vehicle = p.m_20202_();
            if (vehicle instanceof SpacePodEntity pod)
                pod.setOpenNave(false);
            else AuditServer.boardPod(p);
        }, () -> Minecraft.m_91087_().f_91066_.m_92157_(CameraType.FIRST_PERSON));
        s.step(4, "voyage_full_00", p -> {
            // The last argument, 1 here and 0 for the far voyage, matches the legend where prints
            // for full and brief. The empty runnable means nothing is logged for the case that the
            // far voyage reports.
            PodVoyage.request(p, "overworld", () -> {}, 1);
            where(p, "the full voyage begun");
        }, () -> say("voyage_full_00 .. 47",
                "the full voyage, Namek to Earth, a shot every half second: TAKE-OFF 00 - 12 - beside the pod, THE LENS OVER NAMEK'S GRASS AND IN CLEAR AIR (the game showed 00 - 05 filmed from inside the grass: grey slabs all over the picture - now the pod whole and the grass under the lens): the door sealing in steam, the cabin's light in its window, a rim of light round the hull's foot, the glow and the dust rings building, the slow lift (00 - 06); FROM ABOVE the pod, looking down, never from inside a tree's crown: the ground falling away as it punches up (07 - 09); the long lens: the streak and the ring in the cloud (10 - 12); FLIGHT 13 - 25 - Namek behind, Earth ahead growing, the pod lit, the dive, THE FIRE OF ENTRY WITH ITS TONGUES AND COLOURS (23 - 26 were an almost blank cream screen: now fire round a white heart, the world between the tongues, and at 26 the same fire drawing back off Earth's sky); the LANDING 27 - 41 or so: from far off the fireball through the cloud; riding ABOVE the pod with the ground coming up; from the ground: the strike, dust, scorch, steam, the hull's foot glowing dully, the air over it shimmering, the door; back to the cabin (about 40 - 44); 45 - 47 the plain view"));
        // 47 shots, ten apart. Shot 30 logs the server side, while shots 2 and 36 log the take-off
        // and landing cameras.
        for (int i = 1; i <= 47; i++) {
            final int full = i;
            s.step(10, String.format(java.util.Locale.ROOT, "voyage_full_%02d", full),
                    full == 30 ? (p -> where(p, "during the full landing")) : null,
                    full == 2 ? (() -> CysaTor.LOGGER.info("[Audit] voyage, the full take-off's cameras: {}", VoyageScene.cameras())) :
                    full == 36 ? (() -> CysaTor.LOGGER.info("[Audit] voyage, the full landing's cameras: {}", VoyageScene.cameras())) : () -> {});
        }

        // --- the far voyage, Earth to the Sacred World of the Kais ---
        s.step(20, null, p -> {
            where(p, "before the far voyage");
            // The same close-or-board step as before the full voyage. A pod still open from the
            // landing is closed here.
            Entity vehicle = p.m_20202_();
            if (vehicle instanceof SpacePodEntity pod)
                pod.setOpenNave(false);
            else AuditServer.boardPod(p);
        }, null);
        s.step(4, "voyage_far_00", p -> {
            // The runnable given here only logs an error naming the case it reports.
            PodVoyage.request(p, "sacredkaiplanet",
                    () -> CysaTor.LOGGER.error("[Audit] voyage: the far voyage was left to DragonMineZ (not unlocked?)"), 0);
            where(p, "the far voyage begun");
        }, () -> say("voyage_far_00 .. 35",
                "Earth to the Sacred World of the Kais in brief, a shot every 0.3 s: take-off (00 - 08), the flight THROUGH THE FOLD (09 - 19: Earth behind, the mouth, the tube, the opening on the far side, that world ahead, the fire of entry), the landing there (about 21 - 32), the cabin (33 - 35)"));
        // 35 shots, six apart, the 0.3 seconds the description names.
        for (int i = 1; i <= 35; i++) {
            s.step(6, String.format(java.util.Locale.ROOT, "voyage_far_%02d", i), null, () -> {});
        }
        s.step(20, null, p -> where(p, "after the far voyage"), null);

        // --- someone else's pod, 14 blocks ahead of the watcher on the ground ---
        s.step(60, null, p -> {
            // voyager resets the player first, then the pod is placed 14 along the player's
            // facing. The column is floored and its height read from the heightmap: a player at x
            // 10.7 facing +3.2 gets floor(13.9) = 13, and the pod stands at 13.5 on the top block
            // there.
            voyager(p);
            ServerLevel lvl = p.m_284548_();
            Vec3 ahead = Vec3.m_82498_(0, p.m_146908_()).m_82490_(14);
            int px = Mth.m_14107_(p.m_20185_() + ahead.f_82479_);
            int pz = Mth.m_14107_(p.m_20189_() + ahead.f_82481_);
            int py = lvl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz);
            var pod = new SpacePodEntity(MainEntities.SPACE_POD.get(), lvl);
            pod.m_7678_(px + 0.5, py, pz + 0.5, p.m_146908_() + 150, 0);
            pod.m_21557_(true);
            pod.m_20331_(true);
            pod.m_20049_(POD_TAG);
            lvl.m_7967_(pod);
            // look down a little, at the pod
            p.f_8906_.m_9774_(p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), -12);
        }, null);
        // --- 11. that pod taking off and landing, seen from where the watcher stands ---
        s.step(3, "voyage_seen_launch_00", p -> {
            Entity pod = auditPod(p);
            if (pod == null) return;
            // Sequence 0 is the launch; the landing step below sends sequence 1 to the same pod.
            PodVoyage.show(p, pod, 0, 0);
        }, () -> say("voyage_seen_launch_00 .. 11",
                "someone else's pod taking off, from where the watcher stands (their own eye, their HUD on, no bars): steam, the engine's light, rings of dust running out over the ground (00 - 03), the lift (04, 05), the punch - a ring of dust, the pod gone up on a column of fire and a streak (06 - 08), the ring in the cloud above, the smoke thinning; the pod is gone from the ground (09 - 11)"));
        for (int i = 1; i <= 11; i++) {
            s.step(5, String.format(java.util.Locale.ROOT, "voyage_seen_launch_%02d", i), null, null);
        }
        s.step(3, "voyage_seen_land_00", p -> {
            Entity pod = auditPod(p);
            if (pod == null) return;
            PodVoyage.show(p, pod, 1, 0);
        }, () -> say("voyage_seen_land_00 .. 15",
                "a pod coming down there: high up a glow with a trail of fire, a ring on the ground where it will strike (00 - 05), the strike: flash, a ring of dust and thrown earth (06 - 08), the pod standing in a dark scorch with a dull glow in it, steaming (09 - 15)"));
        for (int i = 1; i <= 15; i++) {
            s.step(5, String.format(java.util.Locale.ROOT, "voyage_seen_land_%02d", i), null, null);
        }
        // A longer wait of 60 before the last bystander shot, to film the scorch after it has had
        // time to fade.
        s.step(60, "voyage_seen_scorch", null,
                () -> say("voyage_seen_scorch",
                        "three seconds on: the scorch on the ground's own blocks fading, no block changed"));

        // --- clean up: the bystanders' view ended, the pods gone ---
        s.step(20, null, p -> {
            // show with sequence 2 and the discard run only when the pod was found. removePods and
            // the switch reset always run.
            Entity pod = auditPod(p);
            if (pod != null) {
                PodVoyage.show(p, pod, 2, 0);
                pod.m_146870_();
            }
            AuditServer.removePods(p);
            PlayerSwitches.setPodVoyage(p, 0);
        }, null);

        // --- back to the stage, the camera as the other audits use it ---
        s.step(40, null, AuditServer::stage, () -> {
            // Restores the F1 flag, the third-person front camera and option m_231837_ at 30, the
            // same end state the wormhole audit leaves.
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.m_231837_().m_231514_(30);
        });
    }
}
