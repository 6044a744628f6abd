/*
 * Plays a client-side cutscene of a fall through a black hole, an inner throat and an opening
 * iris. A server packet starts it, marks its exit or stops it. Each frame, draw samples a
 * FallScript at the show's clock into FRAME, then runs either the plunge or the throat shader,
 * plus the HUD. The shared static timestamps (start, end, irisFrom, pausedAt) drive every handler:
 * begin sets them, tick shifts them past pauses, and draw opens the iris and finally calls stop.
 * While the show covers the screen, other overlays, the hand, movement and interaction are
 * suppressed, and the camera hook can steer the view.
 */
package com.cysator.client;

import com.butterjaffa.noeabosses.client.BlackHoleVisual;
import com.butterjaffa.noeabosses.client.CelestialVisual;
import com.butterjaffa.noeabosses.entity.DeepSpaceBlackHoleEntity;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.client.blackhole.FallHud;
import com.cysator.client.blackhole.FallScript;
import com.cysator.client.blackhole.FallSound;
import com.cysator.client.cinema.CinemaShaders;
import com.cysator.client.cinema.CinemaSound;
import com.cysator.client.space.SpaceVisuals;
import com.cysator.net.BlackHoleRiftS2CPacket;
import com.cysator.sound.UltraSounds;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Client side of the black hole rift: the scripted fall into the hole, the throat beyond it and
 * the iris opening onto the destination, drawn as a full-screen overlay.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class BlackHoleRiftClient {

    /**
     * The same id registers the overlay and is the only overlay that restingHud lets through.
     */
    private static final ResourceLocation OVERLAY =
            ResourceLocation.fromNamespaceAndPath("cysator", "black_hole_rift");

    /**
     * The anchor of the show's clock, t = now() - start, and the idle flag at once. tick pushes it
     * forward after a pause, and an early exit packet may pull it back.
     */
    private static long start;   // when the fall began, 0 when idle
    /**
     * Once set, draw treats the exit as known, and 2600 ms after it the destination counts as
     * present even if unseen.
     */
    private static long end;     // 0 until the exit packet arrives
    /**
     * Set by draw when the iris starts, else 0. The iris fraction is (now - irisFrom) / IRIS_MS,
     * and the show stops when it reaches 1.
     */
    private static long irisFrom;
    /** The moment the game was paused, else 0; the show's clock stands still meanwhile. */
    private static long pausedAt;
    private static final long HOLD_MAX = 6_000L;   // longest the finished fall waits for the destination before the iris opens
    private static final long IRIS_MS = 1300L;    // how long the iris takes to open

    /**
     * Set in begin for phase 3. Exit packets are ignored for it, and draw treats its destination
     * as already present.
     */
    private static boolean preview;
    /**
     * Decided once in begin. When true, the world is never composited, the camera is not steered
     * and the plunge fades in.
     */
    private static boolean plain;
    private static Vec3 centre = Vec3.f_82478_;
    /**
     * Never null after begin, which replaces a missing destination with NONE.
     */
    private static BlackHoleRiftS2CPacket.Destination destination = BlackHoleRiftS2CPacket.Destination.NONE;
    /** The current fall's script, built once per start. */
    private static FallScript script;

    /** This frame's sample of the script, shared by the shader passes, the HUD and the sounds. */
    private static final FallScript.Frame FRAME = new FallScript.Frame();
    /** The camera's own sample, taken in the angle hook. */
    private static final FallScript.Frame SHOT = new FallScript.Frame();
    /**
     * A seed-derived value from 0 to 599, added to the shader's Clock so different holes animate
     * out of step.
     */
    private static float clockOffset;
    /** Where the horizon lies on the script's clock. */
    private static float horizonAt;
    /** The sound cue reached so far, and a counter per fall so looping sounds end with their run. */
    private static int cue;
    /**
     * Incremented in begin; each looping sound captures the value and ends once a newer fall has
     * started.
     */
    private static int run;
    /** A director's hold: while {@code >= 0} the show rests at this time. -1 = normal playback. */
    private static float heldAt = -1;
    /**
     * Stands in for the computed iris while heldAt is non-negative.
     */
    private static float heldIris;

    /** Forces the plain look: the world is never composited into the plunge. */
    public static boolean auditPlain;

    /** Iris's API, looked up reflectively under either of its package names. */
    private static Method shaderPackInUse;
    private static Object irisApi;
    /**
     * Guards the reflective lookup so it runs at most once per game session, found or not.
     */
    private static boolean irisLooked;

    private BlackHoleRiftClient() {
    }

    // ---------------------------------------------------------------- receive

    /**
     * Phase 0 starts the fall, 3 starts a picture-only preview, 1 marks the exit and anything
     * else stops the show.
     */
    public static void receive(BlackHoleRiftS2CPacket packet) {
        switch (packet.phase()) {
            case 0, 3 -> {
                begin(packet);
            }
            case 1 -> {
                // Only a running, unexited, non-preview fall takes the exit, so repeated exit
                // packets do nothing. Example: script 8750 ms, exit 3000 ms in: 3000 < 8600, so
                // start moves to now - 8750, t equals the length, and draw's wait for the iris
                // begins at once. Within 150 ms of the end the clock is left alone.
                if (start != 0 && end == 0 && !preview && script != null) {
                    long now = Util.m_137550_();
                    end = now;
                    // An early exit jumps the clock to the end of the script.
                    if (now - start < script.length - 150) start = now - (long) script.length;
                }
            }
            // stop clears only the timestamps; a director's hold stays in place.
            default -> { stop(); }
        }
    }

    /**
     * Resets all per-fall state. It must build the disc frame before calling toDisc, which reads
     * AXIS, ACROSS and ALONG.
     */
    private static void begin(BlackHoleRiftS2CPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        start = Util.m_137550_();
        end = 0;
        irisFrom = 0;
        pausedAt = 0;
        cue = 0;
        // Bumping run ends the looping sounds of any earlier fall.
        run++;
        // A preview only shows the picture; exit packets do not apply to it.
        preview = packet.phase() == 3;
        centre = new Vec3(packet.x(), packet.y(), packet.z());
        destination = packet.destination() == null ? BlackHoleRiftS2CPacket.Destination.NONE : packet.destination();
        // Fixed for the whole fall, so changing the config or shader pack mid-fall does not switch
        // looks.
        plain = auditPlain || !UltraClientConfig.upgradeSpaceVisuals() || shaderPack();
        // Clear any toasts so none sit over the fall.
        mc.m_91300_().m_94919_();
        // Ask for the destination's texture now so it is ready by the throat.
        CelestialVisual.texture(destination.planet(), destination.seed(), destination.kind(), destination.palette());
        // Ticks are floored at 40, i.e. 2000 ms once multiplied by 50. A fall under 175 ticks
        // (8750 ms) is brief, which shortens the capture sound and skips several cues.
        int ticks = Math.max(40, packet.ticks());
        boolean brief = ticks < 175;
        // The disc frame follows the hole's seed, so a given hole always reads the same way.
        long seed = BlackHoleVisual.seed(centre.f_82479_, centre.f_82481_);
        // ACROSS is AXIS crossed with world up, or with world x when the axis is within the 0.95
        // band of vertical, where up would give a near-zero cross product. ALONG completes an
        // orthonormal frame. Example: AXIS (0,1,0) gives ACROSS (0,0,-1) and ALONG (1,0,0).
        AXIS.set(SpaceVisuals.discAxis(seed)).normalize();
        ACROSS.set(AXIS).cross(Math.abs(AXIS.y) < 0.95f ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0)).normalize();
        ALONG.set(ACROSS).cross(AXIS).normalize();
        // Uses the seed's high bits, giving a start time between 0 and 599 seconds.
        clockOffset = Math.floorMod(seed >>> 20, 600);
        // Floored at 0.5 so the scaling by 1 / horizon below stays bounded.
        float horizon = Math.max(0.5f, SpaceVisuals.horizon((float) DeepSpaceBlackHoleEntity.visualRadius()));
        // The fall starts from the player's own view, in horizon radii and disc coordinates.
        Camera camera = mc.f_91063_.m_109153_();
        float[] at = {0, 2.4f, 13.4f};   // a default pose, when the camera is not ready
        float[] look = {0, -0.17f, -1};
        float[] up = {0, 1, 0};
        if (camera.m_90593_()) {
            // The eye's offset from the hole, measured in horizon radii. Example: 26.8 blocks out
            // with a horizon of 2 gives 13.4, the default pose's distance.
            Vec3 eye = camera.m_90583_().m_82546_(centre).m_82490_(1.0 / horizon);
            at = toDisc((float) eye.f_82479_, (float) eye.f_82480_, (float) eye.f_82481_);
            Vector3f ahead = camera.m_253058_();
            Vector3f above = camera.m_253028_();
            look = toDisc(ahead.x, ahead.y, ahead.z);
            up = toDisc(above.x, above.y, above.z);
        }
        // The script length is in milliseconds, 50 per tick.
        script = new FallScript(ticks * 50f, brief, at, look, up, CinemaShaders.tanHalfFov());
        horizonAt = script.horizonAt();
        // Prime the frame so the first draw has something to read.
        script.at(0, FRAME);
        CysaTor.LOGGER.debug("[BlackHole] the fall begins {} horizon radii out ({} ms{}).",
                FallScript.clamp(FRAME.radius, 0, 999), script.length, preview ? ", picture only" : "");
    }

    /**
     * Zeroing start makes playing, filming and showing false and stage -1. The script and FRAME
     * are kept.
     */
    private static void stop() {
        start = end = irisFrom = pausedAt = 0;
    }

    /** True while the fall plays and no exit has arrived yet. */
    public static boolean filming() {
        // An exit packet makes this false even while the picture is still running.
        return start != 0 && end == 0;
    }

    /** True while any part of the show runs. */
    public static boolean playing() {
        return start != 0;
    }

    /** The script's current stage, or -1 when idle. */
    public static int stage() { return start == 0 ? -1 : FRAME.stage; }

    /** Freeze the show at {@code ms} into the fall with the given iris; a negative time resumes
     * normal playback. */
    public static void hold(float ms, float iris) {
        // While set, angles and sounds pause, plunge drops the live world, and draw never stops
        // the show on its own.
        heldAt = ms;
        heldIris = iris;
    }

    /** True while the show covers the screen: from the start until the iris is well open. */
    private static boolean showing() {
        if (start == 0) return false;
        // 780 ms into the 1300 ms iris (about 0.6 open), the suppressed HUD, hand and input come
        // back while the iris finishes.
        return irisFrom == 0 || now() - irisFrom < 780;
    }

    /** The show's clock: wall time, frozen at the moment the game was paused. */
    private static long now() { return pausedAt != 0 ? pausedAt : Util.m_137550_(); }

    // ---------------------------------------------------------------- iris

    private static boolean shaderPack() {
        if (!irisLooked) {
            irisLooked = true;
            // Tries both package names in turn and keeps the first that loads. A missing class is
            // expected and passes silently; other reflective failures are logged.
            for (String pkg : new String[]{"net.irisshaders.iris", "net.coderbot.iris"}) {
                try {
                    Class<?> api = Class.forName(pkg + ".api.v0.IrisApi");
                    irisApi = api.getMethod("getInstance").invoke(null);
                    shaderPackInUse = api.getMethod("isShaderPackInUse");
                    break;
                } catch (ClassNotFoundException ignored) {
                } catch (ReflectiveOperationException e) {
                    CysaTor.LOGGER.warn("[BlackHole] The shader loader could not be asked whether a shader pack is in use: {}", e.toString());
                }
            }
        }
        // Without the API, no shader pack is assumed.
        if (shaderPackInUse == null) return false;
        try {
            // Boolean.TRUE.equals turns a null or non-Boolean result into false instead of
            // throwing.
            return Boolean.TRUE.equals(shaderPackInUse.invoke(irisApi));
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- camera

    /** A world vector in disc coordinates: across = {@link #ACROSS}, up = {@link #AXIS}, along = {@link #ALONG}. */
    private static float[] toDisc(float x, float y, float z) {
        // Dot products with the three frame vectors; because the frame is orthonormal, this is a
        // projection that toWorld undoes.
        return new float[]{x * ACROSS.x + y * ACROSS.y + z * ACROSS.z,
                x * AXIS.x + y * AXIS.y + z * AXIS.z,
                x * ALONG.x + y * ALONG.y + z * ALONG.z};
    }

    /**
     * The transpose of toDisc: a weighted sum of the frame vectors, with the weights from d.
     */
    private static Vector3f toWorld(float[] d) {
        return new Vector3f(ACROSS.x * d[0] + AXIS.x * d[1] + ALONG.x * d[2],
                ACROSS.y * d[0] + AXIS.y * d[1] + ALONG.y * d[2],
                ACROSS.z * d[0] + AXIS.z * d[1] + ALONG.z * d[2]);
    }

    /** The disc's frame in world space: its spin axis and two directions across it. */
    private static final Vector3f AXIS = new Vector3f(0, 1, 0);
    /**
     * Placeholders only; begin overwrites all three from the hole's seed.
     */
    private static final Vector3f ACROSS = new Vector3f(1, 0, 0);
    private static final Vector3f ALONG = new Vector3f(0, 0, 1);

    @SubscribeEvent
    public static void angles(ViewportEvent.ComputeCameraAngles event) {
        // Leaves the game's camera alone when idle, in the plain look or during a hold.
        if (start == 0 || script == null || plain || heldAt >= 0) return;
        float t = now() - start;
        // After the capture phase (caughtEnd) the script no longer steers the camera.
        if (t > script.caughtEnd) return;
        script.at(t, SHOT);
        if (SHOT.world <= 0.001f) return;      // the camera stays the game's until the world is composited
        Vector3f lookW = toWorld(SHOT.fwd).normalize();
        Vector3f upW = toWorld(SHOT.up).normalize();
        // Yaw and pitch from the look direction; roll from the shot's up against the unrolled up.
        float yaw = (float) Math.toDegrees(Math.atan2(-lookW.x, lookW.z));
        float pitch = (float) -Math.toDegrees(Math.asin(Mth.m_14036_(lookW.y, -1f, 1f)));
        // iUp is the up the game would produce at this yaw and pitch with no roll. The roll is the
        // angle of the shot's up within the plane of iUp and iRight.
        Vector3f iUp = new Vector3f(0, 1, 0).rotateX((float) Math.toRadians(pitch))
                .rotateY((float) Math.toRadians(-yaw));
        Vector3f iRight = new Vector3f(lookW).cross(iUp).normalize();
        float roll = (float) Math.toDegrees(Math.atan2(upW.dot(iRight), upW.dot(iUp)));
        event.setYaw(yaw);
        event.setPitch(pitch);
        event.setRoll(roll);
    }

    // ---------------------------------------------------------------- sound

    /** Has the moment {@code at} come? {@code nearNow[0]} tells whether it is recent enough to still play. */
    private static boolean due(float t, float at, boolean[] nearNow) {
        // A cue more than 700 ms overdue, after a pause or a jump in the clock, is skipped rather
        // than played late, but still counts as passed.
        nearNow[0] = t - at < 700;
        return t >= at;
    }

    /** The sound cues, keyed to the same clock and script as the picture. */
    private static void cues(float t) {
        FallScript s = script;
        boolean[] near = new boolean[1];
        // Captured so the looping sounds below can tell their own fall from a later one.
        int mine = run;

        // A ladder of cues played once each and strictly in order. A jump in t can pass several
        // steps in one call, each then judged by its own lateness.
        if (cue == 0) {
            if (due(t, 0, near) && near[0]) CinemaSound.ui(UltraSounds.BH_CAPTURE, 1f, s.brief ? 0.75f : 1f);
            // The loops run while their condition holds, and read volume and pitch from FRAME
            // live, so they follow the picture without further calls.
            FallSound.play(UltraSounds.BH_DRONE, () -> start != 0 && run == mine && FRAME.stage < 3,
                    () -> 0.30f + 0.40f * FRAME.fall, () -> 1f);
            FallSound.play(UltraSounds.BH_RUSH, () -> start != 0 && run == mine && FRAME.stage < 3,
                    () -> FRAME.rush * 0.9f, () -> 0.75f + 0.55f * FRAME.rush);
            cue = 1;
        }
        if (cue == 1 && due(t, s.caughtEnd - 250, near)) {
            if (!s.brief && near[0]) CinemaSound.ui(UltraSounds.BH_TIDAL, 1f, 0.9f);
            cue = 2;
        }
        if (cue == 2 && due(t, horizonAt - 750, near)) {
            if (near[0]) CinemaSound.ui(UltraSounds.BH_HORIZON, 1f, 1.0f);
            cue = 3;
        }
        // The min keeps the void cue before the interior cue even in a short plunge.
        if (cue == 3 && due(t, Math.min(horizonAt + 800, s.plungeEnd - 300), near)) {
            if (!s.brief && near[0]) CinemaSound.ui(UltraSounds.BH_VOID, 1f, 0.8f);
            cue = 4;
        }
        if (cue == 4 && due(t, s.plungeEnd - 200, near)) {
            if (!s.brief && near[0]) CinemaSound.ui(UltraSounds.BH_INTERIOR, 1f, 0.9f);
            FallSound.play(UltraSounds.BH_RING, () -> start != 0 && run == mine && FRAME.stage >= 3,
                    () -> FRAME.hum * 0.85f, () -> 0.70f + 0.60f * Math.min(FRAME.progress, 1f));
            cue = 5;
        }
        if (cue == 5 && due(t, s.length - 550, near)) {
            if (near[0]) CinemaSound.ui(UltraSounds.BH_EJECT, 1f, 1.0f);
            cue = 6;
        }
        // Plays the moment draw opens the iris, with no lateness check.
        if (cue == 6 && irisFrom != 0) {
            CinemaSound.ui(UltraSounds.BH_EXIT, 1f, 0.6f);
            cue = 7;
        }
    }

    // ---------------------------------------------------------------- clock

    /** Moves the show's timestamps past the time the game spent paused. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Acts only at the end of a tick and only while a show runs.
        if (event.phase != TickEvent.Phase.END || start == 0) return;
        Minecraft mc = Minecraft.m_91087_();
        long realNow = Util.m_137550_();
        if (mc.m_91104_()) {
            // The first paused tick records the moment, which now() then returns as the frozen
            // clock.
            if (pausedAt == 0) pausedAt = realNow;
        } else if (pausedAt != 0) {
            // On resume, every set timestamp moves forward by the pause. Example: paused 4000 ms
            // at t = 2000, start += 4000 and t resumes at 2000.
            long stopped = realNow - pausedAt;
            start += stopped;
            if (end != 0) end += stopped;
            if (irisFrom != 0) irisFrom += stopped;
            pausedAt = 0;
        }
    }

    // ---------------------------------------------------------------- draw

    /** A fixed colour per universe, cycling every twelve. */
    public static int universeColour(int universe) {
        // Universe 1 gets hue 0.03, and 13 gets the same again. Universe 0 folds to 11, giving
        // about 0.947. The mask keeps only the RGB bits.
        float hue = (Math.floorMod(universe - 1, 12) / 12f + 0.03f) % 1f;
        return Mth.m_14169_(hue, 0.50f, 1.0f) & 0x00FFFFFF;
    }

    /** Is the destination planet among the entities being rendered? */
    private static boolean worldInSight(Minecraft mc) {
        if (mc.f_91073_ == null) return false;
        // Scans every rendered entity for a planet whose id equals the destination's.
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof DeepSpacePlanetEntity p && p.getPlanetId() == destination.planet()) return true;
        }
        return false;
    }

    private static void draw(GuiGraphics g) {
        // Read once into a local; start and script are also checked here because draw can run from
        // two hooks.
        FallScript s = script;
        if (start == 0 || s == null) return;
        Minecraft mc = Minecraft.m_91087_();
        long now = now();
        float t = now - start;
        float iris;

        // A hold bypasses the clock and the iris logic entirely, so it never ends the show.
        if (heldAt >= 0) {
            t = heldAt;
            iris = heldIris;
        } else {
            // Once the script has run out, the iris opens when the destination is there (after a
            // short dwell), or in any case after HOLD_MAX.
            if (irisFrom == 0 && t >= s.length) {
                float held = t - s.length;
                // && binds tighter than ||, so the iris opens when the destination is present and
                // the dwell has passed, or regardless after HOLD_MAX. Example: a brief fall, exit
                // known, planet visible at held = 700: 700 >= 650, so it opens. Without an exit it
                // waits 6000 ms.
                boolean there = preview || end != 0 && (worldInSight(mc) || now - end > 2600);
                if (there && held >= (s.brief ? 650f : 950f) || held > HOLD_MAX) {
                    irisFrom = now;
                }
            }
            iris = irisFrom == 0 ? 0 : (now - irisFrom) / (float) IRIS_MS;
            // The frame at which the iris completes is not drawn; the show ends here.
            if (iris >= 1) {
                stop();
                return;
            }
        }

        // FRAME is filled before the cues run, because the looping sounds and the stage checks
        // read it.
        s.at(t, FRAME);
        if (heldAt < 0) cues(t);

        g.m_280262_();
        // Stages below 3 are the plunge; from 3 on the throat owns the screen.
        float open = FallScript.smooth(iris);
        if (FRAME.stage < 3) {
            plunge(g, mc, t);
        } else {
            throat(g, mc, open);
        }
        // The bars and read-out fade out as the iris opens, the read-out sooner.
        FallHud.draw(g, FRAME,
                FRAME.bars * (1f - FallScript.smooth(iris / 0.7f)),
                FRAME.readout * (1f - FallScript.smooth(iris * 3f)),
                destination.universe(), destination.name(),
                universeColour(destination.universe()));
    }

    // --- Pass 1 — the plunge ---------------------------------------------------------

    private static void plunge(GuiGraphics g, Minecraft mc, float t) {
        ShaderInstance sh = CinemaShaders.plunge;
        // Fills the screen opaque black.
        if (sh == null) {              // no shader: stay black rather than crash
            g.m_280509_(0, 0, g.m_280182_(), g.m_280206_(), 0xFF000000);
            g.m_280262_();
            return;
        }
        FallScript.Frame f = FRAME;
        // The live world is composited only when the look allows it, the script asks for it,
        // no screen is open and no hold is active.
        boolean real = !plain && f.world > 0.001f && mc.f_91080_ == null && heldAt < 0;
        // When false, no world frame or view vectors are uploaded, and World is sent as 0.
        if (real) {
            sh.m_173350_("Sampler0", CinemaShaders.copyFrame());
            // The disc frame expressed in view space, as matrix rows.
            Vector3f vx = CinemaShaders.directionToView(ACROSS);
            Vector3f vy = CinemaShaders.directionToView(AXIS);
            Vector3f vz = CinemaShaders.directionToView(ALONG);
            // Each uniform is a row of the matrix whose columns are the disc axes in view space,
            // so the shader maps disc directions into view.
            sh.m_173356_("ViewX").m_5889_(vx.x, vy.x, vz.x);
            sh.m_173356_("ViewY").m_5889_(vx.y, vy.y, vz.y);
            sh.m_173356_("ViewZ").m_5889_(vx.z, vy.z, vz.z);
            sh.m_173356_("ViewTan").m_5985_(CinemaShaders.tanHalfFov());
        }
        sh.m_173356_("World").m_5985_(real ? f.world : 0f);
        // The shader clock, in seconds, offset per hole.
        sh.m_173356_("Clock").m_5985_(clockOffset + t / 1000f);
        sh.m_173356_("CamPos").m_5889_(f.pos[0], f.pos[1], f.pos[2]);
        sh.m_173356_("CamFwd").m_5889_(f.fwd[0], f.fwd[1], f.fwd[2]);
        sh.m_173356_("CamUp").m_5889_(f.up[0], f.up[1], f.up[2]);
        sh.m_173356_("TanFov").m_5985_(f.tanFov);
        sh.m_173356_("Fall").m_5985_(f.fall);
        sh.m_173356_("Tidal").m_5985_(f.tidal);
        sh.m_173356_("Drift").m_5889_(f.drift[0], f.drift[1], f.drift[2]);
        sh.m_173356_("Debris").m_5985_(f.debris);
        sh.m_173356_("Exposure").m_5985_(f.exposure);
        // Lower quality on large render targets.
        sh.m_173356_("Quality").m_5985_(mc.m_91385_().f_83916_ > 1500 ? 0.0f : 1.0f);
        // The plain look fades in over the first moments instead of cutting in.
        float fade = (plain && heldAt < 0) ? FallScript.smooth(t / 450f) : 1f;
        sh.m_173356_("Fade").m_5985_(fade);
        // Alpha blending only while the plain look fades in, letting the world show through;
        // opaque afterwards.
        CinemaShaders.fullscreen(sh, fade < 0.999f
                ? CinemaShaders.Blend.ALPHA : CinemaShaders.Blend.OPAQUE);
    }

    // --- Pass 2 — the throat ---------------------------------------------------------

    private static void throat(GuiGraphics g, Minecraft mc, float open) {
        ShaderInstance sh = CinemaShaders.throat;
        if (sh == null) {
            // With no shader, black covers the screen only until the iris begins; after that
            // nothing is drawn and the world shows.
            if (open <= 0f) {
                g.m_280509_(0, 0, g.m_280182_(), g.m_280206_(), 0xFF000000);
                g.m_280262_();
            }
            return;
        }
        FallScript.Frame f = FRAME;
        BlackHoleRiftS2CPacket.Destination d = destination;
        // The same texture request begin made ahead of time, so it is usually ready by now.
        sh.m_173350_("Sampler0",
                mc.m_91097_().m_118506_(CelestialVisual.texture(d.planet(), d.seed(), d.kind(), d.palette())));
        sh.m_173356_("Progress").m_5985_(f.progress);
        // Past the end of the throat the field of view eases from 0.7 to the player's own.
        float beyond = FallScript.clamp(f.progress - 1f, 0, 1);
        sh.m_173356_("TanFov").m_5985_(Mth.m_14179_(FallScript.smooth(beyond), 0.7f,
                FallScript.clamp(CinemaShaders.tanHalfFov(), 0.35f, 1.4f)));
        sh.m_173356_("ColorA").m_5889_(0.45f, 0.68f, 1.0f);
        CinemaShaders.rgb(sh, "ColorB", universeColour(d.universe()));
        sh.m_173356_("Kind").m_5985_((float) d.kind());
        // The seed is folded into 0 to 9972 and scaled to about 0 to 102.8.
        sh.m_173356_("Seed").m_5985_(Math.floorMod(d.seed(), 9973L) / 97f);
        // Only kinds 0 and 3 get an atmosphere.
        boolean breathes = d.kind() == 0 || d.kind() == 3;
        if (breathes) CinemaShaders.rgb(sh, "Air", CelestialVisual.air(d.planet(), d.palette()));
        else sh.m_173356_("Air").m_5889_(0f, 0f, 0f);
        // Light direction and apparent size of the destination, as seen from the vantage.
        Vec3 toStar = d.centre().m_82546_(d.vantage());
        float worldSize = 0.382f;
        Vec3 dir = new Vec3(0.55, 0.35, 0.76);   // default light direction
        // Only when the vantage is more than one block from the destination's centre; otherwise
        // the defaults stand.
        if (toStar.m_82556_() > 1.0) {
            double distance = toStar.m_82553_();
            // An orthonormal frame looking from the vantage toward the destination, with a
            // fallback when that direction is vertical. The light is expressed in it, with z
            // negated.
            Vec3 ez = toStar.m_82490_(1.0 / distance);
            Vec3 ex = ez.m_82537_(new Vec3(0, 1, 0));
            ex = ex.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : ex.m_82541_();
            Vec3 ey = ex.m_82537_(ez);
            dir = new Vec3(d.light().m_82526_(ex), d.light().m_82526_(ey), -d.light().m_82526_(ez));
            // The disc's angular half-width, as a tangent.
            double sine = Mth.m_14008_(d.radius() / distance, 0.05, 0.9);
            worldSize = (float) (sine / Math.sqrt(1 - sine * sine));
        }
        sh.m_173356_("SunDir").m_5889_((float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_);
        sh.m_173356_("WorldSize").m_5985_(worldSize);
        sh.m_173356_("Sway").m_7971_(f.swayX, f.swayY);
        sh.m_173356_("Iris").m_5985_(open);
        sh.m_173356_("Exposure").m_5985_(f.exposure);
        sh.m_173356_("Fade").m_5985_(1f);
        // Alpha blending once the iris opens, so the world appears through it.
        CinemaShaders.fullscreen(sh, open > 0f ?
                CinemaShaders.Blend.ALPHA : CinemaShaders.Blend.OPAQUE);
    }

    // ---------------------------------------------------------------- input

    /** With the HUD hidden the overlay is not drawn, so the show is drawn here instead. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void withoutHud(TickEvent.RenderTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs only while the HUD is hidden, no screen is open and a world exists, which is
        // exactly when the overlay is skipped.
        if (event.phase != TickEvent.Phase.END || start == 0 || !mc.f_91066_.f_92062_ || mc.f_91080_ != null || mc.f_91073_ == null)
            return;
        // Resets the model-view stack and moves it to the GUI depth so draw's output sits where
        // the overlay would. The finally restores it even if draw throws.
        PoseStack pose = RenderSystem.getModelViewStack();
        pose.m_85836_();
        pose.m_166856_();
        pose.m_252880_(0, 0, 1000 - ForgeHooksClient.getGuiFarPlane());
        RenderSystem.applyModelViewMatrix();
        try {
            GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
            draw(g);
            g.m_280262_();
        } finally {
            pose.m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }

    // Every overlay but our own stays off while the show is up.
    @SubscribeEvent
    public static void restingHud(RenderGuiOverlayEvent.Pre event) {
        // Cancels every overlay but this one while the show covers the screen.
        if (showing() && !OVERLAY.equals(event.getOverlay().id())) event.setCanceled(true);
    }

    // No hand over the show.
    @SubscribeEvent
    public static void noHand(RenderHandEvent event) {
        if (showing()) event.setCanceled(true);
    }

    /** The player stands still while the show is up. */
    @SubscribeEvent
    public static void stillness(MovementInputUpdateEvent event) {
        if (!showing()) return;
        Input in = event.getInput();
        // Cleared each input update while showing, so movement stops without any change to key
        // state.
        in.f_108567_ = in.f_108566_ = 0;
        in.f_108568_ = in.f_108569_ = in.f_108570_ = in.f_108571_ = in.f_108572_ = in.f_108573_ = false;
    }

    /** No attacking, using or picking while the show is up. */
    @SubscribeEvent
    public static void noInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (showing()) {
            // Cancelled without the swing animation.
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /** Leaving the world ends the show and any hold. */
    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // A hold is cleared here too; otherwise it would carry into the next fall.
        stop();
        heldAt = -1;
    }

    /** Registers the overlay the show is drawn in. */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class BlackHoleRiftOverlayRegistration {
        private BlackHoleRiftOverlayRegistration() {
        }

        @SubscribeEvent
        public static void registerBlackHoleRiftOverlay(RegisterGuiOverlaysEvent event) {
            // Registered beneath the other overlays; restingHud cancels those others while the
            // show covers the screen.
            event.registerBelowAll(OVERLAY.m_135815_(), (gui, g, partial, width, height) -> BlackHoleRiftClient.draw(g));
        }
    }
}
