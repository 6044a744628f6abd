/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.hair), which cannot be had here: one strand of a custom hair style (id and colour). */
package com.dragonminez.common.hair;

public class HairStrand {
    private final int id;
    private String color;

    public HairStrand(int id, String color) { this.id = id; this.color = color; }

    public int getId() { return id; }
    public String getColor() { return color; }
    public void setColor(String v) { color = v; }
    public boolean hasCustomColor() { return color != null && !color.isBlank(); }
    public float[] getRgbColor() { return com.dragonminez.common.stats.character.Character.rgb(color); }
}
