/*
 * Turns tick counts into one Frame of animation values for the collapse, with no state kept
 * between calls. world() and star() each build a fresh Frame from u, the share of the way to the
 * collapse tick, and since, the seconds relative to it. Each then takes one of two branches,
 * before or after the collapse, and lets a non-negative mending count override the result. GATHER
 * plus AFTERGLOW set how long a mend lasts, and smooth and clamp shape the ramps.
 */
package com.cysator.client.space.end;

/**
 * The director of the end.
 *
 * <p>Pure maths: given how far the collapse has run and how far the mending has come, produce one
 * {@link Frame} of everything the renderers and the sound need - how far the front has reached,
 * how the pieces move, how cold the light has gone, how hard everything shakes.
 */
public final class EndScript {

    /** Everything the renderers and the sound need to draw one instant of the collapse. */
    public static final class Frame {
        /** How far the front has reached. */
        public float front;
        /** The first blow of the collapse, rising over three ticks and then dying away. */
        public float blow;
        /** Lift of the pieces, kept a hair above zero. */
        public float lift;
        /** Spin of the pieces. */
        public float spin;
        /** How far the fragments have spread. */
        public float shards;
        /** How far the fire has gone cold, 0..1. */
        public float cold;
        /** The matter tearing itself apart, 0..1. */
        public float joints;
        /** What is left of the matter at the centre, and how bright the flash is. */
        public float core, flash;

        /** Still standing, before the collapse. */
        public boolean living;
        /**
         * Set by world() once u reaches 0.62, and cleared again once the mend is complete.
         */
        public boolean pieces;
        /**
         * Set once mending has reached GATHER ticks.
         */
        public boolean whole;
        /** How far out the pieces and the volume reach. */
        public float reachPieces, reachVolume;
        /** Seconds since the collapse, negative before it; seconds since the mend once whole again. */
        public float since;
        /**
         * The bright glare right after the collapse, and a weaker 0.8 glare once whole again.
         */
        public float glare;
        /** The star's pain before it collapses, 0..1. */
        public float agony;
        /** Size of the star, 1 at rest. */
        public float size = 1.0f;
        /** The star's flare after it collapses, dying away. */
        public float flare;
        /** How hard the subject trembles. */
        public float tremor;
        /** Camera shake. */
        public float shake;
        /**
         * Dust and fire start at 1 and are faded out by the mend; fireLight rises toward the
         * collapse and then dies away.
         */
        public float dust, fire, fireLight;
        /** Progress of the mending, then its fading afterglow once whole. */
        public float mend;
    }

    private EndScript() {}

    /* ------------------------------------------------------------
     * Phase shares of the collapse, 0..1 through it.
     * ------------------------------------------------------------ */

    /** Where the pieces start to lift. */
    public static final float LIFT_FROM = 0.62f;
    /** Where the star starts to fall in on itself. */
    public static final float FALL_FROM = 0.72f;

    /* ============================================================
     * The world - engine and fragments in one pass.
     * ============================================================ */

