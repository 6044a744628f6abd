/* Stand-in for Minecraft Forge (net.minecraftforge.client), which cannot be had here. */
package net.minecraftforge.client;

public class ForgeHooksClient {
    /** How far the GUI's depth range reaches (nothing is drawn here, so this only places things in depth). */
    public static float getGuiFarPlane() {
        return 11000.0F;
    }
}
