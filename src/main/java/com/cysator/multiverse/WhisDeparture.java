/*
 * begin records a Departure holding the start game time, the starting dimension and the jump to
 * run. It then holds the player still, tells nearby clients to show stage 0 and plays the opening
 * sounds. onTick ages every pending departure on each server tick: it plays sounds at ages 8 and
 * RISE_AT, and at TICKS it removes the entry, runs the jump and sends the player stage 1. A player
 * who dies or changes dimension is cancelled with stage 2; one who left the server is dropped
 * silently.
 */
package com.cysator.multiverse;

import com.cysator.net.UltraNetwork;
import com.cysator.net.WhisDepartureS2CPacket;
import com.cysator.sound.UltraSounds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The server owns the entire Departure: it holds the pending jump, plays the ceremony sounds and
 * runs the jump when the ceremony ends. The packet only tells clients what to show.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class WhisDeparture {
    private WhisDeparture() {
    }

    /** Ceremony timing in server ticks; the launch sound plays at RISE_AT, the jump at TICKS. */
    public static final int RISE_AT = 24;
    public static final int FLASH_AT = 56;
    public static final int TICKS = 112;

    /**
     * start is server game time, so subtracting it gives the age in ticks; from is compared each
     * tick to detect a dimension change.
     */
    private record Departure(long start, ResourceKey<Level> from, Runnable jump) {}

    /**
     * One entry per player. A second begin replaces the first, which travel avoids by checking
     * departing beforehand.
     */
    private static final Map<UUID, Departure> PENDING = new HashMap<>();

    public static boolean departing(ServerPlayer player) {
        return PENDING.containsKey(player.m_20148_());
    }

    public static void begin(ServerPlayer player, Runnable jump) {
        PENDING.put(player.m_20148_(), new Departure(player.f_8924_.m_129921_(), player.m_9236_().m_46472_(), jump));
        player.m_8127_();
        player.m_20256_(Vec3.f_82478_);
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        UltraNetwork.aroundPlayer(player, new WhisDepartureS2CPacket(player.m_19879_(), 0));
        ServerLevel start = player.m_284548_();
        // Whis's tap and gathering sounds, played at the player.
        start.m_5594_(null, player.m_20183_(), UltraSounds.WHIS_TAP.get(),
                SoundSource.PLAYERS, 1.6F, 1.0F);
        start.m_5594_(null, player.m_20183_(), UltraSounds.WHIS_GATHER.get(),
                SoundSource.PLAYERS, 1.6F, 1.0F);
    }

    public static boolean cancel(ServerPlayer player) {
        // Returns false when nothing was pending, so no cancel packet is sent.
        if (PENDING.remove(player.m_20148_()) == null) {
            return false;
        }
        UltraNetwork.aroundPlayer(player, new WhisDepartureS2CPacket(player.m_19879_(), 2));
        return true;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = server.m_129921_();
        // Loops over a copy of the keys because cancel and remove change PENDING inside the loop.
        for (UUID id : List.copyOf(PENDING.keySet())) {
            Departure departure = PENDING.get(id);
            ServerPlayer player = server.m_6846_().m_11259_(id);
            // A player no longer on the server is dropped without a packet, since there is no one
            // to receive it.
            if (player == null) {
                PENDING.remove(id);
                continue;
            }
            if (!player.m_6084_() || !player.m_9236_().m_46472_().equals(departure.from())) {
                cancel(player);
                continue;
            }
            long age = now - departure.start();
            ServerLevel level = player.m_284548_();
            // The exact-age checks fire once each, at 8 and at RISE_AT (24) ticks.
            if (age == 8L) {
                level.m_5594_(null, player.m_20183_(), UltraSounds.WHIS_COLUMN.get(),
                        SoundSource.PLAYERS, 1.8F, 1.0F);
            }
            if (age == RISE_AT) {
                level.m_5594_(null, player.m_20183_(), UltraSounds.WHIS_LAUNCH.get(),
                        SoundSource.PLAYERS, 2.0F, 1.0F);
            }
            if (age >= TICKS) {
                // Removed before the jump runs, so departing reports false during the jump and a
                // failing jump is never retried.
                PENDING.remove(id);
                try {
                    departure.jump().run();
                } finally {
                    // Always release the client's departure view, even if the jump fails.
                    UltraNetwork.toPlayer(player, new WhisDepartureS2CPacket(player.m_19879_(), 1));
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING.remove(event.getEntity().m_20148_());
    }
}
