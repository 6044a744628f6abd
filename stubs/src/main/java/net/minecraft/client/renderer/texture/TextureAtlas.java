/* Stand-in for Minecraft (net.minecraft.client.renderer.texture), which cannot be had here: a texture atlas (plain). */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation f_118260_ = new ResourceLocation("textures/atlas/particles.png");
}
