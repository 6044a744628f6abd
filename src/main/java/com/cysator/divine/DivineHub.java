/*
 * Collects one player's divine standing and sends it to that player alone as a single
 * DivineHubS2CPacket. The packet carries the universe they stand in, its balance value and band
 * key, up to four of the newest balance-log entries, and their Angel, Kai and Destroyer standing.
 * The command registered below is the only caller shown. Any runtime failure while collecting is
 * caught inside send, so a broken lookup costs one warning in the log instead of an error in the
 * command.
 */
package com.cysator.divine;

import com.cysator.CysaTor;
import com.cysator.angelpath.AngelCareer;
import com.cysator.kai.KaiApi;
import com.cysator.kai.KaiCompat;
import com.cysator.multiverse.MultiverseService;
import com.cysator.net.DivineHubS2CPacket;
import com.cysator.net.UltraNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The divine hub: where the player stands, the universe's balance and its band, the latest moves
 * of the balance log, and the player's Destroyer, Angel and Kai standing side by side. Asked for
 * with {@code /cysator paths}.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class DivineHub {

    /**
     * Cap on the log entries copied into the packet. For a log of ten entries, only the last four
     * go out.
     */
    private static final int MOVES = 4;

    private DivineHub() {}

    /** Sends the hub for the player as they stand: where they are and the latest moves of the log. */
    public static void send(ServerPlayer player) {
        try {
            int here = MultiverseService.here(player);
            UniverseBalance balance = UniverseBalance.get(player.f_8924_);
            List<DivineHubS2CPacket.Move> moves = new ArrayList<>();
            List<UniverseBalance.Entry> log = balance.log(here);
            long now = System.currentTimeMillis();
            // Walks the log backwards from its end, so moves come out newest first, and stops at
            // MOVES or at the start of the log. An empty log sends an empty list.
            for (int i = log.size() - 1; i >= 0 && moves.size() < MOVES; i--) {
                UniverseBalance.Entry e = log.get(i);
                // Age is whole minutes since the entry, clamped below at 0 for a future timestamp
                // and above at Integer.MAX_VALUE before the int cast. An entry 150000 ms old gives
                // 2.
                moves.add(new DivineHubS2CPacket.Move(
                        (int) Math.min(Integer.MAX_VALUE, Math.max(0L, (now - e.at()) / 60000L)),
                        (float) e.delta(), e.reason(), e.who()));
            }
            String universeRank;
            int universeBinding;
            // The Destroyer lookups are guarded on their own, LinkageError included, so a broken
            // Destroyer side still lets the hub go out with rank NONE and binding 0.
            try {
                universeRank = DestroyerDomains.rank(player).name();
                universeBinding = DestroyerDomains.universeOf(player);
            } catch (RuntimeException | LinkageError guard) {
                universeRank = "NONE"; universeBinding = 0;
            }
            DivineHubS2CPacket packet = new DivineHubS2CPacket(here, (float) balance.value(here),
                    balance.band(here).key(), AngelStaffAccess.pathStage(player), AngelCareer.rank(player),
                    KaiApi.rankOf(player), KaiApi.universeOf(player), KaiCompat.addonPresent(),
                    universeRank, universeBinding, moves);
            UltraNetwork.toPlayer(player, packet);
        } catch (RuntimeException e) {
            // A failure is logged, not thrown.
            CysaTor.LOGGER.warn("[Divine] The hub could not be told to {}: {}",
                    player.m_36316_().getName(), e.toString());
        }
    }

    /** Registers {@code /cysator paths}, which sends the hub to the player who asks. */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("cysator")
                .then(Commands.m_82127_("paths")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            send(player);
                            // Returns 1 whether or not the packet went out, because send reports
                            // failures only to the log.
                            return 1;
                        })));
    }
}
