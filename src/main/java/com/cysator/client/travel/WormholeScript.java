/*
 * Computes, from elapsed time alone, every value a view needs for one frame of a crossing: the
 * stage, that stage's 0..1 progress, how far the camera has travelled down the tube, and the
 * levels of each effect. The constructor fixes the stage boundaries and lengths from the kind and
 * builds a normalised distance table. at() picks a stage from ms, or from sinceExit once the
 * caller reports leaving, and fills a caller-owned Frame in place; it hands the leaving stages to
 * leaving(). wayAt and speedAt read the table, and roughAt adds bumps that raise stress and shake.
 * Nothing changes after construction, so at() takes any times in any order.
 */
package com.cysator.client.travel;

/**
 * The staged crossing: a spool-up, the vessel sinking into the mouth, a
 * streak along the throat, the emergence, and a short settle.  The kind
 * picks the stage proportions, the exit and settle lengths, the tube length,
 * the speed ceiling and where the throat gets rough.
 *
 * <p>Stages: SPOOL &rarr; MOUTH &rarr; TRANSIT &rarr; EXIT &rarr; SETTLE
 * &rarr; OVER.  The Travel coordinate is continuous across stages so the
 * throat reads as one journey.  Pure (no Minecraft classes): the view's job
 * is to turn a Frame into pixels.
 */
public final class WormholeScript {

    /**
     * Only WHOLE has its own stage proportions and speed ceiling; BRIEF differs from HOP only in
     * tube length, and VOYAGE differs from HOP only in its exit and settle lengths.
     */
    public enum Kind { WHOLE, BRIEF, HOP, VOYAGE }

    /**
     * Stage codes ascend in play order and are compared with < and >= (for example stage >
     * TRANSIT, stage >= SETTLE), so new codes must keep that order.
     */
    public static final int SPOOL = 0, MOUTH = 1, TRANSIT = 2, EXIT = 3, SETTLE = 4, OVER = 5;

    /** MOUTH_AT is the Travel at which the mouth is passed; FAR_HOLD is how
     * far short of the tube's far end the transit stops. */
    public static final float MOUTH_AT = 14.0f, FAR_HOLD = 3.2f;

    /** Samples of the transit's distance table. */
    private static final int SAMPLES = 256;

    public final Kind kind;
    /** Total ms of the stages SPOOL through TRANSIT. */
    public final float length;
    /**
     * Absolute offsets into length, not durations; for WHOLE with length 2000 they are 440 and 770
     * ms.
     */
    public final float spoolEnd, mouthEnd;

    /** Length of the EXIT stage, in ms. */
    public final float exitMs;

    /** Length of the SETTLE stage, in ms. */
    public final float settleMs;

    /** Travel at the tube's far end. */
    public final float tube;

    /** The transit's speed ceiling. */
    private final float peak;

    /**
     * way[i] is the fraction of the transit distance covered at u = i/SAMPLES; it rises from 0 to
     * 1 and never falls, because every rate sample is positive.
     */
    private final float[] way = new float[SAMPLES + 1];
    /**
     * Used only as a phase offset for the bend sines.
     */
    private final float seed;
    /**
     * Pairs of (centre u, strength), read two at a time by roughAt, so the length must stay even.
     */
    private final float[] rough;

