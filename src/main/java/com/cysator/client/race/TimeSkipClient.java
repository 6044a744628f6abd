/*
 * Tracks time-skip domains and a slow effect reported by the server, then draws from that state.
 * receive() fills the domain map, which is keyed by owner, stamps domain ends and sets the slow.
 * onClientTick runs once per tick: it ends overdue domains, drops those whose unravel has finished
 * and damps the local player's velocity while a slow lasts. strength() picks the strongest visible
 * domain for both the sky pass and the lowest GUI overlay, and the top overlay draws the owner's
 * window or cooldown timer. A level unload clears the map and the slow factor.
 */
package com.cysator.client.race;

import com.cysator.client.cinema.CinemaShaders;
import com.cysator.client.hud.HudDraw;
import com.cysator.client.hud.HudLayout;
import com.cysator.net.TimeSkipS2CPacket;
import com.cysator.race.TaimujinRace;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of the time skip. The server reports when a domain starts, when it
 * ends and when the local player is slowed ({@link TimeSkipS2CPacket}). While a
 * domain is in view, the sky and the screen are tinted, spreading in as it forms
 * and unravelling once it ends; the owner also gets a HUD timer for the window
 * and the cooldown.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class TimeSkipClient {

    private TimeSkipClient() {
    }

    /** One live domain, as we know of it. */
    static final class Domain {
        /**
         * Radius in blocks around the owner; it limits how far the tint reaches and places the sky
         * origin one radius above the owner.
         */
        final float radius;
        /**
         * Client game time when the start packet arrived, so every age below is measured on this
         * same local clock.
         */
        final long startedAt;
        /**
         * Live window in ticks; if no end packet arrives, the tick sweep stamps the end 20 ticks
         * after this runs out.
         */
        final int duration;
        /** World time it ended ({@code -1} while live). */
        long endedAt = -1L;

        Domain(float radius, long startedAt, int duration) {
            this.radius = radius;
            this.startedAt = startedAt;
            this.duration = duration;
        }
    }

    /**
     * Keyed by the owner's entity id, so a new start from the same owner replaces its entry;
     * entries stay until their unravel finishes or the level unloads.
     */
    static final Map<Integer, Domain> DOMAINS = new HashMap<>();

    /** How long an ended domain's effect takes to unravel, in ticks. */
    static final float BREAK_TICKS = 12f;
    /** How long the ripple takes to roll out, in ticks. */
    private static final float SPREAD_TICKS = 7f;

    /** Our own cooldown (for the HUD readout) — server-reported. */
    private static long readyAt;

    /**
     * Velocity damping factor applied to the local player while a slow is active;
     * reset to {@code 1} once it expires.
     */
    private static float slowFactor = 1.0f;
    /**
     * Game time the slow ends; once now reaches it, the tick puts slowFactor back to 1.
     */
    private static long slowUntil;
    /** Longest cooldown remainder seen, so the cooldown bar fills from empty. */
    private static float restTotal;

    /** Registers the screen grade below all overlays and the HUD timer above them. */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class TimeSkipRegistration {
        @SubscribeEvent
        public static void registerTimeSkipOverlay(RegisterGuiOverlaysEvent event) {
            // The grade runs below every overlay and ignores HudLayout.hidden(), so the world
            // stays tinted even when the timer above is hidden.
            event.registerBelowAll("time_skip_grade", (gui, g, partialTick, width, height) -> grade(g, partialTick));
            event.registerAboveAll("time_skip", (gui, g, partialTick, width, height) -> {
                if (!HudLayout.hidden()) render(g, width, height, partialTick);
            });
        }
    }

    // ───────────────────────── domain tracking ─────────────────────────

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        var mc = Minecraft.m_91087_();
        // Only the END phase is handled, so the work happens once per tick.
        if (event.phase != TickEvent.Phase.END || mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        long now = mc.f_91073_.m_46467_();
        // Safety sweep: stamp an end on any domain that has run past its duration
        // without an end packet.
        DOMAINS.values().forEach(d -> {
            // Example: a domain started at 100 with duration 200 gets its end stamped on the first
            // tick past 320, that is 321; it is then removed once more than 12 ticks have passed
            // since that end.
            if (d.endedAt < 0 && now - d.startedAt > d.duration + 20) {
                d.endedAt = now;
            }
        });
        // Hold a freeze long enough to play its ripple out, then forget it.
        DOMAINS.values().removeIf(d -> d.endedAt >= 0 && now - d.endedAt > BREAK_TICKS);

        // The slow field: while it lasts, damp the local player's velocity each tick.
        if (slowFactor < 1f && now < slowUntil && !mc.m_91104_()) {
            // Only a fraction of the gap is applied: a factor of 0.4 gives 1 - 0.6 * 0.15 = 0.91,
            // so velocity shrinks by 9% each tick. Damping pauses while the game is paused, but
            // slowUntil keeps counting.
            float scrub = 1f - (1f - slowFactor) * 0.15f;   // gentler than the raw factor
            mc.f_91074_.m_20256_(mc.f_91074_.m_20184_().m_82490_(scrub));
        } else if (now >= slowUntil) {
            // Reached whenever the slow has run out, paused or not.
            slowFactor = 1f;
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        DOMAINS.clear();
        // readyAt and slowUntil are kept; with the factor at 1 the damping branch cannot fire.
        slowFactor = 1f;
    }

    public static void receive(TimeSkipS2CPacket packet) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        long now = mc.f_91073_.m_46467_();
        // Kind 2 is a slow, kind 1 ends a domain, and any other kind starts one.
        if (packet.kind() == 2) {
            // A slow, not a domain: set the local player's crawl factor (radius carries
            // it; 1 clears). Nothing is frozen, so the colour grade stays out.
            slowFactor = packet.radius() >= 1f ? 1f : packet.radius();
            slowUntil = now + packet.durationTicks();
            return;
        }
        if (packet.kind() == 1) {
            Domain d = DOMAINS.get(packet.owner());
            // An end for an unknown owner or for a domain that has already ended is ignored, so a
            // repeated end cannot restart the unravel.
            if (d != null && d.endedAt < 0) {
                d.endedAt = now;
            }
            return;
        }
        // Spread timing starts from this client's current time.
        DOMAINS.put(packet.owner(), new Domain(packet.radius(), now, packet.durationTicks()));

        // Only the local player's own start sets the cooldown readout.
        if (mc.f_91074_ != null && mc.f_91074_.m_19879_() == packet.owner()) {
            readyAt = now + packet.cooldownTicks();
        }
    }

    // ───────────────────────── world-space colour grade ─────────────────────────

    /** Colour tint for the sky and the screen grade. */
    private static final int TINT = 0x9E8CF2;

    /**
     * The strongest domain in view and how strongly it shows, fading in as it
     * spreads and out once it ends. Shared by the colour grade and the sky. Writes
     * the camera-relative direction to the domain, its spread progress and its fade,
     * and returns {@code 0} when no field shows.
     */
    private static float strength(float partial, Vec3[] origin, float[] progress, float[] fade) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || DOMAINS.isEmpty()) {
            return 0f;
        }
        // Adding the partial tick lets spread and fade move smoothly between ticks.
        double now = mc.f_91073_.m_46467_() + (double) partial;
        float best = 0f;
        for (var entry : DOMAINS.entrySet()) {
            Domain d = entry.getValue();
            var owner = mc.f_91073_.m_6815_(entry.getKey());
            if (owner == null) {
                continue;
            }
            double dist = owner.m_20270_(mc.f_91074_);
            // Other players' domains only count near their radius.
            if (owner != mc.f_91074_ && dist > d.radius * 1.6) {
                continue;
            }
            float in = Mth.m_14036_((float) (now - d.startedAt) / SPREAD_TICKS, 0f, 1f);
            float out = d.endedAt < 0 ? 0f : Mth.m_14036_((float) (now - d.endedAt) / BREAK_TICKS, 0f, 1f);
            // near is 1 inside the radius and falls linearly to 0 at 1.6 radii: with radius 10 and
            // distance 13 it is 1 - 3/6 = 0.5.
            float near = (owner == mc.f_91074_
                      || dist <= d.radius) ? 1f : (float) (1.0 - (dist - d.radius) / (d.radius * 0.6));
            // Weight reaches full after 1/1.6 of the spread, about 4.4 of its 7 ticks; at 2 ticks
            // in = 0.286 and the weight is 0.457. That is then scaled down by the unravel and by
            // distance.
            float s = Math.min(1f, in * 1.6f) * (1f - out) * near;
            if (s > best) {
                best = s;
                // Direction from the camera to a point one radius above the owner,
                // and the eased-out spread progress.
                Vec3 at = owner.m_20182_().m_82520_(0, d.radius, 0).m_82546_(mc.f_91063_.m_109153_().m_90583_());
                // Falls back to straight up when the camera sits on that point, so a zero vector
                // is never normalised.
                origin[0] = at.m_82556_() < 1e-4 ? new Vec3(0, 1, 0) : at.m_82541_();
                // Ease-out: at in = 0.5 the progress is already 0.75.
                progress[0] = 1f - (1f - in) * (1f - in);
                fade[0] = out;
            }
        }
        // Only a strictly larger strength writes the arrays, so with no showing domain the
        // callers' starting values stand.
        return best;
    }

    /** Paints the tinted sky sphere right after the sky pass. */
    @SubscribeEvent
    public static void renderSky(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY || DOMAINS.isEmpty()) {
            return;
        }
        var origin = new Vec3[]{new Vec3(0, 1, 0)};
        var progress = new float[]{0f};
        var fade = new float[]{0f};
        float s = strength(event.getPartialTick(), origin, progress, fade);
        var shader = CinemaShaders.timeSky;
        // Strengths at or below 0.003 are skipped, as is a pass with no sky shader loaded.
        if (s <= 0.003f || shader == null) {
            return;
        }
        shader.m_173356_("Progress").m_5985_(progress[0]);
        shader.m_173356_("Fade").m_5985_(fade[0]);
        shader.m_173356_("Origin").m_5889_((float) origin[0].f_82479_, (float) origin[0].f_82480_, (float) origin[0].f_82481_);
        CinemaShaders.rgb(shader, "Tint", TINT);
        CinemaShaders.skySphere(event.getPoseStack(), shader, CinemaShaders.Blend.ALPHA);
    }

    /** Full-screen colour grade, drawn from the lowest GUI overlay while no screen is open. */
    private static void grade(GuiGraphics g, float partial) {
        // Skipped while any screen is open.
        if (DOMAINS.isEmpty() || Minecraft.m_91087_().f_91080_ != null) {
            return;
        }
        var origin = new Vec3[]{Vec3.f_82478_};
        var progress = new float[]{0f};
        var fade = new float[]{0f};
        float s = strength(partial, origin, progress, fade);
        var shader = CinemaShaders.grade;
        if (s <= 0.003f || shader == null) {
            return;
        }
        // Pending GUI draws are flushed before the frame is copied into Sampler0, so the grade
        // samples the picture as drawn so far.
        g.m_280262_();
        shader.m_173350_("Sampler0", CinemaShaders.copyFrame());
        shader.m_173356_("Amount").m_5985_(s);
        CinemaShaders.rgb(shader, "Tint", TINT);
        // Opaque blend: the shader's output replaces the screen, which is why it reads from a copy
        // of that screen.
        CinemaShaders.fullscreen(shader, CinemaShaders.Blend.OPAQUE);
    }

    // ───────────────────────── the clock strip ─────────────────────────

    private static void render(GuiGraphics g, int width, int height, float partialTick) {
        var mc = Minecraft.m_91087_();
        // Nothing is drawn while the GUI is hidden.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) {
            return;
        }
        double now = mc.f_91073_.m_46467_() + (double) partialTick;

        // Our own domain timer.
        Domain mine = DOMAINS.get(mc.f_91074_.m_19879_());
        if (HudDraw.kit()) {
            // Shared HUD timer: the live window drains out; the cooldown fills back up.
            int violet = 0xB6A8FF;
            if (mine != null && mine.endedAt < 0) {
                // Math.max guards a zero duration. Example: with duration 200 and 50 ticks
                // elapsed, gone is 0.25, the bar shows 0.75 and the label reads ceil(150/20) = 8
                // seconds.
                float gone = Mth.m_14036_((float) (now - mine.startedAt) / Math.max(1, mine.duration), 0f, 1f);
                HudDraw.timer(g, mc.f_91062_, width / 2, height / 2 + 28, 52, 1f - gone, violet,
                        Component.m_237115_("hud.cysator.time_skip.window"),
                        Component.m_237110_("hud.cysator.timer.seconds",
                                (int) Math.ceil((mine.duration - (now - mine.startedAt)) / 20f)), -1f);
                // Reset during the window so the cooldown that follows measures its own full
                // length.
                restTotal = 0f;
            } else if (now < readyAt && TaimujinRace.is(mc.f_91074_)) {
                // The first remainder seen after a reset becomes the denominator: if 600 ticks
                // remained at first, 450 remaining shows 1 - 450/600 = 0.25 filled.
                restTotal = Math.max(restTotal, (float) (readyAt - now));
                HudDraw.timer(g, mc.f_91062_, width / 2, height / 2 + 28, 36,
                        1f - Mth.m_14036_((float) (readyAt - now) / Math.max(1f, restTotal), 0f, 1f), 0x8A80C8,
                        Component.m_237110_("hud.cysator.time_skip.cooldown",
                                (int) Math.ceil((readyAt - now) / 20f)), null, -1f);
            } else {
                restTotal = 0f;
            }
            return;
        }
        int cx = width / 2;
        int y = height / 2 + 14;
        // Fallback when the kit is off: a plain strip for the window, or text for the cooldown.
        if (mine != null && mine.endedAt < 0) {
            float progress = Mth.m_14036_((float) (now - mine.startedAt) / Math.max(1, mine.duration), 0f, 1f);
            int w = 64;
            // The strip drains from the right: 64 px wide, at progress 0.25 it keeps 48 px.
            int filled = (int) (w * (1f - progress));
            g.m_280509_(cx - w / 2 - 1, y, cx + w / 2 + 1, y + 4, 0x90100C24);
            g.m_280509_(cx - w / 2, y + 1, cx - w / 2 + filled, y + 3, 0xF0B6A8FF);
        } else if (now < readyAt && TaimujinRace.is(mc.f_91074_)) {
            // Seconds round up, so 1 to 20 remaining ticks show as 1.
            int seconds = (int) Math.ceil((readyAt - now) / 20f);
            Component text = Component.m_237110_("hud.cysator.time_skip.cooldown", seconds);
            g.m_280653_(mc.f_91062_, text, cx, y - 2, 0xC0B6A8FF);
        }
    }
}
