/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.animation), which cannot be had here: picks combat animations (none are loaded here). */
package com.dragonminez.client.animation;

import net.minecraft.server.packs.resources.ResourceManager;

public class CombatAnimationResolver {
    /** The combat animation names found by the last reload. */
    private static final java.util.Set<String> AVAILABLE_RAW = new java.util.HashSet<>();

    /** Reloads the combat animation table from the resources; nothing to read in the stand-in. */
    public static void reload(ResourceManager manager) { }
}
