/*
 * Bakes a world's surface into fixed 512 x 256 maps, either by sampling the generated terrain and
 * surface material or by reading an image's colours. Both paths fill full-precision float fields
 * (height, detail, biome, molten) and per-texel colour averages, then hand them to finish. finish
 * smooths the fields, optionally fades the polar rows, quantises everything to RGBA bytes and
 * computes cosine-weighted aggregates into an immutable Maps. bandStrip works on its own and
 * reduces an image to per-row mean colours. Everything is static, and no state is kept between
 * calls.
 */
package com.cysator.client.space;

import com.butterjaffa.noeabosses.PlanetSurfaceStyle;
import com.butterjaffa.noeabosses.PlanetTerrainShape;

import java.util.function.BooleanSupplier;

/**
 * CPU-side bake of a world's surface maps. It samples {@link PlanetTerrainShape} on a 2:1
 * grid and resolves each texel through {@link PlanetSurfaceStyle}, producing smoothed float
 * fields that are packed into RGBA byte maps together with a few area-weighted aggregates.
 *
 * <p>Texel space is longitude along X and the vertical along Y.
 *
 * <p>{@link #bake} takes a cancellation probe and returns {@code null} once it reports true.
 */
public final class WorldBake {
    /**
     * Every float and byte map here is row-major at WIDTH x HEIGHT with index x + y * WIDTH; blur,
     * poles and finish assume these dimensions for every array passed in.
     */
    public static final int WIDTH = 512;
    public static final int HEIGHT = 256;
    /** Field ranges the heights are remapped from. */
    public static final int FLOOR = 55, CEILING = 166;
    /** Sea level in block heights, and the 0-1 height fraction treated as sea level. */
    public static final int SEA = 78;
    public static final float SEA_LEVEL = 0.2027027F;
    /** Picture kinds: what a photograph's colour bands should read as. */
    public static final int PICTURE_EARTH = 0, PICTURE_NAMEK = 1;
    /** How many columns {@link #bandStrip} repeats each row across. */
    public static final int STRIP_WIDTH = 4;
    public static final int STRIP_HEIGHT = 256;

    private WorldBake() {
    }

    /** Immutable bake output: the packed maps plus area-weighted aggregates. */
    public static final class Maps {
        /** WIDTH x HEIGHT RGBA: height, detail, biome, molten (0-255 each). */
        public final byte[] data;
        /** WIDTH x HEIGHT RGBA of the displayed surface colour, alpha opaque. */
        public final byte[] colour;
        /** Area-weighted share of land (everything when the world has no seas). */
        public final float land;
        /** Area-weighted mean land colour as 0xRRGGBB; grey when there is no land. */
        public final int landColour;
        /** Area-weighted mean surface height and molten share, 0-1. */
        public final float meanHeight;
        public final float molten;

        Maps(byte[] data, byte[] colour, float land, int landColour, float meanHeight, float molten) {
            this.data = data;
            this.colour = colour;
            this.land = land;
            this.landColour = landColour;
            this.meanHeight = meanHeight;
            this.molten = molten;
        }
    }

