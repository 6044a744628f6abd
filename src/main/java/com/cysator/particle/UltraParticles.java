/*
 * Gathers the mod's particle types in one deferred register under the cysator namespace. Eleven
 * plain types are made through the simple helper. The glow type pairs GlowParticleOptions'
 * deserializer with its codec, so its three values can be parsed, sent and encoded. Other code
 * reads the types through these handles, such as GLOW.get() in GlowParticleOptions.
 */
package com.cysator.particle;

import com.mojang.serialization.Codec;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The mod's simple particle types plus one tintable glow particle. */
public final class UltraParticles {

    private UltraParticles() {}

    /**
     * This must stay declared above the particle fields, because static initializers run in source
     * order and simple() would otherwise find this field still null.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "cysator");

    public static final RegistryObject<SimpleParticleType> POD_FLAME = simple("pod_flame");
    public static final RegistryObject<SimpleParticleType> POD_SMOKE = simple("pod_smoke");
    public static final RegistryObject<SimpleParticleType> DUST_PUFF = simple("dust_puff");
    public static final RegistryObject<SimpleParticleType> SPARK = simple("spark");
    public static final RegistryObject<SimpleParticleType> ENTRY_FIRE = simple("entry_fire");
    public static final RegistryObject<SimpleParticleType> STAR_MOTE = simple("star_mote");
    public static final RegistryObject<SimpleParticleType> LIGHT_MOTE = simple("light_mote");
    public static final RegistryObject<SimpleParticleType> RIFT_SHARD = simple("rift_shard");
    public static final RegistryObject<SimpleParticleType> SHOCKWAVE = simple("shockwave");
    public static final RegistryObject<SimpleParticleType> RIDDLE_GLYPH = simple("riddle_glyph");
    public static final RegistryObject<SimpleParticleType> TIME_SHARD = simple("time_shard");

    /**
     * Passes true as the constructor flag, as simple() does, and overrides the codec accessor so
     * the type encodes its options with GlowParticleOptions.CODEC.
     */
    public static final RegistryObject<ParticleType<GlowParticleOptions>> GLOW = PARTICLES.register("glow",
            () -> new ParticleType<>(true, GlowParticleOptions.DESERIALIZER) {
                @Override
                public Codec<GlowParticleOptions> m_7652_() {
                    return GlowParticleOptions.CODEC;
                }
            });

    /**
     * Registers a parameterless particle under the given name with the same true flag and returns
     * its handle.
     */
    private static RegistryObject<SimpleParticleType> simple(String name) {
        return PARTICLES.register(name, () -> new SimpleParticleType(true));
    }

}