    /** @param lengthMs the wanted length of SPOOL through TRANSIT (at least 1600 ms).
     *  @param seed variation of the throat's bend. */
    public WormholeScript(Kind kind, float lengthMs, float seed) {
        this.kind = kind;
        // A 1000 ms request still yields a 1600 ms run, so every stage keeps a usable span.
        this.length = Math.max(1600f, lengthMs);
        this.seed = seed;

        boolean whole = kind == Kind.WHOLE;
        spoolEnd = length * (whole ? 0.22f : 0.19f);
        mouthEnd = length * (whole ? 0.385f : 0.37f);
        // VOYAGE's 1 ms SETTLE reaches OVER almost at once; a nonzero value keeps the division in
        // leaving() finite.
        exitMs = whole ? 1500f : (kind == Kind.VOYAGE ? 750f : 1150f);
        settleMs = whole ? 1100f : (kind == Kind.VOYAGE ? 1f : 800f);
        // The 14 is MOUTH_AT, so the throat past the mouth is 118, 64 or 52 long.
        tube = 14f + (whole ? 118f : kind == Kind.BRIEF ? 64f : 52f);
        peak = whole ? 1f : 0.82f;
        rough = whole ? new float[]{ 0.26f, 0.70f, 0.52f, 1.0f, 0.74f, 0.60f }
                      : new float[]{ 0.45f, 0.85f }; // other kinds: a single rough patch

        // Rate sampled along u, integrated by trapezoids into way[] and
        // normalised so way[SAMPLES] is 1.
        float[] rate = new float[SAMPLES + 1];
        for (int i = 0; i <= SAMPLES; i++) {
            float u = i / (float) SAMPLES;
            float accel = smooth(u / 0.16f);              // slow S charge-up
            float sustain = (float) Math.pow(1f - u, 0.8); // long top-speed window, drawn-out fade
            // Worked values: u = 0 gives 0.312; u = 0.16 gives about 0.88; u = 1 gives 0.012. The
            // 0.012 floor keeps the table rising right to the end.
            rate[i] = (0.30f + 0.7f * accel) * sustain + 0.012f;
        }
        way[0] = 0f;
        // Trapezoid sum in units of one sample; only the shape matters, because the next step
        // rescales it.
        for (int i = 1; i <= SAMPLES; i++) way[i] = way[i - 1] + (rate[i - 1] + rate[i]) * 0.5f;
        float total = way[SAMPLES];
        for (int i = 0; i <= SAMPLES; i++) way[i] /= total;
    }

    /** Length of EXIT plus SETTLE, in ms. */
    public float tail() {
        // Once sinceExit reaches this value, leaving() reports OVER.
        return exitMs + settleMs;
    }

    /**
     * Linear interpolation. Capping i at SAMPLES-1 makes u = 1 read the last segment at fraction
     * 1, which is way[SAMPLES]; u = 0.5 gives x = 128 and returns way[128].
     */
    private float wayAt(float u) {
        float x = clamp(u, 0f, 1f) * SAMPLES;
        int i = Math.min(SAMPLES - 1, (int) x);
        return way[i] + (way[i + 1] - way[i]) * (x - i);
    }

    private float speedAt(float u) { // normalised to 0..1
        float e = 1f / SAMPLES;
        // Central difference. At u = 0 or 1 one side is clamped, so the slope there comes out at
        // about half its true value.
        float v = (wayAt(u + e) - wayAt(u - e)) / (2f * e);
        // The table is normalised, so its mean slope is 1; slopes up to 1.6 map onto 0..1 and
        // anything steeper saturates at 1.
        return clamp(v / 1.6f, 0f, 1f);
    }

    private float roughAt(float u) {
        float rg = 0f;
        for (int i = 0; i < rough.length; i += 2) {
            // Each patch is a Gaussian of width 0.075; overlapping patches take the larger value
            // rather than the sum. For WHOLE, u = 0.26 gives 0.70.
            float d = (u - rough[i]) / 0.075f;
            rg = Math.max(rg, rough[i + 1] * (float) Math.exp(-d * d));
        }
        return rg;
    }

