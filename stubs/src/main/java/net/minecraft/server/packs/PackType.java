/* Stand-in for Minecraft (net.minecraft.server.packs), which cannot be had here. */
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES("assets"), SERVER_DATA("data");

    private final String directory;

    PackType(String directory) { this.directory = directory; }

    public String getDirectory() { return directory; }
}
