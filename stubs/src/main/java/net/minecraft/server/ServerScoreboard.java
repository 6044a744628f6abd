/* Stand-in for Minecraft (net.minecraft.server), which cannot be had here: the server's scoreboard. */
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

public class ServerScoreboard extends Scoreboard {
}
