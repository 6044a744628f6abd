/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the fusion sessions of two players (the vendor's own fusions) and splitting them. */
package com.butterjaffa.noeabosses;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import java.util.List;

public final class FusionLifecycleService {
    private FusionLifecycleService() {}

    /** Joins two players in one session (host first). */
    public static String begin(ServerPlayer host, ServerPlayer partner, FusionMethod method) {
        String id = method.name().toLowerCase(java.util.Locale.ROOT) + ":" + UUID.randomUUID();
        V090Data.getOrMigrate(host).fusionSessionId = id;
        V090Data.getOrMigrate(host).fusionPartner = partner.m_20148_();
        V090Data.getOrMigrate(partner).fusionSessionId = id;
        V090Data.getOrMigrate(partner).fusionPartner = host.m_20148_();
        return id;
    }

    /** Ends the player's fusion session for both members; forced says it was not their own choice. */
    public static void forceSplit(ServerPlayer player, boolean forced) {
        if (player == null) return;
        V090Data data = V090Data.getOrMigrate(player);
        if (data.fusionSessionId.isEmpty()) return;
        UUID partner = data.fusionPartner;
        data.fusionSessionId = "";
        data.fusionPartner = null;
        if (partner != null && player.f_8924_ != null) {
            ServerPlayer other = player.f_8924_.m_6846_().m_11259_(partner);
            if (other != null) {
                V090Data.getOrMigrate(other).fusionSessionId = "";
                V090Data.getOrMigrate(other).fusionPartner = null;
            }
        }
    }

    /** The session record kept for a fusion that just began. */
    private static FusionSessionSavedData.Session committedSession(FusionMethod method, ServerPlayer host, List<UUID> members, long expiresGameTime, boolean permanent) {
        return new FusionSessionSavedData.Session(V090Data.getOrMigrate(host).fusionSessionId, method, List.copyOf(members), expiresGameTime, permanent);
    }
}
