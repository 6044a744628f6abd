/*
 * Packets from the client reach their handlers on the server over the "cysator:ultra" channel,
 * and the answers come back: the skip key, the Interface page's black-hole switch and the cinematics
 * page.
 */
package com.cysator.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.command.PlayerSwitches;
import com.cysator.cutscenes.CutsceneSkips;
import com.cysator.multiverse.BlackHoleRift;

import host.StandInHost;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class UltraNetworkTest {

    /**
     * Every test here shares one host and one player, so each switch a test changes is set back at
     * its end.
     */
    private static StandInHost host() {
        return StandInHost.shared("Dev", Path.of("target", "standin"));
    }

    private static ServerPlayer player() {
        return host().player();
    }

    /** Sends from the client and lets the server take it. */
    private static String send(Object packet) {
        // The packet leaves from the client side, and the tick that follows lets the server handle
        // it. The tick's output is returned.
        UltraNetwork.toServer(packet);
        return host().run("tick");
    }

    @Test
    void everyPacketOfTheStartIsOnTheChannel() {
        // The host is started first, so the channel is asked about registrations only once the
        // host exists.
        host();
        for (Class<?> type : new Class<?>[] {CutsceneSkipC2SPacket.class, CutsceneSkippedS2CPacket.class,
                WorldEventS2CPacket.class, PartySettingsC2SPacket.class, SceneTransformC2SPacket.class,
                NpcLocateC2SPacket.class, FallSeenS2CPacket.class, InterfaceOpenS2CPacket.class}) {
            assertTrue(UltraNetwork.CHANNEL.isRegistered(type), type.getSimpleName());
        }
    }

    @Test
    void theSkipKeyEndsAFall() {
        PlayerSwitches.setBlackHoleFall(player(), PlayerSwitches.FALL_FULL);
        // The fall is set to FULL and unseen, skip records are cleared, and a tick runs, so the
        // fall below is a full one that can still be skipped.
        PlayerSwitches.setBlackHoleSeen(player(), false);
        CutsceneSkips.forget(player().m_20148_());
        host().run("tick");
        try {
            assertTrue(BlackHoleRift.fall(player(), player().m_20182_().m_82520_(0, 0, 200)));
            // The skip key packet alone marks the fall as seen, which leaves no further skip for
            // BlackHoleRift.skip to take.
            send(new CutsceneSkipC2SPacket());
            assertTrue(PlayerSwitches.blackHoleSeen(player()));
            assertFalse(BlackHoleRift.skip(player()));
        } finally {
            BlackHoleRift.forget(player());
            PlayerSwitches.setBlackHoleFall(player(), PlayerSwitches.FALL_FIRST);
        }
    }

    @Test
    void theInterfacePageCanTurnTheFallOff() {
        send(new InterfaceSwitchC2SPacket(InterfaceSwitchC2SPacket.BLACK_HOLE_FALL, PlayerSwitches.FALL_OFF));
        assertEquals(PlayerSwitches.FALL_OFF, PlayerSwitches.blackHoleFall(player()));
        // The value 7 is not one of the fall settings, and the handler answers it with FALL_FIRST.
        send(new InterfaceSwitchC2SPacket(InterfaceSwitchC2SPacket.BLACK_HOLE_FALL, 7));
        assertEquals(PlayerSwitches.FALL_FIRST, PlayerSwitches.blackHoleFall(player()));
    }

    @Test
    void theCinematicsPageStoresAChoice() {
        send(new CutsceneSettingC2SPacket(1, 3, PlayerSwitches.FALL_BRIEF));
        assertEquals(PlayerSwitches.FALL_BRIEF, PlayerSwitches.blackHoleFall(player()));
        // an unknown scene changes nothing
        send(new CutsceneSettingC2SPacket(1, 9, 1));
        assertEquals(PlayerSwitches.FALL_BRIEF, PlayerSwitches.blackHoleFall(player()));
        // The switch goes back to FALL_FIRST for later tests.
        PlayerSwitches.setBlackHoleFall(player(), PlayerSwitches.FALL_FIRST);
    }
}
