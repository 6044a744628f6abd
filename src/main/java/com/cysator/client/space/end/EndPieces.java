/*
 * Builds, from one body seed, a fixed layout for a sphere breaking apart: a clamped number of
 * plates spread evenly over the globe, and a fixed number of free shards. Every vector and rate is
 * computed once in the constructor into flat public arrays, three floats per vector, and is not
 * changed afterwards. Each plate gets a rest direction, a spin axis, a unit vector across that
 * axis, a travel distance, a sideways drift and a signed spin rate. Each shard gets a direction,
 * an axis, a speed, a size, a spin rate and four spare random values. mostShare() reads the plate
 * arrays back to give the largest total travel.
 */
package com.cysator.client.space.end;

import java.util.Random;

/**
 * The shape of a fractured globe: the plates its crust is cut into, how each plate is
 * thrown and turned, and the shards flung off beside them. Built once per body from its seed.
 */
public final class EndPieces
{
    /** The most pieces a fracture can have. */
    public static final int MOST_PLATES = 28;
    /** How many independent shards the outburst throws off. */
    public static final int SHARDS = 40;

    /** How many plates this body is cut into (always the same for one body). */
    public final int plates;
    /** Each plate's direction from the centre, unit length: where it stands at rest. */
    public final float[] seed;
    /** A unit vector across each plate's spin axis. */
    public final float[] side;
    /** Each plate's spin axis, unit length. */
    public final float[] axis;
    /** How far each plate travels along its own direction. */
    public final float[] share;
    /** How far each plate goes sideways as well, so the fragments are not a radial spray. */
    public final float[] aside;
    /** Each plate's spin rate, signed: they do not all turn one way. */
    public final float[] turn;

    /** How far a plate may reach from the globe's centre, shrinking as the plate count grows. */
    public final float plateReach;

    /** Shards flung off beyond the burst: direction, spin axis, speed, size and spin rate each. */
    public final float[] shardDir , shardAxis , shardSpeed , shardSize , shardTurn;
    /** Four stable random values per shard. */
    public final float[] shardRand;

