/*
 * Keeps the server's latest location report per NPC id and asks the server for a new one when a
 * report is missing or older than FRESH_MS. get is the only reader and the only sender: it returns
 * whatever is cached, possibly stale or null, and sends at most one request per id per RETRY_MS.
 * receive stores each reply with its arrival time. The logout handler empties all three maps so
 * nothing carries over between sessions.
 */
package com.cysator.client.hud;

import com.cysator.net.NpcLocateC2SPacket;
import com.cysator.net.NpcLocationS2CPacket;
import com.cysator.net.UltraNetwork;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client cache of master NPC positions reported by the server, so the tracker can point at a target
 * that is far away, in another dimension or outside entity-render range. Cleared on logout.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class NpcLocations {

    /**
     * A report counts as stale after 15 s; requests for the same id are at least 4 s apart.
     */
    private static final long FRESH_MS = 15_000L;
    private static final long RETRY_MS = 4_000L;

    private static final Map<String, NpcLocationS2CPacket> KNOWN = new HashMap<>();
    private static final Map<String, Long> RECEIVED_AT = new HashMap<>();
    private static final Map<String, Long> REQUESTED_AT = new HashMap<>();

    private NpcLocations() {}

    /**
     * Stores under packet.npcId() exactly as sent, and stamps arrival with the local clock.
     */
    public static void receive(NpcLocationS2CPacket packet) {
        KNOWN.put(packet.npcId(), packet);
        RECEIVED_AT.put(packet.npcId(), System.currentTimeMillis());
    }

    /** Cached location for {@code npcId}; asks the server when missing or stale (throttled). */
    static NpcLocationS2CPacket get(String npcId) {
        // Lookups and requests both use the lower-cased id.
        String npc = npcId.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        Long received = RECEIVED_AT.get(npc);
        Long requested = REQUESTED_AT.get(npc);
        boolean stale = received == null || now - received > FRESH_MS;
        boolean canAsk = requested == null || now - requested > RETRY_MS;
        // Example: a report 20 s old whose last request was 2 s ago is stale, but nothing is sent
        // until the 4 s gap has passed.
        if (stale && canAsk) {
            REQUESTED_AT.put(npc, now);
            UltraNetwork.toServer(new NpcLocateC2SPacket(npc));
        }
        // Returns the old value while a refresh is pending, and null before any reply has arrived.
        return KNOWN.get(npc);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        KNOWN.clear();
        RECEIVED_AT.clear();
        REQUESTED_AT.clear();
    }
}
