/* Stand-in for Minecraft (net.minecraft.util), which cannot be had here: real maths helpers. */
package net.minecraft.util;

public class Mth {
    /**
     * Exact Math.sin and Math.cos here, unlike Minecraft, which looks the values up in a table of
     * sines, so its results are slightly coarser.
     */
    public static float m_14031_(float a) { return (float) Math.sin(a); }
    public static float m_14089_(float a) { return (float) Math.cos(a); }

    public static int m_14107_(double v) { return (int) Math.floor(v); }
    public static int m_14167_(float v) { return (int) Math.ceil(v); }

    public static int floor(double v) { return m_14107_(v); }
    public static int clamp(int v, int min, int max) { return m_14045_(v, min, max); }
    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }

    /**
     * Exact Math.atan2 here, unlike Minecraft, which uses a faster approximation.
     */
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }

    /** The angle brought into [-180, 180). */
    public static float m_14177_(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static double m_14175_(double deg) {
        double d = deg % 360.0D;
        if (d >= 180.0D) d -= 360.0D;
        if (d < -180.0D) d += 360.0D;
        return d;
    }

    /** Interpolates between two angles the short way round. */
    public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }

    /** Hue, saturation, value (each 0..1) to 0xRRGGBB. */
    public static int m_14169_(float hue, float sat, float val) {
        int h = (int) (hue * 6.0F) % 6;
        float f = hue * 6.0F - (float) Math.floor(hue * 6.0F);
        float p = val * (1.0F - sat), q = val * (1.0F - f * sat), t = val * (1.0F - (1.0F - f) * sat);
        float r, g, b;
        // A negative sector wraps into 0 to 5 here, unlike Minecraft, which throws when the sector
        // falls outside 0 to 5.
        switch (h < 0 ? h + 6 : h) {
            case 0: r = val; g = t; b = p; break;
            case 1: r = q; g = val; b = p; break;
            case 2: r = p; g = val; b = t; break;
            case 3: r = p; g = q; b = val; break;
            case 4: r = t; g = p; b = val; break;
            default: r = val; g = p; b = q; break;
        }
        return m_14045_((int) (r * 255.0F), 0, 255) << 16 | m_14045_((int) (g * 255.0F), 0, 255) << 8 | m_14045_((int) (b * 255.0F), 0, 255);
    }
}
