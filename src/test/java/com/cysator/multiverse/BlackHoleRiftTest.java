/*
 * The rules of a fall through a black hole: its length follows the player's blackhole switch, a
 * whole fall can be skipped once to the jump (which marks it seen and keeps the traveller
 * weightless above the world), a plain fall has nothing to skip, and the fall ends by itself.
 */
package com.cysator.multiverse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.cysator.command.PlayerSwitches;
import com.cysator.cutscenes.CutsceneSkips;

import host.StandInHost;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BlackHoleRiftTest {

    /**
     * Every test here works on the one shared host and its player, so state left behind by a test
     * is seen by the next one.
     */
    private static StandInHost host() {
        return StandInHost.shared("Dev", Path.of("target", "standin"));
    }

    private static ServerPlayer player() {
        return host().player();
    }

    /**
     * Builds the target point of a fall: 227 blocks out from the player along its facing.
     */
    private static Vec3 ahead() {
        return player().m_146892_().m_82549_(player().m_20154_().m_82490_(227.0));
    }

    /**
     * Restores the fall switch to FALL_FIRST, clears the seen flag and drops any skip record.
     * Without this, a fall or a seen flag left by one test would change the lengths and skips
     * checked in the next.
     */
    @AfterEach
    void forget() {
        BlackHoleRift.forget(player());
        PlayerSwitches.setBlackHoleFall(player(), PlayerSwitches.FALL_FIRST);
        PlayerSwitches.setBlackHoleSeen(player(), false);
        CutsceneSkips.forget(player().m_20148_());
    }

    @Test
    void lengthFollowsTheSwitch() {
        // Traced through the switch: FALL_FIRST while unseen gives FULL, and FALL_FIRST once seen
        // gives BRIEF. FALL_FULL gives FULL whether or not the fall was seen, and FALL_OFF gives
        // PLAIN.
        PlayerSwitches.setBlackHoleSeen(player(), false);
        PlayerSwitches.setBlackHoleFall(player(), PlayerSwitches.FALL_FIRST);
        assertEquals(BlackHoleRift.FULL, BlackHoleRift.length(player()));
        PlayerSwitches.setBlackHoleSeen(player(), true);
        assertEquals(BlackHoleRift.BRIEF, BlackHoleRift.length(player()));
        PlayerSwitches.setBlackHoleFall(player(), PlayerSwitches.FALL_FULL);
        assertEquals(BlackHoleRift.FULL, BlackHoleRift.length(player()));
        PlayerSwitches.setBlackHoleFall(player(), PlayerSwitches.FALL_OFF);
        assertEquals(BlackHoleRift.PLAIN, BlackHoleRift.length(player()));
    }

    @Test
    void aWholeFallIsSkippedOnceToTheJump() {
        PlayerSwitches.setBlackHoleFall(player(), PlayerSwitches.FALL_FULL);
        assertTrue(BlackHoleRift.fall(player(), ahead()));
        // A fall started under FALL_FULL runs for FULL ticks and already knows where it leads, but
        // is not yet marked as seen.
        assertEquals(BlackHoleRift.FULL, BlackHoleRift.ticksOf(player()));
        assertNotNull(BlackHoleRift.leadsTo(player()));
        assertFalse(PlayerSwitches.blackHoleSeen(player()));
        // a second fall does not start while one runs
        assertFalse(BlackHoleRift.fall(player(), ahead()));
        // The running fall is registered as the FALL cutscene, and that is what the skip request
        // acts on.
        assertEquals(CutsceneSkips.FALL, CutsceneSkips.running(player()));
        assertTrue(CutsceneSkips.request(player()));
        // After the skip the fall counts as seen, yet the player stays in the fall with gravity
        // off, inside the SPACE dimension.
        assertTrue(PlayerSwitches.blackHoleSeen(player()));
        assertTrue(BlackHoleRift.falling(player()) && player().m_20068_());
        assertEquals(DeepSpaceTravel.SPACE, player().m_9236_().m_46472_());
        // A second skip of the same fall is refused, so the skip works only once.
        assertFalse(BlackHoleRift.skip(player()));
        BlackHoleRift.forget(player());
        // Forgetting the fall gives the player its gravity back.
        assertFalse(player().m_20068_());
    }

    @Test
    void aPlainFallHasNothingToSkipAndEndsByItself() {
        PlayerSwitches.setBlackHoleFall(player(), PlayerSwitches.FALL_OFF);
        assertTrue(BlackHoleRift.fall(player(), ahead()));
        // Under FALL_OFF the fall lasts only PLAIN ticks, and there is no skip to take.
        assertEquals(BlackHoleRift.PLAIN, BlackHoleRift.ticksOf(player()));
        assertFalse(BlackHoleRift.skip(player()));
        // Runs the PLAIN ticks plus the OUT ticks plus a margin of two, so both phases are over
        // before the checks.
        host().run("tick " + (BlackHoleRift.PLAIN + BlackHoleRift.OUT + 2));
        assertFalse(BlackHoleRift.falling(player()));
        assertFalse(player().m_20068_());
        // A plain fall that ends on its own still marks the black hole as seen.
        assertTrue(PlayerSwitches.blackHoleSeen(player()));
    }

    @Test
    void aPreviewMovesNobody() {
        Vec3 at = player().m_20182_();
        // A preview returns true but starts no fall, and it leaves the player exactly where they
        // stood.
        assertTrue(BlackHoleRift.preview(player(), PlayerSwitches.FALL_BRIEF));
        assertFalse(BlackHoleRift.falling(player()));
        assertEquals(at, player().m_20182_());
    }

    @Test
    void aHoleThatCatchesThePlayerStartsOneFall() {
        var hole = net.minecraft.world.entity.EntityType.f_20501_.m_20615_(player().m_284548_());
        // The hole is put 40 blocks along z from the player.
        hole.m_6034_(player().m_20185_(), player().m_20186_(), player().m_20189_() + 40);
        assertTrue(BlackHoleRift.swallow(player(), hole));
        int ticks = BlackHoleRift.ticksOf(player());
        // while it has them, Noea's drain is skipped and no second fall begins
        assertTrue(BlackHoleRift.swallow(player(), hole));
        // An unchanged tick count shows that the second swallow kept the running fall and did not
        // start a new one.
        assertEquals(ticks, BlackHoleRift.ticksOf(player()));
    }
}
