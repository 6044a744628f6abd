/*
 * Everything starts at enlarge, which asks passes how many x2 steps to take, spreads visible
 * colours into transparent pixels, runs scale2x that many times on an opaque copy, lays the source
 * alpha back block by block and hands the result to detail. Within detail the image lives in
 * parallel row-major float arrays of w*h pixels. fillHidden, the crease step, kuwahara, ink or
 * inkFlat and draw read and overwrite those arrays in turn, before the unsharp mask packs them
 * back into ARGB. Outline masks come from luminance and pass through spread, and for flat art also
 * through thinDark, before draw darkens them.
 */
package com.cysator.client.hd;

import java.util.ArrayDeque;

/**
 * Enlarges a small pixel-art image by Scale2x passes and then reworks the result: hidden
 * (transparent) pixels take the colour of their nearest visible neighbour, dark creases are
 * deepened, regions are smoothed with an edge-preserving Kuwahara filter, a few dark outlines are
 * drawn along brightness steps and the colours are finally sharpened.
 */
public final class HdFill {

    /** Part of the disk cache key for enlarged textures. */
    public static final int VERSION = 1;
    /** How strongly pixels darker than their blurred surroundings are darkened further. */
    private static final float CREASE = 0.30F;
    /** How much darker a drawn outline pixel becomes. */
    private static final float INK = 0.36F;
    /** Lower and upper bound of the brightness difference that gets an outline. */
    private static final float INK_LO = 0.055F, INK_HI = 0.45F;
    /** How far a pixel must differ from its lightly blurred surroundings to count as a hard step. */
    private static final float HARD_STEP = 0.035F;
    /** Share of opaque pixels above which the outline strength is reduced. */
    private static final float INK_COVER = 0.12F;
    /** Amount of the final unsharp mask. */
    private static final float UNSHARP = 0.35F;
    /** Relative brightness difference that separates two regions in flat art. */
    private static final float FLAT_RATIO = 0.17F;
    /** Part of the disk cache key for textures enlarged as flat art. */
    public static final int FLAT_VERSION = 1;

    private HdFill() {
    }

    /** How many x2 steps {@link #enlarge} will take for this size. 0 = leave the image alone. */
    public static int passes(int width, int height) {
        // Doubles the longer side until another doubling would pass 512 or three steps are taken:
        // 128 gives 256 and 512, so 2; 32 gives 3; a side above 256 gives 0.
        int longer = Math.max(width, height), n = 0;
        while (n < 3 && longer * 2 <= 512) {
            longer *= 2;
            n++;
        }
        return n;
    }

