/* Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure), which cannot be had here: a box of blocks
   (both corners inside). */
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.Vec3i;

public class BoundingBox {
    private final int minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // Inverted corners are sorted silently here, while the game's class logs an error first
        // and then sorts them the same way.
        this.minX = Math.min(minX, maxX); this.minY = Math.min(minY, maxY); this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX); this.maxY = Math.max(minY, maxY); this.maxZ = Math.max(minZ, maxZ);
    }

    public int m_162395_() { return minX; }
    public int m_162396_() { return minY; }
    public int m_162398_() { return minZ; }
    public int m_162399_() { return maxX; }
    public int m_162400_() { return maxY; }
    public int m_162401_() { return maxZ; }

    public boolean m_71051_(Vec3i pos) {
        return pos.m_123341_() >= minX && pos.m_123341_() <= maxX && pos.m_123343_() >= minZ && pos.m_123343_() <= maxZ
                && pos.m_123342_() >= minY && pos.m_123342_() <= maxY;
    }

    @Override public String toString() { return "BoundingBox{" + minX + "," + minY + "," + minZ + " to " + maxX + "," + maxY + "," + maxZ + "}"; }
}