    /**
     * @param ticks    how old the world is when the frame is drawn
     * @param collapse tick at which it collapses
     * @param quick    speed-up applied to the time after the collapse
     * @param mending  ticks spent mending, negative when not mending
     */
    public static Frame world(float ticks, int collapse, float quick, float mending) {
        // A new Frame on every call, so fields that a branch never touches keep their declared
        // defaults.
        Frame f = new Frame();
        // For example, ticks 310 with collapse 620 gives u 0.5; negative ticks count as 0.
        float u = Math.max(0, ticks) / collapse;
        // Twenty ticks make a second, so ticks 640 with collapse 600 gives since 2.0.
        f.since = (ticks - collapse) / 20f;
        // Over 3 ticks the blow rises linearly to 1, then decays with a time constant of
        // 0.24·collapse ticks; with collapse 600 that constant is 144, so at tick 147 the blow is
        // about 0.37.
        f.blow = Math.min(1, ticks / 3f) * (float) Math.exp(-Math.max(0, ticks - 3f) / (0.24f * collapse));
        // The front starts at u 0.07 and reaches its full 3.6 at u 0.57.
        f.front = 3.6f * (float) Math.pow(clamp((u - 0.07f) / 0.5f), 0.9);
        f.joints = smooth((u - 0.34f) / 0.46f);

        // These defaults stay at 1 through the living branch, which returns early.
        f.core = 1; f.flash = 1; f.fire = 1; f.dust = 1;
        if (u < 0.62f) {
            f.living = true;
            // Shake grows with the square of u, so at u 0.5 it is 0.003.
            f.shake = 0.012f * u * u;
            f.tremor = 0.10f * f.blow + 0.25f * u * u;
            f.reachPieces = 1.4f;
            f.reachVolume = 3f;
            return f;
        }
        f.pieces = true;
        // Rises from 0 at u 0.62 to 1 at the collapse itself.
        float rising = clamp((u - 0.62f) / 0.38f);
        float lift = 0.09f * rising * rising;
        float spin = 0.07f * rising * rising;
        f.shake = 0.012f + 0.02f * rising;
        f.tremor = 0.25f + 0.45f * rising;
        f.fireLight = 1.2f + 1.8f * rising;
        if (f.since >= 0) {
            // Only the post-collapse curves below use this quick-scaled time; core, glare and
            // tremor still use plain since.
            float s = f.since * quick;
            float lifted = 1 - (float) Math.exp(-s * 0.55);
            // The base of 0.09 matches where the pre-collapse lift ends, so lift is continuous at
            // the collapse. After that a fast term adds up to 3.4, and a slow term adds up to 1.6
            // with a 120-second constant.
            lift = 0.09f + 3.4f * lifted + 1.6f * (1 - (float) Math.exp(-s / 120.0));
            // The steady drift term is not wrapped: each piece turns at its own rate times spin,
            // so no wrap of spin is a whole turn for every piece and any wrap would make them jump.
            spin = 0.07f + 2.2f * (1 - (float) Math.exp(-s * 0.5)) + 0.03f * s;
            // The linear spread stops growing after 200 scaled seconds, adding at most 6.
            f.shards = 5.5f * (1 - (float) Math.exp(-s * 0.5)) + 0.03f * Math.min(s, 200f);
            f.cold = 1 - (float) Math.exp(-s / 9.0);
            // The core is gone 0.45 seconds after the collapse, whatever quick is.
            f.core = clamp(1 - f.since / 0.45f);
            f.fireLight = 6f * (float) Math.exp(-s * 0.9) + 1.6f * (float) Math.exp(-s * 0.16);
            f.dust = Math.max(0.3f, (float) Math.exp(-s / 40.0));
            f.shake = 0;
            f.glare = (float) Math.exp(-f.since * 2.6);
            f.tremor = (float) Math.exp(-f.since / 1.6);
        }
        // Mending drags the pieces back home, then the world stands whole in an afterglow.
        if (mending >= 0) {
            // The gather share: mending 23 of GATHER's 46 ticks gives 0.5.
            float g = clamp(mending / (float) GATHER);
            // Squaring the smoothstep makes the pieces start home slowly; at g 0.5, smooth gives
            // 0.5 and home is 0.75.
            float home = 1 - smooth(g) * smooth(g);
            lift *= home; spin *= home; f.shards *= home;
            f.mend = g;
            f.fireLight = 3f * g;
            f.dust *= 1 - g; f.fire *= 1 - g; f.flash = 0;
            f.glare = 0; f.tremor = 0.25f * g;
            f.core = 0;
            // Past the gather the world is whole, and since restarts to count seconds from that
            // point.
            if (mending >= GATHER) {
                float after = (mending - GATHER) / 20f;
                f.pieces = false;
                f.whole = true;
                f.since = after;
                f.flash = 1; f.fire = 0; f.dust = 0;
                // The afterglow starts at 1; by the end of AFTERGLOW's 34 ticks (1.7 s) it is down
                // to about 0.017.
                f.mend = (float) Math.exp(-after * 2.4);
                f.glare = 0.8f * (float) Math.exp(-after * 3.2);
                f.tremor = 0;
            }
        }
        // The floor keeps lift above zero even when a finished gather multiplies it down to 0.
        f.lift = Math.max(lift, 0.0001f);
        f.spin = spin;
        // At rest, with lift near zero and no shards, the reach is about 1.62.
        f.reachPieces = Math.max(1.62f + f.lift * 1.56f, 1.1f + f.shards * 1.85f);
        // Since is negative between u 0.62 and the collapse, so it is clamped here to keep the
        // volume at its starting size.
        float s = Math.max(f.since, 0);
        // The larger of a fast and a slow envelope, scaled by 1.3; at s 0 this is max(1.5,
        // 1.2)·1.3 = 1.95.
        f.reachVolume = Math.max(1.5f + 9.5f * (1 - (float) Math.exp(-s * 0.55)),
                1.2f + 5.3f * (1 - (float) Math.exp(-s * 0.2)) + Math.min(s, 90) * 0.012f) * 1.3f;
        return f;
    }

