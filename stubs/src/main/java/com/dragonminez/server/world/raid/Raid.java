/* Stand-in for the game mod DragonMineZ (com.dragonminez.server.world.raid), which cannot be had here: a raid: where, which type, its wave, status and participants. */
package com.dragonminez.server.world.raid;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class Raid {
    public enum Status { ACTIVE, VICTORY, DEFEAT, CANCELLED }

    private final ServerLevel level;
    private final BlockPos center;
    private final String type;
    private final Set<UUID> participants = new LinkedHashSet<>();
    private Status status = Status.ACTIVE;
    private int currentWave = 1;

    public Raid(ServerLevel level, BlockPos center, String type) { this.level = level; this.center = center; this.type = type; }

    public ServerLevel getLevel() { return level; }
    public BlockPos getCenter() { return center; }
    public String getType() { return type; }
    public Set<UUID> getParticipants() { return participants; }
    public Status getStatus() { return status; }
    public void setStatus(Status v) { status = v; }
    public int getCurrentWave() { return currentWave; }
    public void setCurrentWave(int v) { currentWave = v; }
}
