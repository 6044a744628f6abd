/* Stand-in for Minecraft (net.minecraft.network.protocol.game), which cannot be had here: the chunk resend packet as a plain holder of its chunk. */
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientboundLevelChunkWithLightPacket implements Packet<Object> {
    private final LevelChunk chunk;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, ThreadedLevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
        this.chunk = chunk;
    }

    public LevelChunk chunk() { return chunk; }
}
