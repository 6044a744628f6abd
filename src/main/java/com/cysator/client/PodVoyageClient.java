/*
 * Plays the local player's Space Pod voyage as a three-stage show, and plays the launch and
 * landing effects of every pod this client can see. The network handler feeds receive. It files
 * each launch or arrival as a Show keyed by pod id in PODS. For the local player it also puts that
 * Show in the launch or arrival slot, and any other phase clears that voyager's shows. stage()
 * works out LAUNCHING, FLYING, LANDING or NONE from those two slots and the clock alone, and
 * clears them when a show runs out. The overlay, camera, FOV, input and render hooks therefore all
 * ask it instead of keeping a stage of their own. The client tick turns each Show in PODS into
 * particles and positional sounds, while rise and hidden lift or hide the pod entity in the world.
 * Whenever VoyageScene is active or answers a hook, its answer wins over this class's own show.
 */
package com.cysator.client;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.cysator.client.cinema.CinemaShaders;
import com.cysator.client.cinema.CinemaSound;
import com.cysator.client.space.SpaceVisuals;
import com.cysator.client.travel.TravelWitness;
import com.cysator.client.travel.VoyageScene;
import com.cysator.net.PodVoyageS2CPacket;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Client side of the Space Pod voyage: the launch shot, the flight cutscene towards the destination
 * and the landing shot for the local player, plus the per-pod particle and sound shows every watching
 * client plays.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class PodVoyageClient {

    /**
     * Length of the launch shot. stage() moves from LAUNCHING to FLYING once the launch show is
     * this old, and hidden() hides a launching pod after it.
     */
    private static final long LAUNCH_MS = 3_000L;

    /**
     * Length of the flight cutscene. flight() divides the flight time by this to get 0..1, and the
     * flight sound cues fire at fixed fractions of it.
     */
    private static final long FLIGHT_MS = 4_500L;

    /** How long a launched show waits, after launch and flight, for its arrival before giving up. */
    private static final long ARRIVAL_WAIT_MS = 36_000L;

    /**
     * How long a received arrival waits for the player to be seated in the arriving pod before the
     * landing starts anyway.
     */
    private static final long PENDING_MAX_MS = FLIGHT_MS;

    /**
     * Id of the voyage overlay. restingHud cancels every HUD overlay except the one registered
     * under this id, so the show's own drawing survives.
     */
    private static final ResourceLocation OVERLAY = ResourceLocation.fromNamespaceAndPath("cysator", "pod_voyage");

    /**
     * Shared source for camera shake and particle scatter, so these values differ on every run.
     */
    private static final Random RANDOM = new Random();

    private static final int STARS = 280;

    private static final float[] STAR_X = new float[STARS];

    private static final float[] STAR_Y = new float[STARS];

    private static final float[] STAR_DEPTH = new float[STARS];

    static {
        final Random random = new Random(7310L);
        for (int i = 0; i < STARS; i++) {
            STAR_X[i] = random.nextFloat();
            STAR_Y[i] = random.nextFloat();
            STAR_DEPTH[i] = random.nextFloat() * random.nextFloat();
        }
    }

    /** Show per pod entity id, for every voyage this client sees. */
    private static final Map<Integer, Show> PODS = new HashMap<>();

    /** The local player's launch show. */
    private static Show launch;

    /** The local player's arrival show. */
    private static Show arrival;

    /** When the arrival reached this client - bounds how long a pending show lives. */
    private static long arrivalReceived;

    /** Where the camera stands during the launch and landing shots; null means "recompute on first use". */
    private static Vec3 spot;

    /** The vanilla camera position when the return to the player's eyes began. */
    private static Vec3 returnFrom;

    private static float returnYaw;

    private static float returnPitch;

    /** The pod model drawn in the flight cutscene. */
    private static SpacePodEntity model;

    /** Which flight sound cue comes next. */
    private static int flightCue;

    /**
     * One voyage as a packet described it, plus mutable playback state. The same instance can sit
     * in PODS and in the launch or arrival slot, so when stage() writes start on the local
     * arrival, the tick loop sees it too.
     */
    private static final class Show {

        /**
         * 0 for a launch and 1 for an arrival; receive never stores any other phase.
         */
        final int phase;

        /**
         * Entity id of the travelling player; an end packet removes every show whose voyager
         * matches.
         */
        final int voyager;

        /**
         * Entity id of the pod. It is the key in PODS and the id that showFor and the tick look
         * up.
         */
        final int pod;

        /**
         * Destination id; flight() takes its palette, globe, caption and shader seed from the
         * launch's value.
         */
        final String destination;

        /**
         * Pad position from the packet. Camera targets and followed engine sounds are offsets from
         * it, while the tick's particles use the live entity position.
         */
        final Vec3 base;

        /**
         * Climb or descent height in blocks. An arrival with height 0 gets no descent camera, FOV
         * change or effects, and its landing lasts only 950 ms.
         */
        final int height;

        /**
         * Clock value the show began at. 0 marks a local arrival still waiting for the player to
         * be seated, and stage() fills it in.
         */
        long start;

        /**
         * Next sound or effect cue in the tick loop. It moves one step at a time, so each cue
         * fires once and in order.
         */
        int cue;

        /**
         * start is passed in rather than read here because receive gives a local arrival 0, so it
         * begins pending.
         */
        Show(final PodVoyageS2CPacket packet, final long start) {
            this.phase = packet.phase();
            this.voyager = packet.voyager();
            this.pod = packet.pod();
            this.destination = packet.destination();
            this.base = new Vec3(packet.x(), packet.y(), packet.z());
            this.height = packet.height();
            this.start = start;
        }

        /**
         * Time since start, held at 0 while start is 0, so rise, fov and draw treat a pending
         * arrival as not yet begun.
         */
        long age() {
            return this.start == 0L ? 0L : Util.m_137550_() - this.start;
        }
    }

    private PodVoyageClient() {
    }

    /** The one doorway the network handler feeds. */
    public static void receive(final PodVoyageS2CPacket packet) {
        final Minecraft mc = Minecraft.m_91087_();
        final long now = Util.m_137550_();
        // self is false when no local player exists, so such packets only feed PODS.
        final boolean self = mc.f_91074_ != null && packet.voyager() == mc.f_91074_.m_19879_();

        // The end phase always reaches the scene and still clears the shows below; any other
        // non-cinematic packet belongs to the scene alone.
        if (packet.phase() == 2) {
            VoyageScene.receive(packet);
        } else if (packet.mode() != 2) {
            VoyageScene.receive(packet);
            return;
        }

        switch (packet.phase()) {
            case 0 -> {
                // A launch starts now for every watcher. For the local player, reset() first drops
                // any earlier arrival, camera spot, model and flight cue, so the new voyage starts
                // clean.
                final Show show = new Show(packet, now);
                PODS.put(packet.pod(), show);
                if (self) {
                    reset();
                    launch = show;
                }
            }
            case 1 -> {
                final Show show = new Show(packet, self ? 0L : now); // the local wait is measured from receipt
                PODS.put(packet.pod(), show);
                if (self) {
                    // Keeping the same Show here lets stage() start the landing just by writing
                    // its start field.
                    arrival = show;
                    arrivalReceived = now;
                    spot = null; // re-scan for the landing site

                    // No launch show came before: synthesize a finished departure so the landing
                    // never waits for a flight that will not happen.
                    if (launch == null) {
                        // Backdating the start by 3000 + 4500 ms puts this launch at the end of
                        // its flight. stage() then never returns NONE for lack of a launch, and
                        // during the pending wait draw() shows the held white rather than the
                        // flight.
                        launch = new Show(packet, now - LAUNCH_MS - FLIGHT_MS);
                    }
                }
            }
            default -> {
                // Matches on voyager, not pod, so one end packet clears both the launch and the
                // arrival show of that player.
                PODS.values().removeIf(each -> each.voyager == packet.voyager());
                if (self) {
                    reset();
                }
            }
        }
    }

    /**
     * Clears only the local player's slots and camera state. PODS is left alone so the world
     * effects keep playing, and loggingOut clears it separately.
     */
    private static void reset() {
        launch = null;
        arrival = null;
        spot = null;
        returnFrom = null;
        model = null;
        flightCue = 0;
    }

    private enum Stage { NONE, LAUNCHING, FLYING, LANDING }

    /**
     * Besides answering, this method changes state: it starts a pending arrival and resets
     * everything when a show has run out. Every caller therefore settles the timeline, and the
     * tick calls it once per tick even when nothing reads the result.
     */
    private static Stage stage() {
        if (launch == null) {
            return Stage.NONE;
        }
        final long now = Util.m_137550_();

        if (arrival == null) {
            final long t = now - launch.start;
            // With no arrival the launch lives 3000 + 4500 + 36 000 = 43 500 ms. For example it is
            // LAUNCHING at 2000 ms, FLYING at 5000 ms and cleared after 43 500 ms.
            if (t > LAUNCH_MS + FLIGHT_MS + ARRIVAL_WAIT_MS) {
                reset(); // the arrival never came
                return Stage.NONE;
            }
            return t < LAUNCH_MS ? Stage.LAUNCHING : Stage.FLYING;
        }
        // A pending arrival stays FLYING until the player sits in pod arrival.pod with no screen
        // open, or until 4500 ms have passed since it was received.
        if (arrival.start == 0L) {
            final Minecraft mc = Minecraft.m_91087_();
            final boolean onScreen = mc.f_91073_ != null && mc.f_91080_ == null && mc.f_91074_ != null
                    && mc.f_91074_.m_20202_() != null && mc.f_91074_.m_20202_().m_19879_() == arrival.pod;
            // The landing starts once the player sits in the arriving pod with no screen open,
            // or when the wait runs out.
            if (!onScreen && now - arrivalReceived <= PENDING_MAX_MS) {
                return Stage.FLYING; // keep the flight on screen until the landing can start
            }
            // From here on age() counts, so rise(), the landing camera, the FOV and the white fade
            // all time themselves from this moment.
            arrival.start = now;
        }
        // A landing that has outlived its length clears the whole local state, which also ends
        // filming().
        if (now - arrival.start > landingLength()) {
            reset(); // the landing has played out
            return Stage.NONE;
        }
        return Stage.LANDING;
    }

    private static long landingLength() {
        // 4400 ms is the camera's 2700 ms descent, 1000 ms settle and 700 ms glide back. With no
        // height there is no shot, and 950 ms covers the 650 ms fade of the held white.
        return arrival.height > 0 ? 4_400L : 950L;
    }

    // ===== Render gates =====

    /** Whether the local player's show holds the pod the player rides. */
    public static boolean holding(final Entity entity) {
        // A scene that holds the entity wins. Otherwise only the entity returned by the local
        // player's m_20202_ counts, and only while a stage is running.
        if (VoyageScene.holding(entity)) {
            return true;
        }
        final Minecraft mc = Minecraft.m_91087_();
        return stage() != Stage.NONE && mc.f_91074_ != null && mc.f_91074_.m_20202_() == entity;
    }

    /**
     * Looks up the entity's own id first, then the id of its m_20202_ entity, so the pod and the
     * player in it both map to the pod's show. Returns null when neither has one.
     */
    private static Show showFor(final Entity entity) {
        Show show = PODS.get(entity.m_19879_());
        if (show == null && entity.m_20202_() != null) {
            show = PODS.get(entity.m_20202_().m_19879_());
        }
        return show;
    }

    /**
     * Offset in blocks that this show adds above the pad, worked out from age() alone, so every
     * watcher draws the same curve.
     */
    private static double rise(final Show show) {
        final long t = show.age();
        if (show.phase == 0) {
            // The climb tops out at height − 1, kept between 0 and 160 blocks; for example height
            // 100 gives 99.
            final double climbTop = Math.min(160, Math.max(0, show.height - 1));
            // Through the first 750 ms the offset only wobbles between 0 and 0.06 blocks.
            if (t < 750L) {
                // The ignition shake before the climb.
                return 0.03D + 0.03D * Math.sin(t * 0.09D);
            }
            // u runs from 0 to 1 over 750..3000 ms, and the power 2.3 makes the climb start
            // slowly. At t = 1875 ms, u = 0.5 and a 99-block climb is about 99 × 0.203 ≈ 20.1
            // blocks up.
            final double u = Math.min(1.0D, (t - 750L) / 2_250.0D);
            return climbTop * Math.pow(u, 2.3D) + 0.03D;
        }
        // Arrival descends from its height onto the pad over 2.7 s.
        if (show.start == 0L) {
            // A pending local arrival hangs at full height until stage() starts it.
            return show.height; // still waiting at the top
        }
        // easeOut makes the drop fast at first and gentle near the pad. At 1350 ms easeOut(0.5) =
        // 0.875, so a 100-block descent is 12.5 blocks up, and at 2700 ms it reaches 0.
        return show.height * (1.0D - easeOut(t / 2_700.0F));
    }

    /** The pod's visual offset above its entity position for this frame. */
    public static double rise(final Entity entity) {
        // Adds the scene's offset to this class's own, so both can lift the same entity. The
        // isEmpty check skips the map lookups when no show is running.
        final double acts = VoyageScene.rise(entity);
        if (PODS.isEmpty()) {
            return acts;
        }
        final Show show = showFor(entity);
        return show == null ? acts : acts + rise(show);
    }

    /** Whether the entity is hidden: by the other voyage shows, or once a launch has left the frame. */
    public static boolean hidden(final Entity entity) {
        if (PodJumpClient.hides(entity) || TravelWitness.hides(entity) || VoyageScene.hides(entity)) {
            return true;
        }
        if (PODS.isEmpty()) {
            return false;
        }
        final Show show = showFor(entity);
        // Only launches hide, and only after 3000 ms, when the climb has reached its top; arrivals
        // never hide here. Because showFor also matches through m_20202_, the rider is hidden
        // along with the pod.
        return show != null && show.phase == 0 && show.age() > LAUNCH_MS;
    }

    // ===== Camera =====

    /** Whether a camera can stand at the spot: no collision and no fluid there. */
    private static boolean free(final Level level, final Vec3 at) {
        // Tests only the one block the point falls in, so a camera at eye height can still have a
        // solid block just above it.
        final BlockPos pos = BlockPos.m_274446_(at);
        final BlockState state = level.m_8055_(pos);
        return state.m_60812_(level, pos).m_83281_() && state.m_60819_().m_76178_();
    }

    /**
     * True when a collider ray from from to to hits no block. Fluids are ignored by the ray, so
     * free() is what rejects spots in fluid.
     */
    private static boolean seen(final Level level, final Vec3 from, final Vec3 to, final Entity viewer) {
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer))
                .m_6662_() == HitResult.Type.MISS;
    }

    /**
     * A camera spot near the pod that sees both the pod and the sky above it, tried on two rings of
     * eight directions ahead of the facing; falls back to a spot behind and above the pod.
     */
    private static Vec3 pickSpot(final Vec3 base, final float facing, final int sky) {
        final Minecraft mc = Minecraft.m_91087_();
        final Level level = mc.f_91073_;
        final Vec3 pod = base.m_82520_(0.0D, 1.0D, 0.0D);
        // The sky test aims 4 to 40 blocks above the pad (the height clamped to that range), so a
        // 100-block launch is still only checked 40 blocks up.
        final Vec3 up = base.m_82520_(0.0D, Math.max(4, Math.min(40, sky)), 0.0D);
        // The whole 12-block ring is tried before the 8-block ring, so a nearer spot is used only
        // when no far one works.
        for (final double distance : new double[]{12.0D, 8.0D}) {
            for (int i = 0; i < 8; i++) {
                // The first candidate sits 30° past the facing and the rest follow in 45° steps.
                // Facing 0 at distance 12 gives x = base.x − 6 and z ≈ base.z + 10.4.
                final double angle = Math.toRadians(facing + 30.0D + i * 45.0D);
                final double x = base.f_82479_ - Math.sin(angle) * distance;
                final double z = base.f_82481_ + Math.cos(angle) * distance;
                final int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, Mth.m_14107_(x), Mth.m_14107_(z));
                // Eye height above the ground there, unless the ground is far off the pad's level.
                final double y = Math.abs(ground - base.f_82480_) <= 5.0D ? ground + 1.7D : base.f_82480_ + 1.7D;
                // Where the ground at the candidate lies more than 5 blocks from the pad's level,
                // the eye keeps the pad's own height instead.
                final Vec3 eye = new Vec3(x, y, z);
                // The first spot that is open and sees both the pod's middle and the sky point
                // wins. That costs up to 16 candidates, each with one block test and two ray
                // casts.
                if (free(level, eye) && seen(level, eye, pod, mc.f_91074_) && seen(level, eye, up, mc.f_91074_)) {
                    return eye;
                }
            }
        }
        final double angle = Math.toRadians(facing);
        // Fallback: 6 blocks along (sin, −cos) of the facing and 4 blocks up. This spot is not
        // checked for blocks or sight.
        return base.m_82520_(Math.sin(angle) * 6.0D, 4.0D, -Math.cos(angle) * 6.0D);
    }

    /**
     * A target straight along +z gives yaw 0, one along +x gives yaw −90, and a target above gives
     * a negative pitch; d = (0, 5, 5) gives pitch −45.
     */
    private static WhisDepartureClient.Pose look(final Vec3 from, final Vec3 at) {
        final Vec3 d = at.m_82546_(from);
        final float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        final float pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_,
                Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        return new WhisDepartureClient.Pose(from.f_82479_, from.f_82480_, from.f_82481_, yaw, pitch);
    }

    /** The camera pose for this frame, or null to keep the vanilla camera. */
    public static WhisDepartureClient.Pose camera(final Vec3 vanilla, final float partial) {
        // A scene camera wins outright. Otherwise stage() runs before the player and level checks,
        // so its timeouts still take effect.
        final WhisDepartureClient.Pose acts = VoyageScene.camera(vanilla, partial);
        if (acts != null) {
            return acts;
        }
        final Stage stage = stage();
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return null;
        }
        if (stage == Stage.LAUNCHING) {
            // The spot is picked once per shot and kept. receive nulls it for the landing, so it
            // is picked again around the arrival pad.
            if (spot == null) {
                spot = pickSpot(launch.base, mc.f_91074_.m_146908_(), launch.height);
            }
            final long t = launch.age();
            // The camera shakes through the ignition and the start of the climb.
            Vec3 shake = Vec3.f_82478_;
            // Shake strength is 0.03 through ignition, then 0.07 falling linearly to 0 at 1650 ms.
            // At 1200 ms it is 0.07 × 0.5 = 0.035 blocks of Gaussian jitter per axis, drawn fresh
            // each frame.
            if (t < 1_650L) {
                final float k = t < 750L ? 0.03F : 0.07F * (1.0F - (t - 750L) / 900.0F);
                shake = new Vec3(RANDOM.nextGaussian() * k, RANDOM.nextGaussian() * k, RANDOM.nextGaussian() * k);
            }
            // Aims 0.9 blocks above the pad plus the current rise, so the camera tracks the
            // climbing pod.
            return look(spot.m_82549_(shake), launch.base.m_82520_(0.0D, 0.9D + rise(launch), 0.0D));
        }
        if (stage == Stage.LANDING && arrival.height > 0) {
            if (spot == null) {
                // Turning the facing by 180° starts the landing search on the other side from
                // where the launch search started.
                spot = pickSpot(arrival.base, mc.f_91074_.m_146908_() + 180.0F, arrival.height);
            }
            final long t = arrival.age();
            final WhisDepartureClient.Pose shot = look(spot, arrival.base.m_82520_(0.0D, 0.9D + rise(arrival), 0.0D));
            // Descent, a settle, then the camera glides back to the player's eyes.
            final long back = t - 2_700L - 1_000L;
            if (back <= 0L) {
                return shot;
            }
            // back is the time past 3700 ms. At 4050 ms, back = 350 and b = ease(0.5) = 0.5,
            // halfway from the shot to the eyes; b reaches 1 at 4400 ms, when the landing ends.
            final float b = ease(back / 700.0F);
            if (returnFrom == null) {
                returnFrom = vanilla;
                returnYaw = mc.f_91074_.m_5675_(partial);
                returnPitch = mc.f_91074_.m_5686_(partial);
            }
            // Mixes the shot toward this frame's vanilla position and the player's current angles
            // with weight b, so the glide ends on the live view even if the player turned.
            final Vec3 at = new Vec3(shot.x(), shot.y(), shot.z()).m_165921_(vanilla, b);
            return new WhisDepartureClient.Pose(at.f_82479_, at.f_82480_, at.f_82481_,
                    Mth.m_14189_(b, shot.yaw(), mc.f_91074_.m_5675_(partial)),
                    Mth.m_14179_(b, shot.pitch(), mc.f_91074_.m_5686_(partial)));
        }
        // The flight, the pending wait and landings with height 0 keep the vanilla camera, which
        // the overlay covers anyway.
        return null;
    }

    // ===== Helpers =====

    private static float ease(final float x) {
        // Smoothstep after Shapes2D.clamp; ease(0.5) = 0.5, and the slope is flat at both ends.
        final float c = Shapes2D.clamp(x);
        return c * c * (3.0F - 2.0F * c);
    }

    /**
     * Cubic ease-out: easeOut(0.5) = 1 − 0.5³ = 0.875.
     */
    private static float easeOut(final float x) {
        final float c = 1.0F - Shapes2D.clamp(x);
        return 1.0F - c * c * c;
    }

    /** Planet colours per destination; null for open space. */
    private static Palette palette(final String destination) {
        // The arguments follow Palette's order: two ocean colours, two land colours, sea and cloud
        // amounts, air colour, and polar caps. "space" returns null, which turns the planet off in
        // flight() and plainSpace().
        return switch (destination) {
            case "space" -> null;
            case "overworld" -> new Palette(0x1F4F9A, 0x3477C8, 0x4F8F3A, 0x9C8B5A, 0.52F, 1.0F, 0x8CC4FF, true);
            case "namek" -> new Palette(0x2C8C84, 0x46B5A6, 0x6CC24A, 0xA8D86A, 0.50F, 0.6F, 0xA4F7D0, false);
            case "otherworld" -> new Palette(0xE6A93A, 0xF3C860, 0xFBE6A6, 0xFFF4D0, 0.45F, 0.9F, 0xFFE3A0, false);
            case "sacredkaiplanet" -> new Palette(0x5E9BD8, 0x8CC0EE, 0x7CC96B, 0xF1B7D2, 0.48F, 0.7F, 0xE0F2FF, false);
            case "cereal" -> new Palette(0x3D2E66, 0x5A4690, 0x8C6BB1, 0xC2A3E0, 0.50F, 0.4F, 0xC9A7FF, false);
            case "beerus", "sparking_beerus" -> new Palette(0x4A2F7A, 0x6B4AA8, 0x9B6FC4, 0xE39A57, 0.46F, 0.5F, 0xE6B8FF, false);
            case "time_chamber" -> new Palette(0xE9EDF5, 0xF6F8FC, 0xFFFFFF, 0xE2E6EE, 0.50F, 0.0F, 0xFFFFFF, false);
            default -> {
                // Unknown destinations get stable colours derived from their id.
                final float h = (destination.hashCode() & 0xFFFF) / 65535.0F;
                // Hue comes from the low 16 bits of the id's hash scaled to 0..1. The land colours
                // shift it by 0.12 and 0.2, wrapped with % 1, so the same id always gets the same
                // colours.
                yield new Palette(
                        Mth.m_14169_(h, 0.60F, 0.45F), Mth.m_14169_(h, 0.50F, 0.65F),
                        Mth.m_14169_((h + 0.12F) % 1.0F, 0.50F, 0.70F), Mth.m_14169_((h + 0.2F) % 1.0F, 0.35F, 0.85F),
                        0.5F, 0.6F, Mth.m_14169_(h, 0.30F, 1.0F), false);
            }
        };
    }

    /**
     * The globe drawn by {@link SpaceVisuals} for a destination, or null for open space. Earth and
     * Namek use their {@link CanonicalSolarSystem} bodies; other destinations get a stable hashed globe.
     */
    private record Globe(long id, long seed, int kind, int palette) {
    }

    /**
     * Returns null only for "space". flight() uses the result only when SpaceVisuals.draws accepts
     * its kind.
     */
    private static Globe globe(final String destination) {
        if ("space".equals(destination)) {
            return null;
        }
        // Only overworld and namek map to a CanonicalSolarSystem body; every other id falls
        // through to a generated Globe.
        final CanonicalSolarSystem.Body home = switch (destination) {
            case "overworld" -> CanonicalSolarSystem.body(4990360384047042373L);
            case "namek" -> CanonicalSolarSystem.body(CanonicalSolarSystem.NAMEK_ID);
            default -> null;
        };
        if (home != null) {
            return new Globe(home.id(), home.seed(), home.kind(), home.palette());
        }
        // ground becomes the Globe's palette index. Unknown ids get 0..5 from floorMod, which
        // stays non-negative for negative hashes.
        final int ground = switch (destination) {
            case "sacredkaiplanet" -> 0;
            case "otherworld" -> 5;
            case "cereal", "beerus", "sparking_beerus" -> 3;
            case "time_chamber" -> 2;
            default -> Math.floorMod(destination.hashCode(), 6);
        };
        // A stable seed per destination; the id keeps its low 40 bits under a fixed prefix.
        long seed = (destination.hashCode() + 77L) * 0x9E3779B97F4A7C15L;
        // Folding the high bits down mixes them into the low 40 bits that the id keeps.
        seed ^= seed >>> 29;
        // Every generated globe has kind 0, so whether it is drawn rests on SpaceVisuals.draws(0).
        return new Globe(0x444D5A00_00000000L ^ (seed & 0xFFFFFFFFFFL), seed, 0, ground);
    }

    /**
     * Linear search over the client destination list, where the first matching id wins. It uses
     * m_237115_ when translate() is set and m_237113_ otherwise, and an unlisted id is shown as
     * its raw text.
     */
    private static Component destinationName(final String id) {
        for (final SpacePodDestinationDefinition definition : SpacePodDestinationRegistry.getClientDestinations()) {
            if (id.equals(definition.id())) {
                return definition.translate()
                        ? Component.m_237115_(definition.name()) : Component.m_237113_(definition.name());
            }
        }
        return Component.m_237113_(id);
    }

    // ===== The pod, drawn in full =====

    private static SpacePodEntity model() {
        // Built once and reused on every frame. It needs a level, so until one exists it stays
        // null and drawPod draws nothing; reset() drops it, so each voyage builds a fresh one.
        final Minecraft mc = Minecraft.m_91087_();
        if (model == null && mc.f_91073_ != null) {
            model = new SpacePodEntity(MainEntities.SPACE_POD.get(), mc.f_91073_);
            model.setOpenNave(false);
        }
        return model;
    }

    /** Draws the pod model on screen through the inventory entity renderer. */
    private static void drawPod(final GuiGraphics g, final float x, final float y, final float scale,
                                final float heading, final float tilt) {
        final SpacePodEntity pod = model();
        // Scales below 1 are skipped, since the int cast below would turn them into 0.
        if (pod == null || scale < 1.0F) {
            return;
        }
        // Each of these orientation fields, current and previous, is overwritten on every call, so
        // the model shows heading and carries nothing over from an earlier frame.
        pod.f_20883_ = heading;
        pod.f_20884_ = heading;
        pod.f_20885_ = heading;
        pod.f_20886_ = heading;
        pod.m_146922_(heading);
        pod.f_19859_ = heading;
        pod.m_146926_(0.0F);
        pod.f_19860_ = 0.0F;
        // Clear the depth buffer so the model draws cleanly over the GUI.
        RenderSystem.clear(256, Minecraft.f_91002_);
        // Depth testing on a freshly cleared depth buffer lets the model hide its own back faces
        // without being hidden by the GUI.
        RenderSystem.enableDepthTest();
        // The half turn about Z flips the model to suit the GUI's downward y axis, then tilt in
        // degrees leans it about X; the flight passes −12.
        final Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI)
                .rotateX((float) Math.toRadians(tilt));
        InventoryScreen.m_280432_(g, (int) x, (int) y, (int) scale, pose, null, pod);
        // Depth testing is switched off again so the 2D fills that follow draw over the model.
        RenderSystem.disableDepthTest();
    }

    // ===== The flight =====

    private static void flight(final GuiGraphics g, final int w, final int h, final long t) {
        // u is the flight's progress from 0 to 1 (t / 4500); every effect below is keyed to
        // fractions of it.
        final float u = t / (float) FLIGHT_MS;
        final Palette p = palette(launch.destination);
        g.m_280262_();
        final Matrix4f m = g.m_280168_().m_85850_().m_252922_();

        final float warp = Shapes2D.clamp((u - 0.5F) / 0.4F);        // stars streak from 0.5 on
        final float approach = ease(Math.min(1.0F, u / 0.82F));      // the planet swells to 0.82
        final float dive = Shapes2D.clamp((u - 0.8F) / 0.2F);        // ...then the dive into it

        final ShaderInstance shader = CinemaShaders.space;
        if (shader != null) {
            // The radius grows from 0.035 to 0.85 along approach², then up to 3.6× through the
            // dive. At u = 1 it is 0.85 × 3.6 = 3.06, well past the screen's edge.
            final float r = Mth.m_14179_(approach * approach, 0.035F, 0.85F) * (1.0F + 2.6F * dive * dive);
            // The centre drifts from 0.84 to 0.7 across while approaching, then moves to the
            // screen centre 0.5 in the dive; cy goes from 0.6 to 0.5.
            final float cx = Mth.m_14179_(dive, Mth.m_14179_(approach, 0.84F, 0.7F), 0.5F);
            final float cy = Mth.m_14179_(dive, 0.6F, 0.5F);

            // Where SpaceVisuals can draw the destination's globe, it replaces the shader's planet.
            final Globe world = globe(launch.destination);
            final boolean real = world != null && SpaceVisuals.draws(world.kind());

            shader.m_173356_("Warp").m_5985_(warp);
            // When SpaceVisuals draws the globe, the shader's own dive effect is switched off and
            // the separate glow below takes its place.
            shader.m_173356_("Dive").m_5985_(real ? 0.0F : dive);
            shader.m_173356_("PlanetCenter").m_7971_(cx, cy);
            shader.m_173356_("PlanetRadius").m_5985_(r);
            shader.m_173356_("HasPlanet").m_5985_(p != null && !real ? 1.0F : 0.0F);
            // Spin is 0.00009 per millisecond, the same rate as plainSpace's 0.09 per second.
            shader.m_173356_("Spin").m_5985_(t * 0.00009F);
            // Seed is the low byte of the id's hash divided by 25, so it runs from 0 to 10.2.
            shader.m_173356_("Seed").m_5985_((launch.destination.hashCode() & 0xFF) / 25.0F);
            if (p != null) {
                CinemaShaders.rgb(shader, "Ocean1", p.ocean1());
                CinemaShaders.rgb(shader, "Ocean2", p.ocean2());
                CinemaShaders.rgb(shader, "Land1", p.land1());
                CinemaShaders.rgb(shader, "Land2", p.land2());
                CinemaShaders.rgb(shader, "Air", p.air());
                shader.m_173356_("Sea").m_5985_(p.sea());
                shader.m_173356_("Clouds").m_5985_(p.clouds());
                shader.m_173356_("Caps").m_5985_(p.caps() ? 1.0F : 0.0F);
            }
            // OPAQUE fills the whole screen, replacing whatever the GUI drew before.
            CinemaShaders.fullscreen(shader, CinemaShaders.Blend.OPAQUE);

            if (real) {
                g.m_280168_().m_85836_();
                // cx and cy count from the bottom, so y becomes (1 − cy) × h and the pose is
                // mirrored in y before the globe is drawn with a pixel radius of r × h.
                g.m_280168_().m_252880_(cx * w, (1.0F - cy) * h, 0.0F);
                g.m_280168_().m_85841_(1.0F, -1.0F, 1.0F);
                final boolean drawn = SpaceVisuals.skyBody(
                        g.m_280168_(), world.id(), world.seed(), world.kind(), world.palette(), r * h, t / 50.0F, null);
                g.m_280168_().m_85849_();
                if (drawn && dive > 0.0F) {
                    // Re-entry glow over the globe during the dive.
                    g.m_280509_(0, 0, w, h, Shapes2D.argb(dive * 0.42F, 0xFF8533));
                    // The glow band is drawn with m, the matrix taken before the globe's push, so
                    // it centres on the screen rather than on the globe.
                    g.m_280262_();
                    final BufferBuilder fire = Shapes2D.begin(true);
                    Shapes2D.band(fire, m, w * 0.5F, h * 0.5F, 0.0F, h * 0.75F, 0xFFD19E, 0.55F * dive * dive, 0xFF8533, 0.0F, 40);
                    Shapes2D.finish(fire);
                }
            }
        } else {
            g.m_280509_(0, 0, w, h, 0xFF03040B);
        }
        // Runs from 1 to 4 as the warp builds, lengthening the exhaust tail.
        final float speed = 1.0F + 3.0F * warp;

        // The pod rides low left with a little jitter, moving to the centre as it dives.
        final float podX = Mth.m_14179_(dive, w * 0.34F, w * 0.5F) + (float) Math.sin(t * 0.0021D) * 3.0F;
        // At h = 480 the pod scale is 68.6 pixels before the dive and falls to 17.1 at its end.
        final float podY = Mth.m_14179_(dive, h * 0.66F, h * 0.55F) + (float) Math.cos(t * 0.0017D) * 2.5F;
        final float scale = h / 7.0F * (1.0F - 0.75F * dive); // it shrinks as it dives

        final BufferBuilder b = Shapes2D.begin(true);
        final float flicker = 0.85F + 0.15F * (float) Math.sin(t * 0.05D);
        // Without warp the tail is about 2 scales long; at full warp it reaches 3.8 scales,
        // pulsing by up to 15% with flicker.
        final float tail = scale * (1.4F + 0.6F * speed) * flicker;
        // The nozzle sits 0.55 scale above podY, and the streaks run left from 0.45 scale behind
        // the pod's x.
        final float mouthY = podY - scale * 0.55F;
        // Exhaust streaks behind the pod, outer flame and hot core, with a glow at the nozzle.
        Shapes2D.streak(b, m, podX - scale * 0.45F, mouthY, podX - scale * 0.45F - tail,
                mouthY, scale * 0.28F, scale * 0.05F, 0xFF8A30, 0.85F, 0.0F);
        Shapes2D.streak(b, m, podX - scale * 0.45F, mouthY, podX - scale * 0.45F - tail * 0.55F,
                mouthY, scale * 0.14F, scale * 0.03F, 0xFFF0C0, 0.95F, 0.0F);
        Shapes2D.band(b, m, podX - scale * 0.45F, mouthY, 0.0F, scale * 0.35F, 0xFFB060, 0.50F, 0xFF7020, 0.0F, 24);
        if (dive > 0.0F) { // re-entry plasma around the pod
            Shapes2D.band(b, m, podX, podY - scale * 0.5F, scale * 0.4F, scale * (0.9F + 0.8F * dive),
                    0xFFC070, 0.70F * dive, 0xFF5010, 0.0F, 32);
        }
        Shapes2D.finish(b);

        // The model is drawn after the exhaust batch is finished, so it covers the flames at the
        // nozzle.
        drawPod(g, podX, podY, scale, 120.0F, -12.0F);

        // The destination caption fades in early and out before the dive.
        final float label = Shapes2D.clamp((u - 0.08F) / 0.1F) * (1.0F - Shapes2D.clamp((u - 0.72F) / 0.08F));
        // The caption fades in over 360..810 ms and out over 3240..3600 ms, and is skipped while
        // almost invisible.
        if (label > 0.02F) {
            final Minecraft mc = Minecraft.m_91087_();
            final Component line = Component.m_237110_("gui.cysator.pod_voyage.course", destinationName(launch.destination));
            final int x = 18;
            final int y = h - 30;
            // A 46-pixel accent bar sits 5 pixels above the caption and fades with it.
            g.m_280509_(x, y - 5, x + 46, y - 4, Shapes2D.argb(0.8F * label, 0xFFC860));
            g.m_280614_(mc.f_91062_, line, x, y, Shapes2D.argb(label, 0xF2F4FA), false);
        }

        // The end of the dive fades to white.
        if (dive > 0.0F) {
            // The white runs from 4140 ms to full at 4500 ms, matching the held white that draw()
            // shows after the flight.
            final float white = Shapes2D.clamp((u - 0.92F) / 0.08F);
            if (white > 0.0F) {
                g.m_280509_(0, 0, w, h, Shapes2D.argb(white, 0xFFF8F0));
            }
        }
        // The flight opens out of black.
        if (u < 0.09F) {
            // The first 405 ms fade in from black, continuing the launch's fade to black.
            g.m_280509_(0, 0, w, h, Shapes2D.argb(1.0F - u / 0.09F, 0x000000));
        }
    }

    /**
     * Called on every flying frame with the time since the flight began. flightCue makes each cue
     * play once and in order, and reset() sets it back to 0. The hum loop runs while a local
     * launch exists and the stage is FLYING, so it carries on through a pending arrival's held
     * white and stops when the landing starts.
     */
    private static void flightSounds(final long t) {
        if (flightCue == 0) {
            CinemaSound.ui(UltraSounds.POD_WHOOSH, 1.0F, 0.9F);
            // The space hum fades in over 600 ms and plays while the flight is on screen.
            CinemaSound.loop(UltraSounds.POD_SPACE_HUM, 1.0F,
                () -> launch != null && stage() == Stage.FLYING,
                () -> 0.55F * Math.min(1.0F, (Util.m_137550_() - launch.start - LAUNCH_MS) / 600.0F));
            flightCue = 1;
        }
        // The re-entry sound fires past 3510 ms, as the dive begins.
        if (flightCue == 1 && t > FLIGHT_MS * 0.78F) {
            CinemaSound.ui(UltraSounds.POD_ENTRY, 1.0F, 1.0F);
            flightCue = 2;
        }
        // The sonic boom fires past 4275 ms, during the fade to white.
        if (flightCue == 2 && t > FLIGHT_MS * 0.95F) {
            CinemaSound.ui(UltraSounds.POD_SONIC_BOOM, 1.0F, 1.0F);
            flightCue = 3;
        }
    }

    /**
     * Paints the space backdrop with the destination's planet, if it has one. Returns false when the
     * space shader is unavailable.
     */
    public static boolean plainSpace(final String destination, final float cx, final float cy, final float r,
                                     final float seconds) {
        // Same shader and palette as flight(), with warp and dive off, for callers outside this
        // show. A null destination draws no planet and uses seed 3.
        final ShaderInstance shader = CinemaShaders.space;
        if (shader == null) {
            return false;
        }
        final Palette p = destination == null ? null : palette(destination);
        shader.m_173356_("Warp").m_5985_(0.0F);
        shader.m_173356_("Dive").m_5985_(0.0F);
        shader.m_173356_("PlanetCenter").m_7971_(cx, cy);
        shader.m_173356_("PlanetRadius").m_5985_(r);
        shader.m_173356_("HasPlanet").m_5985_(p == null ? 0.0F : 1.0F);
        shader.m_173356_("Spin").m_5985_(seconds * 0.09F);
        shader.m_173356_("Seed").m_5985_(destination == null ? 3.0F : (destination.hashCode() & 0xFF) / 25.0F);
        if (p != null) {
            CinemaShaders.rgb(shader, "Ocean1", p.ocean1());
            CinemaShaders.rgb(shader, "Ocean2", p.ocean2());
            CinemaShaders.rgb(shader, "Land1", p.land1());
            CinemaShaders.rgb(shader, "Land2", p.land2());
            CinemaShaders.rgb(shader, "Air", p.air());
            shader.m_173356_("Sea").m_5985_(p.sea());
            shader.m_173356_("Clouds").m_5985_(p.clouds());
            shader.m_173356_("Caps").m_5985_(p.caps() ? 1.0F : 0.0F);
        }
        CinemaShaders.fullscreen(shader, CinemaShaders.Blend.OPAQUE);
        return true;
    }

    /**
     * The colour fields pass through CinemaShaders.rgb, and sea and clouds go straight to shader
     * uniforms; caps becomes 1 or 0.
     */
    private record Palette(int ocean1, int ocean2, int land1, int land2, float sea, float clouds,
                           int air, boolean caps) {
    }

    // ===== The overlay =====

    private static void draw(final GuiGraphics g, final int w, final int h) {
        // An active voyage scene owns the screen.
        if (VoyageScene.active()) {
            VoyageScene.draw(g, w, h);
            return;
        }

        // Calling stage() here can end the show, so NONE draws nothing even when overScreens saw a
        // launch.
        final Stage stage = stage();
        if (stage == Stage.NONE) {
            return;
        }
        final long now = Util.m_137550_();

        // ===== Phase 1: the launch =====
        if (stage == Stage.LAUNCHING) {
            final long t = now - launch.start;
            // Fade to black over the last 450 ms of the launch.
            final float black = Shapes2D.clamp((t - 2_550L) / 450.0F);
            // The fade begins at 2550 ms and is full black at 3000 ms, where the flight takes over
            // with its own fade from black.
            if (black > 0.0F) {
                g.m_280509_(0, 0, w, h, Shapes2D.argb(black, 0x000000));
            }
            drawPod(g, -60.0F, -60.0F, 2.0F, 90.0F, 0.0F);
            return;
        }

        // ===== Phase 2: the flight =====
        if (stage == Stage.FLYING) {
            // t is 0 when flying begins and exceeds 4500 once the flight has played while the
            // arrival is still pending.
            final long t = now - launch.start - LAUNCH_MS;
            flightSounds(t);
            if (t < FLIGHT_MS) {
                flight(g, w, h, t);
            } else {
                g.m_280509_(0, 0, w, h, 0xFFFFF8F0); // hold the white until the landing starts
            }
            return;
        }

        // ===== Phase 3: the landing =====
        {
            // The white from the flight fades out over the first 650 ms.
            final float white = 1.0F - arrival.age() / 650.0F;
            // The landing begins fully white and clears in 650 ms; at 325 ms it is half white.
            if (white > 0.0F) {
                g.m_280509_(0, 0, w, h, Shapes2D.argb(white, 0xFFF8F0));
            }
        }
    }

    // ===== Stage rendering & hooks =====

    @SubscribeEvent
    public static void overScreens(final ScreenEvent.Render.Post event) {
        // Draws the show after any screen renders (the overlay skips it then), so an open screen
        // does not sit on top of it.
        if (launch != null || VoyageScene.active()) {
            draw(event.getGuiGraphics(), event.getScreen().f_96543_, event.getScreen().f_96544_);
        }
    }

    /** Whether a voyage show owns the screen: HUD, hand, movement and interaction are suppressed. */
    private static boolean filming() {
        // && binds tighter than ||. An active scene is enough on its own; otherwise a launch must
        // exist and stage() must not have just ended it.
        return VoyageScene.active() || launch != null && stage() != Stage.NONE;
    }

    @SubscribeEvent
    public static void restingHud(final RenderGuiOverlayEvent.Pre event) {
        // Every HUD layer except the voyage overlay is cancelled, including through the pending
        // arrival's wait.
        if (filming() && !OVERLAY.equals(event.getOverlay().id())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void noHand(final RenderHandEvent event) {
        // The first-person hand is hidden for the whole show, including the flight and landing
        // shots.
        if (filming()) {
            event.setCanceled(true);
        }
    }

    /** The entity whose drawing was lifted by rise, so the matching Post lowers it again. */
    private static Entity lifted;

    /**
     * A hidden pod or rider is not drawn. Cancelled at HIGH, so the cancelled Pre reaches no
     * LOWEST handler that pushes the pose stack (drawnPod, AngelWalk.drawn): no Post would pop it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hiddenPod(final RenderLivingEvent.Pre<?, ?> event) {
        if (hidden(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /** A rising pod is drawn at its visual height. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drawnPod(final RenderLivingEvent.Pre<?, ?> event) {
        final Entity entity = event.getEntity();
        final double up = rise(entity);
        if (up != 0.0D) {
            event.getPoseStack().m_85836_();
            event.getPoseStack().m_85837_(0.0D, up, 0.0D);
            lifted = entity;
        }
    }

    @SubscribeEvent
    public static void drawnPodDone(final RenderLivingEvent.Post<?, ?> event) {
        if (lifted != null && lifted == event.getEntity()) {
            event.getPoseStack().m_85849_();
            lifted = null;
        }
    }

    /** Movement input is cleared while a show is filming. */
    @SubscribeEvent
    public static void stillness(final MovementInputUpdateEvent event) {
        if (filming()) {
            final Input input = event.getInput();
            // Zeroes both float impulses and all six flags on Input after the game has filled
            // them, so held keys move nothing.
            input.f_108567_ = 0.0F;
            input.f_108566_ = 0.0F;
            input.f_108568_ = false;
            input.f_108569_ = false;
            input.f_108570_ = false;
            input.f_108571_ = false;
            input.f_108572_ = false;
            input.f_108573_ = false;
        }
    }

    /** No attacking, using or picking while a show is filming. */
    @SubscribeEvent
    public static void noInteraction(final InputEvent.InteractionKeyMappingTriggered event) {
        if (filming()) {
            event.setSwingHand(false); // no arm swing either
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void tick(final TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so the work happens once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        stage(); // settle the stage (and clear an abandoned show)
        if (model != null) {
            // The model is never added to a level, so its f_19797_ counter is advanced here by
            // hand, once per tick.
            model.f_19797_++;
        }
        // Particles and cues pause with the world.
        if (PODS.isEmpty() || mc.f_91073_ == null || mc.m_91104_()) {
            return;
        }
        final long now = Util.m_137550_();

        // An explicit iterator lets expired shows be removed during the loop.
        for (final var it = PODS.entrySet().iterator(); it.hasNext(); ) {
            final Show show = it.next().getValue();
            final long t = show.age();
            final boolean landing = show.phase == 1;

            // Expired shows go, and so do pending ones whose landing never started.
            final long life = landing ? 7_700L : LAUNCH_MS + FLIGHT_MS + ARRIVAL_WAIT_MS;
            // && binds before ||. Started shows go once older than their life: 7700 ms for
            // arrivals, 43 500 ms for launches. A show with start 0 can only be a local arrival,
            // and it goes 6500 ms after the latest arrival was received unless it is still the
            // current arrival.
            if (show.start != 0L && t > life || show.start == 0L && now - arrivalReceived > 6_500L && show != arrival) {
                it.remove();
                continue;
            }
            // Effects follow the live entity rather than show.base. A pod that isn't loaded here
            // gets no effects, but its show still ages and expires.
            final Entity pod = mc.f_91073_.m_6815_(show.pod);
            if (pod == null || show.start == 0L) { // no pod, or the landing has not started
                continue;
            }
            final Vec3 base = pod.m_20182_();
            final double rise = rise(show);
            final Vec3 at = base.m_82520_(0.0D, rise, 0.0D);

            if (!landing) { // ===== Launch: ignition, then liftoff and climb =====
                // Past 3000 ms hidden() hides the pod, so the launch adds nothing more.
                if (t > LAUNCH_MS) {
                    continue; // the pod is hidden by now
                }
                // Launch cues: 0 plays ignition at once, 1 plays the liftoff at 750 ms, and 2
                // means both are done.
                if (show.cue == 0) {
                    CinemaSound.at(UltraSounds.POD_IGNITION, base, 1.6F, 1.0F);
                    show.cue = 1;
                }
                if (t < 750L) { // ignition: smoke ring, a low flame and the odd spark
                    for (int i = 0; i < 3; i++) {
                        // Three smoke puffs per tick at random angles on a 0.7-block circle, each
                        // drifting outward along its own angle.
                        final double a = RANDOM.nextDouble() * Math.PI * 2.0D;
                        mc.f_91073_.m_6493_(UltraParticles.POD_SMOKE.get(), true,
                            base.f_82479_ + Math.cos(a) * 0.7D, base.f_82480_ + 0.15D, base.f_82481_ + Math.sin(a) * 0.7D,
                            Math.cos(a) * 0.09D, 0.015D, Math.sin(a) * 0.09D);
                    }
                    mc.f_91073_.m_6493_(UltraParticles.POD_FLAME.get(), true,
                        base.f_82479_ + RANDOM.nextGaussian() * 0.2D, base.f_82480_ + 0.05D, base.f_82481_ + RANDOM.nextGaussian() * 0.2D,
                        0.0D, -0.05D, 0.0D);
                    if (RANDOM.nextInt(3) == 0) {
                        mc.f_91073_.m_6493_(UltraParticles.SPARK.get(), true,
                            base.f_82479_, base.f_82480_ + 0.1D, base.f_82481_,
                            RANDOM.nextGaussian() * 0.15D, 0.15D, RANDOM.nextGaussian() * 0.15D);
                    }
                    continue;
                }
                if (show.cue == 1) { // liftoff: the roar, the engine following the pod, the shockwave ring
                    // Liftoff fires once, on the first tick at or after 750 ms. The engine's
                    // position follows show.base plus rise, not the entity. It stops if the show
                    // leaves PODS or is replaced, or at 3300 ms, and its volume holds at 3 until
                    // 2700 ms before falling to 0; at 3000 ms it is 1.5.
                    CinemaSound.at(UltraSounds.POD_LIFTOFF, base, 4.0F, 1.0F);
                    // The engine follows the climbing pod and fades out over its last 600 ms.
                    CinemaSound.follow(UltraSounds.POD_ENGINE, 1.0F,
                        () -> show.base.m_82520_(0.0D, rise(show), 0.0D),
                        () -> PODS.get(show.pod) == show && show.age() < 3_300L,
                        () -> 3.0F * Math.min(1.0F, (3_300L - show.age()) / 600.0F));
                    dustRing(mc.f_91073_, base, 28, 0.4D);
                    mc.f_91073_.m_6493_(UltraParticles.SHOCKWAVE.get(), true, base.f_82479_, base.f_82480_ + 0.2D, base.f_82481_, 0.0D, 0.0D, 0.0D);
                    show.cue = 2;
                }
                // Exhaust flame and smoke under the climbing hull.
                for (int i = 0; i < 3; i++) {
                    // Flames sit just under the climbing hull and smoke 0.6 blocks lower, both
                    // driven downward.
                    mc.f_91073_.m_6493_(UltraParticles.POD_FLAME.get(), true,
                        at.f_82479_ + RANDOM.nextGaussian() * 0.18D, at.f_82480_ - 0.1D, at.f_82481_ + RANDOM.nextGaussian() * 0.18D,
                        RANDOM.nextGaussian() * 0.02D, -0.45D, RANDOM.nextGaussian() * 0.02D);
                    mc.f_91073_.m_6493_(UltraParticles.POD_SMOKE.get(), true,
                        at.f_82479_ + RANDOM.nextGaussian() * 0.3D, at.f_82480_ - 0.6D, at.f_82481_ + RANDOM.nextGaussian() * 0.3D,
                        RANDOM.nextGaussian() * 0.03D, -0.12D, RANDOM.nextGaussian() * 0.03D);
                }
                if (RANDOM.nextInt(2) == 0) {
                    mc.f_91073_.m_6493_(UltraParticles.SPARK.get(), true,
                        at.f_82479_, at.f_82480_ - 0.3D, at.f_82481_, RANDOM.nextGaussian() * 0.12D, -0.3D, RANDOM.nextGaussian() * 0.12D);
                }
                // Dust swept along the ground while the pod is low
                if (rise < 6.0D) {
                    // Dust is swept along the ground only while the hull is less than 6 blocks up.
                    dustRing(mc.f_91073_, base, 6, 0.28D);
                }
                continue;
            }

            // ===== Arrival: the descent, touchdown and hatch =====
            if (show.height > 0 && t <= 3_900L) {
                // Arrival effects run only for arrivals with height, up to 3900 ms. Cue 0 starts
                // the engine, which fades in over 300 ms and stops at 2700 ms or when the show is
                // replaced, and plays the re-entry sound at the hull.
                if (show.cue == 0) {
                    // The engine follows the descending pod, fading in over 300 ms, until touchdown.
                    CinemaSound.follow(UltraSounds.POD_ENGINE, 0.8F,
                        () -> show.base.m_82520_(0.0D, rise(show), 0.0D),
                        () -> PODS.get(show.pod) == show && show.age() < 2_700L,
                        () -> 3.0F * Math.min(1.0F, show.age() / 300.0F));
                    CinemaSound.at(UltraSounds.POD_ENTRY, at, 4.0F, 1.0F);
                    show.cue = 1;
                }
                // Cue 1 plays the thrusters once, past 600 ms.
                if (show.cue == 1 && t > 600L) {
                    CinemaSound.at(UltraSounds.POD_THRUSTERS, base, 2.5F, 1.0F);
                    show.cue = 2;
                }
                final float u = t / 2_700.0F;
                // u below 0.6 means the first 1620 ms, when entry fire and smoke wrap the hull;
                // after that come low flames until 2700 ms.
                if (u < 0.6F) { // early descent: entry fire around the hull
                    for (int i = 0; i < 3; i++) {
                        mc.f_91073_.m_6493_(UltraParticles.ENTRY_FIRE.get(), true,
                            at.f_82479_ + RANDOM.nextGaussian() * 0.4D, at.f_82480_ + 0.3D + RANDOM.nextDouble() * 0.8D, at.f_82481_ + RANDOM.nextGaussian() * 0.4D,
                            0.0D, 0.04D, 0.0D);
                    }
                    mc.f_91073_.m_6493_(UltraParticles.POD_SMOKE.get(), true,
                        at.f_82479_, at.f_82480_ + 1.8D, at.f_82481_, 0.0D, 0.02D, 0.0D);
                } else if (t <= 2_700L) { // low thrusters + ground dust
                    for (int i = 0; i < 2; i++) {
                        mc.f_91073_.m_6493_(UltraParticles.POD_FLAME.get(), true,
                            at.f_82479_ + RANDOM.nextGaussian() * 0.18D, at.f_82480_ - 0.1D, at.f_82481_ + RANDOM.nextGaussian() * 0.18D,
                            0.0D, -0.4D, 0.0D);
                    }
                    // Dust rises only when the hull is within 5 blocks of the pad.
                    if (rise < 5.0D) {
                        dustRing(mc.f_91073_, base, 5, 0.25D);
                    }
                }
                // Touchdown as the descent finishes.
                if (show.cue == 2 && t >= 2_700L) {
                    // Cue 2 is touchdown, on the first tick at or past 2700 ms, when rise has
                    // reached 0.
                    CinemaSound.at(UltraSounds.POD_TOUCHDOWN, base, 2.5F, 1.0F);
                    dustRing(mc.f_91073_, base, 36, 0.5D);
                    mc.f_91073_.m_6493_(UltraParticles.SHOCKWAVE.get(), true, base.f_82479_, base.f_82480_ + 0.15D, base.f_82481_, 0.0D, 0.0D, 0.0D);
                    for (int i = 0; i < 10; i++) {
                        mc.f_91073_.m_6493_(UltraParticles.SPARK.get(), true,
                            base.f_82479_, base.f_82480_ + 0.2D, base.f_82481_,
                            RANDOM.nextGaussian() * 0.25D, 0.25D + RANDOM.nextDouble() * 0.2D, RANDOM.nextGaussian() * 0.25D);
                    }
                    show.cue = 3;
                }
                // The hatch opens after touchdown.
                if (show.cue == 3 && t >= 3_400L) {
                    // Cue 3 opens the hatch once, at 3400 ms; the 3900 ms window leaves room for
                    // the tick to reach it.
                    CinemaSound.at(UltraSounds.POD_HATCH, base, 1.2F, 1.0F);
                    show.cue = 4;
                }
            }
        }
    }

    // ===== FOV =====

    @SubscribeEvent
    public static void fov(final ViewportEvent.ComputeFov event) {
        // Read every frame. The flight, the pending wait and landings with height 0 keep the
        // vanilla FOV.
        final Stage stage = stage();
        if (stage == Stage.LAUNCHING) {
            // Zooms in to half the FOV through the climb.
            final float climb = Shapes2D.clamp((launch.age() - 750L) / 2_250.0F);
            // The multiplier is 1 − 0.5 × ease(climb). At 1875 ms climb = 0.5, ease gives 0.5 and
            // the FOV is 75%, reaching 50% at 3000 ms.
            event.setFOV(event.getFOV() * (1.0D - 0.5D * ease(climb)));
        } else if (stage == Stage.LANDING && arrival.height > 0) {
            // Opens from half back to the full FOV during the descent.
            final long t = arrival.age();
            // Starts at half the FOV and opens over 2700 ms, then holds at full from 3700 ms; at
            // 1350 ms open = 0.5 and the FOV is 75%.
            final float open = t < 3_700L ? ease(t / 2_700.0F) : 1.0F;
            event.setFOV(event.getFOV() * (0.5D + 0.5D * open));
        }
    }

    // ===== Particles =====

    /** A low ring of dust racing outward from the base. */
    private static void dustRing(final Level level, final Vec3 at, final int count, final double speed) {
        for (int i = 0; i < count; i++) {
            // count points spread evenly around a 1.2-block circle, each nudged by up to 0.2 rad,
            // moving outward at speed with a slight lift; liftoff uses 28 at 0.4 and touchdown 36
            // at 0.5.
            final double a = Math.PI * 2.0D * i / count + RANDOM.nextDouble() * 0.2D;
            level.m_6493_(UltraParticles.DUST_PUFF.get(), true,
                at.f_82479_ + Math.cos(a) * 1.2D, at.f_82480_ + 0.15D, at.f_82481_ + Math.sin(a) * 1.2D,
                Math.cos(a) * speed, 0.02D, Math.sin(a) * speed);
        }
    }

    // ===== Lifecycle =====

    /** Leaving the server mid-show must not carry a stale voyage into the next one. */
    @SubscribeEvent
    public static void loggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        // PODS is cleared here because reset() leaves it alone.
        PODS.clear();
        reset();
    }

    /**
     * Registered on the mod bus, where the overlay registration event is posted, unlike the
     * game-bus hooks above.
     */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class PodVoyageOverlayRegistration {

        private PodVoyageOverlayRegistration() {
        }

        /** The voyage overlay renders above every other HUD overlay. */
        @SubscribeEvent
        public static void registerPodVoyageOverlay(final RegisterGuiOverlaysEvent event) {
            // Registered under the path of OVERLAY, the same id restingHud spares; the callback
            // passes the GUI size to draw, and leaves an open screen to overScreens.
            event.registerAboveAll(OVERLAY.m_135815_(),
                (gui, g, partial, width, height) -> {
                    if (Minecraft.m_91087_().f_91080_ == null) PodVoyageClient.draw(g, width, height);
                });
        }
    }
}
