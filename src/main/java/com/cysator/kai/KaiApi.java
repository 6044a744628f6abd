/*
 * Query and notify helpers over Kai data for other code. Path queries all go through `rankOf`, so
 * the null check and the module switch live in one place. Seat and sentence calls reach `KaiSeats`
 * through the current or given server. `sentenceAnnounced` both stores a sentence and pushes
 * notices and a state refresh to the matching online Kai.
 */
package com.cysator.kai;

import com.cysator.divine.UniverseBalance;
import com.cysator.net.UltraNoticeS2CPacket;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The surface for other mods.
 *
 * <p>Every method that touches what Kai keeps asks {@link KaiCompat#active()}
 * first: with the module off nobody has a rank, nobody is linked, and no seat
 * has a holder.
 */
public final class KaiApi {

    private KaiApi() {}

    // === PATH ===

    /** The rank, {@code 0} for a null player or when the module is off. */
    public static int rankOf(Player player) {
        return player == null || !KaiCompat.active() ? 0 : KaiProfile.rank(player);
    }

    public static boolean isKai(Player player) {
        return rankOf(player) > 0;
    }

    /** The own universe, {@code 0} without a path. */
    public static int universeOf(Player player) {
        // Relying on `rankOf` means a null player or a disabled module returns 0 before
        // `KaiProfile.universe` is read.
        return rankOf(player) > 0 ? KaiProfile.universe(player) : 0;
    }

    // === SEATS ===

    /** The holder of a seat by number, {@code null} when it is vacant or the module is off. */
    public static UUID seatHolder(int universe) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // No running server, or the module switched off, gives null instead of touching the seat
        // table.
        if (server == null || !KaiCompat.active()) return null;
        KaiSeats.Seat seat = KaiSeats.get(server).seat(universe);
        return seat == null ? null : seat.holder();
    }

    /** The whole creation energy, {@code 0} without a path or with the module off. */
    public static int creationEnergy(ServerPlayer player) {
        // The energy is rounded to the nearest int, so 12.5 becomes 13.
        return rankOf(player) > 0 ? Math.round(KaiService.energy(player)) : 0;
    }

    // === RITUAL ===

    /** A link whose Kai is online and has it active, not merely written down. */
    public static boolean isLinked(ServerPlayer player) {
        // A stored link alone is not enough: `isLinkFelt` also needs the link's Kai to be found
        // online and to report the link as active.
        return KaiCompat.active() && KaiLinks.linkOf(player) != null && isLinkFelt(player);
    }

    private static boolean isLinkFelt(ServerPlayer player) {
        KaiSeats.Link link = KaiLinks.linkOf(player);
        if (link == null) return false;
        // When the player is the link's own Kai, no lookup is needed. Otherwise the Kai's UUID is
        // resolved through `m_11259_`, which may give null.
        ServerPlayer kai = link.kai().equals(player.m_20148_())
                ? player : player.f_8924_.m_6846_().m_11259_(link.kai());
        return kai != null && KaiLinks.active(kai);
    }

    // === THE GODS ===

    /** A universe's balance, read from {@code UniverseBalance} itself. */
    public static double balance(MinecraftServer server, int universe) {
        // Unlike the other methods, this one does not check `KaiCompat.active()`.
        return UniverseBalance.get(server).value(universe);
    }

    // === SENTENCES ===

    /**
     * Records a sentence for one planet and tells the Kai of that universe
     * who are online.
     */
    public static void sentenceAnnounced(MinecraftServer server, int universe, long planet,
                                        String label, long untilMillis, String hearing) {
        if (server == null || !KaiCompat.active()) return;
        // A null label or hearing becomes an empty string, both stored and in the notice.
        label = label == null ? "" : label;
        hearing = hearing == null ? "" : hearing;
        KaiSeats.get(server).putSentence(new KaiSeats.Sentence(planet, universe, label,
                untilMillis, hearing));
        // Minutes left, rounded up and at least one.
        int minutes = (int) Math.max(1, (untilMillis - System.currentTimeMillis() + 59_999) / 60_000);
        // For example, 61 s left gives (61000 + 59999) / 60000 = 2 minutes, and a deadline already
        // passed gives 1. Only online players of rank 4 or more in the same universe are told,
        // each with a notice keyed by planet and a state refresh.
        for (ServerPlayer kai : server.m_6846_().m_11314_()) {
            if (KaiProfile.rank(kai) >= 4 && KaiProfile.universe(kai) == universe) {
                UltraNoticeS2CPacket.send(kai, "kai_sentence_" + planet, 0xFF6D6D, 3,
                        Component.m_237115_("kai.cysator.notice.sentence.head"),
                        Component.m_237110_("kai.cysator.notice.sentence.line", label, minutes,
                                hearing), 1, -1f);
                KaiService.sendState(kai, false, null);
            }
        }
    }

    /** Removes the sentence of a planet. */
    public static void sentenceCleared(MinecraftServer server, long planet) {
        // With no server or the module off, the call is silently ignored.
        if (server != null && KaiCompat.active()) KaiSeats.get(server).removeSentence(planet);
    }
}
