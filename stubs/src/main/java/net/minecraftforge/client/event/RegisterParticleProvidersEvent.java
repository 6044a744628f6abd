/* Stand-in for Minecraft Forge (net.minecraftforge.client.event), which cannot be had here: particle provider
 * registration; the host keeps what was registered (particles draw nothing here). */
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.eventbus.api.Event;

public class RegisterParticleProvidersEvent extends Event {
    private final Map<ParticleType<?>, Function<SpriteSet, ? extends ParticleProvider<?>>> spriteSets = new LinkedHashMap<>();

    public RegisterParticleProvidersEvent() {
    }

    /** The provider is made from the type's sprites (the registration gets them, here an empty set). */
    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type, Function<SpriteSet, ParticleProvider<T>> registration) {
        spriteSets.put(type, registration);
    }

    /** For the host: the registrations, by particle type. */
    public Map<ParticleType<?>, Function<SpriteSet, ? extends ParticleProvider<?>>> getSpriteSets() {
        return spriteSets;
    }
}
