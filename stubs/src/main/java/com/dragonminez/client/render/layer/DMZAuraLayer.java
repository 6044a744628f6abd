/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.render.layer), which cannot be had here: the aura layer, which the mod loads early by name (no mixin hooks it, so it holds nothing). */
package com.dragonminez.client.render.layer;

public class DMZAuraLayer {
}
