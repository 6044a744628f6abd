/*
 * Once every 40 ticks for each server player, checks whether the radar item is carried. If it is,
 * sends the full scan: the player's current Universe, each star's Universe and the mask of
 * recovered stars. SCANNING remembers who got a scan, so the empty packet goes out once, when a
 * scanning player stops carrying the radar, and never to players who never scanned. Logout and
 * server stop empty the set.
 */
package com.cysator.multiverse;

import com.butterjaffa.noeabosses.DeepSpaceItems;
import com.cysator.net.SuperBallScanS2CPacket;
import com.cysator.net.UltraNetwork;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sends the Super Dragon Ball scan to players carrying the radar, and clears it once they stop.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class SuperBallScan {
    private SuperBallScan() {}

    private static final Set<UUID> SCANNING = new HashSet<>();

    public static boolean carriesRadar(ServerPlayer player) {
        Item radar = DeepSpaceItems.SUPER_DRAGON_BALL_RADAR.get();
        // Returns on the first index holding the radar item, so one copy anywhere in the container
        // is enough.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (player.m_150109_().m_8020_(i).m_150930_(radar)) return true;
        }
        return false;
    }

    public static void send(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        UltraNetwork.toPlayer(player, new SuperBallScanS2CPacket(true, MultiverseService.here(player),
                SuperBallUniverses.scan(server), SuperBallUniverses.recovered(server)));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Only ticks whose count leaves remainder 7 when divided by 40 pass, for example 7, 47 and
        // 87, so each player is checked one tick in forty.
        if (player.f_19797_ % 40 != 7) return;
        if (carriesRadar(player)) {
            SCANNING.add(player.m_20148_());
            send(player);
        } else if (SCANNING.remove(player.m_20148_())) {
            UltraNetwork.toPlayer(player, SuperBallScanS2CPacket.none());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SCANNING.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SCANNING.clear();
    }
}
