/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: how much detail a far body gets for the pixels it covers. */
package com.butterjaffa.noeabosses;

public final class CelestialDetailPolicy {
    private CelestialDetailPolicy() {}

    /** The height in pixels of a body of this radius seen at this distance and field of view. */
    public static double pixels(double radius, double distance, int screenHeight, int fov) {
        if (distance <= 0.0) return screenHeight;
        double half = Math.toRadians(Math.max(1, fov)) / 2.0;
        return radius / (distance * Math.tan(half)) * screenHeight;
    }

    /** A star far away keeps a visible size of at least a few pixels. */
    public static double starScale(double distance, double nearestStar, double pixels) {
        if (pixels >= 4.0 || pixels <= 0.0) return 1.0;
        return 4.0 / pixels;
    }

    /** Bodies below one pixel are not shrunk further. */
    public static double distanceScale(double distance, double pixels) {
        return pixels > 0.0 && pixels < 1.0 ? 1.0 / pixels : 1.0;
    }
}
