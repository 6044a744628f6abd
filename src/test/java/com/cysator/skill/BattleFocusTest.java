/*
 * Drives Battle Focus through the events it listens to. A posted melee DamageModifyEvent of 10
 * must give one focus stack and raise the amount. Damage taken afterward, at a tenth of the
 * player's m_21233_ value, must clear the stacks and send the battlefocus.broken message.
 */
package com.cysator.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsData;

import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** Battle Focus builds a stack on each melee blow (DragonMineZ' DamageModify) and a hard hit taken breaks it. */
class BattleFocusTest {

    @Test
    void meleeBlowsBuildFocusAndAHitBreaksIt() {
        StatsData data = Play.character("human");
        data.getSkills().setSkillLevel(UltraSkills.FOCUS, 1);
        // The stacks are reset for this player, so the count starts at zero whatever earlier tests
        // left.
        UltraSkills.resetForTest(Play.player().m_20148_());
        DMZEvent.DamageModifyEvent blow = new DMZEvent.DamageModifyEvent(Play.player(), Play.player(),
                DMZEvent.DamageSourceType.MELEE, 10.0);
        MinecraftForge.EVENT_BUS.post(blow);
        assertEquals(1, UltraSkills.focusStacks(Play.player().m_20148_()));
        assertTrue(blow.getAmount() > 10.0, "the blow hits harder");

        Play.player().f_19802_ = 0;
        Play.player().m_6469_(Play.player().m_269291_().m_269264_(), Play.player().m_21233_() * 0.1F);
        Play.run("tick");
        assertEquals(0, UltraSkills.focusStacks(Play.player().m_20148_()));
        assertTrue(Play.told("message.cysator.battlefocus.broken"));
        // The skill goes back to level 0 so that other tests on the shared player do not build
        // focus.
        data.getSkills().setSkillLevel(UltraSkills.FOCUS, 0);
        Play.player().m_21153_(Play.player().m_21233_());
    }
}
