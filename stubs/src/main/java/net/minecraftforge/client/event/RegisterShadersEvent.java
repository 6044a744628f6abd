/* Stand-in for Minecraft Forge (net.minecraftforge.client.event), which cannot be had here: shader registration; shaders draw nothing here. */
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.eventbus.api.Event;

public class RegisterShadersEvent extends Event {
    private final ResourceProvider resourceProvider;
    private final List<ShaderInstance> shaders = new ArrayList<>();

    public RegisterShadersEvent(ResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    public ResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    /** Keeps the shader and hands it to onLoaded at once. */
    public void registerShader(ShaderInstance shaderInstance, Consumer<ShaderInstance> onLoaded) {
        shaders.add(shaderInstance);
        onLoaded.accept(shaderInstance);
    }

    public List<ShaderInstance> getShaders() {
        return shaders;
    }
}
