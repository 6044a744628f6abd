/*
 * Records two Planet Vegeta deeds as boolean markers under PlayerPersisted and mirrors them into
 * the Renown chronicle when the player has a journal. look tests the player's position against the
 * hall's box and calls throne, which marks and awards only once. proven marks on every call and
 * reports whether it was the first. forget clears both markers.
 */
package com.cysator.vegeta;

import com.cysator.CysaTor;
import com.cysator.journal.Journal;
import com.cysator.journal.Renown;
import com.cysator.net.UltraNoticeS2CPacket;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The deeds of Planet Vegeta: standing in the Throne Hall and winning a proving.
 * The marker in PlayerPersisted is written before Renown is asked, so the deed is
 * remembered even when the chronicle cannot be written.
 */
public final class VegetaDeeds {

    // PlayerPersisted keys - never rename, a save remembers what it was handed.
    public static final String THRONE = "cysator_vegeta_throne";
    public static final String PROVEN = "cysator_vegeta_proven";

    private static final int ACCENT = 0xE6B34A;

    private VegetaDeeds() {}

    private static boolean has(Player player, String key) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128471_(key);
    }

    private static void keep(ServerPlayer player, String key) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128379_(key, true);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    // ----------------------------------------------------------------------- //
    //  Markers                                                                 //
    // ----------------------------------------------------------------------- //

    public static boolean stoodInHall(Player player) {
        return has(player, THRONE);
    }

    public static boolean hasProven(Player player) {
        return has(player, PROVEN);
    }

    /** Strips both marks so the deeds can be walked again. */
    public static void forget(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128473_(THRONE);
        persisted.m_128473_(PROVEN);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    /** The Renown deed of that name, or null when there is none. */
    public static Renown.Deed deed(String name) {
        try {
            // Deeds are looked up by name, so a name Renown.Deed lacks yields null instead of
            // throwing.
            return Renown.Deed.valueOf(name);
        } catch (IllegalArgumentException notYet) {
            return null;
        }
    }

    private static boolean write(ServerPlayer player, String name) {
        try {
            Renown.Deed deed = deed(name);
            // False covers three cases, no such deed, no journal or a failure while awarding, and
            // callers cannot tell them apart.
            if (deed == null) return false;
            // Only players with a journal get the deed in the chronicle.
            if (!Journal.created(player)) return false;
            Renown.award(player, deed);
            return true;
        } catch (RuntimeException failure) {
            // Failures are logged with the profile name and swallowed, so the marker already kept
            // stays.
            CysaTor.LOGGER.warn("[Vegeta] The chronicle could not be written for {}: {}",
                    player.m_36316_().getName(), failure.toString());
            return false;
        }
    }

    // ----------------------------------------------------------------------- //
    //  The deeds                                                               //
    // ----------------------------------------------------------------------- //

    /** Whether a position lies inside the Throne Hall's bounds. */
    public static boolean inHall(double x, double y, double z) {
        // The box is symmetric in x around 0: x from -13.5 to 13.5, z from -98.5 to -64.5, y from
        // 83.5 to 98.0, all inclusive; a player at (0, 90, -80) is inside.
        return Math.abs(x) <= 13.5 && z >= -98.5 && z <= -64.5 && y >= 83.5 && y <= 98.0;
    }

    /** Grants the throne deed the first time a non-spectator stands in the Hall. */
    public static void look(ServerPlayer player) {
        // Already-marked players return before the position check, so the hall test runs only
        // until the first visit.
        if (player.m_5833_() || stoodInHall(player)) return;
        if (inHall(player.m_20185_(), player.m_20186_(), player.m_20189_())) {
            throne(player);
        }
    }

    /** @return true when this was the walking in, false when he already knew the way */
    public static boolean throne(ServerPlayer player) {
        if (stoodInHall(player)) return false;
        // The marker is kept before the chronicle is tried, so a failed award still ends further
        // calls here.
        keep(player, THRONE);
        if (!write(player, "THRONE")) {
            // The deed could not be written - say it ourselves.
            UltraNoticeS2CPacket.send(player, "vegeta_throne", ACCENT, 0,
                    Component.m_237115_("vegeta.cysator.deed.throne.head"),
                    Component.m_237115_("vegeta.cysator.deed.throne.line"), 1, -1f);
        }
        return true;
    }

    /** @return true when this was the first proving, false when already proven */
    public static boolean proven(ServerPlayer player) {
        boolean first = !hasProven(player);
        // Unlike throne, the marker and the award are attempted on every call; the result only
        // tells whether the player was unproven before.
        keep(player, PROVEN);
        write(player, "PROVING");
        return first;
    }
}
