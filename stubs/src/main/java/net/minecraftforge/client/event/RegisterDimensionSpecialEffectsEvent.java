/* Stand-in for Minecraft Forge (net.minecraftforge.client.event), which cannot be had here: sky effects registration; the host keeps what was registered. */
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class RegisterDimensionSpecialEffectsEvent extends Event {
    private final Map<ResourceLocation, DimensionSpecialEffects> effects = new LinkedHashMap<>();

    public RegisterDimensionSpecialEffectsEvent() {
    }

    public void register(ResourceLocation dimensionType, DimensionSpecialEffects effects) {
        this.effects.put(dimensionType, effects);
    }

    /** For the host: the effects registered, by dimension type. */
    public Map<ResourceLocation, DimensionSpecialEffects> getEffects() {
        return effects;
    }
}
