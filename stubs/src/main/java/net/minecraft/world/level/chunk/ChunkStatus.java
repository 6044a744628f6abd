/* Stand-in for Minecraft (net.minecraft.world.level.chunk), which cannot be had here: how far a chunk is generated
   (all chunks are full here). */
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    public static final ChunkStatus f_62319_ = new ChunkStatus("surface");
    public static final ChunkStatus f_62326_ = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
