/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.spacepod), which cannot be had here: a place the space pod can fly to. */
package com.dragonminez.common.spacepod;

import java.util.function.Predicate;
import net.minecraft.world.entity.player.Player;

public record SpacePodDestinationDefinition(String id, String name, String dimension, Double x, Double y, Double z,
        boolean translate, Predicate<Player> unlockRules) {
}
