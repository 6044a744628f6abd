/*
 * The camera script of a fall into a black hole, as a pure function of the show's clock. The fall
 * is cut into stages: caught (the pull takes the viewer from where they stood), skim (a spiral
 * round the disc), plunge (down through the horizon), ring (the throat) and out (past the end of
 * the script, while the iris opens). at(t, frame) fills a Frame with the camera pose in disc
 * coordinates, measured in horizon radii with the hole at the origin and the disc's axis along y,
 * and with the levels the shaders, the HUD and the sounds read. A brief fall keeps the same
 * stages, pressed into a shorter clock with a shorter capture.
 */
package com.cysator.client.blackhole;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Where the camera is and what the picture shows at each moment of a fall.
 */
@OnlyIn(Dist.CLIENT)
public final class FallScript {

    /** The script's length in milliseconds; stage 4 (out) begins here. */
    public final float length;
    /** Whether this is the brief fall. */
    public final boolean brief;
    /** Where the capture ends and the skim begins, in milliseconds. */
    public final float caughtEnd;
    /** Where the skim ends and the plunge begins, in milliseconds. */
    public final float skimEnd;
    /** Where the plunge ends and the throat begins, in milliseconds. */
    public final float plungeEnd;

    /** How far out the skim circles, in horizon radii. */
    private static final float SKIM_RADIUS = 2.6f;
    /** How deep the plunge ends, in horizon radii. */
    private static final float DEEP_RADIUS = 0.55f;

    private final float[] at;
    private final float[] look;
    private final float[] up;
    private final float tanHalfFov;
    private final float startRadius;
    private final float startAngle;
    private final float horizonAt;

    /**
     * @param lengthMs   the whole script, in milliseconds
     * @param brief      the brief fall
     * @param at         where the viewer stands, in disc coordinates and horizon radii
     * @param look       where they look
     * @param up         their up
     * @param tanHalfFov the tangent of half their field of view
     */
    public FallScript(float lengthMs, boolean brief, float[] at, float[] look, float[] up, float tanHalfFov) {
        this.length = Math.max(1f, lengthMs);
        this.brief = brief;
        this.caughtEnd = length * (brief ? 0.12f : 0.24f);
        this.skimEnd = length * (brief ? 0.30f : 0.48f);
        this.plungeEnd = length * (brief ? 0.60f : 0.71f);
        this.at = at.clone();
        this.look = normal(look.clone(), new float[] {0, 0, -1});
        this.up = normal(up.clone(), new float[] {0, 1, 0});
        this.tanHalfFov = clamp(tanHalfFov, 0.2f, 2f);
        this.startRadius = Math.max(SKIM_RADIUS + 0.5f, (float) Math.hypot(at[0], at[2]));
        this.startAngle = (float) Math.atan2(at[2], at[0]);
        // The moment the plunge crosses the horizon (radius 1), found by halving.
        float lo = 0f, hi = 1f;
        for (int i = 0; i < 30; i++) {
            float mid = (lo + hi) / 2f;
            if (plungeRadius(mid) > 1f) lo = mid; else hi = mid;
        }
        this.horizonAt = skimEnd + (plungeEnd - skimEnd) * lo;
    }

    /** When the camera crosses the horizon, in milliseconds of the script. */
    public float horizonAt() {
        return horizonAt;
    }

    /** The plunge's radius at share {@code u} of the plunge. */
    private static float plungeRadius(float u) {
        return SKIM_RADIUS + (DEEP_RADIUS - SKIM_RADIUS) * smooth(u);
    }

