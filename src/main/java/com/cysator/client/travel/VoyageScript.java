/*
 * Computes every animated value of the three voyage cinematics (launch lift, cruise and descent)
 * from elapsed ms alone, so any moment can be drawn with no stored state. Each function clamps the
 * time to zero or more and turns it into a fraction of the run. It compares that fraction with
 * fixed marks and writes the results into a frame object the caller owns. lift and descend also
 * pick a camera shot from the SHOT constants, and cruise places the figures on screen.
 */
package com.cysator.client.travel;

/**
 * The voyage cinematics as pure functions of the clock: the launch lift, the cruise and the
 * descent, each filling a frame object with every value drawn at that moment.
 */
public final class VoyageScript {
    private VoyageScript() {}

    /** Where the camera sits for each shot of the lift. */
    public static final int SHOT_BESIDE = 0;
    public static final int SHOT_ABOVE = 1;
    public static final int SHOT_LONG = 2;
    /** The descent's shots. */
    public static final int SHOT_ENTRY = 0;
    public static final int SHOT_RIDING = 1;
    public static final int SHOT_GROUND = 2;
    public static final int SHOT_NONE = -1;
    /** A climb at or above this counts as open sky. */
    public static final int OPEN_SKY = 160;
    /** A climb below this counts as indoors: no crane shots, and the skylight flash plays. */
    public static final int INDOORS = 24;

    /** What the panels draw this frame of the lift. */
    public static final class Lift {
        public int shot;            // SHOT_BESIDE..SHOT_LONG
        public float rise;          // blocks above the pad
        public float glow;          // drive glow, up to 1.5 past the punch
        public float shake;         // camera shake 0..1
        public float dust;          // dust intensity 0..1
        public float seal;          // how shut the seal is 0..1
        public float sincePunch;    // ms past the punch (negative before it)
        public float fov;           // fov multiplier
        public float black;         // fade to black 0..1
        public float bars;          // cinematic bars 0..1
        public float flash;         // skylight flash 0..1 (indoor lifts only)
    }

    /**
     * The marks, as fractions of the whole run. The short run's crane mark lies past the end,
     * so it never gets the shot from above.
     */
    private static float[] liftMarks(boolean full) {
        // Index order is seal, lift, above shot, punch, long shot. With full set and a 5000 ms
        // run, the punch falls at 3150 ms.
        return full
                ? new float[]{0.11F, 0.23F, 0.53F, 0.63F, 0.76F}  // seal, lift, above shot, punch, long shot
                : new float[]{0.10F, 0.19F, 2.0F, 0.40F, 0.52F};
    }

    /** Ms from the start to the punch. */
    public static float punchAt(float lengthMs, boolean full) {
        return lengthMs * liftMarks(full)[3];
    }

    /** Height the lift tops out at: a fixed climb under open sky, otherwise a block short of the climb. */
    public static float top(int climb) {
        // A climb of 200 tops out at 460, a climb of 30 at 29, and a climb of 0 at 0.
        return climb >= OPEN_SKY ? 460F : Math.max(0F, climb - 1F);
    }