    /**
     * Builds one body's pieces: an even cover of the sphere, each plate given a place near
     * it, and how far that plate will be thrown.
     *
     * @param plates how many plates to cut the body into (clamped to 6 to {@link #MOST_PLATES})
     */
    public EndPieces(long bodySeed, int plates)
    {
        // Requests outside 6 to 28 are pulled to the nearest bound: 3 becomes 6 and 40 becomes 28,
        // so every plate array holds at least six entries.
        this.plates = Math.max(6 , Math.min(MOST_PLATES , plates));
        this.seed   = new float[this.plates * 3];
        this.side   = new float[this.plates * 3];
        this.axis   = new float[this.plates * 3];
        this.share  = new float[this.plates];
        this.aside  = new float[this.plates];
        this.turn   = new float[this.plates];

        // Worked values: 6 plates give about 0.94 + 0.32 ≈ 1.26, 16 plates give 0.575 + 0.32 =
        // 0.895, and 28 plates give about 0.75.
        this.plateReach = (float) (2.3 / Math.sqrt(this.plates) + 0.32);

        // A golden-angle spiral spreads the feet evenly whatever the seed; the jitter keeps
        // two bodies of one plate count from matching.
        final Random r   = new Random(bodySeed * -7046029254386353131L + 4_542_020L);
        // Every later value comes from this one Random in a fixed draw order. Adding, removing or
        // reordering any draw in either loop changes the pieces of every body for the same seed.
        final double yaw = r.nextDouble() * Math.PI * 2.0;
        // The jitter width falls as the plate count grows: 16 plates give 0.675, so each
        // coordinate moves by up to about ±0.34 before it is normalised.
        final double phi = 2.7 / Math.sqrt(this.plates);
        for (int i = 0; i < this.plates; i++)
        {
            // Heights sit at the centres of equal bands and never reach the poles: with 6 plates,
            // i = 0 gives 0.833 and i = 5 gives -0.833.
            final double y = 1.0 - (2.0 * i + 1.0) / this.plates;
            final double ring = Math.sqrt(Math.max(1 - y * y , 0));
            final double a = i * GOLDEN_ANGLE + yaw;
            double x = Math.cos(a) * ring + (r.nextDouble() - 0.5) * phi;
            double py = y + (r.nextDouble() - 0.5) * phi;
            double z = Math.sin(a) * ring + (r.nextDouble() - 0.5) * phi;
            // The 1e-6 floor keeps the division finite if the jitter pulls the point onto the
            // origin; after this every seed is unit length.
            final double g = Math.max(Math.sqrt(x * x + py * py + z * z) , 1e-6);
            x /= g; py /= g; z /= g;

            put(this.seed , i , x , py , z);
            final double[] ax = unit(r);
            put(this.axis , i , ax[0] , ax[1] , ax[2]);
            // A vector across the axis; when the seed lies along the axis, a rotated copy of the seed stands in.
            double sx = py * ax[2] - z * ax[1];
            double sy = z * ax[0] - x * ax[2];
            double sz = x * ax[1] - py * ax[0];
            // sx, sy and sz form the cross product seed × axis, which is perpendicular to both.
            // Its length is the sine of the angle between them, so nearly parallel pairs fall
            // below 1e-4.
            double sg = Math.sqrt(sx * sx + sy * sy + sz * sz);
            if (sg < 1e-4)
            {
                // The seed is unit length, so the permuted copy (z, x, y) is unit length too, and
                // sg = 1 leaves it unscaled.
                sx = z;
                sy = x;
                sz = py;
                sg = 1;
            }
            put(this.side , i , sx / sg , sy / sg , sz / sg);

            // Travel lies in [0.5, 1.5), drift in [-0.25, 0.25), and spin magnitude in [0.35,
            // 1.65), with a coin-flip sign.
            this.share[i] = 0.5f + r.nextFloat();
            this.aside[i] = 0.5f * (r.nextFloat() - 0.5f);
            this.turn[i]  = (0.35f + 1.3f * r.nextFloat()) * (r.nextBoolean() ? 1 : -1);
        }

        this.shardDir   = new float[SHARDS * 3];
        this.shardAxis  = new float[SHARDS * 3];
        this.shardSpeed = new float[SHARDS];
        this.shardSize  = new float[SHARDS];
        this.shardTurn  = new float[SHARDS];
        this.shardRand  = new float[SHARDS * 4];
        for (int i = 0; i < SHARDS; i++)
        {
            final double[] dir = unit(r);
            put(this.shardDir , i , dir[0] , dir[1] , dir[2]);
            final double[] ax = unit(r);
            put(this.shardAxis , i , ax[0] , ax[1] , ax[2]);

            // Faster shards are smaller.
            final float fraction = r.nextFloat();
            // One draw sets both values: a fraction of 0.5 gives speed 1.05 and size 0.065. Speed
            // spans [0.30, 1.80) and size spans (0.03, 0.10].
            this.shardSpeed[i] = 0.30f + 1.50f * fraction;
            this.shardSize[i]  = 0.10f - 0.07f * fraction;
            // Shard spin lies in [1.6, 5.6) and is always positive, unlike the plates' signed
            // turn.
            this.shardTurn[i]  = 4.0f * (0.4f + r.nextFloat());
            for (int k = 0; k < 4; k++)
            {
                this.shardRand[i * 4 + k] = r.nextFloat();
            }
        }
    }

    private static final double GOLDEN_ANGLE = 2.39996323;

    private static void put(final float[] into , final int index , final double x , final double y ,
            final double z)
    {
        into[index * 3]     = (float) x;
        into[index * 3 + 1] = (float) y;
        into[index * 3 + 2] = (float) z;
    }

    /** A random unit vector, evenly spread over the sphere. */
    private static double[] unit(final Random r)
    {
        double x;
        double y;
        double z;
        double d;
        do
        {
            // Normalising three independent normal draws gives a direction with no bias. Draws
            // shorter than 1e-3 are redrawn so the division stays well conditioned.
            x = r.nextGaussian();
            y = r.nextGaussian();
            z = r.nextGaussian();
            d = Math.sqrt(x * x + y * y + z * z);
        } while (d < 1e-3);
        return new double[] { x / d , y / d , z / d };
    }

    /** The farthest travel any plate has, sideways drift included. */
    public float mostShare()
    {
        float s = 0;
        for (int i = 0; i < this.plates; i++)
        {
            // A plate's reach is its travel plus the size of its drift. The loop always runs
            // because there are at least six plates, and the result stays below 1.75.
            s = Math.max(s , this.share[i] + Math.abs(this.aside[i]));
        }
        return s;
    }
}
