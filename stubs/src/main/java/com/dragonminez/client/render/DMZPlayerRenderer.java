/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.render), which cannot be had here: the player renderer (a mixin target). */
package com.dragonminez.client.render;

public class DMZPlayerRenderer {
}
