/* Stand-in for Minecraft (net.minecraft.core.particles), which cannot be had here: particle kinds and options as plain holders that write themselves to a buffer (nothing is drawn). */
package net.minecraft.core.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.FriendlyByteBuf;

public interface ParticleOptions {
    ParticleType<?> m_6012_();

    void m_7711_(FriendlyByteBuf buf);

    String m_5942_();

    /** Reads options from command text or from a buffer. */
    interface Deserializer<T extends ParticleOptions> {
        T m_5739_(ParticleType<T> type, StringReader reader) throws CommandSyntaxException;

        T m_6507_(ParticleType<T> type, FriendlyByteBuf buf);
    }
}
