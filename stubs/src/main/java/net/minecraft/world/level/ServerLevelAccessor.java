/* Stand-in for Minecraft (net.minecraft.world.level), which cannot be had here: a level on the server side. */
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();

    /** Stand-in member, written from its caller ArenaPeace: the server level behind this accessor (getLevel). */
    default ServerLevel m_6018_() { return getLevel(); }
}