    /**
     * Bake for a generated world. Probes cancellation every row; {@code null} = cancelled.
     */
    public static Maps bake(long id, long seed, boolean moon, int palette,
                            BooleanSupplier cancelled) {
        int width = PlanetTerrainShape.width(moon);
        PlanetTerrainShape.Theme theme = PlanetTerrainShape.theme(id, moon, palette);
        boolean ocean = PlanetTerrainShape.ocean(theme);
        // Each output texel averages a SPP x SPP patch of source samples.
        final int SPP = 2;
        float[] height = new float[WIDTH * HEIGHT];
        float[] detail = new float[WIDTH * HEIGHT];
        float[] biome = new float[WIDTH * HEIGHT];
        float[] molten = new float[WIDTH * HEIGHT];
        float[] redSum = new float[WIDTH * HEIGHT], greenSum = new float[WIDTH * HEIGHT],
            blueSum = new float[WIDTH * HEIGHT];

        // Tracks the raw integer biome over every individual sub-sample, so the later rescale
        // spans the true extremes even when the per-texel averages never reach them.
        int biomeMin = Integer.MAX_VALUE, biomeMax = Integer.MIN_VALUE;
        for (int y = 0; y < HEIGHT; y++) {
            // Checked once per row; a null probe never cancels, and on cancellation all partial
            // arrays are dropped.
            if (cancelled != null && cancelled.getAsBoolean()) return null;
            for (int x = 0; x < WIDTH; x++) {
                float hSum = 0, dSum = 0, bSum = 0, mSum = 0, rSum = 0, gSum = 0, blSum = 0;
                for (int sy = 0; sy < SPP; sy++) {
                    for (int sx = 0; sx < SPP; sx++) {
                        // Sub-texel sample position → block coords centred on the origin.
                        double tx = x + (sx + 0.5) / SPP, ty = y + (sy + 0.5) / SPP;
                        // The texel grid is stretched over the shape's width and shifted by half
                        // of it. With a width of 1024, the first sample (tx = 0.25) gives
                        // floor(0.5 - 512) = -512.
                        int px = (int) Math.floor(tx * (double) width / WIDTH - width * 0.5);
                        int pz = (int) Math.floor(ty * (double) width / HEIGHT - width * 0.5);
                        PlanetTerrainShape.Sample fields = PlanetTerrainShape.sample(
                            id, seed, px, pz, moon, palette);
                        hSum += (float) fields.height();
                        dSum += (float) fields.detail();
                        bSum += (float) fields.biome();
                        biomeMin = Math.min(biomeMin, fields.biome());
                        biomeMax = Math.max(biomeMax, fields.biome());
                        PlanetSurfaceStyle.Material palettePick = PlanetSurfaceStyle.material(
                            fields, palette, seed, px, pz);
                        // The molten value is the fraction of sub-samples whose material is MAGMA;
                        // one of the four gives 0.25.
                        if (palettePick == PlanetSurfaceStyle.Material.MAGMA) mSum += 1;
                        // Flooded texels and moons take the material colour.
                        boolean underwater = ocean && fields.height() < SEA;
                        int texel;
                        if (underwater || moon) {
                            texel = palettePick.rgb;
                        } else {
                            // Orbit colour with the detail shading divided back out.
                            texel = PlanetSurfaceStyle.orbitColor(id, seed, palette,
                                false, px, pz);
                            // A detail of -1 gives 0.72 and a factor of about 1.39, so a channel
                            // of 200 becomes 278 and is clamped to 255 by scale. The 0.05 guard
                            // keeps the division bounded.
                            float amount = (float) (0.86 + 0.14 * fields.detail());
                            if (amount > 0.05f) texel = scale(texel, 1f / amount);
                        }
                        rSum += (texel >> 16) & 0xff;
                        gSum += (texel >> 8) & 0xff;
                        blSum += texel & 0xff;
                    }
                }
                int index = x + y * WIDTH;
                // With SPP = 2 each texel sums four samples, so inv is 0.25.
                float inv = 1f / (SPP * SPP);
                // Averages stay at full precision; quantised to bytes in finish().
                height[index] = ((hSum * inv) - FLOOR) / (float) (CEILING - FLOOR);
                float normalised = dSum * inv;
                // Maps a detail of -1 to 0, 0 to 0.5 and 1 to 1.
                detail[index] = normalised * 0.5f + 0.5f;
                biome[index] = bSum * inv;
                molten[index] = mSum * inv;
                redSum[index] = rSum * inv;
                greenSum[index] = gSum * inv;
                blueSum[index] = blSum * inv;
            }
        }
        // Rescale biome to 0-1 over the sampled range.
        float range = Math.max(1, biomeMax - biomeMin);
        for (int i = 0; i < WIDTH * HEIGHT; i++) {
            biome[i] = (biome[i] - biomeMin) / range;
        }
        // The ocean flag becomes the seas switch, so worlds without oceans count every texel as
        // land. Generated worlds always get the polar fade.
        return finish(height, detail, biome, molten, redSum, greenSum, blueSum, ocean, true);
    }