    /**
     * The frame's state at {@code ms}.  A {@code sinceExit >= 0} switches to
     * the leaving stages: {@link #EXIT}, then {@link #SETTLE}, then
     * {@link #OVER}.
     */
    public void at(float ms, float sinceExit, Frame f) {
        // Negative times act as 0.
        float t = Math.max(0f, ms);
        // Only SPOOL sets count, so it is cleared first; the Frame is reused between calls.
        f.count = 0;

        // One-off effects default to off; the branches below set what they use.
        f.iris = 0f;
        f.drop = 0f;
        f.ring = 0f;
        f.flash = 0f;
        f.title = 0f;

        // The pod slides in over the first 350 ms.
        f.pod = smooth(t / 350f);
        f.bars = smooth(t / 550f); // cinematic bars slide in over a beat

        // spool and open stay 1 unless SPOOL or MOUTH lowers them.
        float travel, near, far, spool = 1f, open = 1f;

        // A non-negative sinceExit wins over ms, whatever stage ms alone would choose.
        if (sinceExit >= 0f) {
            // ── Leaving ──
            leaving(sinceExit, f);
            // leaving() writes travel into the frame; it is read back so the shared near/far code
            // below applies to it too.
            travel = f.travel;
        } else if (t < spoolEnd) {
            f.stage = SPOOL;
            f.u = t / spoolEnd;
            spool = ease(f.u);
            open = 0f;
            travel = 0f;
            f.speed = 0.04f * f.u;
            f.stress = 0f;
            f.exposure = 1f;
            f.fov = 1f - 0.1f * ease(f.u);
            f.shudder = 0.12f * f.u * f.u;
            f.engine = 0.25f + 0.75f * f.u * f.u;
            // u below 1/3 gives 3, below 2/3 gives 2, and after that 1; u reaches 1 only at
            // spoolEnd, which already belongs to MOUTH.
            f.count = 3 - Math.min(2, (int) (f.u * 3f));
            f.rush = 0.1f * f.u;
            f.strain = 0.1f * f.u;
        } else if (t < mouthEnd) {
            f.stage = MOUTH;
            f.u = (t - spoolEnd) / (mouthEnd - spoolEnd);
            spool = 1f;
            // The mouth is fully open halfway through MOUTH.
            open = easeOut(f.u / 0.5f);
            // e stays 0 for the first 22% of MOUTH, so the mouth opens before the body moves.
            float e = clamp((f.u - 0.22f) / 0.78f, 0f, 1f);
            // At mouthEnd travel is exactly MOUTH_AT, which is where TRANSIT starts (wayAt(0) is
            // 0), so Travel does not jump.
            travel = MOUTH_AT * (float) Math.pow(e, 2.1); // body sinks in as it passes
            f.speed = 0.04f + 0.3f * e * e;
            f.stress = 0.25f * e * e;
            f.exposure = 1f;
            f.fov = 0.9f + 0.2f * e * e * e;
            f.shudder = 0.12f + 0.5f * e * e;
            f.engine = 1f + 0.5f * e;
            f.rush = 0.1f + 0.5f * e * e;
            f.strain = 0.1f + 0.4f * e;
        } else {
            float transit = Math.max(1f, length - mouthEnd);
            // u holds at 1 after length, so TRANSIT lasts until the caller supplies sinceExit.
            float u = clamp((t - mouthEnd) / transit, 0f, 1f);
            f.stage = TRANSIT;
            f.u = u;
            // Travel runs from MOUTH_AT to tube - FAR_HOLD (14 to 128.8 for WHOLE), which is
            // exactly where EXIT's travel starts.
            travel = MOUTH_AT + (tube - FAR_HOLD - MOUTH_AT) * wayAt(u);
            float v = speedAt(u);
            // The 0.30*(1-u) floor keeps speed from dropping below a linear fade, for example at u
            // = 0, where speedAt reads only half the slope.
            f.speed = Math.max(0.30f * (1f - u), v) * peak;
            float rg = roughAt(u);
            f.stress = clamp(0.12f + 0.25f * v + 0.75f * rg, 0f, 1f);
            f.exposure = 1f + 0.25f * smooth((u - 0.85f) / 0.15f);
            f.fov = 1.1f + 0.18f * v * smooth(u / 0.15f) - 0.12f * smooth((u - 0.7f) / 0.3f);
            f.shudder = clamp(0.2f + 0.25f * v + 0.8f * rg, 0f, 1f);
            f.engine = 1.2f + 0.3f * v;
            // Rises over u 0.16..0.28, stays full to 0.7, and is gone by 0.8.
            f.title = Math.min(smooth((u - 0.16f) / 0.12f), smooth((0.8f - u) / 0.1f));
            f.rush = 0.45f + 0.55f * v;
            f.strain = clamp(0.2f + 0.8f * rg, 0f, 1f);
            // Past the scheduled length: hold the streak with a slow exposure
            // pulse and no title.
            if (t > length) {
                // Seconds spent past the schedule.
                float held = (t - length) / 1000f;
                f.exposure = 1.25f + 0.07f * (float) Math.sin(held * 4f) * smooth(held / 0.4f);
                f.shudder = 0.3f;
                f.rush = 0.45f;
                f.title = 0f;
            }
        }

        // near is 0 as the mouth is passed and negative after it; far never goes below 0.
        near = MOUTH_AT - travel;
        far = Math.max(0f, tube - travel);

        f.travel = travel;
        f.near = near;
        f.far = far;
        f.spool = spool;
        f.open = open;

        // Throat bend through the middle of the transit, with independent
        // rate and phase per axis so the tube meanders instead of just
        // rolling.  Zero at both ends of the throat.
        float tCurve = f.stage == TRANSIT ? f.u : (f.stage > TRANSIT ? 1f : 0f);
        // Ramps in over u 0..0.14 and out over 0.6..0.9.
        float curve = Math.min(smooth(tCurve / 0.14f), 1f - smooth((tCurve - 0.6f) / 0.3f));
        float st = t * 0.001f;
        f.bendX = curve * (1.25f * (float) Math.sin(st * 1.13f + seed)
                + 0.55f * (float) Math.sin(st * 2.31f + seed * 3f));
        f.bendY = curve * (0.80f * (float) Math.cos(st * 0.87f + seed * 2f)
                + 0.40f * (float) Math.sin(st * 1.93f + 1f));

        // Camera sway during TRANSIT and EXIT, growing with stress.
        float tumble = (f.stage == TRANSIT || f.stage == EXIT)
                ? 0.035f + 0.20f * f.stress : 0f;
        // This runs after leaving(), so during EXIT these sway values replace the zeros leaving()
        // wrote.
        f.swayX = wobble(t, 0.0131f, 0.0297f, 1.3f + seed) * tumble;
        f.swayY = wobble(t, 0.0173f, 0.0251f, 4.1f) * tumble;
    }

