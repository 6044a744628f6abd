/*
 * Dispatches resident actions picked on Planet Vegeta: handle debounces each player's packets,
 * checks that the chosen entity is a resident within reach, then runs the action only if that
 * resident's role offers it. Proving and moon runs go to RoyalProving, orbit to VegetaWorld and
 * sparring to SparringService. The tank is handled here, with its cooldown kept as an absolute
 * game-time tick in the player's PlayerPersisted data.
 */
package com.cysator.vegeta;

import com.cysator.net.UltraNoticeS2CPacket;
import com.cysator.sparring.SparringService;
import com.cysator.tournament.TournamentPower;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * What the residents of Planet Vegeta do when a player picks an action: ask for or
 * begin a proving, spar, leave orbit, use the tank, or begin the moon run.
 */
public final class VegetaActions {

    /**
     * Action codes sent by the client; any other value falls to handle's empty default branch.
     */
    public static final int ACTION_PROVING_ASK = 0;
    public static final int ACTION_PROVING_BEGIN = 1;
    public static final int ACTION_SPAR = 2;
    public static final int ACTION_ORBIT = 3;
    public static final int ACTION_TANK = 4;
    public static final int ACTION_MOON = 5;

    // Game time at which the tank can be used again.
    public static final String TANK_READY = "cysator_vegeta_tank";
    /**
     * 3600 ticks, which tankWait shows as 180 seconds at 20 ticks per second.
     */
    public static final long TANK_WAIT_TICKS = 3600L;

    // One packet, one answer: a debounce window per player so a double click cannot
    // start two prologues or two fights.
    private static final long GAP_MS = 400L;
    /**
     * Colour of the tank's success notice; refusals and waits use 0x95A1B8.
     */
    private static final int ACCENT = 0xD9622E;
    /**
     * Last packet time per player UUID, shared across threads; entries are overwritten and never
     * removed here.
     */
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();

    private VegetaActions() {}

    /**
     * Runs an action for a resident the player stands near. The packet checks the
     * distance itself (12 blocks) and never trusts the screen.
     */
    public static void handle(ServerPlayer player, int action, int entityId) {
        long now = System.currentTimeMillis();
        // The time is stored before the check, so steady clicking keeps extending the window:
        // clicks at 0, 300 and 600 ms run only the first, since 600 - 300 is still under 400.
        Long last = LAST.put(player.m_20148_(), now);
        if (last != null && now - last < GAP_MS) return;
        // A negative id skips the lookup and passes null to VegetaResidents.of.
        Entity source = entityId < 0 ? null : player.m_9236_().m_6815_(entityId);
        VegetaResidents.Resident resident = VegetaResidents.of(source);
        // The bound is 12 * 12, matching the 12-block reach the method comment names.
        if (resident == null || source.m_20280_(player) > 12.0 * 12.0) {
            player.m_5661_(Component.m_237115_("vegeta.cysator.far"), true);
            return;
        }
        // Each action only works for the resident role that offers it.
        switch (action) {
            case ACTION_PROVING_ASK -> {
                if (resident.role() == 0) RoyalProving.ask(player);
            }
            case ACTION_PROVING_BEGIN -> {
                // Role 1 offers both the proving and the moon run; a non-null Component from
                // RoyalProving is a refusal shown as a notice.
                if (resident.role() == 1) {
                    Component refusal = RoyalProving.begin(player);
                    if (refusal != null) {
                        UltraNoticeS2CPacket.send(player, "vegeta_proving_word", 0x95A1B8, 5,
                                Component.m_237115_("vegeta.cysator.proving.refused.head"), refusal);
                    }
                }
            }
            // Sparring has no role check, so any resident can be asked.
            case ACTION_SPAR -> spar(player, resident);
            case ACTION_ORBIT -> {
                // The message shows only when VegetaWorld.leave returns false; a wrong role does
                // nothing.
                if (resident.role() == 2 && !VegetaWorld.leave(player)) {
                    player.m_5661_(Component.m_237115_("vegeta.cysator.no_orbit"), true);
                }
            }
            case ACTION_TANK -> {
                if (resident.role() == 3) tank(player);
            }
            case ACTION_MOON -> {
                if (resident.role() == 1) {
                    Component refusal = RoyalProving.beginMoon(player);
                    if (refusal != null) {
                        UltraNoticeS2CPacket.send(player, "vegeta_proving_word", 0x95A1B8, 5,
                                Component.m_237115_("vegeta.cysator.moon.refused.head"), refusal);
                    }
                }
            }
            default -> { }
        }
    }

    /** Starts an even sparring match with the resident, unless the player is busy. */
    public static void spar(ServerPlayer player, VegetaResidents.Resident who) {
        // A player already in a proving fight or with a roused resident is refused before any
        // match is asked for.
        if (RoyalProving.fighting(player) || VegetaResidents.roused(
                player.m_20148_())) {
            player.m_5661_(Component.m_237115_("message.cysator.sparring.busy"), true);
            return;
        }
        // SparringService returns a refusal Component, shown on the action bar, or null when the
        // match began.
        Component refusal = SparringService.start(player, "tournament_announcer", who.fighter(),
                com.cysator.tournament.TournamentPower.EVEN);
        if (refusal != null) {
            player.m_5661_(refusal, true);
        }
    }

    /** Seconds left before the tank can be used again, or 0 when it is ready. */
    public static int tankWait(ServerPlayer player) {
        long ready = player.getPersistentData().m_128469_("PlayerPersisted").m_128454_(TANK_READY);
        long now = player.f_8924_.m_129783_().m_46467_();
        // A ready tick more than a full wait ahead counts as ready, so a stored value beyond now +
        // 3600 cannot lock the tank; remaining ticks round up to seconds, e.g. 21 ticks gives (21
        // + 19) / 20 = 2.
        return ready > now && ready - now <= TANK_WAIT_TICKS
                ? (int) ((ready - now + 19) / 20) : 0;
    }

    /**
     * Restores health, energy and stamina and starts the tank's wait.
     *
     * @return true when it did, false while the wait is still running
     */
    public static boolean tank(ServerPlayer player) {
        int wait = tankWait(player);
        if (wait > 0) {
            UltraNoticeS2CPacket.send(player, "vegeta_tank", 0x95A1B8, 5,
                    Component.m_237115_("vegeta.cysator.tank.head"),
                    Component.m_237110_("vegeta.cysator.tank.wait", wait));
            return false;
        }
        // Health is restored even when no stats capability is present; energy and stamina only for
        // a created character.
        player.m_21153_(player.m_21233_());
        StatsProvider.get(StatsCapability.INSTANCE,
                player).ifPresent(stats -> {
                    if (stats.getStatus().isHasCreatedCharacter()) {
                        stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
                        stats.getResources().setCurrentStamina(stats.getMaxStamina());
                        // Sent to the player and those tracking them so the refilled bars show at
                        // once.
                        NetworkHandler.sendToTrackingEntityAndSelf(
                                new StatsSyncS2C(player), player);
                    }
                });
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        // Stored as an absolute tick, now + 3600, which tankWait compares against the current game
        // time.
        persisted.m_128356_(TANK_READY, player.f_8924_.m_129783_().m_46467_() + TANK_WAIT_TICKS);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
        UltraNoticeS2CPacket.send(player, "vegeta_tank", ACCENT, 0,
                Component.m_237115_("vegeta.cysator.tank.head"),
                Component.m_237115_("vegeta.cysator.tank.line"));
        return true;
    }
}