    /** Enlarges {@code src} (row-major ARGB) by exactly x2 with the Scale2x rule. */
    public static int[] scale2x(int[] src, int w, int h) {
        // Each source pixel becomes a 2x2 block in a (2w)x(2h) output; neighbours outside the
        // image are clamped to the border pixel, so edges repeat.
        int[] out = new int[w * h * 4];
        int ow = w * 2;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int e = src[y * w + x];
                // b, hh, d and f are the pixels above, below, left and right of e.
                int b = src[Math.max(y - 1, 0) * w + x];
                int hh = src[Math.min(y + 1, h - 1) * w + x];
                int d = src[y * w + Math.max(x - 1, 0)];
                int f = src[y * w + Math.min(x + 1, w - 1)];
                // Corners only change when the vertical pair and the horizontal pair both differ.
                // A corner then copies the neighbour it shares with two equal sides, e.g. top-left
                // becomes d when d equals b; otherwise every corner keeps e.
                boolean differ = b != hh && d != f;
                // o is the top-left of the block and o + ow the pixel below it.
                int o = (y * 2) * ow + x * 2;
                out[o] = differ && d == b ? d : e;
                out[o + 1] = differ && b == f ? f : e;
                out[o + ow] = differ && d == hh ? d : e;
                out[o + ow + 1] = differ && hh == f ? f : e;
            }
        return out;
    }

    /** Enlarges {@code argb} as ordinary (not flat) art. */
    public static int[] enlarge(int[] argb, int w, int h) {
        return enlarge(argb, w, h, false);
    }

    /**
     * Enlarges {@code argb} by {@code 1 << passes(w, h)}. Transparent pixels are first given the
     * colour of the nearest visible one so the background colour does not bleed into the edges;
     * the original alpha is put back afterwards.
     */
    public static int[] enlarge(int[] argb, int w, int h, boolean flat) {
        int passes = passes(w, h);
        if (passes == 0) return argb;

        // Channels stay in 0..255 here, so packing them back after fillHidden needs only a cast;
        // alpha is only read by fillHidden.
        int n = w * h;
        float[] r = new float[n], g = new float[n], b = new float[n], a = new float[n];
        for (int i = 0; i < n; i++) {
            int p = argb[i];
            a[i] = (p >>> 24) / 255f;
            r[i] = p >> 16 & 0xFF;
            g[i] = p >> 8 & 0xFF;
            b[i] = p & 0xFF;
        }
        fillHidden(r, g, b, a, w, h);

        // Every pixel is packed fully opaque so Scale2x compares colours alone and the colours
        // spread by fillHidden take part like any other.
        int[] big = new int[n];
        for (int i = 0; i < n; i++)
            big[i] = 0xFF000000 | ((int) r[i] << 16) | ((int) g[i] << 8) | ((int) b[i]);

        int bw = w, bh = h;
        // bw and bh follow the size after each pass; 3 passes turn 32x16 into 256x128.
        for (int i = 0; i < passes; i++) {
            big = scale2x(big, bw, bh);
            bw *= 2;
            bh *= 2;
        }

        // Alpha is copied nearest-neighbour from the source rather than scaled: with scale 4,
        // output pixel (9,5) takes the alpha of source pixel (2,1). This has to happen before
        // detail, which reads alpha to find hidden pixels.
        int scale = 1 << passes;
        for (int y = 0; y < bh; y++)
            for (int x = 0; x < bw; x++)
                big[y * bw + x] = (big[y * bw + x] & 0x00FFFFFF) | (argb[y / scale * w + x / scale] & 0xFF000000);

        return detail(big, bw, bh, flat, scale);
    }

    private static int[] detail(int[] argb, int w, int h, boolean flatArt, int cell) {
        int n = w * h;
        // Filter widths grow with the image, size being the longer side over 1024. A 512 wide
        // image gives crease sigma 2.0, Kuwahara radius 3, reach 2 and unsharp sigma 2.5; at 256
        // the lower limits take over (1.2, 2, 1, 1.5).
        float size = Math.max(w, h) / 1024f;
        float creaseSigma = Math.max(1.2f, 4.0f * size);
        int radius = Math.max(2, Math.round(6f * size));
        int reach = Math.max(1, Math.round(4f * size));
        float unsharpSigma = Math.max(1.5f, 5.0f * size);

        // Unlike in enlarge, channels here are scaled to 0..1, the range every threshold constant
        // is measured in.
        float[] r = new float[n], g = new float[n], b = new float[n], a = new float[n];
        boolean anyOpaque = false;
        for (int i = 0; i < n; i++) {
            int p = argb[i];
            a[i] = (p >>> 24) / 255f;
            r[i] = (p >> 16 & 0xFF) / 255f;
            g[i] = (p >> 8 & 0xFF) / 255f;
            b[i] = (p & 0xFF) / 255f;
            anyOpaque |= a[i] > 0.002f;
        }
        // With no pixel above the visibility threshold there is nothing to fill from, so the
        // enlarged image is returned unchanged.
        if (!anyOpaque) return argb;
        // Runs again at the enlarged size, so the blurs and Kuwahara below only mix in colours
        // copied from visible pixels.
        fillHidden(r, g, b, a, w, h);

        // guide is the luminance before any change; both outline passes compare against it rather
        // than against the reworked colours.
        float[] guide = luminance(r, g, b);

        float[] soft = gaussian(guide, w, h, creaseSigma);
        for (int i = 0; i < n; i++) {
            // band is negative where a pixel is darker than its blurred surroundings, and only
            // those pixels are scaled. A pixel 0.2 below its blur keeps 1 - 0.2 * 0.30 = 0.94 of
            // each channel; brighter pixels keep everything.
            float band = guide[i] - soft[i];
            float keep = 1f - Math.max(0f, -band) * CREASE;
            r[i] *= keep;
            g[i] *= keep;
            b[i] *= keep;
        }

        // kuwahara returns new arrays, so the locals are rebound and later steps work on the
        // smoothed colours.
        float[][] flat = kuwahara(new float[][]{r, g, b}, w, h, radius);
        r = flat[0];
        g = flat[1];
        b = flat[2];

        // Both outline passes darken r, g and b in place and leave a as it is.
        if (flatArt) inkFlat(r, g, b, a, guide, w, h, reach, cell);
        else ink(r, g, b, a, guide, w, h, reach);

        // Each value moves away from its blur by 0.35 of the difference and is clamped to 0..1.
        for (float[] channel : new float[][]{r, g, b}) {
            float[] blurred = gaussian(channel, w, h, unsharpSigma);
            for (int i = 0; i < n; i++)
                channel[i] = clamp(channel[i] + (channel[i] - blurred[i]) * UNSHARP);
        }

        int[] out = new int[n];
        // Clamping and rounding keep each field within 0..255, so the shifted fields cannot
        // overlap.
        for (int i = 0; i < n; i++)
            out[i] = Math.round(clamp(a[i]) * 255f) << 24
                    | Math.round(clamp(r[i]) * 255f) << 16
                    | Math.round(clamp(g[i]) * 255f) << 8
                    | Math.round(clamp(b[i]) * 255f);
        return out;
    }

    private static float clamp(float v) {
        return v < 0f ? 0f : Math.min(v, 1f);
    }

    private static float[] luminance(float[] r, float[] g, float[] b) {
        float[] out = new float[r.length];
        // Weighted sum in which green counts most and blue least; the weights add up to 1, so the
        // result stays in the channels' range.
        for (int i = 0; i < out.length; i++) out[i] = 0.299f * r[i] + 0.587f * g[i] + 0.114f * b[i];
        return out;
    }

    /** Grows the visible colours outward: every transparent pixel takes the colour of the nearest visible one. */
    private static void fillHidden(float[] r, float[] g, float[] b, float[] a, int w, int h) {
        // Multi-source breadth-first fill: every visible pixel (alpha above 0.002) is queued first
        // in index order, then each step colours unvisited 4-neighbours from the pixel just taken.
        // A hidden pixel thus gets the colour of a visible pixel the fewest up/down/left/right
        // steps away, ties resolved by queue order.
        int n = w * h;
        boolean[] known = new boolean[n];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int i = 0; i < n; i++)
            if (a[i] > 0.002f) {
                known[i] = true;
                queue.add(i);
            }
        // Nothing hidden means nothing to do; with nothing visible the queue starts empty and
        // every colour is left as it was.
        if (queue.size() == n) return;
        int[] dx = {1, -1, 0, 0}, dy = {0, 0, 1, -1};
        while (!queue.isEmpty()) {
            int i = queue.poll(), x = i % w, y = i / w;
            for (int k = 0; k < 4; k++) {
                int nx = x + dx[k], ny = y + dy[k];
                if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
                int j = ny * w + nx;
                if (known[j]) continue;
                // Marking on enqueue keeps each pixel in the queue at most once and stops a
                // farther source from overwriting it later.
                known[j] = true;
                // Copies from i, which may itself be a filled pixel, so a colour travels outward
                // step by step.
                r[j] = r[i];
                g[j] = g[i];
                b[j] = b[i];
                queue.add(j);
            }
        }
    }

    private static float[] gaussian(float[] src, int w, int h, float sigma) {
        // Separable blur: a horizontal pass into mid, then a vertical pass over mid. The kernel
        // reaches ceil(3 sigma) each way, e.g. sigma 1.2 gives radius 4 and 9 taps. It is divided
        // by its sum, so a flat area stays flat.
        int radius = Math.max(1, (int) Math.ceil(sigma * 3));
        float[] kernel = new float[radius * 2 + 1];
        float sum = 0f;
        for (int i = -radius; i <= radius; i++) {
            kernel[i + radius] = (float) Math.exp(-(i * i) / (2.0 * sigma * sigma));
            sum += kernel[i + radius];
        }
        for (int i = 0; i < kernel.length; i++) kernel[i] /= sum;

        float[] mid = new float[src.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                float v = 0f;
                for (int k = -radius; k <= radius; k++)
                    v += src[y * w + Math.min(w - 1, Math.max(0, x + k))] * kernel[k + radius];
                mid[y * w + x] = v;
            }

        float[] out = new float[src.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                float v = 0f;
                for (int k = -radius; k <= radius; k++)
                    v += mid[Math.min(h - 1, Math.max(0, y + k)) * w + x] * kernel[k + radius];
                out[y * w + x] = v;
            }
        return out;
    }

    /** A summed-area table over the image padded by {@code r} on every side, the padding clamped to the border. */
    private static double[] integral(float[] src, int w, int h, int r, boolean squared) {
        // Image pixel (x, y) sits at (x + r, y + r) in the padded table; the extra leading row and
        // column stay zero, so box needs no bounds checks.
        int pw = w + 2 * r, ph = h + 2 * r;
        double[] out = new double[(pw + 1) * (ph + 1)];
        for (int y = 0; y < ph; y++) {
            int sy = Math.min(h - 1, Math.max(0, y - r));
            double row = 0;
            for (int x = 0; x < pw; x++) {
                float v = src[sy * w + Math.min(w - 1, Math.max(0, x - r))];
                row += squared ? (double) v * v : v;
                // Cell (y+1, x+1) holds the sum of every padded pixel up to and including (x, y):
                // the running row sum plus the cell above.
                out[(y + 1) * (pw + 1) + x + 1] = out[y * (pw + 1) + x + 1] + row;
            }
        }
        return out;
    }

    private static double box(double[] sums, int stride, int y0, int y1, int x0, int x1) {
        // Sum over padded rows y0 to y1-1 and columns x0 to x1-1 by the four-corner rule; stride
        // must be the padded width plus one.
        return sums[y1 * stride + x1] - sums[y0 * stride + x1] - sums[y1 * stride + x0] + sums[y0 * stride + x0];
    }

    /**
     * Kuwahara filter: each pixel takes the mean colour of whichever of its four overlapping
     * quadrants has the most uniform luminance, so smoothing stops at edges. Integral images keep
     * each quadrant sum constant-time.
     */
    private static float[][] kuwahara(float[][] channels, int w, int h, int r) {
        int n = w * h, stride = w + 2 * r + 1;
        float[] lum = luminance(channels[0], channels[1], channels[2]);
        double[] sumLum = integral(lum, w, h, r, false), sumLum2 = integral(lum, w, h, r, true);
        double[][] sums = new double[channels.length][];
        for (int c = 0; c < channels.length; c++) sums[c] = integral(channels[c], w, h, r, false);

        float[][] out = new float[channels.length][n];
        // Each quadrant is (r+1) by (r+1) pixels including the centre; with r = 2 that is 3x3 and
        // count 9.
        double count = (double) (r + 1) * (r + 1);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int bestY = 0, bestX = 0;
                double bestVariance = Double.MAX_VALUE;
                for (int q = 0; q < 4; q++) {
                    // In padded coordinates a quadrant starting at y covers image rows y - r to y,
                    // and one starting at y + r covers rows y to y + r. Bit 2 of q picks the upper
                    // or lower half, bit 1 the left or right.
                    int y0 = (q & 2) == 0 ? y : y + r;
                    int x0 = (q & 1) == 0 ? x : x + r;
                    double mean = box(sumLum, stride, y0, y0 + r + 1, x0, x0 + r + 1) / count;
                    // Mean of squares minus square of the mean, floored at zero because double
                    // rounding can push a flat quadrant slightly negative.
                    double variance = Math.max(box(sumLum2, stride, y0, y0 + r + 1, x0, x0 + r + 1) / count - mean * mean, 0);
                    // Strict comparison keeps the earlier quadrant on a tie, so a perfectly flat
                    // area uses the upper-left one.
                    if (variance < bestVariance) {
                        bestVariance = variance;
                        bestY = y0;
                        bestX = x0;
                    }
                }
                int i = y * w + x;
                for (int c = 0; c < channels.length; c++)
                    out[c][i] = (float) (box(sums[c], stride, bestY, bestY + r + 1, bestX, bestX + r + 1) / count);
            }
        return out;
    }

    private static void ink(float[] r, float[] g, float[] b, float[] a, float[] guide, int w, int h, int reach) {
        int n = w * h;
        // lum is measured on the creased, smoothed colours, while the hard-step test compares the
        // untouched guide with a sigma 1 blur.
        float[] lum = luminance(r, g, b), soft = gaussian(guide, w, h, 1f);
        boolean[] step = new boolean[n];
        // A pixel that differs from that blur by more than 0.035 is a hard step. spread widens
        // these marks by reach, so outlines are only allowed near such steps.
        for (int i = 0; i < n; i++) step[i] = Math.abs(guide[i] - soft[i]) > HARD_STEP;
        boolean[] hard = spread(step, w, h, reach);
        boolean[] line = new boolean[n];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // Each pair to the right and below whose luminance gap lies strictly inside
                // 0.055..0.45 marks both pixels. For example, 0.50 next to 0.60 is marked, while
                // 0.50 next to 1.00 (gap 0.50) is not.
                if (x + 1 < w) {
                    float d = Math.abs(lum[i + 1] - lum[i]);
                    if (d > INK_LO && d < INK_HI) {
                        line[i] = true;
                        line[i + 1] = true;
                    }
                }
                if (y + 1 < h) {
                    float d = Math.abs(lum[i + w] - lum[i]);
                    if (d > INK_LO && d < INK_HI) {
                        line[i] = true;
                        line[i + w] = true;
                    }
                }
            }
        // Lines away from any hard step are dropped before draw.
        for (int i = 0; i < n; i++) line[i] &= hard[i];
        draw(line, r, g, b, a);
    }

    private static void inkFlat(float[] r, float[] g, float[] b, float[] a, float[] guide, int w, int h, int reach, int cell) {
        int n = w * h;
        float[] lum = luminance(r, g, b);
        boolean[] across = new boolean[n], down = new boolean[n];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // Step flags are kept per direction, so a horizontal pair is only outlined near a
                // horizontal step in guide, and a vertical pair only near a vertical one.
                across[i] = x + 1 < w && apart(guide[i], guide[i + 1], 0.1445f);
                down[i] = y + 1 < h && apart(guide[i], guide[i + w], 0.1445f);
            }
        boolean[] nearAcross = spread(across, w, h, reach), nearDown = spread(down, w, h, reach);
        boolean[] line = new boolean[n];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // On top of being near a guide step in the same direction, the pair must be apart
                // by FLAT_RATIO in the reworked luminance.
                if (x + 1 < w && nearAcross[i] && apart(lum[i], lum[i + 1], FLAT_RATIO)) {
                    line[i] = true;
                    line[i + 1] = true;
                }
                if (y + 1 < h && nearDown[i] && apart(lum[i], lum[i + w], FLAT_RATIO)) {
                    line[i] = true;
                    line[i + w] = true;
                }
            }
        // Pixels within reach of thin dark runs up to cell + 1 long (5 at scale 4) lose their
        // outline.
        boolean[] marks = spread(thinDark(guide, w, h, cell + 1), w, h, reach);
        for (int i = 0; i < n; i++) line[i] &= !marks[i];
        draw(line, r, g, b, a);
    }

    /**
     * Marks runs of nearly equal tone, no more than {@code limit} pixels long in a row or column,
     * that are clearly darker than the pixels directly before and after them: thin dark drawn
     * detail that should not get an extra outline.
     */
    private static boolean[] thinDark(float[] guide, int w, int h, int limit) {
        boolean[] out = new boolean[w * h];
        // Pass 0 walks rows with step 1 and pass 1 walks columns with step w; first is the index
        // of a line's first pixel.
        for (int pass = 0; pass < 2; pass++) {
            int lines = pass == 0 ? h : w, length = pass == 0 ? w : h;
            int step = pass == 0 ? 1 : w;
            for (int l = 0; l < lines; l++) {
                int first = pass == 0 ? l * w : l;
                int start = 0;
                // A run grows while each pixel stays within 0.004 of the run's first pixel, not of
                // its neighbour, so a slow gradient splits into several runs. k == length closes
                // the last run.
                for (int k = 1; k <= length; k++) {
                    if (k < length && Math.abs(guide[first + k * step] - guide[first + start * step]) < 0.004f) continue;
                    // A run touching either end of the line has no pixel before or after it and is
                    // never marked. With limit 5, guide 0.6, 0.3, 0.3, 0.3, 0.6 has a run of 3 at
                    // start 1. Both sides are brighter and differ by 0.3, which exceeds 0.6 *
                    // 0.1445, so the three pixels are marked.
                    if (k - start <= limit && start > 0 && k < length) {
                        float tone = guide[first + start * step];
                        float before = guide[first + (start - 1) * step];
                        float after = guide[first + k * step];
                        if (before > tone && after > tone && apart(before, tone, 0.1445f)
                                && apart(after, tone, 0.1445f))
                            for (int j = start; j < k; j++) out[first + j * step] = true;
                    }
                    start = k;
                }
            }
        }
        return out;
    }

    private static boolean apart(float p, float q, float ratio) {
        // A gap counts when it is above 0.03, below INK_HI and above ratio times the brighter
        // value, so brighter pairs need a larger gap. With ratio 0.17, 0.5 against 0.4 passes
        // (0.10 > 0.085), but 0.9 against 0.8 does not (0.10 < 0.153).
        float d = Math.abs(p - q);
        return d > 0.03f && d < INK_HI && d > Math.max(p, q) * ratio;
    }

    private static void draw(boolean[] line, float[] r, float[] g, float[] b, float[] a) {
        int n = line.length;
        // Coverage counts only pixels with alpha above 0.5, both for the whole and for the marked
        // share.
        int opaque = 0, covered = 0;
        for (int i = 0; i < n; i++)
            if (a[i] > 0.5f) {
                opaque++;
                if (line[i]) covered++;
            }
        float strength = INK;
        if (opaque > 0) {
            float cover = (float) covered / opaque;
            // Past 12% coverage the strength falls in proportion: 24% coverage halves 0.36 to
            // 0.18. With no opaque pixels the full strength is used.
            if (cover > INK_COVER) strength *= INK_COVER / cover;
        }
        float keep = 1f - strength;
        // Only colour is scaled, so marked pixels darken toward black while alpha stays.
        for (int i = 0; i < n; i++)
            if (line[i]) {
                r[i] *= keep;
                g[i] *= keep;
                b[i] *= keep;
            }
    }

    /**
     * Square dilation of half-width reach, done separably: each row first marks pixels within
     * reach of a true pixel on either side, then each column does the same on that result. With
     * reach 2, a single true pixel grows into a 5x5 block.
     */
    private static boolean[] spread(boolean[] src, int w, int h, int reach) {
        boolean[] mid = new boolean[src.length];
        for (int y = 0; y < h; y++) {
            // The sentinels start at half the int range, so x - last and last - x cannot overflow
            // yet still exceed any reach.
            int last = Integer.MIN_VALUE / 2;
            for (int x = 0; x < w; x++) {
                if (src[y * w + x]) last = x;
                mid[y * w + x] = x - last <= reach;
            }
            last = Integer.MAX_VALUE / 2;
            for (int x = w - 1; x >= 0; x--) {
                if (src[y * w + x]) last = x;
                mid[y * w + x] |= last - x <= reach;
            }
        }
        boolean[] out = new boolean[src.length];
        for (int x = 0; x < w; x++) {
            int last = Integer.MIN_VALUE / 2;
            for (int y = 0; y < h; y++) {
                if (mid[y * w + x]) last = y;
                out[y * w + x] = y - last <= reach;
            }
            last = Integer.MAX_VALUE / 2;
            for (int y = h - 1; y >= 0; y--) {
                if (mid[y * w + x]) last = y;
                out[y * w + x] |= last - y <= reach;
            }
        }
        return out;
    }
}
