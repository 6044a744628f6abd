/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.events), which cannot be had here: client flight state. */
package com.dragonminez.client.events;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.client.player.AbstractClientPlayer;

public class FlySkillEvent {
    private static final FlySkillEvent INSTANCE = new FlySkillEvent();
    private final Set<UUID> fast = Collections.synchronizedSet(new java.util.HashSet<>());

    public static FlySkillEvent getInstance() { return INSTANCE; }

    public boolean isFlyingFast(AbstractClientPlayer player) { return player != null && fast.contains(player.m_20148_()); }
    public void setFlyingFast(UUID player, boolean on) { if (on) fast.add(player); else fast.remove(player); }
}
