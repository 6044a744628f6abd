/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the operators' Destroyer commands (report, assign, revoke) on the seat registry. */
package com.butterjaffa.noeabosses;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class DestroyerAdminService {
    private DestroyerAdminService() {}

    /** A one-line account of the player's seat and progress. */
    public static String report(CommandSourceStack source, ServerPlayer player) {
        DestroyerRoleSavedData.Assignment seat = DestroyerRoleService.assignment(player);
        DestroyerProgressData p = DestroyerProgressData.get(player);
        return player.m_36316_().getName() + ": " + seat.rank() + (seat.poolId().isEmpty() ? "" : " in " + seat.poolId())
                + ", training " + p.trainingPoints() + ", trials " + p.trialsMask() + ", energy " + p.destructionEnergy();
    }

    /** Seats the player at the rank in the first pool; 1 when done, 0 when refused. */
    public static int assign(CommandSourceStack source, ServerPlayer target, DestroyerRank rank) {
        DestroyerRoleSavedData registry = DestroyerRoleSavedData.get(target.m_284548_());
        if (registry.futureSchema()) return 0;
        String pool = V095ServerPolicySnapshot.current().destroyerUniversePools().get(0);
        DestroyerRoleSavedData.Result r = registry.force(target.m_20148_(), target.m_36316_().getName(), pool, rank,
                "admin", target.m_284548_().m_46467_());
        if (!r.success()) return 0;
        DestroyerRoleService.reconcile(target);
        return 1;
    }

    /** Takes the player's seat away; 1 when there was one. */
    public static int revoke(CommandSourceStack source, ServerPlayer target) {
        DestroyerRoleSavedData.Result r = DestroyerRoleSavedData.get(target.m_284548_()).remove(target.m_20148_(), "admin-revoke");
        DestroyerRoleService.reconcile(target);
        return r.success() ? 1 : 0;
    }
}
