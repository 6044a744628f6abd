/* Stand-in for Minecraft Forge (net.minecraftforge.network), which cannot be had here. */
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER, PLAY_TO_CLIENT;

    public NetworkDirection reply() {
        return this == PLAY_TO_SERVER ? PLAY_TO_CLIENT : PLAY_TO_SERVER;
    }
}
