/*
 * Plays the client-side pod voyage cinematic. Server packets become VoyageAct records keyed by pod
 * id, and the local player's own voyage is also kept as a launch act and an arrival act. stage()
 * reads those two acts against the clock to decide between take-off, flight, landing and none, and
 * resets them when their time runs out; the camera, field-of-view, overlay and tick handlers all
 * ask it first. The client tick expires stale acts and drives world effects for every pod, the
 * level render adds their lights, and flight is painted as a full-screen 2D overlay with sky,
 * bodies, pod, wormhole and timed sounds. All state is static and is cleared on logout.
 */
package com.cysator.client.travel;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.cysator.client.PodVoyageClient;
import com.cysator.client.Shapes2D;
import com.cysator.client.WhisDepartureClient;
import com.cysator.client.cinema.CinemaShaders;
import com.cysator.client.cinema.CinemaSound;
import com.cysator.client.divine.DomainClient;
import com.cysator.client.space.SpaceNoise;
import com.cysator.client.space.SpaceSky;
import com.cysator.client.space.SpaceVisuals;
import com.cysator.multiverse.PodVoyage;
import com.cysator.net.PodVoyageS2CPacket;
import com.cysator.sound.UltraSounds;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "cysator")
public final class VoyageScene {

    /**
     * How long the own arrival may sit pending with start 0 before stage() starts it anyway; tick
     * also drops other pending landings 2000 ms after this.
     */
    private static final long PENDING_MAX_MS = 4500;
    /**
     * Extra time after take-off plus flight that the own launch waits for an arrival packet before
     * stage() gives up and resets.
     */
    private static final long ARRIVAL_WAIT_MS = 36_000;
    private static final float HOLD_MS = 2500;
    private static final float LENS = 0.58f;
    /**
     * Map key under which previewFlight stores its act and endPreview removes it.
     */
    private static final int PREVIEW_POD = -7;
    /**
     * Scales the cruise entry value into the burn passed to entry(), so a full entry of 1 gives a
     * burn of 0.8.
     */
    private static final float ENTRY_MOST = 0.8f;

    /**
     * Input to body(): kind 4 is drawn as a star, every other kind as a planet tinted from the
     * seed.
     */
    private record Globe(long id, long seed, int kind, int palette) { }

    /**
     * Every known take-off or landing, keyed by pod id, so a new packet for the same pod replaces
     * the old act; the world-effect callbacks compare PODS.get(a.pod) with their act to notice
     * that replacement.
     */
    private static final Map<Integer, VoyageAct> PODS = new HashMap<>();
    /**
     * The local player's own take-off act; while it is null stage() always answers NONE.
     */
    private static VoyageAct launch;
    /**
     * The local player's own landing act, null until a phase 1 packet for them arrives.
     */
    private static VoyageAct arrival;
    /**
     * Clock time of the last own arrival packet, the start of the PENDING_MAX_MS wait.
     */
    private static long arrivalReceived;
    /**
     * World path name at launch, turned into the home globe by globe().
     */
    private static String origin = "overworld";
    /**
     * Domain number from DomainClient.here(), kept only within 1 to 12 and otherwise 7; it picks
     * star-field tints and seed.
     */
    private static int universe = 7;
    /**
     * Counts own voyages; sound conditions capture its value so loops from an earlier voyage stop
     * once a new one begins.
     */
    private static int run;
    /**
     * Progress of flight sound cues from 0 to 4, so each cue plays once per voyage; reset() sets
     * it back to 0.
     */
    private static int flightCue;
    /**
     * Wormhole script, created only for far voyages and read each flight frame once the cruise
     * fold has begun.
     */
    private static WormholeScript fold;
    private static WormholeView.Look foldLook = new WormholeView.Look();
    /**
     * FOLD, CRUISE and EARLIER are reused output objects filled in place every frame; the sound
     * suppliers read CRUISE and FOLD, so they always follow the latest frame.
     */
    private static final WormholeScript.Frame FOLD = new WormholeScript.Frame();
    private static final VoyageScript.Cruise CRUISE = new VoyageScript.Cruise();
    private static final VoyageScript.Cruise EARLIER = new VoyageScript.Cruise();
    /**
     * When 0 or more, flight time is pinned to this many milliseconds and the flight end is
     * ignored; -1 means the flight runs on the clock.
     */
    private static float heldFlight = -1;

    private VoyageScene() { }

    public static void receive(PodVoyageS2CPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        long now = Util.m_137550_();
        // The packet is the local player's own voyage when its voyager id matches the player's id.
        boolean self = mc.f_91074_ != null && p.voyager() == mc.f_91074_.m_19879_();

        switch (p.phase()) {
            // Phase 0 is a take-off: the act starts now for every viewer.
            case 0 -> {
                VoyageAct act = new VoyageAct(p, now);
                act.world = mc.f_91073_;
                PODS.put(p.pod(), act);
                if (self) {
                    // Clearing first drops any leftover arrival, fold and cue state before this
                    // act becomes the launch.
                    reset();
                    launch = act;
                    run++;
                    origin = mc.f_91073_ == null ? "overworld"
                            : mc.f_91073_.m_46472_().m_135782_().m_135815_();
                    int here = DomainClient.here();
                    universe = here >= 1 && here <= 12 ? here : 7;
                    if (act.far) {
                        // Fold seed from the low 8 bits of the destination hash, giving 0.37 to
                        // about 11.46; a masked hash of 46 gives 46 / 23 + 0.37 = 2.37.
                        float seed = (p.destination().hashCode() & 0xFF) / 23f + 0.37f;
                        fold = new WormholeScript(WormholeScript.Kind.VOYAGE,
                                VoyageScript.foldLength(act.flight, act.full()), seed);
                        // The look is built between the current domain and itself, so the tunnel
                        // colours stay in the home domain.
                        foldLook = WormholeView.Look.between(universe, universe, seed);
                        foldLook.plain = false;
                    }
                    mc.m_91300_().m_94919_();
                }
            }
            case 1 -> {
                // the own arrival waits with start 0 until the pod is on screen
                VoyageAct act = new VoyageAct(p, self ? 0 : now);
                // Landing act for any pod; other viewers start it at once, only the own arrival
                // starts at 0.
                act.world = mc.f_91073_;
                PODS.put(p.pod(), act);
                if (self) {
                    arrival = act;
                    arrivalReceived = now;
                    // An arrival with no known launch gets a launch started 10,000,000 ms ago, so
                    // the take-off is long past and stage() has a non-null launch to work from.
                    if (launch == null) {
                        launch = new VoyageAct(p, now - 10_000_000);
                        run++;
                    }
                }
            }
            // Any other phase ends the voyage: every act of that voyager is dropped whatever pod
            // it belongs to.
            default -> {
                PODS.values().removeIf(a -> a.voyager == p.voyager());
                if (self) {
                    reset();
                }
            }
        }
    }

