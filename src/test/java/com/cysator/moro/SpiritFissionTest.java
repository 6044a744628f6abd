/*
 * Drives a forced spirit fission from key press to cooldown. A human character gets the skill at
 * level 1 and is synced, and a press starts the fission with its message. Ticking past
 * DURATION_TICKS ends it, and a second press inside the cooldown is refused with the cooldown
 * message.
 */
package com.cysator.moro;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;
import com.dragonminez.common.stats.StatsData;

import org.junit.jupiter.api.Test;

/** The fission key sends SpiritFissionC2SPacket and the server starts a forced spirit fission. */
class SpiritFissionTest {

    @Test
    void keyStartsTheFissionWhichEndsAndThenCoolsDown() {
        StatsData data = Play.character("human");
        data.getSkills().setSkillLevel("forcedspiritfission", 1);
        // The sync runs before the press so that the skill level set on the server is known when
        // the key is handled.
        Play.sync();
        Play.press("forced_spirit_fission");
        assertTrue(ForcedSpiritFission.active(Play.player()));
        assertTrue(Play.told("message.cysator.fission.active"));

        // Five ticks past the duration give a margin, so the end has been handled before the
        // check.
        Play.run("tick " + (ForcedSpiritFission.DURATION_TICKS + 5));
        assertFalse(ForcedSpiritFission.active(Play.player()), "the fission ends after its duration");
        Play.press("forced_spirit_fission");
        assertFalse(ForcedSpiritFission.active(Play.player()));
        assertTrue(Play.told("message.cysator.fission.cooldown"), "a press inside the cooldown is refused");
        // The skill is set back to 0 and synced so that later tests start without it.
        data.getSkills().setSkillLevel("forcedspiritfission", 0);
        Play.sync();
    }
}
