package com.cysator.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;
import com.cysator.net.SceneTransformC2SPacket;
import com.cysator.net.UltraNetwork;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.extras.ActionMode;

import org.junit.jupiter.api.Test;

/** One press of the action key (SceneTransformC2SPacket) plays the scene and the form is taken at the burst. */
class OnePressTest {

    private static final String FORM = "{\"name\":\"%s\",\"unlockOnSkillLevel\":1,\"energyDrain\":0.0,"
            + "\"staminaDrain\":0.0,\"healthDrain\":0.0}";

    /** The host is started first, since its start reads DragonMineZ' config files over the form group put in here. */
    static StatsData saiyanWithAForm() {
        Play.host();
        ConfigManager.applyJson("races/saiyan/forms/ssgrades", "{\"groupName\":\"ssgrades\",\"formType\":\"superform\","
                + "\"forms\":{\"ssj1\":" + FORM.formatted("ssj1") + "}}");
        StatsData data = Play.character("saiyan");
        data.getCharacter().clearActiveForm();
        data.getCharacter().setSelectedFormGroup("ssgrades");
        data.getSkills().setSkillLevel("superform", 1);
        data.getStatus().setSelectedAction(ActionMode.FORM);
        Play.sync();
        Play.run("/cysator test cutscenes set transforms quick");
        return data;
    }

    @Test
    void onePressTakesTheFormAtTheBurst() {
        StatsData data = saiyanWithAForm();
        UltraNetwork.toServer(new SceneTransformC2SPacket());
        Play.run("tick");
        assertTrue(OnePress.busy(Play.player()), "the scene runs");
        Play.run("tick 60");
        assertEquals("ssj1", data.getCharacter().getActiveForm());
    }

    /** A stack form on a base form that is not stackable is refused with the reason StackFailure finds. */
    @Test
    void aStackOnAnUnstackableBaseIsRefusedWithItsReason() {
        StatsData data = saiyanWithAForm();
        ConfigManager.applyJson("forms/kaioken", "{\"groupName\":\"kaioken\",\"formType\":\"kaioken\","
                + "\"forms\":{\"x2\":" + FORM.formatted("x2") + "}}");
        data.getCharacter().setActiveForm("ssgrades", "ssj1");
        data.getCharacter().setSelectedStackFormGroup("kaioken");
        data.getSkills().setSkillLevel("kaioken", 1);
        data.getStatus().setSelectedAction(ActionMode.STACK);
        Play.sync();
        UltraNetwork.toServer(new SceneTransformC2SPacket());
        Play.run("tick");
        assertFalse(OnePress.busy(Play.player()));
        assertTrue(Play.told("message.cysator.stack.base_not_stackable"));
        data.getCharacter().clearActiveForm();
        data.getStatus().setSelectedAction(ActionMode.FORM);
    }
}
