/*
 * Holds the numeric rules the effect systems rely on as static pure functions: clamped scaling of
 * charge and power, conversion between sprite size and explosion radius, quality-driven step and
 * spawn budgets, the screen slopes a sphere covers, pixel mapping for scaled passes, near-eye
 * fades and packed RGB blending. Callers pass what they measured and get a number back; nothing is
 * cached, so calls may come in any order from any system. VfxOptions mirrors the quality
 * constants, and the string arrays list sound, shader and config switch ids.
 */
package com.cysator.client.vfx;

/**
 * The arithmetic the effect systems decide with, pulled out of their render paths. Every method
 * here is a pure function of its inputs — no client state, no GL.
 */
public final class VfxMath {

    /**
     * Quality levels are compared by order: steps and share treat anything at or below LOW as low
     * and anything above MEDIUM as high.
     */
    public static final int LOW = 0;
    public static final int MEDIUM = 1;
    public static final int HIGH = 2;

    /** The ids of the effect sounds. */
    public static final String[] SOUNDS = {
            "vfx_charge_start", "vfx_charge_loop", "vfx_charge_release",
            "vfx_blast_whoosh", "vfx_impact_small", "vfx_impact_medium", "vfx_impact_large",
    };

    /** The ids of the effect shaders. */
    public static final String[] SHADERS = {
            "vfx_flame", "vfx_ground", "vfx_burst", "vfx_light", "vfx_sprite",
            "vfx_edge", "vfx_heat", "vfx_blit", "vfx_depth",
    };

    /** The config paths of the effect switches read through {@link VfxOptions}. */
    public static final String[] SWITCHES = {
            "vfx.kiCharge", "vfx.auras", "vfx.blasts", "vfx.impacts", "vfx.movement",
    };

    /** Sprite size per unit of explosion radius. */
    public static final float SPRITE_PER_RADIUS = 1.8F;

    private VfxMath() {}

    /**
     * The storm level of a charge: the clamped charge scaled by the clamped power, so even zero
     * power keeps a tenth of it.
     */
    public static float storm(float charge, float power) {
        // Example: storm(0.5, 0) is 0.5 × 0.1 = 0.05; storm(2, 1) clamps the charge to 1 and gives
        // 1.
        float level = Math.max(0F, Math.min(1F, power));
        return Math.max(0F, Math.min(1F, charge)) * (0.1F + 0.9F * level);
    }

    /** Sprite world size to explosion radius, clamped to 0.5-12 blocks. */
    public static float explosionRadius(float spriteSize) {
        // Divides by the same 1.8 as SPRITE_PER_RADIUS: a sprite of 9 gives 5, one of 30 gives
        // 16.7 which clamps to 12, and zero or negative sizes give 0.5.
        return Math.max(0.5F, Math.min(12.0F, spriteSize / 1.8F));
    }

    /** The flame's brightness for a storm level: 0.8 at none, 1.4 at full. */
    public static float flamePower(float storm) {
        // Example: a storm of 0.5 gives 0.8 + 0.3 = 1.1; values outside 0-1 are clamped first.
        return 0.8F + 0.6F * Math.max(0F, Math.min(1F, storm));
    }

    /**
     * The charge-power ceiling as a fraction: 50% plus 5 points per unlocked potential, lowered to
     * the release limit when that is positive, and clamped to 0-100%.
     */
    public static float powerCap(int potentialUnlock, int releaseLimit) {
        // Negative unlock counts count as zero. Example: 3 unlocks give 65, so 0.65.
        int cap = 50 + Math.max(0, potentialUnlock) * 5;
        // A release limit of zero or below means no limit; with 12 unlocks (110) and a limit of 80
        // the cap is 80.
        if (releaseLimit > 0) cap = Math.min(cap, releaseLimit);
        // The clamp keeps large unlock counts at 1.0: 20 unlocks give 150, which becomes 100.
        return Math.max(0, Math.min(100, cap)) / 100F;
    }

