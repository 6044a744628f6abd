/*
 * Turns a Frame from WormholeScript into screen output. picture() loads the frame's values and a
 * Look's colours into the wormhole shader as uniforms and runs one fullscreen pass. pod() then
 * draws the vessel and its effects on top, using 2D shape batches. Both functions only read the
 * frame, and each stops at the stage it no longer covers: picture at SETTLE, pod at OVER. One
 * Look, usually from between(), is passed to both; ms is the caller's elapsed time, which drives
 * the flicker, the shake and the fade-in.
 */
package com.cysator.client.travel;

import com.cysator.client.Shapes2D;
import com.cysator.client.cinema.CinemaShaders;
import com.cysator.divine.Domains;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Draws the crossing from a {@link WormholeScript.Frame}.
 *
 * <ul>
 *   <li>{@link Look} carries a crossing's palette, from the two domains'
 *       colours or the defaults.</li>
 *   <li>{@link #picture} is the throat itself: one fullscreen shader pass,
 *       optionally over the copied world frame
 *       ({@link CinemaShaders#copyFrame}).</li>
 *   <li>{@link #pod} draws the pod picture, its engine glow and trails, the
 *       shock ring and the exit flash.</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public final class WormholeView {

    /**
     * Static methods only; no instances.
     */
    private WormholeView() {}

    /**
     * The crossing's palette and shader seed.  Colours are RGB24, taken from
     * the domains' primary and secondary colours where known.
     */
    public static final class Look {
        /**
         * Kept when Domains.of returns null for an id.
         */
        public int homeA = 0x9D7BD8, homeB = 0x7FD4FF;
        public int destA = 0xB565D8, destB = 0xF2C14E;
        /** Shader seed for this crossing. */
        public float seed;
        /** Use neither the copied world frame nor the pod shimmer. */
        public boolean plain;

        /** A crossing between two domains; where {@code home == dest} the
         * destination colours are the home colours swapped. */
        public static Look between(int home, int dest, float seed) {
            Look l = new Look();
            // Masking with 0xFFFFFF keeps only the low 24 bits, the RGB24 value.
            Domains.Domain hd = Domains.of(home), vd = Domains.of(dest);
            if (hd != null) {
                l.homeA = hd.primary() & 0xFFFFFF;
                l.homeB = hd.secondary() & 0xFFFFFF;
            }
            if (vd != null) {
                l.destA = vd.primary() & 0xFFFFFF;
                l.destB = vd.secondary() & 0xFFFFFF;
            }
            // The swap also applies when the domain is unknown, using whatever home colours are
            // set at that point.
            if (home == dest) { // same domain: swap the colours so the ends differ
                l.destA = l.homeB;
                l.destB = l.homeA;
            }
            l.seed = seed;
            return l;
        }
    }

    // ─── The throat ──────────────────────────────────────────────────────────

    /**
     * One fullscreen pass of the wormhole shader, fed from the frame.  Without
     * the shader the screen is only filled black once the near wall has been
     * passed before EXIT.
     */
    public static void picture(GuiGraphics g, WormholeScript.Frame f, Look look,
                               boolean real, float tanFov, float ms) {
        // Nothing is drawn here from SETTLE on; pod() covers those stages.
        if (f.stage >= WormholeScript.SETTLE) return;

        ShaderInstance sh = TravelShaders.wormhole;
        if (sh == null) {
            // The fallback fills only once the mouth is behind (near <= 0) and before EXIT, so the
            // world stays visible until then.
            if (f.stage < WormholeScript.EXIT && f.near <= 0f) {
                g.m_280509_(0, 0, g.m_280182_(), g.m_280206_(), 0xFF000000);
                g.m_280262_();
            }
            return;
        }

        g.m_280262_();
        // Over the copied world the pass draws opaque; without it the pass is
        // blended over whatever is on screen.
        boolean world = real && !look.plain;
        if (world) sh.m_173350_("Sampler0", CinemaShaders.copyFrame());
        sh.m_173356_("TanFov").m_5985_(WormholeScript.clamp(tanFov, 0.30f, 1.6f));
        sh.m_173356_("Center").m_7971_(0.5f, 0.5f);
        sh.m_173356_("World").m_5985_(world ? 1f : 0f);
        sh.m_173356_("Spool").m_5985_(f.spool);
        sh.m_173356_("Open").m_5985_(f.open);
        sh.m_173356_("Near").m_5985_(f.near);
        sh.m_173356_("Far").m_5985_(f.far);
        // Equals the script's tube, because far is tube minus travel and travel never passes tube.
        sh.m_173356_("Length").m_5985_(f.travel + f.far);
        sh.m_173356_("Travel").m_5985_(f.travel);
        sh.m_173356_("Speed").m_5985_(f.speed);
        sh.m_173356_("Bend").m_7971_(f.bendX, f.bendY);
        sh.m_173356_("Stress").m_5985_(f.stress);
        sh.m_173356_("Iris").m_5985_(f.iris);
        CinemaShaders.rgb(sh, "HomeA", look.homeA);
        CinemaShaders.rgb(sh, "HomeB", look.homeB);
        CinemaShaders.rgb(sh, "DestA", look.destA);
        CinemaShaders.rgb(sh, "DestB", look.destB);
        sh.m_173356_("Sway").m_7971_(f.swayX, f.swayY);
        sh.m_173356_("Exposure").m_5985_(f.exposure);
        // Without the world copy the throat fades in over 450 ms.
        float fade = world ? 1f : WormholeScript.smooth(ms / 450f);
        sh.m_173356_("Fade").m_5985_(fade);
        sh.m_173356_("Seed").m_5985_(look.seed);
        sh.m_173356_("Quality").m_5985_(
                Minecraft.m_91087_().m_91385_().f_83916_ > 1500 ? 0f : 1f);
        // OPAQUE replaces the screen when drawing over the copied world; ALPHA blends over it
        // otherwise.
        CinemaShaders.fullscreen(sh, world
                ? CinemaShaders.Blend.OPAQUE : CinemaShaders.Blend.ALPHA);
    }

    // ─── The pod ─────────────────────────────────────────────────────────────

    /**
     * The pod: slides in from below, shakes with the shudder and sway, leans
     * with the throat's bend, glows and trails in its domain colour, drops
     * and shrinks as it arrives and fades out through SETTLE.  Without the
     * pod only the shock ring and the flash are drawn.
     */
    public static void pod(GuiGraphics g, WormholeScript.Frame f, Look look, int w, int h, float ms) {
        // Draws with the pod included.
        pod(g, f, look, w, h, ms, true);
    }

    public static void pod(GuiGraphics g, WormholeScript.Frame f, Look look, int w, int h, float ms, boolean withPod) {
        // OVER draws nothing.
        if (f.stage >= WormholeScript.OVER) return;

        // Same ring and flash as the full path, but with no faint inner disc; the ring colour
        // equals the one the full path uses from EXIT on.
        if (!withPod) {
            g.m_280262_();
            if (f.ring > 0.001f) {
                int ringColor = Shapes2D.mix(look.destA, 0xFFFFFF, 0.55f);
                // At ring 0.35 (the end of EXIT) the radius is 0.3325h and the alpha factor
                // 0.4225; at ring 1 the alpha is 0.
                float ringR = f.ring * h * 0.95f, ringA = (1f - f.ring) * (1f - f.ring);
                Matrix4f m = g.m_280168_().m_85850_().m_252922_();
                BufferBuilder b = Shapes2D.begin(true);
                // The inner band fades from nothing to white toward the radius; the outer band
                // thickens as the ring grows and fades from white to transparent.
                Shapes2D.band(b, m, w * 0.5f, h * 0.5f, Math.max(0f, ringR - h * 0.05f), ringR, ringColor, 0f, 0xFFFFFF, 0.85f * ringA, 96);
                Shapes2D.band(b, m, w * 0.5f, h * 0.5f, ringR, ringR + h * (0.012f + 0.03f * f.ring), 0xFFFFFF, 0.85f * ringA, look.destA, 0f, 96);
                Shapes2D.finish(b);
            }
            if (f.flash > 0.004f) {
                g.m_280509_(0, 0, w, h, Shapes2D.argb(f.flash, Shapes2D.mix(look.destA, 0xFFFFFF, 0.85f)));
                g.m_280262_();
            }
            return;
        }

        g.m_280262_();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // f.pod is already smoothed, so smoothing it again steepens the slide.
        float p = WormholeScript.smooth(f.pod);
        // The arrival drop lowers and shrinks the pod.
        float drop = f.drop;
        float base = h / 15f;
        // At p = 0 the size is 3.6 × base; full drop scales it to 28%. With p = 1 and drop 0.45
        // the size is about 0.68 × base.
        float size = base * (1f + 2.6f * (1f - p) * (1f - p)) * (1f - 0.72f * drop);
        // Shake amplitude grows with shudder and screen height.
        float sx = f.shudder * h * 0.0065f;
        float cx = w * 0.5f + WormholeScript.wobble(ms, 0.071f, 0.113f, 0.4f) * sx + f.swayX * h * 0.25f;
        // p = 0 puts the centre at 1.32h, and p = 1 at 0.70h; full drop subtracts another 0.15h.
        float cy = h * (0.70f + 0.62f * (1f - p) - 0.15f * drop)
                + WormholeScript.wobble(ms, 0.093f, 0.139f, 2.1f) * sx + f.swayY * h * 0.2f;
        float flightYaw = 14f + f.bendX * 5f;
        float flightPitch = -17f - f.bendY * 4f;
        // Roll mixes shudder-driven wobble with the throat's horizontal bend.
        float rollDeg = WormholeScript.wobble(ms, 0.057f, 0.101f, 1.7f) * f.shudder * 5f + f.bendX * 4.5f;
        // Glow stays 1 until SETTLE, then follows pod × 1.6, so it only dims once pod falls below
        // 0.625.
        float glow = f.stage >= WormholeScript.SETTLE ? WormholeScript.clamp(f.pod * 1.6f, 0f, 1f) : 1f;
        // The tint switches from home to destination colour at EXIT.
        int dom = Shapes2D.mix(f.stage >= WormholeScript.EXIT ? look.destA : look.homeA, 0xFFFFFF, 0.55f);

        // The shock ring: expands from the screen centre, thinning and fading,
        // domain rim over a hot-white core.
        if (f.ring > 0.001f) {
            float rcx = w * 0.5f, rcy = h * 0.5f;
            float r = f.ring * h * 0.95f;
            float a = (1f - f.ring) * (1f - f.ring);
            BufferBuilder b = Shapes2D.begin(true);
            Shapes2D.band(b, m, rcx, rcy, Math.max(0f, r - h * 0.05f), r,
                    dom, 0f, 0xFFFFFF, 0.85f * a, 96);
            Shapes2D.band(b, m, rcx, rcy, r, r + h * (0.012f + 0.03f * f.ring),
                    0xFFFFFF, 0.85f * a, look.destA, 0f, 96);
            // A faint inner disc, drawn only in the full path.
            Shapes2D.band(b, m, rcx, rcy, 0f, r * 0.6f, 0xFFFFFF, 0.10f * a, look.destA, 0f, 48);
            Shapes2D.finish(b);
        }

        float engine = f.engine * glow;
        if (engine > 0.01f && p > 0.05f) {
            // The flicker stays within 0.76..1.0.
            float fl = 0.88f + 0.12f * (float) Math.sin(ms * 0.047f) * (float) Math.sin(ms * 0.031f + 1f);
            float gx = cx, gy = cy - size * 1.0f;
            float r = size * (1.5f + 1.0f * engine) * fl;
            BufferBuilder b = Shapes2D.begin(true);
            // Alpha is capped at engine 1.2; engine reaches 1.5 at the end of MOUTH.
            Shapes2D.band(b, m, gx, gy, 0f, r * 1.9f, dom, 0.26f * Math.min(engine, 1.2f), look.homeA, 0f, 40);
            Shapes2D.band(b, m, gx, gy, 0f, r * 0.8f, 0xFFFFFF, 0.42f * Math.min(engine, 1.2f), dom, 0f, 32);
            Shapes2D.finish(b);
        }

        if (glow > 0.04f && p > 0.02f) {
            float projectionScale = size * (0.30f + 0.7f * glow);
            // The shimmer is drawn before the pod so the pod sits over it; m is read again after
            // the call, so the trail streaks and bloom below use the matrix as it stands then.
            if (!look.plain && PodPicture.ready()) {
                PodPicture.shimmer(g, cx, cy + projectionScale * 0.75f,
                        projectionScale * 1.15f, projectionScale * 1.70f, 0f,
                        1f, 0.85f * Math.min(1f, engine));
                m = g.m_280168_().m_85850_().m_252922_();
            }
            // The engine light is added only when draw returns true.
            if (PodPicture.draw(g, cx, cy, projectionScale, flightYaw,
                    flightPitch, rollDeg)) {
                PodPicture.engineLight(g, cx, cy, projectionScale, dom, engine);
            }
            g.m_280262_();

            if (engine > 0.05f) {
                float flick = 0.8f + 0.2f * (float) Math.sin(ms * 0.061f);
                float len = size * (0.5f + 0.7f * engine) * flick;
                BufferBuilder b = Shapes2D.begin(true);
                float ty = cy - size * 0.12f;
                // A wide coloured streak with a shorter white core inside it, both extending len
                // from just above the pod centre.
                Shapes2D.streak(b, m, cx, ty, cx, ty + len,
                        size * 0.42f, size * 0.04f, dom, 0.5f * Math.min(engine, 1f), 0f);
                Shapes2D.streak(b, m, cx, ty, cx,
                        ty + len * 0.55f, size * 0.2f, size * 0.03f,
                        0xFFFFFF, 0.7f * Math.min(engine, 1f), 0f);
                Shapes2D.finish(b);
            }
        } else if (p <= 0.02f) {
            // Pod not visible yet: let the picture prepare ahead of time.
            PodPicture.prepare(g);
        }

        // During SETTLE the pod leaves with a bloom that swells as it fades.
        if (f.stage == WormholeScript.SETTLE && f.pod < 0.98f && f.pod > 0.01f) {
            // sin(π·pod) is 0 at both ends and peaks at pod 0.5, while the radius grows as pod
            // falls, up to 3.8 × base.
            float cutFlash = (float) Math.sin(Math.PI * f.pod);
            BufferBuilder b = Shapes2D.begin(true);
            Shapes2D.band(b, m, cx, cy - size * 1.0f, 0f, base * (1f + 2.8f * (1f - f.pod)),
                    0xFFFFFF, 0.75f * cutFlash, dom, 0f, 32);
            Shapes2D.finish(b);
        }

        // The flash is drawn last, so it tints everything above, including the pod.
        if (f.flash > 0.004f) {
            g.m_280509_(0, 0, w, h, Shapes2D.argb(f.flash, Shapes2D.mix(look.destA, 0xFFFFFF, 0.85f)));
            g.m_280262_();
        }
    }

}
