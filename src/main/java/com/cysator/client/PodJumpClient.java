/*
 * Plays a client-side wormhole ride whose timing comes from server packets: receive starts a ride,
 * marks arrival, or stops it. The static start, end, exitFrom and pausedAt timestamps are the
 * state every handler reads, and a zero start turns all of them off. Each rendered frame, draw
 * decides when the exit stretch begins and when the ride is over, samples the WormholeScript into
 * FRAME, fires one-shot sound cues in order, and paints the view, pod, bars and title. While
 * showing() holds, the event handlers cancel other overlays, the hand, movement and interaction
 * input, and the tick handler shifts the timestamps past any pause.
 */
package com.cysator.client;

import com.butterjaffa.noeabosses.client.GalaxyMapScreen;
import com.cysator.UltraClientConfig;
import com.cysator.client.space.SpaceVisuals;
import com.cysator.client.travel.WormholeScript;
import com.cysator.client.travel.WormholeView;
import com.cysator.net.PodJumpS2CPacket;
import com.cysator.sound.UltraSounds;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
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

/**
 * The pod-jump wormhole ride, played on the client.
 *
 * <p>While it runs, movement and interaction input are blocked, the hand and the other HUD overlays are
 * hidden, and the ride is drawn in place of the HUD.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class PodJumpClient {

    private PodJumpClient() {}

    /**
     * Phase 0 begins a ride, 1 marks arrival, 3 only closes the galaxy map, and any other phase
     * stops the ride.
     */
    public static void receive(PodJumpS2CPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        switch (p.phase()) {
            case 0 -> begin(mc, p);
            case 1 -> {
                // Arrival: the ride coasts into the sky at u=1 and the drop owns the rest.
                if (start == 0 || end != 0 || script == null) break;
                AtlasUniverseClient.forget();
                end = Util.m_137550_();
                // Arrival needs a running ride with no earlier arrival, so a repeated arrival is
                // ignored. If it comes more than 150 before the script's natural end, start is
                // moved back so elapsed time equals the full length at once: arriving 2000 into a
                // 9000-long script sets start to end minus 9000.
                if (end - start < script.length - 150F) start = end - (long) script.length;
            }
            case 3 -> closeAtlas(mc);
            default -> stop();
        }
    }

    private static void begin(Minecraft mc, PodJumpS2CPacket p) {
        closeAtlas(mc);
        // Resetting every timestamp and cue counter lets a new jump replace one that is still
        // playing.
        start = Util.m_137550_(); end = 0; exitFrom = 0; pausedAt = 0; cue = 0; lastCount = 0; lastFork = 0;
        // run tags the sound loops started in cues, and those loops end once run moves on.
        run++;
        universe = p.universe();
        kind = p.kind();
        name = p.name() == null ? "" : p.name();
        // Start from the packet's universe, else the atlas's, else the current domain, else 7.
        int here = com.cysator.client.divine.DomainClient.here();
        if (p.from() >= 1 && p.from() <= 12) from = p.from();
        else if (AtlasUniverseClient.known()) from = AtlasUniverseClient.here();
        else from = here >= 1 && here <= 12 ? here : 7;
        // Durations below 40 ticks are raised to 40. Kind 1 always plays HOP; otherwise 140 ticks
        // or more picks WHOLE and fewer picks BRIEF. Length is ticks times 50, so 200 ticks gives
        // 10000.
        int ticks = Math.max(40, p.ticks());
        WormholeScript.Kind k = kind == 1 ? WormholeScript.Kind.HOP
                : ticks >= 140 ? WormholeScript.Kind.WHOLE : WormholeScript.Kind.BRIEF;
        // The seed varies with the route and the run, so repeated jumps do not look identical.
        float seed = ((universe * 7 + from * 3 + run * 5) % 11) + 0.37F;
        script = new WormholeScript(k, ticks * 50F, seed);
        // A hop stays in its own universe, so its look goes from the origin to the origin.
        look = WormholeView.Look.between(from, kind == 1 ? from : universe, seed);
        look.plain = auditPlain || !UltraClientConfig.upgradeSpaceVisuals() || SpaceVisuals.shaderPackActive();
        // Sampling time 0 fills FRAME before the first draw, so showing() reads a real stage at
        // once.
        script.at(0, -1, FRAME);
        // The starting position lets carried tell when the player has been moved far away during
        // the ride.
        beganAt = mc.f_91074_ == null ? null : mc.f_91074_.m_20182_();
        // Clear pending toasts.
        mc.m_91300_().m_94919_();
    }

    private static void stop() {
        // Clearing start is what ends the ride for every handler; script and look are kept.
        start = 0; end = 0; exitFrom = 0; pausedAt = 0;
    }

    /** The galaxy map steps aside rather than fight the focus for the screen. */
    private static void closeAtlas(Minecraft mc) {
        if (mc.f_91080_ instanceof GalaxyMapScreen) mc.m_91152_(null);
    }

    /** Whether a ride is running. */
    public static boolean playing() {
        return start != 0;
    }

    /** The ride's current stage, or -1 when no ride is running. */
    public static int stage() {
        // FRAME holds whatever draw sampled last.
        return start == 0 ? -1 : FRAME.stage;
    }

    /**
     * FRAME is the drawn frame that cues and the gates read; SHOT is scratch for the FOV handler
     * so its sampling never overwrites FRAME.
     */
    private static final WormholeScript.Frame FRAME = new WormholeScript.Frame();
    private static final WormholeScript.Frame SHOT = new WormholeScript.Frame();
    /**
     * cue counts the one-shot sounds already fired, from 0 to 4; lastCount is the last countdown
     * value heard; lastFork gates the next fork sound.
     */
    private static int cue, run, lastCount;
    private static long lastFork;

    /** Freezes the ride at a fixed instant. Negative releases the clock. */
    public static void hold(float ms, float sinceExit) {
        // While heldAt is zero or more, moment samples that instant, and draw skips exit timing
        // and cues; heldExit of -1 means no exit yet.
        heldAt = ms;
        heldExit = sinceExit;
    }

    private static WormholeScript script;
    private static WormholeView.Look look = new WormholeView.Look();

    private static long now() {
        // While paused, the clock reads the pause instant, so the ride stands still.
        return pausedAt != 0 ? pausedAt : Util.m_137550_();
    }

    /**
     * start is when the ride began, 0 meaning none; end is when arrival came; exitFrom is when the
     * exit stretch began; pausedAt is when a pause began.
     */
    private static long start, end, exitFrom, pausedAt;
    private static int universe, from, kind;
    private static String name = "";
    private static Vec3 beganAt;
    private static float heldAt = -1f, heldExit = -1f;

    // Forces the plain ride regardless of the config and shader pack.
    public static boolean auditPlain;

    private static float moment(WormholeScript.Frame f) {
        if (heldAt >= 0f) {
            script.at(heldAt, heldExit, f);
            return heldAt;
        }
        long now = now();
        float t = now - start;
        // Time since exit stays -1 until draw sets exitFrom.
        script.at(t, exitFrom == 0 ? -1 : now - exitFrom, f);
        return t;
    }

    /** While shown, the ride owns the screen. */
    private static boolean showing() {
        // The ride owns the screen through stage 3, and from stage 4 on only until u reaches 0.5.
        return start != 0 && script != null && (FRAME.stage < 4 || FRAME.u < 0.5F);
    }

    public static boolean ownsScreen() {
        return showing();
    }

    /** Hides the player and their mounts while the pod is on screen. */
    public static boolean hides(Entity e) {
        if (start == 0 || script == null || e == null) return false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return false;
        // From stage 4 on, once the pod has faded below 0.05, the player is shown again.
        if (FRAME.stage >= 4 && FRAME.pod < 0.05F) return false;
        return e == mc.f_91074_ || e == mc.f_91074_.m_20202_() || e == mc.f_91074_.m_20201_();
    }

    private static boolean carried(Minecraft mc) {
        // Squared distances are compared, so moving more than 500 blocks from where the jump began
        // counts as carried.
        return mc.f_91074_ != null && beganAt != null && mc.f_91074_.m_20182_().m_82557_(beganAt) > 500D * 500D;
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov e) {
        if (start == 0 || script == null) return;
        moment(SHOT);
        // The script's fov factor scales the game's FOV, capped at 150.
        e.setFOV(Math.min(150D, e.getFOV() * SHOT.fov));
    }

    /** Whether a cue is still recent enough to be heard. */
    private static boolean fresh(float t, float due) {
        // A cue due more than 700 ago is skipped while its counter still advances, so a late frame
        // plays no stale sound.
        return t - due < 700F;
    }

    private static void cues(float t, long now) {
        WormholeScript s = script;
        // mine pins this run, so both loops end their condition once a newer ride starts or start
        // is cleared.
        int mine = run;
        boolean whale = s.kind == WormholeScript.Kind.WHOLE;
        // The spool, then the tunnel and strain loops, which last while this run stays in its first stages.
        if (cue == 0) {
            if (fresh(t, 0)) com.cysator.client.cinema.CinemaSound.ui(UltraSounds.TRAVEL_SPOOL, whale ? 1F : 1.45F, 0.90F);
            com.cysator.client.travel.TravelSound.play(UltraSounds.TRAVEL_TUNNEL,
                    () -> start != 0 && run == mine && FRAME.stage <= 3,
                    () -> FRAME.rush * 0.95F, () -> 0.70F + 0.60F * FRAME.speed);
            com.cysator.client.travel.TravelSound.play(UltraSounds.TRAVEL_STRAIN,
                    () -> start != 0 && run == mine && FRAME.stage <= 3,
                    () -> FRAME.strain * 0.70F, () -> 0.85F + 0.30F * FRAME.stress);
            cue = 1;
        }
        // The mouth: one hit where it opens.
        float mouthAt = Math.max(0, s.spoolEnd - 950);
        if (cue == 1 && t >= mouthAt) {
            if (fresh(t, mouthAt)) com.cysator.client.cinema.CinemaSound.ui(UltraSounds.TRAVEL_MOUTH, whale ? 1F : 1.20F, 1F);
            cue = 2;
        }
        // The plunge, a beat before the mouth ends.
        float plungeAt = s.mouthEnd - 750F;
        if (cue == 2 && t >= plungeAt) {
            if (fresh(t, plungeAt)) com.cysator.client.cinema.CinemaSound.ui(UltraSounds.TRAVEL_PLUNGE, 1F, 1F);
            cue = 3;
        }
        // The exit, near the end of the exit stretch.
        if (cue == 3 && exitFrom != 0 && now - exitFrom >= s.exitMs * 0.80F - 600F) {
            com.cysator.client.cinema.CinemaSound.ui(UltraSounds.TRAVEL_EXIT, 1F, 1F);
            cue = 4;
        }
        // The countdown, a tick for each count.
        if (FRAME.count != lastCount) {
            // Each new positive count plays once; count 3 uses 1.0, 2 uses 1.12 and 1 uses 1.24 as
            // the second argument.
            if (FRAME.count > 0) com.cysator.client.cinema.CinemaSound.ui(UltraSounds.TRAVEL_TICK, 1F + 0.12F * (3 - FRAME.count), 0.7F);
            lastCount = FRAME.count;
        }
        // Forks under high stress, spaced out by a varying gap.
        if (FRAME.stage == 2 && FRAME.stress > 0.62F && now - lastFork > 430) {
            // Pushing lastFork ahead by now mod 170 makes the next gap fall between about 430 and
            // 600.
            lastFork = now + (now % 170);
            com.cysator.client.cinema.CinemaSound.ui(UltraSounds.TRAVEL_FORK, 0.85F + 0.4F * ((now % 97) / 97F),
                    0.6F * FRAME.stress);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Only the end phase counts, and only while a ride runs.
        if (e.phase != TickEvent.Phase.END || start == 0) return;
        Minecraft mc = Minecraft.m_91087_();
        long now = Util.m_137550_();
        // The clock stops while the game is paused and resumes where it left off.
        if (mc.m_91104_()) {
            if (pausedAt == 0) pausedAt = now;
        } else if (pausedAt != 0) {
            long gone = now - pausedAt;
            // Every set timestamp moves forward by the pause length, so elapsed times resume
            // unchanged.
            start += gone;
            if (end != 0) end += gone;
            if (exitFrom != 0) exitFrom += gone;
            pausedAt = 0;
        }
    }

    /* ============================== rendering ============================== */

    private static void title(GuiGraphics g, WormholeScript.Frame f) {
        // Hops show no title.
        if (kind == 1) return;
        if (f.stage != 2 || f.title <= 0.02F || !com.cysator.client.hud.HudGate.visible()) return;
        com.cysator.divine.Domains.Domain d = com.cysator.divine.Domains.of(universe);
        Component where = Component.m_237110_("gui.cysator.pod_jump.heading", universe);
        Component sub = d == null ? Component.m_237119_() : com.cysator.client.travel.TravelHud.capitals(
                Component.m_237110_("domain.cysator.rulers", d.god().display(), d.angel().display()));
        com.cysator.client.travel.TravelHud.title(g, f.title, where, sub, look.destA, look.destB);
    }

    private static void draw(GuiGraphics g) {
        WormholeScript s = script;
        if (start == 0 || s == null) return;
        Minecraft mc = Minecraft.m_91087_();
        long now = now();
        // Held instants bypass the clock.
        if (heldAt < 0) {
            float t0 = now - start;
            // Once the length has passed, the exit begins when arrival is firm and 450 have passed
            // since the later of arrival and natural end. Arrival is firm if the player was
            // carried away or 900 have passed since it. With no arrival, the exit still begins
            // 6000 past the length.
            if (exitFrom == 0 && t0 >= s.length) {
                boolean firm = end != 0 && (carried(mc) || now - end > 900);
                long arrived = now - Math.max(end, start + (long) s.length);
                if ((firm && arrived >= 450) || (t0 > s.length + 6000)) exitFrom = now;
            }
            // When the script's tail has run out after the exit began, the ride stops and nothing
            // more is drawn.
            if (exitFrom != 0 && now - exitFrom >= s.tail()) {
                stop();
                return;
            }
        }
        float t = moment(FRAME);

        // A held frame fires no cues, so freezing the ride never replays sounds.
        if (heldAt < 0) cues(t, now);

        g.m_280262_();
        int w = g.m_280182_(), h = g.m_280206_();
        WormholeView.picture(g, FRAME, look, true, com.cysator.client.cinema.CinemaShaders.tanHalfFov(), t);
        WormholeView.pod(g, FRAME, look, w, h, t);

        com.cysator.client.travel.TravelHud.bars(g, FRAME.bars);
        title(g, FRAME);
        g.m_280262_();
    }

    /** Vanilla hides the whole gui under the F1 setting, so the ride has to draw itself. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void withoutHud(TickEvent.RenderTickEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs only at frame end, with a ride playing, that option on, no screen open and a level
        // loaded.
        if (e.phase != TickEvent.Phase.END || start == 0 || !mc.f_91066_.f_92062_
                || mc.f_91080_ != null || mc.f_91073_ == null) return;
        com.mojang.blaze3d.vertex.PoseStack s = com.mojang.blaze3d.systems.RenderSystem.getModelViewStack();
        // A fresh pose is pushed and placed for GUI depth; the finally block pops it and reapplies
        // the matrix even if drawing throws.
        s.m_85836_();
        s.m_166856_();
        s.m_252880_(0.0F, 0.0F, 1000.0F - net.minecraftforge.client.ForgeHooksClient.getGuiFarPlane());
        com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
        try {
            GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
            draw(g);
            g.m_280262_();
        } finally {
            s.m_85849_();
            com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
        }
    }

    /** The ride's own overlay; every other overlay is cancelled while the ride is shown. */
    private static final ResourceLocation OVERLAY = ResourceLocation.fromNamespaceAndPath("cysator", "pod_universe_jump");

    @SubscribeEvent
    public static void restingHud(RenderGuiOverlayEvent.Pre e) {
        // Only the ride's own overlay is left to render.
        if (!showing() || OVERLAY.equals(e.getOverlay().id())) return;
        e.setCanceled(true);
    }

    @SubscribeEvent
    public static void noHand(RenderHandEvent e) {
        if (showing()) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void stillness(MovementInputUpdateEvent e) {
        if (!showing()) return;
        net.minecraft.client.player.Input in = e.getInput();
        // Both movement values are zeroed and every key flag cleared, so the player stands still
        // whatever keys are held.
        in.f_108567_ = 0;
        in.f_108566_ = 0;
        in.f_108568_ = in.f_108569_ = in.f_108570_ = in.f_108571_ = false;
        in.f_108572_ = false;
        in.f_108573_ = false;
    }

    @SubscribeEvent
    public static void noInteraction(InputEvent.InteractionKeyMappingTriggered e) {
        if (!showing()) return;
        // Cancelling without a swing blocks the interaction and its animation.
        e.setSwingHand(false);
        e.setCanceled(true);
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut e) {
        // The hold is cleared as well, so the next world starts with a live clock.
        stop();
        heldAt = -1f;
        heldExit = -1f;
        AtlasUniverseClient.forget();
    }

    @Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class PodJumpOverlayRegistration {
        private PodJumpOverlayRegistration() {}

        @SubscribeEvent
        public static void registerPodJumpOverlay(RegisterGuiOverlaysEvent e) {
            // Registered below all other overlays, it draws through draw, which returns at once
            // when no ride runs.
            e.registerBelowAll(OVERLAY.m_135815_(), (gui, g, pt, sw, sh) -> draw(g));
        }
    }

    /** Resets the other mod's pod glide state. */
    public static void forgetNoeaGlide() {
        try {
            // Any Throwable is swallowed, so the call is harmless when the other mod cannot be
            // reached.
            com.butterjaffa.noeabosses.client.PodMotionClient.reset();
        } catch (Throwable ignored) {
        } // the other mod may be absent or incompatible
    }
}