    /**
     * Fill {@code frame} with the script at {@code ms}, without allocating.
     */
    public static void lift(float msF, float lengthMsF, boolean full, int climb, Lift frame) {
        float ms = Math.max(0F, msF);
        // The length is divided by, so it must be positive; VoyageAct always passes at least 1000
        // ms.
        final float u = Math.min(1F, ms / lengthMsF);
        final float[] m = liftMarks(full);
        final boolean indoors = climb < INDOORS;
        final float punch = lengthMsF * m[3];
        // the hover before the punch, kept below the climb
        final float hover = Math.min(full ? 4.5F : 2.2F, Math.max(0F, climb - 1.5F));
        frame.sincePunch = ms - punch;

        // seal: shuts quickly, then opens again shortly after the first mark
        frame.seal = Math.min(smooth(u / (m[0] * 0.4F)), 1F - smooth((u - m[0]) / (m[0] * 0.8F)));

        // glow builds toward the punch and jumps by half past it
        frame.glow = 0.15F * smooth(u / m[0])
                + 0.85F * smooth((u - m[0]) / (m[3] - m[0]))
                + (frame.sincePunch >= 0F ? 0.5F : 0F);
        frame.flash = 0F;

        if (frame.sincePunch < 0F) {
            // wind-up: a slight bob gives way to the hover while shake and dust build
            float creep = smooth((u - m[1]) / (m[3] - m[1]));
            // A 0.03-block sine bob sits on a 0.03 base; as creep goes from 0 to 1 between the
            // lift and punch marks, the bob fades out and the hover takes its place.
            frame.rise = 0.03F + 0.03F * (float) Math.sin(ms * 0.09F) * (1F - creep) + hover * creep;
            frame.shake = 0.25F * smooth(u / m[1]) + 0.35F * creep;
            frame.dust = smooth((u - m[0] * 0.6F) / (m[1] - m[0] * 0.6F)) * (0.45F + 0.55F * creep);
            frame.fov = 1F - 0.06F * creep;
        } else {
            // after the punch: climb to the top, eased indoors, accelerating outdoors
            float span = Math.max(1F, lengthMsF - punch);
            float t = Math.min(1F, frame.sincePunch / span);
            float top = top(climb);
            float base = 0.03F + hover;
            if (indoors) {
                // Indoors, the climb is done by halfway through the remaining time; taking the
                // larger of top and hover keeps the added climb from going negative.
                frame.rise = base + (Math.max(top, hover) - hover) * smooth(t * 2F);
                frame.flash = smooth((t - 0.15F) / 0.5F);
            } else {
                // Outdoors, the climb speeds up as t to the power 2.2: halfway through, with a
                // climb of 200, the rise is 4.53 + 455.5 × 0.218 ≈ 104 blocks.
                frame.rise = base + (top - hover) * (float) Math.pow(t, 2.2D);
            }
            // shake falls off to a low floor
            frame.shake = 0.90F * (1F - smooth(t / 0.35F)) + 0.10F;
            frame.dust = 1F - smooth(t / 0.30F);
            frame.fov = 0.94F + 0.1F * smooth(t / 0.25F);
        }

        // Indoors, the shot stays beside. Outdoors, the above shot starts at m[2] and the long
        // shot at m[4]. The short run's m[2] of 2.0 is never reached, so it cuts from beside
        // straight to the long shot at u = 0.52.
        int shot = !indoors && (u >= m[2] || u >= m[4])
                ? u < m[4] ? SHOT_ABOVE : SHOT_LONG
                : SHOT_BESIDE;
        frame.shot = shot;
        if (shot == SHOT_LONG) {
            // long shot: the fov narrows and the shake settles low
            frame.fov = 0.62F - 0.14F * smooth((u - m[4]) / (1F - m[4]));
            frame.shake = 0.06F;
        } else if (shot == SHOT_ABOVE) {
            // shot from above: the fov widens over half a second past the punch
            frame.fov = 1.12F + 0.14F * smooth(frame.sincePunch / 500F);
        }

        float tail = full ? 420F : 300F;
        // The fade to black covers the last 420 ms of a full run or the last 300 ms of a short
        // one; the bars come in over the first 500 ms.
        frame.black = smooth((ms - (lengthMsF - tail)) / tail);
        frame.bars = smooth(ms / 500F);
    }

    /** What the cruise panels draw this frame. */
    public static final class Cruise {
        /** Opening fade, 1 at the start down to 0. */
        public float fade;
        /** Far jumps only: past most of the fold, on the destination side. */
        public boolean far;
        /** Ms since the fold began, or -1 before it (far jumps only). */
        public float fold;
        /** Ms since the fold ended, or -1 before it (far jumps only). */
        public float foldExit;
        // Home, destination and star: positions and radii as fractions of the view.
        public float homeX, homeY, homeR;
        public float destX, destY, destR;
        public float starX, starY, starR;
        /** The pod figure, 0..1 of the view, its size as a fraction of the view width. */
        public float podX, podY, podSize;
        /** The pod figure's heading and tilt, in degrees. */
        public float podHeading, podTilt;
        /** Progress along the course, 0..1. */
        public float course;
        /** Sky rotation in degrees. */
        public float skyYaw, skyPitch;
        /** How far the pod is centred on the axis during the fold (0..1). */
        public float onAxis;
        /** Dive depth and the whiteout as the run ends (0..1). */
        public float entry, white;
        /** Letterbox bars, engine gain and hum level. */
        public float bars, engine, hum;
    }

    /** Ms into the cruise at which the fold begins. */
    public static float foldFrom(float totalMs, boolean full) {
        return totalMs * (full ? 0.10F : 0.05F);
    }

    /** How long the fold lasts, in ms. */
    public static float foldLength(float totalMs, boolean full) {
        // Example: a full 10000 ms cruise folds from 1000 ms for 4300 ms, so the fold ends at 5300
        // ms.
        return totalMs * (full ? 0.43F : 0.50F);
    }

