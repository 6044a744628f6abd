/* Stand-in for Minecraft (net.minecraft.client.multiplayer), which cannot be had here: a player in the tab list. */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile m_105312_() { return profile; }

    /** No skins are to hand: null, and callers fall back. */
    public ResourceLocation m_105337_() { return null; }
}