    /** Fills {@code out} with the picture at {@code t} milliseconds. */
    public void at(float t, Frame out) {
        t = Math.max(0f, t);
        float radius;
        float height;
        float spin;
        if (t < caughtEnd) {
            out.stage = 0;
            float u = smooth(t / caughtEnd);
            radius = startRadius + (SKIM_RADIUS + 1.2f - startRadius) * u * 0.5f;
            height = at[1] * (1f - 0.4f * u);
            spin = 0.25f * u;
        } else if (t < skimEnd) {
            out.stage = 1;
            float u = smooth((t - caughtEnd) / (skimEnd - caughtEnd));
            float from = startRadius + (SKIM_RADIUS + 1.2f - startRadius) * 0.5f;
            radius = from + (SKIM_RADIUS - from) * u;
            height = at[1] * 0.6f * (1f - u) + 0.35f * u;
            spin = 0.25f + 2.2f * u;
        } else if (t < plungeEnd) {
            out.stage = 2;
            float u = (t - skimEnd) / (plungeEnd - skimEnd);
            radius = plungeRadius(u);
            height = 0.35f * (1f - smooth(u));
            spin = 2.45f + 2.0f * u;
        } else {
            out.stage = t < length ? 3 : 4;
            radius = DEEP_RADIUS * (1f - 0.6f * smooth((t - plungeEnd) / Math.max(1f, length - plungeEnd)));
            height = 0f;
            spin = 4.45f + 0.001f * (t - plungeEnd);
        }
        float angle = startAngle + spin;
        out.pos[0] = (float) Math.cos(angle) * radius;
        out.pos[1] = height;
        out.pos[2] = (float) Math.sin(angle) * radius;
        // Looking more and more at the hole as the capture takes hold.
        float[] toHole = normal(new float[] {-out.pos[0], -out.pos[1], -out.pos[2]}, look);
        float turn = smooth(t / Math.max(1f, caughtEnd));
        for (int i = 0; i < 3; i++) {
            out.fwd[i] = look[i] + (toHole[i] - look[i]) * turn;
            out.up[i] = up[i] + ((i == 1 ? 1f : 0f) - up[i]) * turn;
        }
        normal(out.fwd, look);
        normal(out.up, up);
        // The orbit's direction, for the streaks of the disc.
        out.drift[0] = (float) -Math.sin(angle);
        out.drift[1] = 0f;
        out.drift[2] = (float) Math.cos(angle);

        out.radius = radius;
        out.fall = clamp(t / plungeEnd, 0f, 1f);
        out.rush = t < caughtEnd ? 0.2f * smooth(t / caughtEnd)
                : t < plungeEnd ? 0.2f + 0.8f * smooth((t - caughtEnd) / (plungeEnd - caughtEnd)) : 0f;
        out.progress = t < plungeEnd ? 0f : (t - plungeEnd) / Math.max(1f, length - plungeEnd);
        out.hum = out.stage >= 3 ? 0.5f + 0.5f * clamp(out.progress, 0f, 1f) : 0f;
        out.world = 1f - smooth((t - caughtEnd * 0.5f) / Math.max(1f, skimEnd - caughtEnd * 0.5f));
        out.readout = out.stage < 3 ? smooth(t / 600f) : 1f - smooth((t - plungeEnd) / 500f);
        out.bars = out.stage < 4 ? smooth(t / 400f) : 1f - smooth((t - length) / 600f);
        out.tanFov = tanHalfFov * (1f - 0.2f * out.fall);
        out.tidal = t < skimEnd ? 0f : smooth((t - skimEnd) / Math.max(1f, plungeEnd - skimEnd));
        out.debris = out.rush * 0.7f;
        out.exposure = 1f + 0.6f * out.tidal + 0.4f * out.hum;
        out.swayX = out.stage >= 3 ? 0.02f * (float) Math.sin(t / 310f) : 0f;
        out.swayY = out.stage >= 3 ? 0.015f * (float) Math.cos(t / 270f) : 0f;
        out.title = out.stage == 4 ? smooth((t - length) / 600f) : 0f;
    }

    /** How much slower time runs at a radius, as seen from far away; -1 inside or far out. */
    public static float dilation(float radius) {
        if (radius <= 1.0f || radius > 9.9f) return -1f;
        return (float) (1.0 / Math.sqrt(1.0 - 1.0 / radius));
    }

    /** {@code v} held between {@code lo} and {@code hi}. */
    public static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /** An ease from 0 to 1, flat at both ends; held at 0 below and 1 above. */
    public static float smooth(float x) {
        float c = clamp(x, 0f, 1f);
        return c * c * (3f - 2f * c);
    }

    /** Makes {@code v} unit length, or copies {@code fallback} into it when it has none. */
    private static float[] normal(float[] v, float[] fallback) {
        float len = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (len < 1e-6f) {
            System.arraycopy(fallback, 0, v, 0, 3);
            return v;
        }
        for (int i = 0; i < 3; i++) v[i] /= len;
        return v;
    }

    /** One moment of the fall. */
    public static final class Frame {
        /** 0 caught, 1 skim, 2 plunge, 3 ring (the throat), 4 out. */
        public int stage;
        /** How far the fall has gone, 0 to 1 by the end of the plunge. */
        public float fall;
        /** The rush of the plunge, 0 to 1. */
        public float rush;
        /** The throat's hum, 0 to 1. */
        public float hum;
        /** How far through the throat, 0 to 1, above 1 once out. */
        public float progress;
        /** The distance from the hole, in horizon radii. */
        public float radius;
        /** How much of the readout shows. */
        public float readout;
        /** How far the bars close. */
        public float bars;
        /** How much of the real world shows through. */
        public float world;
        /** The tangent of half the field of view. */
        public float tanFov;
        /** The tidal stretch, 0 to 1. */
        public float tidal;
        /** How much debris streams past. */
        public float debris;
        /** The exposure of the picture. */
        public float exposure;
        /** The sway of the throat. */
        public float swayX;
        public float swayY;
        /** How far the destination's title has faded in. */
        public float title;
        /** The camera's position, forward and up, in disc coordinates. */
        public final float[] pos = new float[3];
        public final float[] fwd = new float[3];
        public final float[] up = new float[3];
        /** The direction the disc streams past the camera. */
        public final float[] drift = new float[3];
    }
}
