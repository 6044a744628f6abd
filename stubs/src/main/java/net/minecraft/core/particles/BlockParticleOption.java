/* Stand-in for Minecraft (net.minecraft.core.particles), which cannot be had here: particle kinds and options as plain holders that write themselves to a buffer (nothing is drawn). */
package net.minecraft.core.particles;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.state.BlockState;

/** Particles showing a block. */
public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    public BlockState getState() { return state; }

    @Override public ParticleType<BlockParticleOption> m_6012_() { return type; }

    @Override public void m_7711_(FriendlyByteBuf buf) {}

    @Override public String m_5942_() { return "block_particle " + state; }
}
