/* Stand-in for Minecraft (com.mojang.blaze3d.vertex), which cannot be had here: a vertex layout by name. */
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode { LINES, LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS }

    private final String name;

    public VertexFormat(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
