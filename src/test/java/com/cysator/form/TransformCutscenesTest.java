/*
 * Sets up a Saiyan with ssj1 selectable, lets 120 ticks pass, then calls DragonMineZ'
 * FormModeHandler directly and checks after one more tick that the client holds a stage for the id
 * given by m_19879_.
 */
package com.cysator.form;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cysator.Play;
import com.cysator.client.TransformCutsceneClient;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.events.players.actionmode.FormModeHandler;

import org.junit.jupiter.api.Test;

/** A form change through DragonMineZ' own action key plays the transformation scene on the clients. */
class TransformCutscenesTest {

    @Test
    void dragonMineZsFormChangePlaysTheScene() {
        StatsData data = OnePressTest.saiyanWithAForm();
        Play.run("tick 120");
        new FormModeHandler().performAction(Play.player(), data);
        Play.run("tick");
        assertNotNull(TransformCutsceneClient.stageOf(Play.player().m_19879_()), "the client stages the scene");
        data.getCharacter().clearActiveForm();
    }
}
