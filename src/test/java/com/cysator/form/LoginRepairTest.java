package com.cysator.form;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cysator.Play;
import com.dragonminez.common.stats.StatsData;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** At login the saved skills are repaired (FormSkillRepair): a retired form skill is dropped. */
class LoginRepairTest {

    @Test
    void aRetiredSkillIsDroppedAtLogin() {
        StatsData data = Play.character("namekian");
        data.getSkills().setSkillLevel("namekiandivine", 2);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(Play.player()));
        assertFalse(data.getSkills().hasSkill("namekiandivine"));
    }
}
