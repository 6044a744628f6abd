/* Stand-in for Minecraft (net.minecraft.world.level.storage), which cannot be had here: a path inside the world folder. */
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    public LevelResource(String id) { this.id = id; }

    public String path() { return id; }
}