    /** A colour scaled by one brightness factor, with each channel clamped. */
    private static int scale(int rgb, float factor) {
        // Each channel is only capped at 255; a factor above 1 can saturate a channel while the
        // others still scale.
        int r = Math.min(255, Math.round(((rgb >> 16) & 0xff) * factor));
        int g = Math.min(255, Math.round(((rgb >> 8) & 0xff) * factor));
        int b = Math.min(255, Math.round((rgb & 0xff) * factor));
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Bake for a loaded image. {@code kind} is {@link #PICTURE_EARTH} or {@link #PICTURE_NAMEK}
     * and chooses how colours are classified as water.
     */
    public static Maps fromPicture(int[] pixels, int imageWidth, int imageHeight, int kind) {
        float[] r = new float[WIDTH * HEIGHT], g = new float[r.length], b = new float[r.length];
        float[] water = new float[r.length], dry = new float[r.length], luma = new float[r.length];
        // Each output texel averages the block of source pixels it covers.
        for (int y = 0; y < HEIGHT; y++) {
            // Source rows for output row y. The max keeps at least one row, so an image shorter
            // than HEIGHT repeats rows: with 128 source rows, output rows 0 and 1 both read row 0.
            int sy0 = y * imageHeight / HEIGHT, sy1 = Math.max(sy0 + 1, (y + 1) * imageHeight / HEIGHT);
            for (int x = 0; x < WIDTH; x++) {
                int sx0 = x * imageWidth / WIDTH, sx1 = Math.max(sx0 + 1, (x + 1) * imageWidth / WIDTH);
                float rSum = 0, gSum = 0, bSum = 0, blueSum = 0, sandSum = 0;
                int count = 0;
                for (int py = sy0; py < sy1 && py < imageHeight; py++) {
                    for (int px = sx0; px < sx1 && px < imageWidth; px++) {
                        int argb = pixels[px + py * imageWidth];
                        float rr = ((argb >> 16) & 0xff) / 255f, gg = ((argb >> 8) & 0xff) / 255f,
                            bb = (argb & 0xff) / 255f;
                        rSum += rr;
                        gSum += gg;
                        bSum += bb;
                        // Classification by hue and saturation, thresholds per kind.
                        float max = Math.max(rr, Math.max(gg, bb)), min = Math.min(rr, Math.min(gg, bb));
                        float saturation = max <= 0 ? 0 : (max - min) / max;
                        if (kind == PICTURE_EARTH) {
                            // Earth: blue = ocean, near-neutral pale = bare rock/sand/ice.
                            if (bb > rr * 1.25f && bb > gg * 1.1f) blueSum++;
                            else if (saturation < 0.3f) sandSum++;
                        } else if (kind == PICTURE_NAMEK) {
                            // Namek: everything but saturated reddish/violet ground is water.
                            if (!(rr > gg * 0.7f && saturation > 0.3f)) blueSum++;
                        }
                        count++;
                    }
                }
                int index = x + y * WIDTH;
                // count is zero only for an empty image; inv is then 0, so every field of that
                // texel stays 0.
                float inv = count == 0 ? 0 : 1f / count;
                r[index] = rSum * inv * 255;
                g[index] = gSum * inv * 255;
                b[index] = bSum * inv * 255;
                water[index] = blueSum * inv;
                dry[index] = sandSum * inv;
                // Luminance uses the standard 0.299 / 0.587 / 0.114 weights on the averaged 0-1
                // channels.
                luma[index] = (rSum * 0.299f + gSum * 0.587f + bSum * 0.114f) * inv;
            }
        }
        // Height comes from the water mask blurred tight (coastline) and wide (inland),
        // plus relief from the blurred bare-ground mask on land. Detail comes from
        // luminance, biome from the relief.
        float[] hull = water.clone();
        blur(hull, 2);
        float[] inland = water.clone();
        blur(inland, 10);
        float[] relief = dry.clone();
        blur(relief, 3);
        float[] height = new float[r.length], detail = new float[r.length], biome = new float[r.length];
        float[] molten = new float[r.length];
        for (int i = 0; i < r.length; i++) {
            float land = 1 - hull[i], bay = 1 - inland[i];
            // Fully inland land (land = 1, bay = 1) sits at SEA_LEVEL + 0.05 + 0.06. Open ocean
            // (land = 0, bay = 0) sits at SEA_LEVEL - 0.05 - 0.15, so deep water drops faster than
            // land rises.
            float elevation = SEA_LEVEL + (land - 0.5f) * 0.1f
                + (land > 0.5f ? Math.max(0, bay - 0.5f) * 0.12f : -Math.max(0, 0.5f - bay) * 0.3f);
            // Relief only lifts land, ramping in near the coast: land = 0.6 gives 0.6 of the full
            // 0.34 * relief, and land from about 0.667 upward gets all of it.
            height[i] = clamp(elevation + (land > 0.5f ? relief[i] * 0.34f * Math.min(1f, (land - 0.5f) * 6f) : 0));
            detail[i] = clamp(0.5f + (luma[i] - 0.4f));
            // A relief of 0.625 or more already reaches biome 1.
            biome[i] = clamp(relief[i] * 1.6f);
        }
        // Pictures get one light colour blur; finish() skips the polar fade for them.
        blur(r, 1);
        blur(g, 1);
        blur(b, 1);
        // molten is never written here, so pictures always report a molten share of 0. seas is
        // forced on, so only texels at or above SEA_LEVEL count as land.
        return finish(height, detail, biome, molten, r, g, b, true, false);
    }

    private static float clamp(float value) {
        return value < 0 ? 0 : Math.min(value, 1);
    }

    /**
     * A picture's latitude bands as an RGBA strip of STRIP_WIDTH x STRIP_HEIGHT: each row is
     * the mean colour of the source rows it covers, repeated across all columns.
     */
    public static byte[] bandStrip(int[] pixels, int imageWidth, int imageHeight) {
        byte[] strip = new byte[STRIP_WIDTH * STRIP_HEIGHT * 4];
        for (int y = 0; y < STRIP_HEIGHT; y++) {
            int sy0 = y * imageHeight / STRIP_HEIGHT, sy1 = Math.max(sy0 + 1, (y + 1) * imageHeight / STRIP_HEIGHT);
            // Sums are longs, so long or wide images cannot overflow them.
            long rSum = 0, gSum = 0, bSum = 0, count = 0;
            for (int py = sy0; py < sy1 && py < imageHeight; py++) {
                for (int px = 0; px < imageWidth; px++) {
                    int argb = pixels[px + py * imageWidth];
                    rSum += (argb >> 16) & 0xff;
                    gSum += (argb >> 8) & 0xff;
                    bSum += argb & 0xff;
                    count++;
                }
            }
            // The floor of 1 only matters when a zero-width image adds nothing, leaving that row
            // black but opaque.
            count = Math.max(1, count);
            for (int x = 0; x < STRIP_WIDTH; x++) {
                int o = (x + y * STRIP_WIDTH) * 4;
                // The mean is at most 255; the byte cast stores it unsigned-as-signed without
                // losing bits.
                strip[o] = (byte) (rSum / count);
                strip[o + 1] = (byte) (gSum / count);
                strip[o + 2] = (byte) (bSum / count);
                strip[o + 3] = (byte) 0xff;
            }
        }
        return strip;
    }

    /**
     * Shared tail: smooths the fields, optionally fades the polar rows (with an extra colour
     * blur), packs data and colour as RGBA bytes and computes the area-weighted land share,
     * land colour, mean height and molten share. With {@code seas}, only texels at or above
     * sea level count as land.
     */
    private static Maps finish(float[] height, float[] detail, float[] biome, float[] molten,
                               float[] r, float[] g, float[] b, boolean seas, boolean poleFade) {
        // Detail is not smoothed here, only faded at the poles. Height, biome and molten are
        // blurred even for pictures.
        blur(height, 1);
        blur(biome, 2);
        blur(molten, 1);
        if (poleFade) {
            blur(r, 2);
            blur(g, 2);
            blur(b, 2);
        }
        // Poles runs after the blurs, so the fade pulls already smoothed rows toward their own
        // means.
        if (poleFade) {
            // Each polar row fades toward its own row mean.
            float[][] caps = {height, detail, biome, molten, r, g, b};
            for (float[] cap : caps) poles(cap);
        }
        byte[] data = new byte[WIDTH * HEIGHT * 4];
        byte[] colours = new byte[WIDTH * HEIGHT * 4];
        double landWeight = 0, weightSum = 0, landR = 0, landG = 0, landB = 0, meanHeight = 0, hot = 0;
        for (int y = 0; y < HEIGHT; y++) {
            // Rows are latitude bands; each is weighted by its cosine so the averages
            // below don't over-count the poles.
            double cosine = Math.cos((0.5 - (y + 0.5) / HEIGHT) * Math.PI);
            for (int x = 0; x < WIDTH; x++) {
                int texel = x + y * WIDTH;
                data[texel * 4] = unit(height[texel]);
                data[texel * 4 + 1] = unit(detail[texel]);
                data[texel * 4 + 2] = unit(biome[texel]);
                data[texel * 4 + 3] = unit(molten[texel]);
                colours[texel * 4] = (byte) Math.max(0, Math.min(255, Math.round(r[texel])));
                colours[texel * 4 + 1] = (byte) Math.max(0, Math.min(255, Math.round(g[texel])));
                colours[texel * 4 + 2] = (byte) Math.max(0, Math.min(255, Math.round(b[texel])));
                colours[texel * 4 + 3] = (byte) 0xff;
                weightSum += cosine;
                meanHeight += cosine * height[texel];
                hot += cosine * molten[texel];
                // Without seas every texel counts, so land comes out as exactly 1 and landColour
                // is the mean of all colours.
                if (!seas || height[texel] >= SEA_LEVEL) {
                    landWeight += cosine;
                    landR += cosine * r[texel];
                    landG += cosine * g[texel];
                    landB += cosine * b[texel];
                }
            }
        }
        // Grey only when no texel reached SEA_LEVEL. The channel means stay within 0-255 only if
        // the colour inputs do, because they are not clamped here.
        int landColour = landWeight <= 0 ? 0x808080
            : ((int) Math.round(landR / landWeight) << 16) | ((int) Math.round(landG / landWeight) << 8)
            | (int) Math.round(landB / landWeight);
        // weightSum is always positive, since every row's cosine is above zero.
        return new Maps(data, colours, (float) (landWeight / weightSum), landColour,
            (float) (meanHeight / weightSum), (float) (hot / weightSum));
    }

    private static byte unit(float value) {
        // Rounds to the nearest of 256 steps after clamping, so 0.5 packs as 128 and negatives
        // pack as 0.
        return (byte) Math.max(0, Math.min(255, Math.round(value * 255)));
    }

    /** Repeated separable [1,2,1] blur: wraps horizontally, clamps vertically. */
    private static void blur(float[] map, int recurrence) {
        // One scratch buffer holds the horizontal pass; the vertical pass writes back into map.
        // Each pass therefore leaves map in place, and a recurrence of 0 changes nothing.
        float[] scratch = new float[map.length];
        for (int pass = 0; pass < recurrence; pass++) {
            for (int y = 0; y < HEIGHT; y++) {
                int row = y * WIDTH;
                for (int x = 0; x < WIDTH; x++) {
                    // Longitude is periodic, so column 0 averages with column WIDTH - 1 and no
                    // seam appears.
                    float left = map[row + (x == 0 ? WIDTH - 1 : x - 1)];
                    float right = map[row + (x == WIDTH - 1 ? 0 : x + 1)];
                    scratch[row + x] = (left + map[row + x] * 2f + right) * 0.25f;
                }
            }
            for (int y = 0; y < HEIGHT; y++) {
                // At the top and bottom rows the missing neighbour is replaced by the edge row
                // itself, so the weights still sum to 1.
                int row = y * WIDTH, up = Math.max(0, y - 1) * WIDTH, down = Math.min(HEIGHT - 1, y + 1) * WIDTH;
                for (int x = 0; x < WIDTH; x++) {
                    map[row + x] = (scratch[up + x] + scratch[row + x] * 2f + scratch[down + x]) * 0.25f;
                }
            }
        }
    }

    /**
     * Fades rows from 64° latitude toward their row mean, fully by 80°, with a smoothstep ramp.
     */
    private static void poles(float[] map) {
        for (int y = 0; y < HEIGHT; y++) {
            // Distance from the equator in degrees from the row centre: 89.65 for row 0 and 0.35
            // for the two middle rows.
            double latitude = Math.abs(0.5 - (y + 0.5) / HEIGHT) * 180.0;
            if (latitude < 64.0) continue;
            // At 72 degrees linear is 0.5 and the smoothstep weight is 0.5. At 68 degrees it is
            // 0.25, giving 0.15625. From 80 degrees upward the row becomes its mean.
            double linear = Math.min(1.0, (latitude - 64.0) / 16.0);
            float weight = (float) (linear * linear * (3.0 - 2.0 * linear)); // C1 only
            int row = y * WIDTH;
            double rowMean = 0;
            // The mean is taken in full before any texel of the row changes, so the fade cannot
            // feed back into it.
            for (int x = 0; x < WIDTH; x++) rowMean += map[row + x];
            rowMean /= WIDTH;
            for (int x = 0; x < WIDTH; x++) {
                map[row + x] += ((float) rowMean - map[row + x]) * weight;
            }
        }
    }
}
