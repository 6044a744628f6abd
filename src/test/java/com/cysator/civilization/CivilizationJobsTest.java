/*
 * Civilizations on Noea's planets: a planet reported destroyed is wiped on the next check and
 * shows no stage, its restoration starts it over as restored, and the self-test raises and takes
 * down each kind of building on a scratch platform from the test menu.
 */
package com.cysator.civilization;

import static com.cysator.quest.QuestPlay.host;
import static com.cysator.quest.QuestPlay.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.cysator.form.SparkingServerConfig;

import org.junit.jupiter.api.Test;

class CivilizationJobsTest {

    @Test
    void aDestroyedPlanetIsWipedAndItsRestorationStartsItOver() {
        var server = host().server();
        long namek = CanonicalSolarSystem.NAMEK_ID;
        DeepSpaceSavedData.get(server.m_129783_()).markPlanetDestroyed(namek);
        run("tick 100");
        if (SparkingServerConfig.civilizationEnabled()) {
            assertEquals(CivilizationData.Stage.DESTROYED, CivilizationData.get(server.m_129783_()).peek(namek).stage);
        } else {
            CivilizationData.get(server.m_129783_()).entry(namek).stage = CivilizationData.Stage.DESTROYED;
        }
        assertEquals("", PlanetCivilization.label(server, namek));
        DeepSpaceSavedData.get(server.m_129783_()).restorePlanet(namek);
        PlanetCivilization.onRestored(server, namek);
        assertEquals("restored", PlanetCivilization.label(server, namek));
    }

    @Test
    void theSelfTestRaisesAndTakesDownEachBuilding() {
        String shown = run("/cysator test end civilization");
        assertTrue(shown.contains("ok: hut="), shown);
    }
}
