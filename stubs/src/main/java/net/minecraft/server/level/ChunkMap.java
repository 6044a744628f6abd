/* Stand-in for Minecraft (net.minecraft.server.level), which cannot be had here: which players watch a chunk
   (those of the level within the view distance, 10 chunks). */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) { this.level = level; }

    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean edgeOnly) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            int d = new ChunkPos(p.m_20183_()).m_45594_(pos);
            if (edgeOnly ? d == 10 : d <= 10) out.add(p);
        }
        return out;
    }
}
