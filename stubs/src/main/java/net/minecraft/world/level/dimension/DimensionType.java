/* Stand-in for Minecraft (net.minecraft.world.level.dimension), which cannot be had here: a dimension's type
   (the answers the mod reads: whether it has a ceiling, whether beds work). */
package net.minecraft.world.level.dimension;

public class DimensionType {
    private final boolean ceiling;

    public DimensionType(boolean ceiling) { this.ceiling = ceiling; }

    public boolean f_63856_() { return ceiling; }
    public boolean f_223549_() { return !ceiling; }
}
