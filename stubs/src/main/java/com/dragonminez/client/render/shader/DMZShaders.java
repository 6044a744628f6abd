/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.render.shader), which cannot be had here: the mod's shaders (none are loaded here). */
package com.dragonminez.client.render.shader;

import net.minecraft.client.renderer.ShaderInstance;

public class DMZShaders {
    public static ShaderInstance ki3dShader;
}
