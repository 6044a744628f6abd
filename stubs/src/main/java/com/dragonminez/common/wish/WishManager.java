/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.wish), which cannot be had here: loads the wish files on server start (none ship here). */
package com.dragonminez.common.wish;

import net.minecraft.server.MinecraftServer;

public class WishManager {
    public static void loadWishes(MinecraftServer server) { }
}