    /* ============================================================
     * The star.
     * ============================================================ */

    /** The holding beat before the collapse. */
    public static final float HUSH_FROM = 0.84f;

    /**
     * Same scheme as world() but without quick. Before the collapse the star swells, falls in and
     * then holds; after it, glare, tremor and flare decay while a front radius sets reachVolume.
     */
    public static Frame star(float ticks, int collapse, float mending) {
        Frame f = new Frame();
        float u = Math.max(0, ticks) / collapse;
        f.since = (ticks - collapse) / 20f;
        f.flash = 1; f.fire = 1; f.dust = 1;
        if (f.since < 0) {
            // Before the collapse the star swells and trembles, falls in, then holds still.
            f.living = true;
            // The fall completes between u 0.72 and 0.79.
            float fall = smooth((u - FALL_FROM) / 0.07f);
            float held = smooth((u - HUSH_FROM) / (1 - HUSH_FROM));
            // The swell reaches 0.26 by FALL_FROM. A wobble whose frequency climbs with u rides on
            // top of it, and the fall damps the wobble away.
            float swell = 0.26f * smooth(u / FALL_FROM)
                    + 0.035f * u * (float) Math.sin(ticks * 0.35 * (1.0 + 2.0 * u)) * (1 - fall);
            // At u 1, with fall and held both 1, size is 1.26·0.4 − 0.06 ≈ 0.44.
            f.size = (1 + swell) * (1 - 0.6f * fall) - 0.06f * held;
            f.agony = clamp(0.55f * u * u + 0.4f * fall);
            f.shake = 0.012f * u * (1 - fall) + 0.03f * fall * (1 - held);
            f.tremor = 0.22f * u * u * (1 - fall) + 0.5f * fall * (1 - held);
            f.reachPieces = 1.6f;
            f.reachVolume = 4f;
            return f;
        }
        float s = f.since;
        f.glare = (float) Math.exp(-s * 1.7);
        f.tremor = (float) Math.exp(-s / 2.6);
        f.flare = (float) Math.exp(-s * 0.45);
        // This radius is 0.6 at the collapse and tends toward 9.6, plus 0.03 per second for up to
        // 900 s; it feeds only reachVolume, and the mend does not shrink it.
        float front = 0.6f + 9f * (1 - (float) Math.exp(-s * 0.24)) + 0.03f * Math.min(s, 900f);
        if (mending >= 0) {
            float g = clamp(mending / (float) GATHER);
            f.mend = g;
            f.flash = 0; f.glare = 0; f.flare = 0;
            f.tremor = 0.25f * g;
            if (mending >= GATHER) {
                float after = (mending - GATHER) / 20f;
                f.whole = true;
                f.since = after;
                f.flash = 1; f.fire = 0;
                f.mend = (float) Math.exp(-after * 2.4);
                f.glare = 0.8f * (float) Math.exp(-after * 3.2);
                f.tremor = 0;
            }
        }
        f.reachPieces = 1.6f;
        // At the instant of the collapse this is 0.6·1.5 + 1 = 1.9.
        f.reachVolume = front * 1.5f + 1f;
        return f;
    }

    /* ============================================================
     * The mending.
     * ============================================================ */

    /** Ticks spent dragging the pieces back together. */
    public static final int GATHER = 46;
    /** Ticks of afterglow once whole again. */
    public static final int AFTERGLOW = 34;

    /**
     * A whole mend lasts 46 + 34 = 80 ticks.
     */
    public static int mendTicks() {
        return GATHER + AFTERGLOW;
    }

    /* ============================================================
     * Small shared maths.
     * ============================================================ */

    public static float smooth(float x) {
        // Smoothstep on the clamped input: 0.5 gives 0.5, and 0.25 gives 0.15625.
        float t = clamp(x);
        return t * t * (3 - 2 * t);
    }

    public static float clamp(float x) {
        return x < 0 ? 0 : Math.min(x, 1f);
    }
}
