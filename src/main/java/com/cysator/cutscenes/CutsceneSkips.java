/*
 * The skip key's server side. running names the scene a player is in (0 none, 1 a fall through a
 * black hole, 2 a jump through folded space, 3 an autopilot fold, 4 a pod voyage, 5 a
 * transformation scene); request ends it through that scene's own skip, marks it seen and tells
 * the client, which raises a short veil over the cut. One request is listened to per tick.
 */
package com.cysator.cutscenes;

import com.cysator.command.PlayerSwitches;
import com.cysator.form.OnePress;
import com.cysator.form.TransformCutscenes;
import com.cysator.multiverse.BlackHoleRift;
import com.cysator.multiverse.PodUniverseJump;
import com.cysator.multiverse.PodVoyage;
import com.cysator.net.CutsceneSkippedS2CPacket;
import com.cysator.net.UltraNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class CutsceneSkips {

    public static final int NONE = 0;
    public static final int FALL = 1;
    public static final int JUMP = 2;
    public static final int FOLD = 3;
    public static final int VOYAGE = 4;
    public static final int TRANSFORMATION = 5;

    /** The server tick of each player's last skip request. */
    private static final Map<UUID, Integer> LAST_REQUEST = new HashMap<>();

    private CutsceneSkips() {}

    public static int running(ServerPlayer player) {
        if (BlackHoleRift.falling(player)) return FALL;
        if (PodUniverseJump.jumping(player)) return JUMP;
        if (PodUniverseJump.folding(player)) return FOLD;
        if (PodVoyage.voyaging(player)) return VOYAGE;
        if (TransformCutscenes.safe(player)) return TRANSFORMATION;
        return NONE;
    }

    /** Ends the running scene; false when nothing ended (nothing running, or a repeat in the same tick). */
    public static boolean request(ServerPlayer player) {
        int now = player.f_8924_.m_129921_();
        Integer last = LAST_REQUEST.put(player.m_20148_(), now);
        if (last != null && last == now) return false;
        int kind = running(player);
        boolean ended = switch (kind) {
            case FALL -> BlackHoleRift.skip(player);
            case JUMP, FOLD -> PodUniverseJump.skip(player);
            case VOYAGE -> PodVoyage.skip(player);
            case TRANSFORMATION -> { OnePress.skip(player); yield true; }
            default -> false;
        };
        if (!ended) return false;
        if (kind == FALL) PlayerSwitches.setBlackHoleSeen(player, true);
        if (kind == JUMP || kind == FOLD) PlayerSwitches.setWormholeSeen(player, true);
        UltraNetwork.toPlayer(player, new CutsceneSkippedS2CPacket(kind));
        return true;
    }

    public static void forget(UUID player) {
        LAST_REQUEST.remove(player);
    }
}
