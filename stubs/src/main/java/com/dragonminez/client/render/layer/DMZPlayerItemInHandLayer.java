/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.render.layer), which cannot be had here: the held-item layer (a mixin target). */
package com.dragonminez.client.render.layer;

public class DMZPlayerItemInHandLayer {
}
