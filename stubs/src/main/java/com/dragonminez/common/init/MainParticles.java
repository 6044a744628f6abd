/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init), which cannot be had here:
   the mod's particle types, registered through a DeferredRegister on the mod bus. */
package com.dragonminez.common.init;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Declares the particle types as SimpleParticleType entries under the dragonminez namespace, all
 * held in one DeferredRegister. register attaches that register to the mod bus, and only then are
 * the types registered with the game.
 */
public class MainParticles {
    public static final DeferredRegister<net.minecraft.core.particles.ParticleType<?>> PARTICLES = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "dragonminez");

    public static final RegistryObject<SimpleParticleType> AURA = simple("aura");
    public static final RegistryObject<SimpleParticleType> DIVINE = simple("divine");
    public static final RegistryObject<SimpleParticleType> KI_EXPLOSION = simple("ki_explosion");
    public static final RegistryObject<SimpleParticleType> KI_SPLASH_WAVE = simple("ki_splash_wave");
    public static final RegistryObject<SimpleParticleType> PUNCH_PARTICLE = simple("punch_particle");
    public static final RegistryObject<SimpleParticleType> GUARD_BLOCK = simple("guard_block");
    public static final RegistryObject<SimpleParticleType> DUST = simple("dust");
    public static final RegistryObject<SimpleParticleType> ROCK = simple("rock");
    public static final RegistryObject<SimpleParticleType> KI_TRAIL = simple("ki_trail");
    public static final RegistryObject<SimpleParticleType> KI_SPLASH = simple("ki_splash");

    private static RegistryObject<SimpleParticleType> simple(String name) { return PARTICLES.register(name, () -> new SimpleParticleType(false)); }

    public static void register(IEventBus modBus) { PARTICLES.register(modBus); }
}
