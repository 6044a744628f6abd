/*
 * Runs one action chosen on a keeper's wheel after checking it again on the server. A per-player
 * timestamp map drops presses that come too soon after the last one. The client's entity id is
 * resolved in the player's own level and must map to a domain through SanctuaryKeepers, with that
 * keeper still in reach. Whether the keeper is the angel or the god then decides which actions
 * take effect. An action that does not fit the keeper, or an unknown action number, does nothing
 * and sends no message.
 */
package com.cysator.divine;

import com.butterjaffa.noeabosses.TournamentOfPowerEvents;
import com.cysator.angelpath.Lessons;
import com.cysator.multiverse.MultiverseService;
import com.cysator.sparring.SparringService;
import com.cysator.tournament.TournamentPower;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Every act of the keepers' action wheel, checked again on the server: presses closer together
 * than a short gap are ignored per player, and the keeper the client names is looked up by the
 * server and must still stand near the player.
 */
public final class DomainActions {

    public static final int ACTION_TRAVEL = 0;
    public static final int ACTION_ZENOS = 1;
    public static final int ACTION_ORBIT = 2;
    public static final int ACTION_SPAR = 3;
    public static final int ACTION_DEMAND = 4;
    // Asks the angel for a lesson.
    public static final int ACTION_LESSON = 5;

    private static final long GAP_MS = 400L;
    /**
     * Last press time per player UUID. Every press overwrites it, including a press that is then
     * dropped, so steady pressing under the gap keeps being ignored.
     */
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();

    private DomainActions() {}

    public static void handle(ServerPlayer player, int action, int entityId, int argument) {
        long now = System.currentTimeMillis();
        Long before = LAST.put(player.m_20148_(), now);
        // Example: presses at 1000 and 1300 ms are 300 apart, under GAP_MS, so the second is
        // dropped. A press at 1500 is measured against the stored 1300 and is dropped too.
        if (before != null && now - before < GAP_MS) return;
        // A negative id stands for no entity and leaves target null.
        Entity target = entityId < 0 ? null : player.m_9236_().m_6815_(entityId);
        Domains.Domain domain = SanctuaryKeepers.domainOf(target);
        // The keeper must still be within 12 blocks; the player may have walked off before choosing.
        if (domain == null || target.m_20280_(player) > 144.0) {
            player.m_5661_(Component.m_237115_("message.cysator.sanctuary.far"), true);
            return;
        }
        boolean angelFacing = SanctuaryKeepers.isAngel(target);
        switch (action) {
            case ACTION_TRAVEL -> {
                if (angelFacing) {
                    MultiverseService.open(player, MultiverseService.Mode.TRAVEL,
                            MultiverseService.Source.ANGEL, domain.universe(), null);
                }
            }
            case ACTION_ZENOS -> {
                if (angelFacing) TournamentOfPowerEvents.travel(player);
            }
            case ACTION_ORBIT -> {
                if (angelFacing && !Sanctuaries.leave(player)) {
                    player.m_5661_(Component.m_237115_("message.cysator.sanctuary.no_orbit"), true);
                }
            }
            // Spar is the only action both keepers answer: facing the angel spars the domain's
            // angel, otherwise its god.
            case ACTION_SPAR -> spar(player, angelFacing ? domain.angel() : domain.god());
            case ACTION_DEMAND -> {
                // Demand works only facing the god, and it passes on the client's raw entity id
                // rather than the resolved target.
                if (!angelFacing) Demands.act(player, domain, entityId);
            }
            case ACTION_LESSON -> {
                if (angelFacing) Lessons.ask(player, domain);
            }
            default -> {}
        }
    }

    /** Starts an even spar against the deity's fighter; a refusal is shown on the action bar. */
    public static void spar(ServerPlayer player, Domains.Deity deity) {
        Component refusal = SparringService.start(player, "tournament_announcer", deity.fighter(), TournamentPower.EVEN);
        if (refusal != null) player.m_5661_(refusal, true);
    }
}
