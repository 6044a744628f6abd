/*
 * Keeps angel-fusion state on both sides. On the server, begin() and end() write a persisted flag
 * and an in-memory UUID set, then broadcast each change to nearby clients, which record it through
 * set() for fusedClient() to read. The flag outlives logout but the set does not, so onLogin
 * rebuilds the set from the flag, and onTrack tells each new watcher whether the target is
 * fused. activating() must bracket a player's activation on the same thread for activatingAngel()
 * to see that player.
 */
package com.cysator.potara;

import com.butterjaffa.noeabosses.V090Data;
import com.cysator.item.AngelPothala;
import com.cysator.net.AngelFusionS2CPacket;
import com.cysator.net.UltraNetwork;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks which players are in angel fusion.
 *
 *  • activatingAngel()/isFused() — SERVER: the player activating on this thread, the
 *    in-memory fused set and a flag persisted on the player.
 *  • fusedClient() — CLIENT: the fused players announced by the server.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class AngelFusionState {
    private AngelFusionState() {}

    // ---------- SERVER ----------
    private static final Set<UUID> FUSED = ConcurrentHashMap.newKeySet();
    /**
     * Filled only through set(), kept apart from FUSED, so the two sides never share entries.
     */
    private static final Set<UUID> SEEN = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Per-thread, so concurrent activations each see their own player; a caller that skips
     * activating(null) leaves the player set for later work on that thread.
     */
    private static final ThreadLocal<ServerPlayer> ACTIVATING = new ThreadLocal<>();

    /** Marks the player whose activation runs on this thread; null clears it. */
    public static void activating(ServerPlayer player) {
        if (player == null) ACTIVATING.remove();
        else ACTIVATING.set(player);
    }

    /** True while the activating player wears an angel pothala or is already fused. */
    public static boolean activatingAngel() {
        // With nothing marked on this thread the answer is false, even for a fused player.
        ServerPlayer player = ACTIVATING.get();
        return player != null && (AngelPothala.isWornAngel(player)
                || FUSED.contains(player.m_20148_()));
    }

    private static final String FLAG = "cysator_angel_fused";

    private static void flag(ServerPlayer player, boolean on) {
        // The nested PlayerPersisted compound is fetched, edited and written back; the write-back
        // is what stores it when no such compound existed and a fresh detached one was returned.
        CompoundTag persisted = player.getPersistentData()
                .m_128469_("PlayerPersisted");
        if (on) persisted.m_128379_(FLAG, true);
        else persisted.m_128473_(FLAG);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    private static boolean flagged(ServerPlayer player) {
        return player.getPersistentData()
                .m_128469_("PlayerPersisted")
                .m_128471_(FLAG);
    }

    public static void begin(ServerPlayer player) {
        if (player != null) flag(player, true);
        // The flag is written on every call, but the packet goes out only when the UUID is newly
        // added, so a repeated begin() sends nothing more.
        if (player != null && FUSED.add(player.m_20148_())) {
            UltraNetwork.aroundPlayer(player, new AngelFusionS2CPacket(player.m_20148_(), true));
        }
    }

    /** Fused in memory or by the persisted flag. */
    public static boolean isFused(ServerPlayer player) {
        // The flag covers a player whose in-memory entry was dropped at logout and not yet
        // restored.
        return player != null && (FUSED.contains(player.m_20148_()) || flagged(player));
    }

    public static void end(ServerPlayer player) {
        if (player != null) flag(player, false);
        // A player known only by the flag has the flag cleared but gets no false packet.
        if (player != null && FUSED.remove(player.m_20148_())) {
            UltraNetwork.aroundPlayer(player, new AngelFusionS2CPacket(player.m_20148_(), false));
        }
    }

    @SubscribeEvent
    public static void onTrack(PlayerEvent.StartTracking event) {
        // Each new watcher of a player target is told that target's current state, fused or not.
        if (event.getTarget() instanceof ServerPlayer target
                && event.getEntity() instanceof ServerPlayer watcher) {
            UltraNetwork.toPlayer(watcher, new AngelFusionS2CPacket(target.m_20148_(),
                    FUSED.contains(target.m_20148_())));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops only the in-memory entry; the persisted flag stays so onLogin can restore the
        // fusion.
        if (event.getEntity() instanceof ServerPlayer player) FUSED.remove(player.m_20148_());
    }

    /**
     * On login, restores a flagged fusion while its fusion session is still set.
     * An unreadable session keeps the player fused; an empty one clears the flag.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !flagged(player)) return;
        boolean stillFused;
        try {
            stillFused = !V090Data.getOrMigrate(player).fusionSessionId.isEmpty();
        } catch (Throwable unreadable) {
            stillFused = true;
        }
        if (stillFused) {
            FUSED.add(player.m_20148_());
            UltraNetwork.aroundPlayer(player, new AngelFusionS2CPacket(player.m_20148_(), true));
            UltraNetwork.toPlayer(player, new AngelFusionS2CPacket(player.m_20148_(), true));
        } else {
            flag(player, false);
        }
    }

    // ---------- CLIENT ----------
    public static void set(UUID player, boolean fused) {
        // Adding a present UUID or removing an absent one changes nothing, so repeated packets are
        // harmless.
        if (fused) SEEN.add(player);
        else SEEN.remove(player);
    }

    /** Client-side only. */
    public static boolean fusedClient(UUID player) {
        return SEEN.contains(player);
    }
}