    /**
     * How large a fighter looms to a viewer: 1 plus 0.16 per power of ten between their powers,
     * clamped to 0.85-1.35; 1 when either power is not positive.
     */
    public static float loom(float fighterPower, float viewerPower) {
        // The negated comparisons also send NaN to 1, since NaN > 0 is false.
        if (!(fighterPower > 0) || !(viewerPower > 0)) return 1.0F;
        // The ratio is taken in double before the log. Example: fighter 10000 against viewer 100
        // is two powers of ten, 1 + 0.32 = 1.32; a ratio of 1000 gives 1.48, clamped to 1.35.
        return (float) Math.max(0.85, Math.min(1.35, 1.0 + 0.16 * Math.log10((double) fighterPower / viewerPower)));
    }

    /**
     * The step budget for a quality level: cut to 60% far away (past 28 blocks) or past rank 6,
     * to 80% close up (under 3.5 blocks), never below 12.
     */
    public static float steps(int quality, float depth, int nearPlane) {
        // Values below LOW get 14 and above MEDIUM get 24, the same as LOW and HIGH.
        float budget = quality <= LOW ? 14F : quality == MEDIUM ? 19F : 24F;
        // The far cut wins over the near cut. Example: HIGH at 30 blocks gives 24 × 0.6 = 14.4;
        // LOW far away gives 8.4, raised to the floor of 12; MEDIUM at 2 blocks gives 15.2.
        if (depth > 28F || nearPlane > 6) budget = Math.max(12F, budget * 0.6F);
        else if (depth < 3.5F) budget = Math.max(12F, budget * 0.8F);
        return budget;
    }

    /**
     * The share of an effect that gets spawned: full within 16 blocks, falling off to 56, scaled
     * down by lower quality, by more than three effects at once and by a nearly full arena.
     */
    public static float share(float power, float distance, int quality, int simultaneous, float room) {
        // At 36 blocks the attenuation is 1 − 20/40 × 0.85 = 0.575; it reaches 0.15 at exactly 56
        // and is zero beyond that.
        float attenuation = distance < 16F ? 1F : distance > 56F ? 0F : 1F - (distance - 16F) / 40F * 0.85F;
        float qFactor = quality <= 0 ? 0.4F : quality == 1 ? 0.7F : 1F;
        // With six effects at once crowd is 3/6 = 0.5; up to three it stays 1.
        float crowd = simultaneous > 3 ? 3F / simultaneous : 1F;
        // Room is doubled before clamping, so it counts as 1 until the arena is more than half
        // full: room 0.25 gives 0.5. Negative power gives 0.
        return Math.max(0F, power) * attenuation * qFactor * crowd * Math.max(0F, Math.min(1F, room * 2F));
    }

    /**
     * The slope bounds of a ball seen from an eye at the origin looking along {@code -z}:
     * {@code out[0]}/{@code out[2]} receive the x range, {@code out[1]}/{@code out[3]} the y range,
     * each clamped to its limit. False when the ball is not in front of the eye or spans nothing.
     */
    public static boolean ballBounds(float cx, float cy, float cz, float ballR, float ratioX, float ratioY,
                                     float[] out) {
        // Rejects a non-positive or NaN radius and any ball whose nearest point is not at least
        // 0.05 in front of the eye, that is cz − ballR above −0.05.
        if (!(ballR > 0F) || cz - ballR > -0.05F) return false;
        float d = -cz;
        // The y span runs only when the x span succeeds; out needs at least four elements, and a
        // failed y span still leaves the x entries written.
        return span(cx, d, ballR, ratioX, out, 0) && span(cy, d, ballR, ratioY, out, 1);
    }

    /**
     * Works on one axis at a time: c is the ball centre's offset on that axis and d its distance
     * ahead, and the result is a slope range within ±ratio.
     */
    private static boolean span(float c, float d, float ballR, float ratio, float[] out, int axis) {
        double radial = Math.sqrt((double) c * c + (double) d * d);
        // With the eye inside the ball or within 2% of its surface the full ±ratio range is kept.
        double lo = -ratio;
        double hi = ratio;
        // with the eye outside the ball, narrow the range to the tangent directions
        if (radial > ballR * 1.02) {
            // Example: radius 1 at c = 0, d = 10 gives radial 10, center 0 and half asin(0.1) ≈
            // 0.1002, so slopes of about ±0.1005, padded by 0.004 to ±0.1045 when ratio is wider.
            double center = Math.atan2(c, d);
            // The min keeps asin inside its domain if rounding pushes the quotient just above 1.
            double half = Math.asin(Math.min(1.0, ballR / radial));
            // slopes past 89 degrees are left at the limit; a ball wholly beyond it is rejected
            double limit = Math.toRadians(89.0);
            if (center + half <= -limit || center - half >= limit) return false;
            if (center - half > -limit) lo = Math.max(lo, Math.tan(center - half) - 0.004);
            if (center + half < limit) hi = Math.min(hi, Math.tan(center + half) + 0.004);
        }
        // A span narrower than 1e-5 counts as empty and nothing is written for this axis.
        if (hi - lo < 1e-5) return false;
        out[axis] = (float) lo;
        out[axis + 2] = (float) hi;
        return true;
    }

