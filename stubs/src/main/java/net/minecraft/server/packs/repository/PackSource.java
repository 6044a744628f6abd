/* Stand-in for Minecraft (net.minecraft.server.packs.repository), which cannot be had here: where a pack comes from. */
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource f_10528_ = new PackSource() {
        @Override public String toString() { return "built-in"; }
    };
}
