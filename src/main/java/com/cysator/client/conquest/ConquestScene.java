/*
 * Plays a timed camera move around a point in the world. start records the spot, tint, start time
 * and base angle, and every hook then asks filming(), which clears spot once the script time runs
 * out or the player or world is gone. camera() turns elapsed milliseconds into one of three eased
 * shots, keeps the camera in front of blocks and adds an early tremor. draw() paints the bars and
 * colour flashes from the same clock. The event hooks scale FOV, cancel rendering and freeze
 * movement, and a null spot is the single off state they all share.
 */
package com.cysator.client.conquest;

import com.cysator.client.ui.UltraUi;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A short letterboxed camera scene around a spot in the world, in three shots.
 *
 * <p>While it plays, the FOV follows the current shot, every overlay except the
 * scene's own is cancelled, the held hand is hidden and movement input is
 * swallowed. It stops by itself after {@link #LENGTH} milliseconds, when a screen
 * opens, when the player is hurt or dies, on logout, or when sneak is pressed
 * again after having been released.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class ConquestScene
{
    /** Script length. */
    private static final int LENGTH = 7200;

    /**
     * Shot boundaries in milliseconds: shot one runs from 0 to 2300, shot two from 2300 to 4700,
     * and shot three from 4700 to LENGTH.
     */
    private static final int CUT_ONE = 2300, CUT_TWO = 4700;

    /**
     * Centre of the scene, where null means nothing plays; every stop path only nulls this, so the
     * other fields keep stale values.
     */
    private static Vec3 spot;
    private static int colour;
    /**
     * Clock reading taken at start, which ms() subtracts from the current reading.
     */
    private static long startedAt;

    /** Base angle of the camera around the spot: the player's bearing from it, turned by 115 degrees. */
    private static double side;

    /** Field-of-view multiplier of the current shot, applied in the FOV hook. */
    private static float shotFov = 1f;

    /** Set once sneak has been released; pressing sneak again afterwards ends the scene. */
    private static boolean sneakLetGo;

    private ConquestScene()
    {
    }

    /** Starts the scene around {@code at}, tinted with {@code rgb}; ignored without a world or while a screen is open. */
    public static void start(Vec3 at, int rgb)
    {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) return;
        spot = at;
        // Only the low 24 bits are kept; alpha is supplied separately wherever colour is drawn.
        colour = rgb & 0xFFFFFF;
        startedAt = Util.m_137550_();
        // A sneak held when the scene starts must be released first, so it cannot end the scene at
        // once.
        sneakLetGo = false;
        var off = mc.f_91074_.m_20182_().m_82546_(at);
        // Bearing of the player from the spot via atan2, falling back to 0 when the offset is
        // almost nothing (under 1e-2).
        double straight = off.m_165925_() < 1e-2 ? 0 : Math.atan2(off.f_82481_, off.f_82479_);
        side = straight + Math.toRadians(115);
    }

    private static float ms()
    {
        // With no spot the time reads as LENGTH, so any timing check treats the scene as finished.
        return spot == null ? LENGTH : Util.m_137550_() - startedAt;
    }

    public static boolean filming()
    {
        if (spot == null) return false;
        var mc = Minecraft.m_91087_();
        // Checking also ends the scene: once LENGTH is reached or the player or world is missing,
        // spot is cleared for every later caller.
        if (mc.f_91074_ == null || mc.f_91073_ == null || ms() >= LENGTH) spot = null;
        return spot != null;
    }

    /** Milliseconds until the nameplate should be allowed to fade in for the local player. */
    static long plateDelay()
    {
        // Counts down to 1300 ms before the end; at 2000 ms elapsed it returns 7200 - 1300 - 2000
        // = 3900, and it returns 0 past that point or when nothing plays.
        return filming() ? Math.max(0, Math.round(LENGTH - 1300 - ms())) : 0;
    }

    private static float ease(float x)
    {
        // Smoothstep on x clamped to 0..1: 0.5 gives 0.5 and 0.25 gives 0.15625, with zero slope
        // at both ends so each shot starts and stops gently.
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    private static double mix(double a, double b, float t)
    {
        // Linear blend with no clamp on t; callers pass eased values in 0..1.
        return a + (b - a) * t;
    }

    /** Where the camera is and what it looks along, or {@code null} when it is not rolling. */
    public static Pose camera(float partial)
    {
        if (!filming()) return null;
        var mc = Minecraft.m_91087_();
        float ms = ms();
        Vec3 cam;
        Vec3 look;

        // Shot one closes from 6.4 to 4.6 units at low height along side while the target rises;
        // halfway through (u = 0.5) the camera is 5.5 out and 0.575 up, aiming 5.1 above the spot.
        if (ms < CUT_ONE) {
            float u = ease(ms / (float) CUT_ONE);
            double dist = mix(6.4, 4.6, u);
            cam = spot.m_82520_(Math.cos(side) * dist, mix(0.45, 0.7, u), Math.sin(side) * dist);
            look = spot.m_82520_(0, mix(4.6, 5.6, u), 0);
            shotFov = (float) mix(1, 0.92, u);
        } else if (ms < CUT_TWO) {
            // Shot two swings 150 to 185 degrees past side, pulls out from 11 to 27 and climbs
            // from 5 to 15, widening FOV to 1.12.
            float u = ease((ms - CUT_ONE) / (float) (CUT_TWO - CUT_ONE));
            double ang = side + Math.toRadians(mix(150, 185, u));
            double dist = mix(11, 27, u);
            cam = spot.m_82520_(Math.cos(ang) * dist, mix(5, 15, u), Math.sin(ang) * dist);
            look = spot.m_82520_(0, mix(3, 1.5, u), 0);
            shotFov = (float) mix(1, 1.12, u);
        } else {
            // Shot three holds the camera 1.3 up, 70 to 52 degrees before side, while the target
            // climbs from 7.5 to 44 above the spot, so the view tilts upward.
            float u = ease((ms - CUT_TWO) / (float) (LENGTH - CUT_TWO));
            double ang = side - Math.toRadians(mix(70, 52, u));
            double dist = mix(9.5, 8, u);
            cam = spot.m_82520_(Math.cos(ang) * dist, 1.3, Math.sin(ang) * dist);
            look = spot.m_82520_(0, mix(7.5, 44, u), 0);
            shotFov = (float) mix(1.05, 1.18, u);
        }

        // Keep the camera in front of any block between it and the spot.
        var seen = mc.f_91073_.m_45547_(new ClipContext(spot.m_82520_(0, 3, 0), cam, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, mc.f_91074_));
        // The ray runs from 3 above the spot to the camera; on a hit the camera is set at the hit
        // point, moved back 0.4 along the ray toward that start.
        if (seen.m_6662_() != HitResult.Type.MISS) {
            cam = seen.m_82450_().m_82546_(cam.m_82546_(spot.m_82520_(0, 3, 0)).m_82541_().m_82490_(0.4));
        }

        // The strike lands shortly after the start: a small tremor that fades out.
        float shake = ms - 350;
        // The tremor runs from 350 to 1050 ms and its force falls linearly from 0.16 to 0; at 700
        // ms shake is 350, so force is 0.08. Unequal rates keep the three axes out of step.
        if (shake > 0 && shake < 700) {
            float force = (1 - shake / 700f) * 0.16f;
            cam = cam.m_82520_(Math.sin(ms * 0.09) * force, Math.cos(ms * 0.13) * force,
                    Math.sin(ms * 0.11 + 1.7) * force);
        }

        var aim = look.m_82546_(cam);
        // Yaw comes from atan2 of the negated first component over the third, and pitch is the
        // negated elevation, so aiming upward gives a negative pitch.
        float yaw = (float) Math.toDegrees(Math.atan2(-aim.f_82479_, aim.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(aim.f_82480_,
                Math.sqrt(aim.f_82479_ * aim.f_82479_ + aim.f_82481_ * aim.f_82481_)));
        return new Pose(cam.f_82479_, cam.f_82480_, cam.f_82481_, yaw, pitch);
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event)
    {
        // Multiplies the computed FOV by the factor that camera() set most recently.
        if (filming()) event.setFOV(event.getFOV() * shotFov);
    }

    @SubscribeEvent
    public static void standStill(MovementInputUpdateEvent event)
    {
        if (!filming()) return;
        // The first update without sneak arms sneakLetGo; a later press ends the scene only after
        // 400 ms, and the early return leaves that update's input untouched.
        if (!event.getInput().f_108573_) sneakLetGo = true;
        else if (sneakLetGo && ms() > 400) { spot = null; return; }
        // Otherwise both movement values are zeroed and f_108572_ is cleared on every update.
        event.getInput().f_108566_ = 0;
        event.getInput().f_108567_ = 0;
        event.getInput().f_108572_ = false;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END || spot == null) return;
        var mc = Minecraft.m_91087_();
        // Ends the scene when a screen is open, when f_20916_ is above zero, or when m_6084_
        // returns false.
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91074_.f_20916_ > 0 || !mc.f_91074_.m_6084_()) spot = null;
    }

    /**
     * While the scene plays, every overlay except the scene's own bars and HUD is
     * cancelled.
     */
    @SubscribeEvent
    public static void restingHud(RenderGuiOverlayEvent.Pre event)
    {
        if (!filming() || BARS.equals(event.getOverlay().id()) || HUD.equals(event.getOverlay().id())) return;
        event.setCanceled(true);
    }

    /** The held hand is hidden while the scene plays. */
    @SubscribeEvent
    public static void noHand(RenderHandEvent event)
    {
        if (filming()) event.setCanceled(true);
    }

    private static void draw(GuiGraphics g, int width, int height)
    {
        if (!filming()) return;
        float ms = ms();

        // in is the lesser of a 320 ms ease-in and a 420 ms ease-out that ends at LENGTH, and bars
        // are 10.5% of the height times in; at full strength on 480 rows each bar is 50 rows.
        float in = Math.min(ease(ms / 320), 1 - ease((ms - (LENGTH - 420)) / 420f));
        int bar = Math.round(height * 0.105f * in);
        if (bar > 0) {
            UltraUi.batch(g, () -> {
                UltraUi.vertical(g, 0, 0, width, bar, 0xFF000000, 0xFF000000);
                UltraUi.vertical(g, 0, height - bar, width, bar, 0xFF000000, 0xFF000000);
                // Thin lines on each bar's inner edge fade from transparent at the sides to alpha
                // 150 at the middle.
                int faded = UltraUi.argb(150, colour);
                UltraUi.horizontal(g, 0, bar, width / 2f, 1, UltraUi.argb(0, colour), faded);
                UltraUi.horizontal(g, width / 2f, bar, width / 2f, 1, faded, UltraUi.argb(0, colour));
                UltraUi.horizontal(g, 0, height - bar - 1, width / 2f, 1, UltraUi.argb(0, colour), faded);
                UltraUi.horizontal(g, width / 2f, height - bar - 1, width / 2f, 1, faded, UltraUi.argb(0, colour));
            });
        }

        // The colour flashes in at the cuts and on the impact.
        float beat = Math.max(Math.max(1 - Math.abs(ms - CUT_ONE) / 110f, 1 - Math.abs(ms - CUT_TWO) / 110f),
                1 - Math.abs(ms - 350) / 90f);
        // beat reaches 1 on each cut (fading over 110 ms either side) and at 350 ms (over 90 ms);
        // alpha is beat squared times 120, so 55 ms from a cut gives 0.5 and 30. The flood fills
        // only the space between the bars.
        if (beat > 0.02f) {
            int flood = UltraUi.argb(Math.round(beat * beat * 120), UltraUi.mix(colour, 0xFFFFFF, 0.8f));
            UltraUi.batch(g, () -> UltraUi.vertical(g, 0, bar, width, height - 2 * bar, flood, flood));
        }
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event)
    {
        // Clearing spot is enough, because every hook gates on filming().
        spot = null;
    }

    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Overlay
    {
        private Overlay()
        {
        }

        @SubscribeEvent
        public static void registerConquestScene(RegisterGuiOverlaysEvent event)
        {
            // Registered below all other overlays under the path of BARS, and it draws only while
            // no screen is open.
            event.registerBelowAll(BARS.m_135815_(), (gui, g, partialTick, width, height) -> {
                if (Minecraft.m_91087_().f_91080_ == null) draw(g, width, height);
            });
        }
    }

    /**
     * Camera for the moment, already resolved against the blocks around the spot:
     * {@code yaw} and {@code pitch} aim from {@code x/y/z} at the shot's target.
     */
    public record Pose(double x, double y, double z, float yaw, float pitch) {}

    /**
     * BARS and HUD are the only overlay ids that restingHud lets through.
     */
    private static final ResourceLocation BARS =
            ResourceLocation.fromNamespaceAndPath("cysator", "conquest_scene");
    private static final ResourceLocation HUD =
            ResourceLocation.fromNamespaceAndPath("cysator", "conquest_hud");
}
