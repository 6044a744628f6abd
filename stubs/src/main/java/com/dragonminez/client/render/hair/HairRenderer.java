/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.render.hair), which cannot be had here: the hair renderer (a mixin target). */
package com.dragonminez.client.render.hair;

public class HairRenderer {
}
