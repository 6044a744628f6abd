/*
 * Runs a fixed pool of 2048 particles stored as parallel arrays indexed by slot, where a slot is
 * live while its LIFE is positive. add() claims a free slot by probing round-robin from a cursor
 * and returns its index, which callers then pass to pull, floor and curve to set optional
 * behaviour. Each tick ages every live slot, frees expired ones, applies pull, turn, gravity, drag
 * and a floor bounce, and lowers top to just past the highest live slot so loops stop early.
 * render() blends previous and current positions and draws through VfxDraw in two batches,
 * alpha-blended kinds then additive ones.
 */
package com.cysator.client.vfx;

import com.cysator.client.cinema.CinemaShaders;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Vector3f;

/**
 * Particles kept in flat arrays of {@link #MAX} slots. The tick moves them, the render
 * interpolates their position by the partial tick. {@link #PUFF}, {@link #CHIP} and {@link #MOTE}
 * are drawn as cards, {@link #STREAK} and {@link #WISP} as streaks along their velocity.
 * PUFF and CHIP are drawn alpha-blended, the other kinds additively.
 *
 * <p>The drawn alpha rises over the first eighth of life and falls over the last 40%. Particles
 * close to the eye fade out.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class VfxParticles {

    public static final int PUFF = 0;
    public static final int CHIP = 1;
    public static final int STREAK = 2;
    public static final int MOTE = 3;
    public static final int WISP = 4;

    /**
     * The arena size; live never exceeds it, and room() measures against it.
     */
    private static final int MAX = 2048;

    private static final double[] X = new double[MAX], Y = new double[MAX], Z = new double[MAX];
    /**
     * Positions at the start of the last tick; render blends from these to X, Y and Z by the
     * partial tick.
     */
    private static final double[] OX = new double[MAX], OY = new double[MAX], OZ = new double[MAX];
    private static final float[] VX = new float[MAX], VY = new float[MAX], VZ = new float[MAX];
    private static final float[] AGE = new float[MAX], LIFE = new float[MAX];
    private static final float[] SIZE0 = new float[MAX], SIZE1 = new float[MAX], ALPHA = new float[MAX];
    /**
     * GRAVITY is subtracted from VY each tick and DRAG then multiplies every velocity component: a
     * drag of 1 keeps speed, 0.9 loses a tenth per tick.
     */
    private static final float[] GRAVITY = new float[MAX], DRAG = new float[MAX];
    private static final float[] PULL = new float[MAX], LIFT = new float[MAX];
    /**
     * Negative infinity, set by add, means no floor.
     */
    private static final float[] FLOOR = new float[MAX];
    /** Heading turn per tick around the vertical axis, radians. */
    private static final float[] TURN = new float[MAX];
    /** STREAK length: max(size × 3, speed × this) blocks. */
    private static final float[] TAIL = new float[MAX];
    private static final double[] CX = new double[MAX], CZ = new double[MAX]; // pull centre
    private static final int[] RGB = new int[MAX];
    private static final byte[] KIND = new byte[MAX];
    private static final short[] OWN = new short[MAX]; // per-particle variation index, 0-63
    /** Scratch for {@link #beforeEye}; {@link #seenFrom} keeps the distance it measured last. */
    private static final Vector3f SEEN = new Vector3f();
    /**
     * Valid only right after a beforeEye call; render reads it for the same particle straight
     * away.
     */
    private static float seenFrom;

    private static int top; // one past the highest slot in use
    /**
     * Count of slots with positive LIFE; add raises it and tick lowers it on expiry.
     */
    private static int live;
    /**
     * Where the next free-slot search starts; it advances past every probe, so new particles
     * spread over the arena.
     */
    private static int cursor;
    /**
     * Only ever incremented; its low six bits become each new particle's OWN value, so consecutive
     * particles cycle through 0-63.
     */
    private static int counter;

    private VfxParticles() {}

    /** Fraction of the arena still free. */
    public static float room() {
        // Example: with 1024 live particles room is 0.5.
        return 1.0F - live / (float) MAX;
    }

    public static int live() {
        return live;
    }

    public static void clear() {
        // Only slots below top can be live, since add raises top past every slot it fills and tick
        // lowers it to just past the last live one, so zeroing LIFE here frees everything.
        for (int i = 0; i < top; i++) LIFE[i] = 0F;
        top = 0;
        live = 0;
    }

    /** @return the slot index, or {@code -1} if the arena is full (the particle is simply not born). */
    public static int add(int kind, double x, double y, double z, float vx, float vy, float vz,
                          int lifeTicks, float size0, float size1, int rgb, float alpha,
                          float gravity, float drag) {
        // A full arena fails fast, and since live below MAX means some slot is free, the probe
        // loop below always finds one.
        if (live >= MAX) return -1;
        int slot = -1;
        for (int search = 0; search < MAX; search++) {
            int probe = cursor;
            // The cursor moves past every probed slot, the taken one included, so the next add
            // starts after it.
            cursor = (cursor + 1) % MAX;
            if (LIFE[probe] <= 0F) { slot = probe; break; }
        }
        if (slot < 0) return -1;
        X[slot] = x; Y[slot] = y; Z[slot] = z;
        OX[slot] = x; OY[slot] = y; OZ[slot] = z;
        VX[slot] = vx; VY[slot] = vy; VZ[slot] = vz;
        // Lifetimes below one tick become one; such a particle expires on its first tick.
        AGE[slot] = 0F; LIFE[slot] = Math.max(1, lifeTicks);
        SIZE0[slot] = size0; SIZE1[slot] = size1; ALPHA[slot] = alpha;
        GRAVITY[slot] = gravity; DRAG[slot] = drag;
        // Every optional field is reset, since a reused slot would otherwise keep the previous
        // particle's pull, floor, turn or tail.
        PULL[slot] = 0F; LIFT[slot] = 0F; FLOOR[slot] = Float.NEGATIVE_INFINITY;
        TURN[slot] = 0F; TAIL[slot] = 2.6F;
        RGB[slot] = rgb; KIND[slot] = (byte) kind;
        OWN[slot] = (short) (counter++ & 63);
        // top only grows here; tick is what lowers it.
        top = Math.max(top, slot + 1);
        live++;
        return slot;
    }

    /** Pull the particle toward a centre; within 1.4 blocks of it, it also climbs by {@code lift}. */
    public static void pull(int slot, double cx, double cz, float strength, float lift) {
        if (slot < 0) return;
        // CX and CZ only matter while PULL is non-zero; tick skips the whole pull step at strength
        // 0, so lift alone has no effect.
        CX[slot] = cx; CZ[slot] = cz; PULL[slot] = strength; LIFT[slot] = lift;
    }

    /** Give the particle a floor: it bounces off {@code y} instead of falling through. */
    public static void floor(int slot, double y) {
        if (slot >= 0) FLOOR[slot] = (float) y;
    }

    /** Turn the heading by {@code turnPerTick} radians per tick and set the streak {@link #TAIL}. */
    public static void curve(int slot, float turnPerTick, float tail) {
        if (slot < 0) return;
        TURN[slot] = turnPerTick;
        TAIL[slot] = tail;
    }

    public static void tick() {
        // One past the highest slot still alive after this tick; expired slots do not raise it.
        int watermark = 0;
        for (int slot = 0; slot < top; slot++) {
            if (LIFE[slot] <= 0F) continue;
            AGE[slot]++;
            // Age is counted before the check: a life of 10 gives 9 moves and expires on the tenth
            // tick.
            if (AGE[slot] >= LIFE[slot]) { LIFE[slot] = 0F; live--; continue; }
            watermark = slot + 1;
            // The old position is saved before any movement so render can interpolate across this
            // tick's step.
            OX[slot] = X[slot]; OY[slot] = Y[slot]; OZ[slot] = Z[slot];
            if (PULL[slot] != 0F) {
                double dx = CX[slot] - X[slot];
                double dz = CZ[slot] - Z[slot];
                double span = Math.sqrt(dx * dx + dz * dz);
                // Within 0.05 blocks of the centre there is no horizontal nudge, though the lift
                // below still applies.
                if (span > 0.05) {
                    float nudge = PULL[slot];
                    VX[slot] += (float) (dx / span) * nudge;
                    VZ[slot] += (float) (dz / span) * nudge;
                }
                // Lift grows linearly toward the centre: at 0.4 blocks VY gains lift × 1.0, at 1.4
                // nothing.
                if (span < 1.4) VY[slot] += LIFT[slot] * (float) (1.4 - span);
            }
            if (TURN[slot] != 0F) {
                float cosA = (float) Math.cos(TURN[slot]);
                float sinA = (float) Math.sin(TURN[slot]);
                // Rotates the horizontal velocity by TURN radians while keeping its speed; bent
                // holds the new VX so the VZ line still reads the old one.
                float bent = VX[slot] * cosA - VZ[slot] * sinA;
                VZ[slot] = VX[slot] * sinA + VZ[slot] * cosA;
                VX[slot] = bent;
            }
            // Gravity comes before drag, so the drag also scales this tick's gravity.
            VY[slot] -= GRAVITY[slot];
            VX[slot] *= DRAG[slot];
            VY[slot] *= DRAG[slot];
            VZ[slot] *= DRAG[slot];
            X[slot] += VX[slot]; Y[slot] += VY[slot]; Z[slot] += VZ[slot];
            if (Y[slot] < FLOOR[slot]) { // below the floor: weak bounce, or stop when slow, and slide
                Y[slot] = FLOOR[slot];
                // Example: landing at −0.2 per tick rebounds at 0.064; at −0.05 it stops.
                // Horizontal speed drops to 55% on every touch.
                VY[slot] = Math.abs(VY[slot]) > 0.08F ? -VY[slot] * 0.32F : 0F;
                VX[slot] *= 0.55F; VZ[slot] *= 0.55F;
            }
        }
        // Lowering top keeps later loops, clear and render from scanning the dead tail of the
        // arena.
        top = watermark;
    }

    /**
     * Visibility 0-1 of a particle near the eye: hidden when very close, fading in with distance,
     * and within 3 blocks dimmed more the closer it sits to the view's centre.
     */
    private static float beforeEye(double x, double y, double z, int kind) {
        // Moves the world point into view space, where the view looks along −z, so ahead is the
        // forward distance.
        VfxDraw.toView(x, y, z, SEEN);
        float ahead = -SEEN.z;
        float dist = SEEN.length();
        seenFrom = dist;
        // PUFF is hidden within 0.6 blocks and fully shown from 2.2; other kinds use 0.3 and 1.0.
        // Example: a PUFF at 1.4 blocks starts at (1.4 − 0.6)/1.6 = 0.5.
        float near = kind == PUFF ? 0.6F : 0.3F;
        float full = kind == PUFF ? 2.2F : 1.0F;
        if (dist <= near) return 0F;
        float alpha = Math.min(1F, (dist - near) / (full - near));
        if (dist < 3.0F && ahead > 0.05F) {
            // glance is the lateral offset over the forward distance, the tangent of the angle off
            // the view's centre.
            float glance = (float) Math.sqrt(SEEN.x * SEEN.x + SEEN.y * SEEN.y) / ahead;
            // At a tangent of 0.3 or less nothing is forgiven; at 0.75 or more the dimming is
            // skipped.
            float forgive = Math.max(0F, Math.min(1F, (glance - 0.3F) / 0.45F));
            // Example: a PUFF at 1.4 blocks on the view's centre gets (3 − 1.4)/1.6 = 1 of
            // dimming, so its alpha drops to 0; the same particle far to the side keeps its 0.5.
            alpha *= 1F - Math.min(1F, (3.0F - dist) / 1.6F) * (1F - forgive);
        }
        return alpha;
    }

    public static void render() {
        if (live <= 0 || VfxShaders.sprite == null) return;
        // One partial tick for the whole frame, used for both the age and the position blend.
        float partial = VfxDraw.partial();
        for (int pass = 0; pass < 2; pass++) { // alpha-blended kinds first, then the additive kinds
            final boolean lightPass = pass == 1;
            VfxDraw.batch();
            for (int slot = 0; slot < top; slot++) {
                if (LIFE[slot] <= 0F) continue;
                int kind = KIND[slot];
                // kind ≥ STREAK puts STREAK, MOTE and WISP in the additive pass; PUFF and CHIP go
                // in the first, alpha-blended pass.
                if ((kind >= STREAK) != lightPass) continue;
                float t = Math.min(1F, (AGE[slot] + partial) / LIFE[slot]);
                float flare = Math.min(1F, t * 8F); // ramp over the first eighth of life
                // The fade-out factor (1 − t) × 2.5 reaches 1 at t = 0.6, which gives the falling
                // last 40%. Example: at t = 0.8 it is 0.5, so alpha is half of ALPHA.
                float alpha = ALPHA[slot] * flare * Math.min(1F, (1F - t) * 2.5F);
                if (alpha <= 0.01F) continue;
                // Size moves linearly from SIZE0 to SIZE1 over the particle's life.
                float size = SIZE0[slot] + (SIZE1[slot] - SIZE0[slot]) * t;
                double wx = OX[slot] + (X[slot] - OX[slot]) * partial;
                double wy = OY[slot] + (Y[slot] - OY[slot]) * partial;
                double wz = OZ[slot] + (Z[slot] - OZ[slot]) * partial;
                // CHIP skips the near-eye fade and the second threshold test.
                if (kind != CHIP) {
                    alpha *= beforeEye(wx, wy, wz, kind);
                    if (kind == PUFF && size > 0.6F) {
                        // large puffs shrink with nearness and fade when close
                        size = Math.min(size, Math.max(0.6F, seenFrom * 0.5F));
                        // Example: a PUFF of size 1.5 seen from 2 blocks is capped at max(0.6,
                        // 1.0) = 1.0, then faded by lightNear(2, 1.0) ≈ 0.53.
                        alpha *= VfxMath.lightNear(seenFrom, size);
                    }
                    if (alpha <= 0.01F) continue;
                }
                if (kind == STREAK || kind == WISP) {
                    // The velocity used is the one left by the last tick, not interpolated.
                    float vx = VX[slot], vy = VY[slot], vz = VZ[slot];
                    float blocks = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
                    // A stopped particle has no direction, so its streak points straight up.
                    if (blocks < 0.0001F) { vx = 0F; vy = 1F; vz = 0F; blocks = 1F; }
                    float half = kind == WISP
                            ? size * 3.4F
                            : Math.max(size * 3F, blocks * TAIL[slot]);
                    // Scaling by half over speed gives the vector passed to streak a length of
                    // exactly half. Example: size 0.1, speed 0.5 and the default tail 2.6 give
                    // max(0.3, 1.3) = 1.3 blocks; a WISP ignores speed and uses size × 3.4.
                    float by = half / blocks;
                    VfxDraw.streak(wx, wy, wz, vx * by, vy * by,
                            vz * by, size, kind, OWN[slot], RGB[slot], alpha);
                } else {
                    VfxDraw.card(wx, wy, wz, size, kind, OWN[slot], RGB[slot], alpha);
                }
            }
            // Each pass is flushed with its own blend mode before the next batch begins, so the
            // alpha-blended particles are drawn before the additive ones.
            VfxDraw.flush(VfxShaders.sprite, lightPass
                    ? CinemaShaders.Blend.ADD
                    : CinemaShaders.Blend.ALPHA);
        }
    }
}
