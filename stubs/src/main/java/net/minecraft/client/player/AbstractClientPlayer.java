/* Stand-in for Minecraft (net.minecraft.client.player), which cannot be had here: a player as the client sees it. */
package net.minecraft.client.player;

import com.dragonminez.client.animation.IPlayerAnimatable;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player implements IPlayerAnimatable {
    public final ClientLevel f_108545_;
    /** DragonMineZ' ki animation slot (its mixin adds it to every client player): the animation played there, "" when none. */
    private String dragonminez$currentKiAnim = "";

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, new BlockPos(0, 0, 0), 0.0F, profile);
        this.f_108545_ = level;
    }

    @Override public String dragonminez$getCurrentPlayingAnimation() { return dragonminez$currentKiAnim; }
    @Override public void dragonminez$playKiAnimation(String animation, boolean loop) { dragonminez$currentKiAnim = animation; }
    @Override public void dragonminez$stopKiAnimation() { dragonminez$currentKiAnim = ""; }
}