    private static void reset() {
        launch = null;
        arrival = null;
        fold = null;
        flightCue = 0;
    }

    private enum Stage { NONE, TAKEOFF, FLIGHT, LANDING }

    /**
     * Derives the own stage from the clock and has side effects: it expires and resets the voyage,
     * and it fixes the start of a pending arrival, so callers see a consistent answer only through
     * this method.
     */
    private static Stage stage() {
        if (launch == null) {
            return Stage.NONE;
        }
        long now = Util.m_137550_();
        if (arrival == null) {
            float t = now - launch.start;
            // With no arrival and no held time, the voyage is dropped after take-off plus flight
            // plus 36 s; with length 3000 and flight 20000 that is 59000 ms after start.
            if (heldFlight < 0 && t > launch.length + launch.flight + ARRIVAL_WAIT_MS) {
                reset();
                return Stage.NONE;
            }
            return t < launch.length ? Stage.TAKEOFF : Stage.FLIGHT;
        }
        // Start 0 marks the own arrival still waiting for its pod.
        if (arrival.start == 0) {
            Minecraft mc = Minecraft.m_91087_();
            // Ready once a level exists, no screen is open, and the entity the player rides has
            // the arrival's pod id.
            boolean onScreen = mc.f_91073_ != null && mc.f_91080_ == null
                    && mc.f_91074_ != null && mc.f_91074_.m_20202_() != null
                    && mc.f_91074_.m_20202_().m_19879_() == arrival.pod;
            // Until ready, and for at most PENDING_MAX_MS, the flight picture is kept.
            if (!onScreen && now - arrivalReceived <= PENDING_MAX_MS) {
                return Stage.FLIGHT;
            }
            // The landing clock starts at the first call after the pod is ready or the wait ran
            // out.
            arrival.start = now;
        }
        if (now - arrival.start > arrival.length) {
            reset();
            return Stage.NONE;
        }
        return Stage.LANDING;
    }

    public static boolean active() {
        Stage stage = stage();
        // In flight the scene stops counting as active 3200 ms past the planned flight end unless
        // held, matching the 2500 ms hold plus 700 ms fade in flight(), even though stage() still
        // says FLIGHT while the arrival is awaited.
        if (stage == Stage.FLIGHT && heldFlight < 0 && launch != null
                && Util.m_137550_() - launch.start - launch.length - launch.flight > 3200) {
            return false;
        }
        return stage != Stage.NONE;
    }

    /**
     * Stage as a number: 0 none, 1 take-off, 2 flight, 3 landing.
     */
    public static int act() {
        return stage().ordinal();
    }

    public static void holdFlight(float ms) {
        heldFlight = ms;
    }

