/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the per-player data of the fusion and appearance features (the fusion session), kept per player and saved with the player's data. */
package com.butterjaffa.noeabosses;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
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

    /** The data as the player's saved file keeps it. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("FusionSessionId", fusionSessionId);
        if (fusionPartner != null) tag.m_128362_("FusionPartner", fusionPartner);
        return tag;
    }

    /** The player's data read back from their saved file. */
    public static void load(Player player, CompoundTag tag) {
        V090Data data = new V090Data();
        data.fusionSessionId = tag.m_128461_("FusionSessionId");
        if (tag.m_128403_("FusionPartner")) data.fusionPartner = tag.m_128342_("FusionPartner");
        DATA.put(player.m_20148_(), data);
    }
}
