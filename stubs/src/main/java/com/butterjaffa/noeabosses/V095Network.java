/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the client's requests to the server; a Destroyer request goes, as a message does, to the server's DestroyerRoleService. */
package com.butterjaffa.noeabosses;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;

public final class V095Network {
    private V095Network() {}

    public static void requestDestroyer(DestroyerAction action, int sourceEntityId, int sequence) {
        NetworkRegistry.deliver(() -> {
            ServerPlayer player = NetworkRegistry.getConnectedPlayer();
            if (player != null) DestroyerRoleService.handle(player, action, sourceEntityId);
        });
    }
}
