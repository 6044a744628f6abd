/*
 * Sizes roster previews in three steps: kindOf classifies a fighter by id overrides or its
 * bounding box, scale turns that kind and the box into an integer preview scale, and footY places
 * the baseline. Callers get the kind from kindOf first and pass the same kind to the other two.
 */
package com.cysator.arena.v2.client;

import java.util.Locale;

import net.minecraft.world.entity.LivingEntity;

/**
 * Classifies the roster preview per model and fits it to the frame.
 * Four kinds (normal, small, giant, wide) with width-aware fitting for giant and wide models.
 */
public final class PreviewScalePolicy {

    /** Preview scale class. */
    public enum Kind { NORMAL, SMALL, GIANT, WIDE }

    /** Known scale classes, matched as id substrings. */
    private static final String[][] OVERRIDES = {
            {"ozaru", "GIANT"}, {"oozaru", "GIANT"}, {"giant", "GIANT"}, {"hirudegarn", "GIANT"},
            {"cell_max", "GIANT"}, {"luud", "GIANT"}, {"metallitron", "GIANT"},
            {"buyon", "WIDE"}, {"giran", "WIDE"}, {"dodoria", "WIDE"},
            {"botamo", "WIDE"}, {"magetta", "WIDE"},
            {"chiaotzu", "SMALL"}, {"chaoz", "SMALL"}, {"kid_", "SMALL"}, {"krillin", "SMALL"},
            {"babidi", "SMALL"}, {"guldo", "SMALL"}, {"pilaf", "SMALL"}, {"frieza_first", "SMALL"},
    };

    // Fraction of the inner frame the fitted model's height may fill, per class.
    private static final double NORMAL_FILL = 0.92;
    private static final double SMALL_FILL = 0.75;
    private static final double GIANT_FILL = 0.84;
    private static final double WIDE_FILL = 0.70;
    // Assumed overhang beyond the standing bounding box (more generous for giants).
    private static final double OVERHANG = 1.25;
    private static final double GIANT_OVERHANG = 1.45;

    private PreviewScalePolicy() {}

    /** Classifies a fighter. Overrides first, then a bounding-box fallback. */
    public static Kind kindOf(String fighterId, LivingEntity body) {
        // A null id is treated as empty, so only the bounding-box fallback can classify it.
        String id = fighterId == null ? "" : fighterId.toLowerCase(Locale.ROOT);
        // The first matching fragment wins, so row order decides ties between overlapping
        // fragments.
        for (String[] row : OVERRIDES) {
            if (id.contains(row[0])) return Kind.valueOf(row[1]);
        }
        if (body == null) return Kind.NORMAL;
        double h = body.m_20206_();
        double w = body.m_20205_();
        // Either dimension can make a giant: height 2.0 with width 1.9 is GIANT. The WIDE test
        // comes before SMALL, so height 1.0 with width 1.0 (ratio 1.0 > 0.85) is WIDE, not SMALL;
        // the 0.1 floor keeps the ratio finite.
        if (h > 3.2 || w > 1.8) return Kind.GIANT;
        if (w / Math.max(0.1, h) > 0.85) return Kind.WIDE;
        if (h < 1.45) return Kind.SMALL;
        return Kind.NORMAL;
    }

    /**
     * The preview scale that fits {@code body} into the frame, derived from the measured bounding
     * box, floored at 4 and capped at the frame height.
     */
    public static int scale(Kind kind, LivingEntity body, int boxWidth, int boxHeight) {
        // body must be non-null here; both dimensions are floored at 0.5 so the divisions below
        // stay bounded.
        double h = Math.max(0.5, body.m_20206_());
        double w = Math.max(0.5, body.m_20205_());
        double fit;
        switch (kind) {
            case SMALL:
                // Small fighters are measured as at least 1.2 tall.
                fit = (boxHeight * SMALL_FILL) / (Math.max(h, 1.2) * OVERHANG);
                break;
            case GIANT:
                fit = Math.min(
                        (boxHeight * GIANT_FILL) / (h * GIANT_OVERHANG),
                        (boxWidth * GIANT_FILL) / (w * GIANT_OVERHANG));
                break;
            case WIDE:
                fit = Math.min(
                        (boxHeight * WIDE_FILL) / (h * OVERHANG),
                        (boxWidth * WIDE_FILL) / (w * OVERHANG));
                break;
            default:
                // E.g. a box 100 high and a body 1.8 tall give 92 / (1.8 × 1.25) ≈ 40.9, cut to
                // 40.
                fit = (boxHeight * NORMAL_FILL) / (h * OVERHANG);
                break;
        }
        // Clamped between 4 and the box height, then truncated; a tiny box still yields 4.
        return (int) Math.max(4, Math.min(fit, boxHeight));
    }

    /** Foot baseline for the class: giant and wide models stand closer to the bottom than the rest. */
    public static int footY(Kind kind, int boxTop, int boxBottom) {
        int height = boxBottom - boxTop;
        return switch (kind) {
            // For a 140-pixel box a giant's feet sit 10 pixels above the bottom, other kinds 14.
            case GIANT, WIDE -> boxBottom - height / 14;
            default -> boxBottom - height / 10;
        };
    }
}
