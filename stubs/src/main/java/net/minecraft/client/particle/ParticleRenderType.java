/* Stand-in for Minecraft (net.minecraft.client.particle), which cannot be had here: how a particle kind is drawn (nothing is). */
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import net.minecraft.client.renderer.texture.TextureManager;

public interface ParticleRenderType {
    ParticleRenderType f_107431_ = new ParticleRenderType() {
        @Override public void m_6505_(BufferBuilder buffer, TextureManager textures) {}
        @Override public void m_6294_(Tesselator tesselator) {}
    };

    void m_6505_(BufferBuilder buffer, TextureManager textures);

    void m_6294_(Tesselator tesselator);
}
