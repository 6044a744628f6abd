/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the per-player data of the fusion and appearance features (the fusion session), kept per player. */
package com.butterjaffa.noeabosses;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

public class V090Data {
    private static final Map<UUID, V090Data> DATA = new ConcurrentHashMap<>();

    /** The fusion session this player is part of; empty when not fused. */
    public String fusionSessionId = "";
    /** The partner in that session, or null. */
    public UUID fusionPartner;

    public static V090Data getOrMigrate(Player player) {
        return DATA.computeIfAbsent(player.m_20148_(), id -> new V090Data());
    }
}