    /**
     * Stages EXIT, SETTLE and OVER: the iris opens, the flash, drop and ring
     * play out, then the pod and bars leave.
     */
    private void leaving(float since, Frame f) {
        f.spool = 1f;
        f.open = 1f;

        if (since < exitMs) {
            float u = since / exitMs;
            f.stage = EXIT;
            f.u = u;
            // Run out the last FAR_HOLD of the tube, slow at first.
            float walk = (float) Math.pow(u, 2.2);
            // Travel goes from tube - FAR_HOLD at u = 0 to tube at u = 1, so it continues exactly
            // where TRANSIT stopped.
            f.travel = tube - FAR_HOLD * (1f - walk);
            // The iris is fully open at 42% of EXIT.
            f.iris = smooth(u / 0.42f);
            f.speed = 0.5f * (1f - u);
            f.stress = 0.3f * (1f - u);
            f.exposure = 1.25f - 0.25f * smooth(u / 0.5f); // white-out settling back to normal
            f.fov = 0.98f + 0.02f * ease(u);
            f.shudder = 0.5f * (1f - u);
            f.engine = 1.2f - 0.5f * u;
            float d = (u - 0.8f) / 0.11f;
            // A Gaussian of height 0.7 centred at u 0.8; at u = 0.69, d = -1 and the flash is
            // about 0.26.
            f.flash = 0.7f * (float) Math.exp(-d * d);
            f.rush = 0.45f * (1f - u);
            f.strain = 0.2f * (1f - u);
            f.pod = 1f;
            f.bars = 1f;
            // The drop starts past mid-EXIT and the ring near its end.
            f.drop = smooth((u - 0.55f) / 0.45f) * 0.45f;
            f.ring = smooth((u - 0.74f) / 0.26f) * 0.35f;
        } else {
            // Settle: iris fully open, drop and ring run to their end, pod
            // and bars fade away.
            float s = clamp((since - exitMs) / settleMs, 0f, 1f);
            f.stage = since - exitMs >= settleMs ? OVER : SETTLE;
            f.u = s;
            f.travel = tube;
            f.iris = 1f;
            f.speed = 0f;
            f.stress = 0f;
            f.exposure = 1f;
            f.fov = 1f;
            f.shudder = 0f;
            // The engine falls from 0.9 to 0.2 over SETTLE.
            f.engine = 0.7f * (1f - s) + 0.2f;
            f.flash = 0f;
            f.drop = 0.45f + 0.55f * easeOut(s);
            f.ring = 0.35f + 0.65f * easeOut(s);
            f.rush = 0f;
            f.strain = 0f;
            // The pod fades out over s 0.45..0.95.
            f.pod = 1f - smooth((s - 0.45f) / 0.5f);
            f.bars = 1f - smooth((s - 0.3f) / 0.7f);
            f.title = 0f;
        }

        f.near = MOUTH_AT - f.travel;
        f.far = Math.max(0f, tube - f.travel);
        f.bendX = 0f;
        f.bendY = 0f;
        f.swayX = 0f;
        f.swayY = 0f;
    }

