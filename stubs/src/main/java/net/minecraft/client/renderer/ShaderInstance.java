/* Stand-in for Minecraft (net.minecraft.client.renderer), which cannot be had here: a shader by name; nothing is compiled,
 * its uniforms keep the values set. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat format;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();

    public ShaderInstance(ResourceProvider provider, ResourceLocation name, VertexFormat format) {
        this(provider, name.toString(), format);
    }

    /**
     * The provider is ignored: no shader file is read, compiled or linked, as the game does.
     */
    public ShaderInstance(ResourceProvider provider, String name, VertexFormat format) {
        this.name = name;
        this.format = format;
    }

    public Uniform m_173356_(String uniform) { return uniforms.computeIfAbsent(uniform, Uniform::new); }

    public void m_173350_(String sampler, Object texture) { samplers.put(sampler, texture); }

    /**
     * Applying and clearing the shader both do nothing here.
     */
    public void m_173362_() {}
    public void m_173363_() {}

    @Override public void close() {}
}
