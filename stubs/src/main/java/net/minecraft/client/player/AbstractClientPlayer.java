/* Stand-in for Minecraft (net.minecraft.client.player), which cannot be had here: a player as the client sees it. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel f_108545_;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, new BlockPos(0, 0, 0), 0.0F, profile);
        this.f_108545_ = level;
    }
}