    /** The per-frame state the view needs. */
    public static final class Frame {
        /**
         * One of the stage constants SPOOL..OVER.
         */
        public int stage;
        /** The active phase's own 0..1 progress. */
        public float u;
        /**
         * near is MOUTH_AT - travel (negative once the mouth is behind); far is the remaining
         * distance to the tube end, never below 0.
         */
        public float spool, open, near, far, travel, speed, bendX, bendY;
        public float stress, iris, swayX, swayY, exposure, fov, pod, shudder, engine;
        /** The impact drop: 0 before EXIT, 0.45 at the end of EXIT, 1 at the end of SETTLE. */
        public float drop;
        /** The expanding shock ring, 0..1. */
        public float ring;
        public float flash;     // EXIT impact, 0..1 envelope
        public float bars;      // cinematic bars, 0..1
        public float title;     // coordinate card, 0..1
        public int count;       // charging props to render: 0..3
        public float rush;      // tube star-rush speed, 0..1
        public float strain;    // hull strain shading, 0..1
    }

    // ─── Helpers ────────────────────────────────────────────────────────────

    public static float clamp(float x, float lo, float hi) { return Math.max(lo, Math.min(hi, x)); }

    /**
     * Clamp, then 3x² - 2x³: 0 gives 0, 0.5 gives 0.5, 1 gives 1, with a flat start and end.
     */
    public static float smooth(float x) { float xx = clamp(x, 0f, 1f); return xx * xx * (3f - 2f * xx); }

    /**
     * Identical to smooth.
     */
    private static float ease(float x) { return smooth(x); }

    /**
     * Cubic with a fast start; x = 0.5 gives 0.875.
     */
    private static float easeOut(float x) { float xx = 1f - clamp(x, 0f, 1f); return 1f - xx * xx * xx; }

    /** Two-sine wobble — also used by the view so the vessel shakes with the
     * camera. */
    static float wobble(float ms, float w1, float w2, float phase) {
        // The weights 0.6 and 0.4 keep the result within -1..1.
        return (float) (Math.sin(ms * w1 + phase) * 0.6 + Math.sin(ms * w2 + phase * 2.3) * 0.4);
    }
}