    /**
     * Builds a local take-off packet for the own player under PREVIEW_POD and feeds it through
     * receive(), so the preview sets up launch, run and fold exactly like a real voyage.
     */
    public static void previewFlight(String destination, boolean far, boolean full, float ms) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        // Mode 1 is the full voyage, 0 the short one; it also picks the launch and flight tick
        // counts.
        int mode = full ? 1 : 0;
        receive(new PodVoyageS2CPacket(0, mc.f_91074_.m_19879_(),
                PREVIEW_POD, destination, mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                160, mode, far, PodVoyage.launchTicks(mode), PodVoyage.flightTicks(mode, far), true));
        // Moving the start back by the take-off length plus 1000 ms puts the stage straight into
        // FLIGHT.
        launch.start = Util.m_137550_() - (long) launch.length - 1000;
        heldFlight = ms;
    }

    /**
     * Undoes previewFlight: frees the held time, drops the preview act and resets the own voyage.
     */
    public static void endPreview() {
        heldFlight = -1;
        PODS.remove(PREVIEW_POD);
        reset();
    }

    /**
     * True when the given entity is what the local player rides and an own voyage stage is
     * running.
     */
    public static boolean holding(Entity entity) {
        Minecraft mc = Minecraft.m_91087_();
        return launch != null && mc.f_91074_ != null
                && mc.f_91074_.m_20202_() == entity && stage() != Stage.NONE;
    }

    /**
     * Finds the act for a pod by its own id, or for a rider through the id of the entity it rides.
     */
    private static VoyageAct actOf(Entity entity) {
        VoyageAct act = PODS.get(entity.m_19879_());
        if (act == null && entity.m_20202_() != null) {
            act = PODS.get(entity.m_20202_().m_19879_());
        }
        return act;
    }

    /**
     * Height offset for the entity from its act, 0 when it has none.
     */
    public static double rise(Entity entity) {
        if (PODS.isEmpty()) {
            return 0;
        }
        VoyageAct act = actOf(entity);
        return act == null ? 0 : act.rise();
    }

    /**
     * Converts the door tick for the act's mode into milliseconds at 50 ms per tick, so a door
     * tick of 40 gives 2000 ms.
     */
    private static float doorAt(VoyageAct act) {
        return PodVoyage.doorTick(act.mode) * 50f;
    }

    /**
     * Decides whether an entity is kept out of the picture: a pod itself or the entity riding one.
     */
    public static boolean hides(Entity entity) {
        if (PODS.isEmpty()) {
            return false;
        }
        VoyageAct own = PODS.get(entity.m_19879_());
        if (own != null) {
            // A launching pod is hidden once its take-off length has passed and it has left for
            // flight.
            return own.launching() && own.age() > own.length;
        }
        Entity vehicle = entity.m_20202_();
        VoyageAct act = vehicle == null ? null : PODS.get(vehicle.m_19879_());
        if (act == null) {
            return false;
        }
        // A rider is hidden for the whole take-off.
        if (act.launching()) {
            return true;
        }
        // On a ground landing from above, a rider stays hidden while the landing is pending or
        // before the door time is reached.
        return act.ground && act.height > 0
                && (act.start == 0 || act.age() < doorAt(act));
    }

    /**
     * True when the block at the point is air.
     */
    private static boolean air(Level level, double x, double y, double z) {
        return level.m_8055_(BlockPos.m_274561_(x, y, z)).m_60795_();
    }

    /**
     * Camera point test: the spot, four neighbours 0.3 apart horizontally and one 0.3 above must
     * all be air; below is not tested, so a lens may sit just over the floor.
     */
    private static boolean lensFree(Level level, Vec3 at) {
        return air(level, at.f_82479_, at.f_82480_, at.f_82481_)
                && air(level, at.f_82479_ + 0.3, at.f_82480_, at.f_82481_)
                && air(level, at.f_82479_ - 0.3, at.f_82480_, at.f_82481_)
                && air(level, at.f_82479_, at.f_82480_, at.f_82481_ + 0.3)
                && air(level, at.f_82479_, at.f_82480_, at.f_82481_ - 0.3)
                && air(level, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_);
    }

    /**
     * Clip by block collision shapes only, ignoring fluids, so a line through water still counts
     * as seen.
     */
    private static boolean seen(Level level, Vec3 from, Vec3 to, Entity viewer) {
        HitResult hit = level.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Stricter clip using block outlines and any fluid.
     */
    private static boolean lineFree(Level level, Vec3 from, Vec3 to, Entity viewer) {
        HitResult hit = level.m_45547_(new ClipContext(from, to,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, viewer));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Tests a candidate camera looking at the point 1.1 above base, with push the fraction of the
     * way toward base used for a second lens check.
     */
    private static boolean viewOf(Level level, Vec3 at, Vec3 base, double push, Entity viewer) {
        Vec3 middle = base.m_82520_(0, 1.1, 0);
        Vec3 to = middle.m_82546_(at);
        double far = to.m_82553_();
        // Spots nearer than 2 blocks are rejected, as is any spot whose lens or pushed lens
        // position is not all air.
        if (far < 2 || !lensFree(level, at)
                || !lensFree(level, at.m_82520_((base.f_82479_ - at.f_82479_) * push, 0,
                        (base.f_82481_ - at.f_82481_) * push))) {
            return false;
        }
        // The target needs a collision-clear line; the first 3 blocks toward it must be outline
        // and fluid free (scale min(1, 3 / far), so at 6 blocks half the vector); and either the
        // point 1.9 up or the middle must be outline clear.
        return seen(level, at, middle, viewer)
                && lineFree(level, at, at.m_82549_(to.m_82490_(Math.min(1.0, 3.0 / far))), viewer)
                && (lineFree(level, at, base.m_82520_(0, 1.9, 0), viewer)
                || lineFree(level, at, middle, viewer));
    }

    /**
     * Looks for a close camera spot and a long-shot spot once per act, since spotsSought stays set
     * even when nothing was found; the results also fill the cameras() text.
     */
    private static void spots(VoyageAct act, double near, double eye, double push) {
        if (act.spotsSought) {
            return;
        }
        act.spotsSought = true;
        Minecraft mc = Minecraft.m_91087_();
        Level level = mc.f_91073_;
        Entity pod = level.m_6815_(act.pod);
        // Directions are measured from the pod's yaw, or from the player's when the pod entity is
        // not present.
        float facing = pod != null ? pod.m_146908_() : mc.f_91074_.m_146908_();
        Vec3 base = act.base;

        // close camera: first spot around the pod with a clear view of it
        search:
        for (double distance : new double[] { near, near * 0.72, near * 1.4 }) {
            // Side angles come first and straight ahead last; with near 5.6 the distances tried
            // are 5.6, 4.032 and 7.84.
            for (float off : new float[] { 38, -38, 72, -72, 125, -125, 180, 0 }) {
                Vec3 out = Vec3.m_82498_(0, facing + off).m_82490_(distance);
                double x = base.f_82479_ + out.f_82479_;
                double z = base.f_82481_ + out.f_82481_;
                int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                        Mth.m_14107_(x), Mth.m_14107_(z));
                // The heightmap ground is used only within 3 blocks of the base height, otherwise
                // the base height, so cliffs and overhangs do not lift the camera.
                double floor = Math.abs(ground - base.f_82480_) <= 3 ? ground : base.f_82480_;
                // Heights under eye are skipped; both callers pass an eye under 1.3, so eye, 1.3,
                // 1.9 and 2.6 are all tried in that order.
                for (double up : new double[] { eye, 1.3, 1.9, 2.6 }) {
                    if (up < eye) {
                        continue;
                    }
                    Vec3 at = new Vec3(x, floor + up, z);
                    if (viewOf(level, at, base, push, mc.f_91074_)) {
                        act.spotNear = at;
                        break search;
                    }
                }
            }
        }

        // long shot: ground far off with a clear line to the sky above the pod
        Vec3 high = base.m_82520_(0, 34, 0);
        // The long shot looks toward a point 34 above base, trying the farthest ring first in
        // eight directions 45 degrees apart from facing plus 25; the inner loop stops once a spot
        // is found.
        for (double distance : new double[] { 56, 42, 30 }) {
            for (int i = 0; i < 8 && act.spotFar == null; i++) {
                Vec3 out = Vec3.m_82498_(0, facing + 25 + i * 45).m_82490_(distance);
                int x = Mth.m_14107_(base.f_82479_ + out.f_82479_);
                int z = Mth.m_14107_(base.f_82481_ + out.f_82481_);
                // Columns failing the level's chunk check at x >> 4, z >> 4 are skipped before the
                // heightmap is read.
                if (!level.m_7232_(x >> 4, z >> 4)) {
                    continue;
                }
                int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
                // Ground more than 26 blocks above or below the base is not used.
                if (Math.abs(ground - base.f_82480_) > 26) {
                    continue;
                }
                // The camera sits at the block centre, 1.9 above the ground.
                Vec3 at = new Vec3(x + 0.5, ground + 1.9, z + 0.5);
                if (lensFree(level, at) && lineFree(level, at, high, mc.f_91074_)) {
                    act.spotFar = at;
                }
            }
        }
        // Fallback long shot: the near spot's horizontal offset stretched 2.6 times and raised 5,
        // so a near spot 4 blocks east gives a spot 10.4 east and 5 up.
        if (act.spotFar == null && act.spotNear != null) {
            Vec3 back = act.spotNear.m_82546_(base);
            Vec3 at = base.m_82520_(back.f_82479_ * 2.6, 5, back.f_82481_ * 2.6);
            if (lensFree(level, at) && lineFree(level, at, high, mc.f_91074_)) {
                act.spotFar = at;
            }
        }
        // Keeps a readable account of the chosen spots for cameras().
        cameras = String.format(Locale.ROOT,
                "%s of the pod at (%.1f, %.1f, %.1f): beside it %s; far off %s",
                act.launching() ? "take-off" : "landing", base.f_82479_, base.f_82480_, base.f_82481_,
                act.spotNear == null ? "NO PLACE WITH A CLEAR VIEW (the shot is taken from over the pod)"
                        : String.format(Locale.ROOT,
                        "at (%.1f, %.1f, %.1f), %.1f off and %.2f over the pod's base, in air, nothing within three blocks before the lens",
                        act.spotNear.f_82479_, act.spotNear.f_82480_, act.spotNear.f_82481_,
                        Math.sqrt((act.spotNear.f_82479_ - base.f_82479_) * (act.spotNear.f_82479_ - base.f_82479_)
                                + (act.spotNear.f_82481_ - base.f_82481_) * (act.spotNear.f_82481_ - base.f_82481_)),
                        act.spotNear.f_82480_ - base.f_82480_),
                act.spotFar == null ? "NO PLACE WITH A CLEAR VIEW OF THE SKY OVER IT (the long shot is taken from beside or over the pod)"
                        : String.format(Locale.ROOT, "at (%.1f, %.1f, %.1f), %.0f off",
                        act.spotFar.f_82479_, act.spotFar.f_82480_, act.spotFar.f_82481_,
                        act.spotFar.m_82554_(base)));
    }

    /**
     * Text from the latest spots() run, returned by cameras().
     */
    private static String cameras = "none looked for yet";

    public static String cameras() {
        return cameras;
    }

    /**
     * Pose at from aimed at target: yaw is atan2(-dx, dz), so a target along +z gives 0 and along
     * +x gives -90; pitch is the negated elevation, so looking up is negative.
     */
    private static WhisDepartureClient.Pose look(Vec3 from, Vec3 at) {
        Vec3 d = at.m_82546_(from);
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_,
                Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        return new WhisDepartureClient.Pose(from.f_82479_, from.f_82480_, from.f_82481_, yaw, pitch);
    }

    /**
     * Hand-held sway: three slow wobbles with distinct rates and phases, one per axis, scaled by
     * amount.
     */
    private static Vec3 unsteady(float ms, float amount) {
        return new Vec3(
                WormholeScript.wobble(ms, 0.031f, 0.047f, 0.3f) * amount,
                WormholeScript.wobble(ms, 0.037f, 0.053f, 1.9f) * amount,
                WormholeScript.wobble(ms, 0.029f, 0.043f, 3.1f) * amount);
    }

    /**
     * Horizontal unit direction from the pod base to the near spot; +x when there is no near spot
     * or it sits straight above the base.
     */
    private static Vec3 beside(VoyageAct act) {
        if (act.spotNear == null) {
            return new Vec3(1, 0, 0);
        }
        Vec3 out = act.spotNear.m_82546_(act.base);
        Vec3 flat = new Vec3(out.f_82479_, 0, out.f_82481_);
        return flat.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.m_82541_();
    }

    /**
     * Overhead shot from up blocks above the pod, first offset sideways by aside, then nearly
     * straight down at 0.06; returns null when both are blocked.
     */
    private static WhisDepartureClient.Pose above(Level level, VoyageAct act, Vec3 pod,
                                                  double aside, double up, float t, float hand,
                                                  Entity viewer) {
        Vec3 side = beside(act);
        // once the offset spot was blocked, only the nearly straight-down one is tried
        for (double s : new double[] { aside, 0.06 }) {
            // Once the offset spot was blocked, overhead stays set for this act.
            if (s == aside && act.overhead) {
                continue;
            }
            Vec3 eye = pod.m_82520_(side.f_82479_ * s, up, side.f_82481_ * s);
            // A spot counts as blocked when its lens is not all air or the line to 2.2 above the
            // pod, at half the offset, is not outline clear.
            if (!lensFree(level, eye) || !lineFree(level, eye,
                    pod.m_82520_(side.f_82479_ * s * 0.5, 2.2, side.f_82481_ * s * 0.5), viewer)) {
                act.overhead = true;
                continue;
            }
            // Aims just over the pod position with sway added to the eye.
            return look(eye.m_82549_(unsteady(t, hand)), pod.m_82520_(0, 0.4, 0));
        }
        return null;
    }

    /**
     * Cinematic pose for the current stage, or null when none applies; vanilla and partial are
     * used only to blend the end of a landing back to the player's view.
     */
    public static WhisDepartureClient.Pose camera(Vec3 vanilla, float partial) {
        Stage stage = stage();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return null;
        }

        if (stage == Stage.TAKEOFF) {
            VoyageAct act = launch;
            // Close spots for take-off: 5.6 out, eye at 0.75, lens check pushed 10% toward the
            // pod.
            spots(act, 5.6, 0.75, 0.1);
            VoyageScript.Lift f = act.lifting();
            float t = act.age();
            Vec3 pod = act.base.m_82520_(0, f.rise, 0);
            WhisDepartureClient.Pose shot = null;
            // Shot 1 is overhead, shot 2 the long shot from afar; other shots, or ones that
            // failed, fall to the close camera.
            if (f.shot == 1) {
                shot = above(mc.f_91073_, act, pod, 0.8, 9.5, t, 0.04f + 0.10f * f.shake, mc.f_91074_);
            } else if (f.shot == 2 && act.spotFar != null) {
                // Cloud height comes from the act's ringY when set, otherwise from
                // VoyageWorld.cloudLevel.
                double cloud = act.ringY != 0 ? act.ringY
                        : VoyageWorld.cloudLevel(mc.f_91073_, act.base, 140);
                // The long shot follows the pod only up to 16 above the cloud height and then
                // holds there.
                double up = Math.min(f.rise, cloud - act.base.f_82480_ + 16);
                shot = look(act.spotFar.m_82549_(unsteady(t, 0.015f)), act.base.m_82520_(0, up, 0));
            }
            // Close camera: moves in toward the pod by up to 10% of the spot's offset, eased from
            // 0 to the punch time.
            if (shot == null && act.spotNear != null) {
                Vec3 in = act.base.m_82546_(act.spotNear);
                float push = 0.10f * VoyageScript.smooth(t / Math.max(1,
                        VoyageScript.punchAt(act.length, act.full())));
                Vec3 eye = act.spotNear.m_82520_(in.f_82479_ * push, 0, in.f_82481_ * push)
                        .m_82549_(unsteady(t, 0.012f + 0.05f * f.shake));
                shot = look(eye, pod.m_82520_(0, 1.0, 0));
            }
            // The overhead shot is the last resort, unless it was already tried for shot 1.
            if (shot == null && f.shot != 1) {
                shot = above(mc.f_91073_, act, pod, 0.8, 9.5, t, 0.04f + 0.10f * f.shake, mc.f_91074_);
            }
            return shot;
        }

        if (stage == Stage.LANDING) {
            VoyageAct act = arrival;
            VoyageScript.Descent f = act.descending();
            // Shot -1 means the landing uses no cinematic camera.
            if (f.shot == -1) {
                return null;
            }
            // Landing spots sit farther out (8.5) and higher (eye 1.05) than take-off ones.
            spots(act, 8.5, 1.05, 0.14);
            float t = act.age();
            Vec3 pod = act.base.m_82520_(0, f.height, 0);
            WhisDepartureClient.Pose shot = null;
            // Shot 0 is the long shot; shot 2 avoids the overhead camera until every other shot
            // fails.
            if (f.shot == 0 && act.spotFar != null) {
                shot = look(act.spotFar.m_82549_(unsteady(t, 0.02f)), pod.m_82520_(0, 1.0, 0));
            }
            if (shot == null && f.shot != 2) {
                shot = above(mc.f_91073_, act, pod, 1.3, 12.0, t, 0.05f + 0.12f * f.shake, mc.f_91074_);
            }
            // Close camera pushes in by up to 14% over 2400 ms after the strike and shakes with
            // the landing jolt from then on.
            if (shot == null && act.spotNear != null) {
                Vec3 in = act.base.m_82546_(act.spotNear);
                float push = 0.14f * VoyageScript.smooth(f.sinceStrike / 2400f);
                float jolt = f.sinceStrike >= 0 ? 0.16f * f.shake : 0.02f;
                Vec3 eye = act.spotNear.m_82520_(in.f_82479_ * push, 0, in.f_82481_ * push)
                        .m_82549_(unsteady(t, jolt));
                // The aim follows the pod height, capped at 26, at 0.92 of it, so a pod 40 up is
                // aimed at 0.9 + 23.92 = 24.82 above base.
                shot = look(eye, act.base.m_82520_(0, 0.9 + Math.min(f.height, 26) * 0.92, 0));
            }
            // The overhead shot is the final fallback, so shot 2 still gets a picture when there
            // is no near spot.
            if (shot == null) {
                shot = above(mc.f_91073_, act, pod, 1.3, 12.0, t, 0.05f + 0.12f * f.shake, mc.f_91074_);
            }
            if (shot == null) {
                return null;
            }
            // A back value of 0 or less keeps the cinematic shot as it is.
            if (f.back <= 0) {
                return shot;
            }
            // blend back into the player's own view
            float b = f.back;
            // Position, yaw and pitch move toward the player's own view by fraction b, so b of
            // 0.25 keeps three quarters of the shot.
            Vec3 at = new Vec3(shot.x(), shot.y(), shot.z()).m_165921_(vanilla, b);
            return new WhisDepartureClient.Pose(at.f_82479_, at.f_82480_, at.f_82481_,
                    Mth.m_14189_(b, shot.yaw(), mc.f_91074_.m_5675_(partial)),
                    Mth.m_14179_(b, shot.pitch(), mc.f_91074_.m_5686_(partial)));
        }

        return null;
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        // Take-off and landing scale the vanilla field of view by the script's factor; flight
        // leaves it alone.
        Stage stage = stage();
        if (stage == Stage.TAKEOFF) {
            event.setFOV(event.getFOV() * launch.lifting().fov);
        } else if (stage == Stage.LANDING) {
            VoyageScript.Descent f = arrival.descending();
            if (f.shot != -1) {
                event.setFOV(event.getFOV() * f.fov);
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, at the end phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Called for its side effects, so an expired voyage resets even when nothing draws it.
        stage();
        if (PODS.isEmpty()) {
            return;
        }
        // Without a level every act is dropped.
        if (mc.f_91073_ == null) {
            PODS.clear();
            return;
        }
        long now = Util.m_137550_();

        Iterator<Map.Entry<Integer, VoyageAct>> it = PODS.entrySet().iterator();
        while (it.hasNext()) {
            VoyageAct a = it.next().getValue();
            // Acts from another level are dropped, except the own launch and arrival, which are
            // kept for when their level returns.
            if (a.world != mc.f_91073_) {
                if (a != launch && a != arrival) {
                    it.remove();
                }
                continue;
            }
            Entity pod = mc.f_91073_.m_6815_(a.pod);
            if (a.launching()) {
                // The own launch lives as long as stage() waits for arrival; others get 6000 ms
                // after flight, or only 2500 ms after take-off once their pod entity is gone.
                float life = a == launch
                        ? a.length + a.flight + ARRIVAL_WAIT_MS
                        : a.length + a.flight + 6000;
                if (a.age() > life || (pod == null && a != launch
                        && a.age() > a.length + 2500)) {
                    it.remove();
                } else if (!mc.m_91104_()) {
                    // World effects for this act; the callback lets them notice when a newer act
                    // replaces it.
                    VoyageWorld.launch(mc.f_91073_, a, pod, () -> PODS.get(a.pod) == a);
                }
            } else {
                // Pending landings do nothing; ones that are not the own arrival are dropped 6500
                // ms after the last own arrival packet.
                if (a.start == 0) {
                    if (a != arrival && now - arrivalReceived > PENDING_MAX_MS + 2000) {
                        it.remove();
                    }
                    continue;
                }
                // A landing act is kept 7600 ms past its length before removal.
                if (a.age() > a.length + 7000 + 600) {
                    it.remove();
                    continue;
                }
                if (!mc.m_91104_()) {
                    VoyageWorld.land(mc.f_91073_, a, pod, () -> PODS.get(a.pod) == a);
                }
            }
        }
    }

    @SubscribeEvent
    public static void light(RenderLevelStageEvent event) {
        // Draws pod lights once per frame, after particles, only while any act exists.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || PODS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        float partial = event.getPartialTick();

        // Only acts belonging to the current level are lit.
        for (VoyageAct act : PODS.values()) {
            if (act.world != level) {
                continue;
            }
            Entity pod = level.m_6815_(act.pod);
            if (act.launching()) {
                VoyageWorld.launchLight(pose, camera, act, pod, partial);
            } else {
                VoyageWorld.landLight(pose, camera, act, pod, partial, level);
            }
        }
    }

    /**
     * Picks the globe for a world path: none for space worlds, the canonical body for namek and
     * overworld, otherwise a generated planet.
     */
    private static Globe globe(String world) {
        if (world == null || "space".equals(world) || "deep_space".equals(world)) {
            return null;
        }
        CanonicalSolarSystem.Body home = switch (world) {
            case "namek" -> CanonicalSolarSystem.body(CanonicalSolarSystem.NAMEK_ID);
            case "overworld" -> CanonicalSolarSystem.body(4990360384047042373L);
            default -> null;
        };
        if (home != null) {
            return new Globe(home.id(), home.seed(), home.kind(), home.palette());
        }
        // Ground palette for other worlds, fixed for named ones and otherwise a hash bucket from 0
        // to 5, which floorMod keeps non-negative for negative hashes.
        int ground = switch (world) {
            case "sacredkaiplanet" -> 0;
            case "time_chamber" -> 2;
            case "cereal", "cereal_planet", "beerus", "beerus_planet",
                 "sparking_beerus" -> 3;
            case "otherworld" -> 5;
            default -> Math.floorMod(world.hashCode(), 6);
        };
        // The seed mixes the name hash by a multiply and shift, so each world name keeps the same
        // planet between runs.
        long seed = (world.hashCode() + 77L) * -7046029254386353131L;
        seed ^= seed >>> 29;
        // The id keeps the low 40 bits of the seed under a fixed high part, kind 0 for a planet.
        return new Globe(0x444D5A0000000000L ^ (seed & 0xFFFFFFFFFFL), seed, 0, ground);
    }

    /**
     * Paints the space background behind the flight: a near-black fill, then either the star-field
     * shader or the plain space picture.
     */
    private static void sky(GuiGraphics g, VoyageScript.Cruise f, String destination, float seconds) {
        g.m_280509_(0, 0, g.m_280182_(), g.m_280206_(), 0xFF020308);
        g.m_280262_();

        if (SpaceSky.on()) {
            ShaderInstance starfield = CinemaShaders.starfield;
            int[] tints = SpaceSky.colours(universe);
            starfield.m_173350_("Sampler0", SpaceNoise.texture());
            starfield.m_173356_("Visibility").m_5985_(1f);
            starfield.m_173356_("Time").m_5985_(CinemaShaders.time());
            CinemaShaders.rgb(starfield, "NebulaA", tints[0]);
            CinemaShaders.rgb(starfield, "NebulaB", tints[1]);
            // Seed vector from the domain, so domain 7 gives (7, 22, 37).
            starfield.m_173356_("Seed").m_5889_(universe * 1f, universe * 3f + 1, universe * 5f + 2);
            starfield.m_173356_("Richness").m_5985_(1f);

            // The sky turns with the cruise pitch and with yaw offset by 20 degrees.
            Matrix4f view = new Matrix4f()
                    .rotateX((float) Math.toRadians(f.skyPitch))
                    .rotateY((float) Math.toRadians(20.0f + f.skyYaw));
            CinemaShaders.skyPicture(view, LENS, starfield, CinemaShaders.Blend.ADD);
        } else {
            PodVoyageClient.plainSpace(null, 0.5f, 0.5f, 0, seconds);
        }
    }

    /**
     * Draws a star or planet at screen centre cx, cy; bodies under 0.6 pixels across are skipped.
     */
    private static void body(GuiGraphics g, Globe globe, float cx, float cy,
                             float radius, float starX, float starY, float seconds) {
        if (globe == null || radius < 0.6f) {
            return;
        }
        g.m_280262_();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        boolean star = globe.kind() == 4;
        Vec3 light = null;

        // The detailed renderer is tried first; when it reports nothing drawn, the plain gradient
        // disc below is used.
        if (SpaceVisuals.draws(globe.kind())) {
            if (!star) {
                // dark disc behind the planet
                BufferBuilder under = Shapes2D.begin(false);
                // A dark disc with a thin fading rim sits under the planet, hiding the stars
                // behind it.
                Shapes2D.band(under, m, cx, cy, 0, radius * 0.975f, 0, 1, 0, 1, 72);
                Shapes2D.band(under, m, cx, cy, radius * 0.975f, radius * 0.998f, 0, 1, 0, 0, 72);
                Shapes2D.finish(under);

                // Light direction points from the planet toward the star, with y flipped because
                // screen y grows downward, and tilted toward the viewer by -0.55 before
                // normalising.
                Vec3 to = new Vec3(starX - cx, -(starY - cy), 0);
                Vec3 flat = to.m_82556_() < 1.0E-6 ? new Vec3(-1, 0, 0) : to.m_82541_();
                light = new Vec3(flat.f_82479_, flat.f_82480_, -0.55).m_82541_();
            }
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, cy, 0);
            // The y flip puts the body's pose into y-up coordinates around its centre.
            g.m_280168_().m_85841_(1, -1, 1);
            boolean drawn = SpaceVisuals.skyBody(g.m_280168_(), globe.id(), globe.seed(),
                    globe.kind(), globe.palette(), radius, seconds * 20, light);
            g.m_280168_().m_85849_();
            if (drawn) {
                return;
            }
        }

        BufferBuilder plain = Shapes2D.begin(star);
        if (star) {
            Shapes2D.band(plain, m, cx, cy, 0, radius * 0.9f, 0xFFFFFF, 1, 0xFFE9B0, 0.9f, 40);
            // Plain star: bright core to 0.9 of the radius and a glow fading out to 4.5 times it.
            Shapes2D.band(plain, m, cx, cy, radius * 0.9f, radius * 4.5f, 0xFFD080, 0.5f, 0xFF9030, 0, 40);
        } else {
            // Plain planet hue is the seed mod 360 as a fraction of a turn, at fixed saturation
            // and brightness.
            int tint = Mth.m_14169_(Math.floorMod(globe.seed(), 360) / 360f, 0.45f, 0.75f);
            Shapes2D.band(plain, m, cx, cy, 0, radius * 0.985f, Shapes2D.mix(tint, 0xFFFFFF, 0.25f),
                    1, Shapes2D.shade(tint, 0.35f), 1, 72);
            Shapes2D.band(plain, m, cx, cy, radius * 0.985f, radius * 1.06f,
                    Shapes2D.mix(tint, 0xFFFFFF, 0.6f), 0.5f, tint, 0, 72);
        }
        Shapes2D.finish(plain);
    }

    /**
     * Full-screen entry glow centred on the pod; nothing is drawn when burn and heat are both at
     * or under 0.004.
     */
    private static void entry(GuiGraphics g, float burn, float heat, float cx, float cy) {
        if (burn <= 0.004f && heat <= 0.004f) {
            return;
        }
        g.m_280262_();
        ShaderInstance shader = TravelShaders.entry;
        // Without the shader, a flat fill from orange toward near-white by heat, with opacity 0.55
        // times burn plus heat, capped at 1.
        if (shader == null) {
            int rgb = Shapes2D.mix(0xFF8533, 0xFFF8F0, heat);
            g.m_280509_(0, 0, g.m_280182_(), g.m_280206_(),
                    Shapes2D.argb(Math.min(1f, 0.55f * burn + heat), rgb));
            g.m_280262_();
            return;
        }
        // Centre y is flipped into the shader's bottom-up coordinates.
        shader.m_173356_("Center").m_7971_(cx, 1f - cy);
        shader.m_173356_("Burn").m_5985_(Math.min(1f, burn));
        shader.m_173356_("Heat").m_5985_(Math.min(1f, heat));
        // Seeded by the voyage counter so each voyage's glow differs.
        shader.m_173356_("Seed").m_5985_(run * 1.7f);
        CinemaShaders.fullscreen(shader, CinemaShaders.Blend.ALPHA);
    }

    /**
     * Starts each flight sound once, stepping flightCue forward; looping sounds keep playing while
     * their condition holds, and the volume and pitch suppliers read the live CRUISE and FOLD
     * frames.
     */
    private static void flightSounds(float t, VoyageScript.Cruise f) {
        // Captured so loops from this voyage stop once run moves on.
        int mine = run;
        if (flightCue == 0) {
            CinemaSound.ui(UltraSounds.POD_WHOOSH, 1f, 0.9f);
            TravelSound.play(UltraSounds.TRAVEL_CRUISE,
                    () -> launch != null && run == mine && stage() == Stage.FLIGHT,
                    () -> 0.7f * CRUISE.hum, () -> 0.95f + 0.25f * CRUISE.entry);
            flightCue = 1;
        }
        // Cue 1 to 2: the wormhole mouth and tunnel loop once the fold begins, lasting while the
        // fold stage is at most 3.
        if (flightCue == 1 && f.fold >= 0) {
            CinemaSound.ui(UltraSounds.TRAVEL_MOUTH, 1.6f, 0.8f);
            TravelSound.play(UltraSounds.TRAVEL_TUNNEL,
                    () -> launch != null && run == mine && fold != null
                            && FOLD.stage <= 3 && CRUISE.fold >= 0,
                    () -> FOLD.rush * 0.8f, () -> 0.8f + 0.5f * FOLD.speed);
            flightCue = 2;
        }
        // Cue 2 to 3 when the fold exit starts.
        if (flightCue == 2 && f.foldExit >= 0) {
            CinemaSound.ui(UltraSounds.TRAVEL_EXIT, 1.3f, 0.9f);
            flightCue = 3;
        }
        // Atmosphere entry cue once entry exceeds 0.02, but not mid-fold; from cue 1 it jumps
        // straight to 4, so a flight without a fold skips the tunnel cues.
        if (flightCue < 4 && f.entry > 0.02f && flightCue != 2) {
            CinemaSound.ui(UltraSounds.POD_ENTRY, 1f, 1f);
            TravelSound.play(UltraSounds.TRAVEL_SHIELD,
                    () -> launch != null && run == mine && stage() == Stage.FLIGHT,
                    () -> 0.9f * CRUISE.entry * heard(), () -> 1f);
            flightCue = 4;
        }
    }

    /**
     * Volume factor for the shield loop: 1 until 1200 ms past the planned flight end, then fading
     * out over the next 1300 ms.
     */
    private static float heard() {
        if (launch == null) {
            return 0;
        }
        float over = Util.m_137550_() - launch.start - launch.length - launch.flight;
        return 1 - VoyageScript.smooth((over - 1200) / 1300f);
    }

    /**
     * Draws one flight frame at t milliseconds into the flight, filling CRUISE from the script and
     * painting back to front: sky, sun, home and destination bodies, trail, fold, entry glow,
     * engine glow, pod, fold overlay, fade and bars.
     */
    private static void flight(GuiGraphics g, int w, int h, float t) {
        VoyageAct act = launch;
        boolean full = act.full();
        VoyageScript.Cruise f = CRUISE;
        VoyageScript.cruise(t, act.flight, full, act.far, f);

        // A held flight never counts as past its end.
        float over = heldFlight >= 0 ? 0 : t - act.flight;
        // More than 2500 ms past the end only the entry glow and bars remain, fading out over 700
        // ms.
        if (over > 2500) {
            float left = 1 - VoyageScript.smooth((over - 2500) / 700f);
            entry(g, 0.8f * left, left, f.podX, f.podY);
            TravelHud.bars(g, left);
            return;
        }
        if (heldFlight < 0) {
            flightSounds(t, f);
        }

        float seconds = t / 1000f;
        // On the far side of a far voyage the sun is placed at a fixed spot and drawn as a
        // different star through a changed id and seed.
        boolean farSide = act.far && f.far;

        sky(g, f, act.destination, seconds);

        float starX = (farSide ? 0.3f + 0.02f * f.course : f.starX) * w;
        float starY = (farSide ? 0.19f : f.starY) * h;
        CanonicalSolarSystem.Body sun = CanonicalSolarSystem.body(CanonicalSolarSystem.SUN_ID);
        if (sun != null) {
            body(g, new Globe(farSide ? sun.id() ^ 0x5DEECE66DL : sun.id(),
                    farSide ? sun.seed() * 31 + 7 : sun.seed(), 4,
                    sun.palette()), starX, starY, f.starR * h, starX, starY, seconds);
        }
        body(g, globe(origin), f.homeX * w, f.homeY * h, f.homeR * h, starX, starY, seconds);
        body(g, globe(act.destination), f.destX * w, f.destY * h, f.destR * h, starX, starY, seconds);

        g.m_280262_();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();

        float podX = f.podX * w + WormholeScript.wobble(t, 0.0021f, 0.0034f, 0.7f) * h * 0.004f;
        float podY = f.podY * h + WormholeScript.wobble(t, 0.0017f, 0.0029f, 2.3f) * h * 0.004f;
        float scale = f.podSize * h;
        // Trail behind the pod, shown only while it is well off the axis and not deep in entry,
        // and faded by those amounts.
        if (f.onAxis < 0.35f && f.entry < 0.6f) {
            // trail drawn from the pod's earlier positions
            float there = (1 - f.onAxis / 0.35f) * (1 - f.entry / 0.6f) * (1 - f.fade);
            BufferBuilder wake = Shapes2D.begin(true);
            float lastX = podX;
            float lastY = podY - scale * 0.9f;
            for (int k = 1; k <= 16; k++) {
                // Up to 16 earlier samples, 90 ms apart for full voyages and 45 ms otherwise,
                // stopping before time 0.
                float before = t - k * (full ? 90f : 45f);
                if (before < 0) {
                    break;
                }
                VoyageScript.cruise(before, act.flight, full, act.far, EARLIER);
                // The trail stops at a sample from the other side of the voyage or one on the
                // axis, so it never joins across a jump.
                if (EARLIER.far != f.far || EARLIER.onAxis > 0.35f) {
                    break;
                }
                float x = EARLIER.podX * w - k * scale * 0.16f;
                float y = EARLIER.podY * h - EARLIER.podSize * h * 0.9f + k * scale * 0.1f;
                // Opacity falls linearly along the trail, from there * 0.5 at the pod to 0 at the
                // 16th sample.
                float a0 = there * 0.5f * (1 - (k - 1) / 16f);
                float a1 = there * 0.5f * (1 - k / 16f);
                Shapes2D.streak(wake, m, lastX, lastY, x, y,
                        scale * (0.34f - 0.015f * k), scale * (0.32f - 0.015f * k),
                        0xBFE3FF, a0, a1);
                lastX = x;
                lastY = y;
            }
            Shapes2D.finish(wake);
        }

        // The fold is drawn only for far voyages after the cruise fold began, and until the
        // wormhole reaches stage 5.
        boolean folding = fold != null && f.fold >= 0;
        if (folding) {
            fold.at(f.fold, f.foldExit, FOLD);
            folding = FOLD.stage < 5;
            if (folding) {
                WormholeView.picture(g, FOLD, foldLook, true, 0.7f * FOLD.fov, f.fold);
            }
        }

        entry(g, ENTRY_MOST * f.entry, f.white, f.podX, f.podY);

        g.m_280262_();
        m = g.m_280168_().m_85850_().m_252922_();
        // Engine strength is capped at 1.5 and dimmed by up to 60% as the white-out grows.
        float engine = Math.min(1.5f, f.engine) * (1 - 0.6f * f.white);
        // Product of two sines keeps the flicker between 0.72 and 1.0.
        float flicker = 0.86f + 0.14f * (float) Math.sin(t * 0.047f) * (float) Math.sin(t * 0.031f + 1);
        BufferBuilder glow = Shapes2D.begin(true);
        float gy = podY - scale * 0.95f;
        Shapes2D.band(glow, m, podX, gy, 0, scale * (1.5f + 1.3f * engine) * flicker,
                0xCFE8FF, 0.3f * engine, 0x5FA8FF, 0, 32);
        Shapes2D.band(glow, m, podX, gy, 0, scale * 0.7f * flicker,
                0xFFFFFF, 0.5f * engine, 0xCFE8FF, 0, 24);
        Shapes2D.finish(glow);
        if (PodPicture.ready()) {
            PodPicture.shimmer(g, podX - scale * 0.5f, podY + scale * 0.55f,
                    scale * 1.5f, scale * 1.5f, -0.55f, 0.83f, 0.8f * Math.min(1, engine));
        }
        // The engine light is added only when the pod picture itself was drawn; the roll combines
        // a slow wobble with the tunnel bend while folding.
        if (PodPicture.draw(g, podX, podY, scale, f.podHeading, f.podTilt,
                WormholeScript.wobble(t, 0.0013f, 0.0023f, 1.1f) * 4
                        + (folding ? FOLD.bendX * 4 : 0))) {
            PodPicture.engineLight(g, podX, podY, scale, 0xCFE8FF,
                    engine * (1 - f.entry) + 0.9f * f.entry);
            g.m_280262_();
        }

        if (folding) {
            WormholeView.pod(g, FOLD, foldLook, w, h, f.fold, false);
        }

        if (f.fade > 0.003f) {
            g.m_280509_(0, 0, w, h, Shapes2D.argb(f.fade, 0));
        }
        TravelHud.bars(g, f.bars);
        g.m_280262_();
    }

    /**
     * Screen overlay for the current stage; also called from withoutHud.
     */
    public static void draw(GuiGraphics g, int w, int h) {
        Stage stage = stage();
        if (stage == Stage.NONE) {
            return;
        }
        long now = Util.m_137550_();

        if (stage == Stage.TAKEOFF) {
            VoyageScript.Lift f = launch.lifting();
            PodPicture.prepare(g);
            // Heat shimmer 0.75 below the pod, off during the long shot.
            shimmerOf(g, w, h, launch, f.rise, -0.75, 1.2f, 0.5f, 0f, 1f,
                    f.shot == 2 ? 0 : 0.85f * Math.min(1, f.glow));
            // The flash is capped at 0.55 opacity and dimmed as the black fade grows.
            if (f.flash > 0.004f) {
                g.m_280509_(0, 0, w, h, Shapes2D.argb(Math.min(0.55f, f.flash * f.flash)
                        * (1 - f.black), 0xFFF6DC));
            }
            if (f.black > 0.004f) {
                g.m_280509_(0, 0, w, h, Shapes2D.argb(f.black, 0));
            }
            TravelHud.bars(g, f.bars);
            return;
        }

        if (stage == Stage.FLIGHT) {
            // Flight time counts from the end of take-off, unless held.
            flight(g, w, h, heldFlight >= 0 ? heldFlight : now - launch.start - launch.length);
            return;
        }

        VoyageScript.Descent f = arrival.descending();
        // Landing shimmer appears only after the strike in shot 2, fading over 4200 ms and with
        // the blend back.
        shimmerOf(g, w, h, arrival, f.height, 2.7, 0.85f, 1.1f, 0f, -1f,
                f.sinceStrike < 0 || f.shot != 2 ? 0
                        : 0.75f * (1 - VoyageScript.smooth(f.sinceStrike / 4200f)) * (1 - f.back));
        // The landing white-out reuses the entry glow near the screen centre.
        if (f.white > 0.004f) {
            entry(g, 0.8f * f.white, 0.7f * f.white, 0.5f, 0.53f);
        }
        TravelHud.bars(g, f.bars);
    }

    /**
     * Draws a shimmer at a world point above the act's base, sized from its apparent radius on
     * screen.
     */
    private static void shimmerOf(GuiGraphics g, int w, int h, VoyageAct act, float rise,
                                  double up, float wide, float tall, float flowX, float flowY,
                                  float strength) {
        if (strength <= 0.02f || act == null) {
            return;
        }
        Vec3 at = act.base.m_82520_(0, rise + up, 0);
        Vec3 on = CinemaShaders.project(at);
        float reach = CinemaShaders.apparentRadius(at, 1.5);
        // Skipped when the point does not project, lies outside the 0 to 1 depth range, or looks
        // smaller than 0.012.
        if (on == null || on.f_82481_ < 0 || on.f_82481_ > 1 || reach < 0.012f) {
            return;
        }
        // Projected y is flipped into screen coordinates.
        PodPicture.shimmer(g, (float) on.f_82479_ * w, (float) (1 - on.f_82480_) * h,
                reach * h * wide, reach * h * tall, flowX, flowY, strength);
    }

    // with the HUD hidden the overlay is drawn here instead
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void withoutHud(TickEvent.RenderTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs only after the frame, while an own launch exists, with the HUD hidden, no screen
        // open and a level loaded.
        if (event.phase == TickEvent.Phase.END && launch != null && mc.f_91066_.f_92062_
                && mc.f_91080_ == null && mc.f_91073_ != null) {
            // Model-view is reset to identity and moved to GUI depth, as a normal GUI pass would
            // have it.
            PoseStack view = RenderSystem.getModelViewStack();
            view.m_85836_();
            view.m_166856_();
            view.m_252880_(0, 0, 1000 - ForgeHooksClient.getGuiFarPlane());
            RenderSystem.applyModelViewMatrix();
            try {
                GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
                draw(g, g.m_280182_(), g.m_280206_());
                g.m_280262_();
            } finally {
                // Restored in finally so the model-view stack stays balanced even when drawing
                // throws.
                view.m_85849_();
                RenderSystem.applyModelViewMatrix();
            }
        }
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out drops every act, the own voyage and any held preview time.
        PODS.clear();
        reset();
        heldFlight = -1;
    }
}