    /**
     * Fill {@code frame} with the cruise at {@code ms}. A far jump runs away from home until
     * the fold ends, then approaches the destination; a near jump eases both over the run.
     */
    public static void cruise(float msF, float totalMsF, boolean full, boolean far, Cruise frame) {
        float ms = Math.max(0F, msF);
        float u = Math.min(1F, ms / totalMsF);
        frame.fade = 1F - smooth(ms / (full ? 600F : 260F));
        frame.bars = 1F;
        frame.fold = -1F;
        frame.foldExit = -1F;
        frame.onAxis = 0F;

        float top, chase;
        if (far) {
            float from = foldFrom(totalMsF, full);
            float way = foldLength(totalMsF, full);
            float out = from + way;
            frame.fold = ms >= from ? ms - from : -1F;
            frame.foldExit = ms >= out ? ms - out : -1F;
            // far turns true 70% of the way through the fold, at 4010 ms in that example; from
            // then on home is hidden and the destination is shown.
            frame.far = ms >= from + way * 0.7F;
            top = smooth(ms / out);
            chase = smooth((ms - out) / Math.max(1F, totalMsF - out));
            // At that moment course jumps from 0.38 × top to at least 0.62.
            frame.course = frame.far ? 0.62F + 0.38F * chase : 0.38F * top;
            // the pod centres on the axis through the fold and leaves it shortly after
            frame.onAxis = Math.min(smooth((ms - from) / (way * 0.3F)),
                    1F - smooth((ms - out - 250F) / 700F));
        } else {
            frame.far = false;
            // Near jumps: home recedes until u = 0.70, and the destination closes in from u = 0.12
            // to 0.90.
            top = smooth(u / 0.70F);
            chase = smooth((u - 0.12F) / 0.78F);
            frame.course = u;
        }
        // tail is the dive, which takes the last 14% of chase; it pulls the destination to the
        // centre and swells it up to 3.4 times its size.
        float tail = smooth((chase - 0.86F) / 0.14F);
        // home: shrinks away into the corner
        frame.homeR = lerp(0.46F, 0.035F, top * (2F - top));
        frame.homeX = lerp(0.20F, 0.07F, top);
        frame.homeY = lerp(0.80F, 0.90F, top);
        // the star drifts slightly over the run
        frame.starR = 0.028F;
        frame.starX = 0.13F + 0.03F * u;
        frame.starY = 0.24F - 0.02F * u;
        // destination: grows as it nears, then swells to the centre on the dive
        frame.destR = lerp(far ? 0.10F : 0.03F, 0.52F, chase * chase) * (1F + 2.4F * tail * tail);
        frame.destX = lerp(lerp(0.80F, 0.69F, chase), 0.50F, tail);
        frame.destY = lerp(lerp(0.34F, 0.46F, chase), 0.50F, tail);
        if (far && !frame.far) frame.destR = 0F;   // far jumps show the destination only past the fold
        if (far && frame.far) frame.homeR = 0F;
        // the pod's progress across the view
        float away = far ? (frame.far ? 0.35F + 0.65F * chase : 0.60F * top) : u;
        frame.podX = lerp(lerp(0.36F, 0.50F, away * away), 0.50F, frame.onAxis);
        frame.podY = lerp(lerp(0.66F, 0.56F, away), 0.66F, frame.onAxis);
        frame.podSize = 0.037037037F * (1F - 0.55F * tail) * (1F + 0.50F * frame.onAxis);
        frame.podHeading = lerp(lerp(58F, 22F, tail), 6F, frame.onAxis) ;
        frame.podTilt = lerp(-15F, -17F, frame.onAxis);
        frame.engine = 0.80F + 0.40F * (1F - chase) + 0.60F * tail + 0.40F * frame.onAxis;
        // the sky turns slowly, and flips round past the fold on far jumps
        frame.skyYaw = (far && frame.far ? 160F : 0F) + 14F * u;
        frame.skyPitch = 6F - 5F * u;
        frame.entry = tail;
        // The whiteout takes the last 5% of chase, and the hum below fades out with it.
        frame.white = smooth((chase - 0.95F) / 0.05F);
        // the hum plays between the opening fade and the closing whiteout
        frame.hum = (1F - frame.fade) * (1F - frame.white);
    }

