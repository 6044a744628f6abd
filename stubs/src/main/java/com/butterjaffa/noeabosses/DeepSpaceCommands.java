/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the deep-space commands (a mixin target; the mod calls none of its members). */
package com.butterjaffa.noeabosses;

import net.minecraft.server.level.ServerPlayer;

public class DeepSpaceCommands {

    /** Calls Shenron with the super dragon balls; the command result, 0 when no dragon came (none comes here). */
    public static int summonShenron(ServerPlayer player, String deity) { return 0; }
}
