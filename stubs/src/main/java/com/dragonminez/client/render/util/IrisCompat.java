/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.render.util), which cannot be had here: shader-pack detection (no shader pack here). */
package com.dragonminez.client.render.util;

public class IrisCompat {
    public static boolean isShaderPackInUse() { return false; }
}