    /** The number of reads covering a traced count of pixels at a scale. */
    public static int tracedReads(int visualPixels, float traceSpan) {
        // Truncates toward zero: 100 pixels at a span of 1.5 give 100.5 × 1.5 = 150.75, so 150
        // reads.
        return (int) ((visualPixels + 0.5F) * traceSpan);
    }

    /** The position of a scaled pixel's centre in unscaled pixel coordinates. */
    public static float layIn(int tracedIndex, float traceSpan) {
        // Maps centre to centre: at a span of 2, index 0 lands at −0.25 and index 1 at 0.25 in
        // unscaled pixels.
        return (tracedIndex + 0.5F) / traceSpan - 0.5F;
    }

    /**
     * Fade for something close to the eye: 0.25 within 0.6 of its size, rising smoothly to 1 at
     * four times its size; 1 when the size is not positive.
     */
    public static float lightNear(float reported, float radius) {
        if (!(radius > 0F)) return 1F;
        // t is 0 at 0.6 of the size and 1 at 4 times it, then smoothstepped: at 2.3 times the size
        // t is 0.5 and the fade is 0.25 + 0.75 × 0.5 = 0.625.
        float t = Math.max(0F, Math.min(1F, (reported / radius - 0.6F) / 3.4F));
        return 0.25F + 0.75F * t * t * (3F - 2F * t);
    }

    /** The wanted light half-size, limited to 1.6 times the distance but never under 0.35. */
    public static float lightHalf(float configured, float unobstructed) {
        // Example: configured 2 with 0.5 unobstructed gives 0.8, with 0.1 unobstructed the 0.35
        // minimum; a configured value below 0.35 still wins, and a negative one becomes 0.
        return Math.max(0F, Math.min(configured, Math.max(0.35F, unobstructed * 1.6F)));
    }

    /** Linear RGB blend of two packed 0xRRGGBB colours. */
    public static int mix(int a, int b, float t) {
        // t is clamped, so the result never leaves the range between the two colours.
        float c = Math.max(0F, Math.min(1F, t));
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * c);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * c);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * c);
        // Bits above the low 24 of either input are ignored and the result carries none. Example:
        // black and white at 0.5 give 127.5 per channel, rounded to 128, so 0x808080.
        return (r << 16) | (g << 8) | bl;
    }

    /** Perceived luminance 0-1 of a packed 0xRRGGBB colour. */
    public static float luminance(int rgb) {
        // The weights sum to 1, so white gives 1 and pure red 0xFF0000 gives 0.3.
        return (0.3F * ((rgb >> 16) & 0xFF) + 0.59F * ((rgb >> 8) & 0xFF) + 0.11F * (rgb & 0xFF)) / 255F;
    }

    /** True for a colour with a luminance under 0.2. */
    public static boolean dark(int rgb) {
        // Example: 0x202020 has a luminance of 32/255 ≈ 0.125 and counts as dark.
        return luminance(rgb) < 0.2F;
    }

    /**
     * The bright core of a colour: dark colours move 45% of the way to white so they keep their
     * tint, other colours 78%.
     */
    public static int core(int rgb) {
        // Example: 0x202020 is dark and moves to 32 + 223 × 0.45 ≈ 100 per channel, 0x646464;
        // 0xFF0000 is not and becomes 0xFFC7C7, since 255 × 0.78 rounds to 199.
        return dark(rgb) ? mix(rgb, 0xFFFFFF, 0.45F) : mix(rgb, 0xFFFFFF, 0.78F);
    }
}