    /** What the panels draw this frame of the descent. */
    public static final class Descent {
        public int shot;          // SHOT_ENTRY/_RIDING/_GROUND, or SHOT_NONE without a ground descent
        public float height;      // blocks above the ground
        public float heat;        // engine heat 0..1
        public float sinceStrike; // ms past the strike (negative before it)
        public float shake;       // camera shake 0..1
        public float fov;
        public float bars;
        /** Ease back to the normal view, 0..1. */
        public float back;
        public float white;      // opening white wash, fading out
    }

    /** Marks as fractions of the run. The short run's first mark lies past the end, so it has no riding shot. */
    private static float[] landMarks(boolean full) {
        // Index order is entry, riding, strike, back.
        return full
                ? new float[]{0.347F, 0.533F, 0.573F, 0.893F}  // entry, riding, strike, back
                : new float[]{2.0F, 0.333F, 0.567F, 0.833F};
    }

    /** Ms into the descent at which the pod strikes the ground. */
    public static float strikeAt(float lengthMs, boolean full) {
        return lengthMs * landMarks(full)[2];
    }

    /**
     * Fill {@code frame} with the descent at {@code ms}. With a ground drop the pod falls to the
     * strike and settles; without one only the heat, shake and bars fade out.
     */
    public static void descend(float ms, float lengthMs, boolean full, int drop, boolean ground,
                               Descent frame) {
        float t = Math.max(0F, ms);
        float u = Math.min(1F, t / lengthMs);
        // the opening white fades out
        frame.white = 1F - smooth(t / (full ? 550F : 320F));
        // Without a ground drop nothing falls: the shot is SHOT_NONE, heat fades over 1100 ms,
        // shake over 900 ms, and the bars from 900 ms to 1400 ms, while the view stays normal.
        if (!ground || drop <= 0) {
            frame.shot = SHOT_NONE;
            frame.height = 0F;
            frame.heat = 1F - smooth(t / 1100F);
            frame.sinceStrike = -1F;
            frame.shake = 0.3F * (1F - smooth(t / 900F));
            frame.fov = 1F;
            frame.bars = 1F - smooth((t - 900F) / 500F);
            frame.back = 1F;
            return;
        }
        float[] m = landMarks(full);
        float strike = lengthMs * m[2];
        frame.sinceStrike = t - strike;

        // before the strike the pod falls from the drop height; after it, it rests on the ground
        if (frame.sinceStrike < 0F) {
            float v = t / strike;
            // (1-v)·(1-0.35v): slowing down toward the strike
            frame.height = drop * (1F - v) * (1F - 0.35F * v) + 0.05F;
            frame.heat = 1F - 0.75F * smooth((v - 0.55F) / 0.45F);
            frame.shake = 0.25F + 0.50F * v;   // builds on the way down
        } else {
            frame.height = 0F;
            frame.heat = 0.25F * (1F - smooth(frame.sinceStrike / 900F));
            frame.shake = 1F - smooth(frame.sinceStrike / 450F);
        }
        // With the full marks, the entry shot runs below u = 0.347, riding until 0.533, then
        // ground. The short run's first mark of 2.0 makes the first test just u < 0.333, so it
        // cuts from entry straight to ground.
        int shot = u < m[0] && u < m[1]
                ? SHOT_ENTRY
                : u < m[1] ? SHOT_RIDING : SHOT_GROUND;
        frame.shot = shot;
        if (shot == SHOT_ENTRY) {
            frame.fov = 0.80F;
        } else if (shot == SHOT_RIDING) {
            // riding shot: the fov widens slowly
            frame.fov = 1.20F + 0.10F * smooth((u - m[0]) / (m[1] - m[0]));
        } else {
            // ground shot: the fov narrows slowly after the strike
            float since = frame.sinceStrike;
            // On the full run the ground shot starts at 0.533, before the strike at 0.573, so
            // since is negative for a while there.
            frame.fov = 0.95F - 0.10F * smooth(since / 1800F);
        }
        // toward the end, ease back to the normal view and drop the bars
        frame.back = smooth((u - m[3]) / (1F - m[3]));
        frame.fov = lerp(frame.fov, 1F, frame.back);
        frame.bars = 1F - smooth((u - m[3]) / (1F - m[3]));
    }

    public static float smooth(float x) {
        return WormholeScript.smooth(x);
    }

    public static float lerp(float a, float b, float t) {
        // Not clamped: a t outside 0..1 extrapolates past a or b.
        return a + (b - a) * t;
    }
}
