/*
 * Describes a tinted glow particle by three values: a packed rgb colour, a size and a lifetime. It
 * carries them three ways that must agree: the named-field codec, a space-separated command string
 * parsed by the deserializer's string-reader override, and a network buffer written by the buffer
 * override here and read back by the deserializer's buffer override. The particle type it reports
 * is the glow entry in UltraParticles.
 */
package com.cysator.particle;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Options for the tinted glow particle. Networked as rgb (int), size (float), life (varint).
 */
public record GlowParticleOptions(int rgb, float size, int life) implements ParticleOptions {

    public static final Codec<GlowParticleOptions> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.INT.fieldOf("rgb").forGetter(GlowParticleOptions::rgb),
            Codec.FLOAT.fieldOf("size").forGetter(GlowParticleOptions::size),
            Codec.INT.fieldOf("life").forGetter(GlowParticleOptions::life)
    ).apply(inst, GlowParticleOptions::new));

    public static final ParticleOptions.Deserializer<GlowParticleOptions> DESERIALIZER =
            new ParticleOptions.Deserializer<>() {
                @Override
                public GlowParticleOptions m_5739_(ParticleType<GlowParticleOptions> type, StringReader reader)
                        throws CommandSyntaxException {
                    // Each value must be preceded by exactly one space; a missing space or a
                    // non-number throws CommandSyntaxException.
                    reader.expect(' ');
                    int rgb = reader.readInt();
                    reader.expect(' ');
                    float size = reader.readFloat();
                    reader.expect(' ');
                    int life = reader.readInt();
                    return new GlowParticleOptions(rgb, size, life);
                }

                @Override
                public GlowParticleOptions m_6507_(ParticleType<GlowParticleOptions> type, FriendlyByteBuf buf) {
                    // The read order must mirror the write below: int, then float, then the varint
                    // life.
                    return new GlowParticleOptions(buf.readInt(), buf.readFloat(), buf.m_130242_());
                }
            };

    @Override
    public ParticleType<?> m_6012_() {
        return UltraParticles.GLOW.get();
    }

    @Override
    public void m_7711_(FriendlyByteBuf buf) {
        buf.writeInt(rgb);
        buf.writeFloat(size);
        // Writing the fields in any other order would shift every later value on the receiving
        // side.
        buf.m_130130_(life);
    }

    @Override
    public String m_5942_() {
        // Size is rounded to two decimals, so 0.333 prints as 0.33; Locale.ROOT keeps a dot as the
        // decimal separator.
        return String.format(Locale.ROOT, "cysator:glow %d %.2f %d", rgb, size, life);
    }

}
