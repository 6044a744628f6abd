/* Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes), which cannot be had here: a named attribute
   with its default value and bounds. */
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue, min, max;

    public Attribute(String descriptionId, double defaultValue, double min, double max) {
        this.descriptionId = descriptionId; this.defaultValue = defaultValue; this.min = min; this.max = max;
    }

    public double m_22082_() { return defaultValue; }
    public double m_6740_(double value) { return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value)); }

    @Override
    public String toString() { return descriptionId; }
}
