/* Stand-in for Minecraft (net.minecraft.server.level), which cannot be had here: a player's game mode. */
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType mode = GameType.SURVIVAL;
    private GameType previous;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType m_9290_() { return mode; }

    public boolean changeGameModeForPlayer(GameType to) {
        if (to == null || to == mode) return false;
        previous = mode;
        mode = to;
        to.updateAbilities(player.m_150110_());
        return true;
    }
}
