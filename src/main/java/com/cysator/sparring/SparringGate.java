/*
 * Decides which of an NPC's fighters a player can actually spar now. A fighter is available when
 * the NPC offers it and the game knows its body: an entity type registered under the mod's own
 * namespace or DragonMineZ's, the same two namespaces the spar looks in when it spawns one.
 */
package com.cysator.sparring;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.registries.ForgeRegistries;

/** The fighters an NPC has available for one player. */
public final class SparringGate {

    private SparringGate() {}

    /** The fighters this NPC offers that can be spawned here, in roster order. */
    public static List<String> available(ServerPlayer player, String npcId) {
        List<String> out = new ArrayList<>();
        if (player == null) return out;
        for (String fighter : SparringRoster.fightersOf(npcId)) {
            if (spawnable(fighter)) out.add(fighter);
        }
        return out;
    }

    /** Whether the game can make this fighter's body. */
    static boolean spawnable(String fighter) {
        for (String namespace : new String[]{"cysator", "dragonminez"}) {
            if (ForgeRegistries.ENTITY_TYPES.containsKey(ResourceLocation.fromNamespaceAndPath(namespace, fighter))) {
                return true;
            }
        }
        return false;
    }
}
