/*
 * DragonMineZ' action key pressed at the console: a Saiyan made in the race menu, with the forms
 * granted and transformation scenes on, takes Super Saiyan in one press, and its scene plays on the client
 * (or ends at once, the form kept, at the skip key).
 */
package com.cysator.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cysator.Play;
import com.cysator.client.TransformCutsceneClient;

import org.junit.jupiter.api.Test;

class ActionKeyTest {

    @Test
    void aSaiyanPressingTheActionKeyTakesSuperSaiyanWithItsScene() {
        Play.run("/cysator test menu race");
        Play.run("click Saiyan");
        Play.run("/cysator forms grant");
        Play.run("/cysator animations transforms on");
        Play.run("tick 40");
        // With scenes on, one press (shorter than DragonMineZ' charge) plays the one-press scene.
        String pressed = Play.run("key action_key 10");
        assertNotNull(TransformCutsceneClient.stageOf(Play.player().m_19879_()), pressed);
        // The scene runs on the game's clock: ten seconds of ticks play it out, and the form is taken.
        Play.run("tick 200");
        assertNull(TransformCutsceneClient.stageOf(Play.player().m_19879_()));
        assertEquals("supersaiyan", Play.stats().getCharacter().getActiveForm(), pressed);
        Play.stats().getCharacter().clearActiveForm();
        Play.run("/cysator animations transforms off");
    }

    @Test
    void aSpentSaiyanIsRefusedSuperSaiyan() {
        Play.run("/cysator test menu race");
        Play.run("click Saiyan");
        Play.run("/cysator forms grant");
        Play.run("tick 40");
        float ki = Play.stats().getResources().getCurrentEnergy();
        Play.stats().getResources().setCurrentEnergy(0.0F); // a fresh Saiyan, spent
        String pressed = Play.run("key action_key 30") + Play.run("tick 20");
        Play.stats().getResources().setCurrentEnergy(ki);
        assertFalse(Play.stats().getCharacter().hasActiveForm(), pressed);
    }

    @Test
    void theSkipKeyEndsATransformationSceneAtOnceWithTheFormTaken() {
        Play.run("/cysator test menu race");
        Play.run("click Saiyan");
        Play.run("/cysator forms grant");
        Play.run("/cysator test cutscenes reset");
        Play.run("/cysator animations transforms on");
        Play.run("key action_key 30");
        String skipped = Play.press("cutscene_skip") + Play.run("tick 10");
        assertEquals("supersaiyan", Play.stats().getCharacter().getActiveForm(), skipped);
        assertFalse(TransformCutscenes.safe(Play.player()), skipped);
        assertFalse(TransformCutsceneClient.playing(), skipped);
        Play.stats().getCharacter().clearActiveForm();
        Play.run("/cysator animations transforms off");
        Play.run("tick 120");
    }
}
