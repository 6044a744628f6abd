/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.animation), which cannot be had here: a player body that plays the mod's animations. */
package com.dragonminez.client.animation;

public interface IPlayerAnimatable {
    String dragonminez$getCurrentPlayingAnimation();
    void dragonminez$playKiAnimation(String animation, boolean loop);
    void dragonminez$stopKiAnimation();
}
