/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.render.layer), which cannot be had here: the race parts layer (a mixin target). */
package com.dragonminez.client.render.layer;

public class DMZRacePartsLayer {
}
