/* Stand-in for Minecraft (net.minecraft.core), which cannot be had here: real integer positions and directions. */
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    /**
     * Negative indices wrap by floorMod here, so -1 gives EAST; Minecraft takes abs(i % 4), giving
     * WEST.
     */
    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int dx, dy, dz;

    Direction(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public int m_122429_() { return dx; }
    public int stepY() { return dy; }
    public int m_122431_() { return dz; }

    /** South, west, north, east for 0..3 (wrapping). */
    public static Direction m_122407_(int i) { return BY_2D[Math.floorMod(i, 4)]; }

    public enum Axis {
        X, Y, Z;
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST)), VERTICAL(List.of(UP, DOWN));

        private final List<Direction> faces;

        Plane(List<Direction> faces) { this.faces = faces; }

        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
